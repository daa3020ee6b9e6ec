/*
 * Reads comma-separated lists of allowed languages, date formats and HTML request encodings from
 * system properties. Each list falls back to a single default when the property yields nothing.
 * setupLocale uses the allowed-language list to correct the JVM default locale at startup, then
 * applies a locale stored in the persistent preferences, which saveLocale writes for the next run.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.StrUtil;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Locale helpers: supported languages, date formats and request encodings, and the user's locale preference.
 */
public class LocaleUtil {

    @NonNls
    public static final String copyrightNotice =
            "Copyright 2013 Example Corp.  All rights reserved";

    private static final Log log = LogFactory.getLog(LocaleUtil.class);
    @NonNls
    public static final String LISA_LOCALE_DATE_FORMATS = "lisa.locale.dateFormats";
    @NonNls
    public static final String LISA_LOCALE_LANGUAGES = "lisa.locale.languages";
    @NonNls
    public static final String LISA_SUPPORTED_HTML_REQUEST_ENCODINGS = "lisa.supported.html.request.encodings";
    @NonNls
    public static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy";
    @NonNls
    public static final String DEFAULT_LANGUAGE = "en";
    @NonNls
    public static final String LISA_PREF_LOCALE_DATE_FORMAT = "lisa.pref.locale.dateFormat";
    @NonNls
    public static final String LISA_PREF_LOCALE_LANGUAGE = "lisa.pref.locale.language";

    /**
     * The property is re-read on every call, and a null or empty parse result becomes the single
     * default language.
     */
    public static String[] getLanguages() {
        String[] languages = StrUtil.makeArrayFromCommas(System.getProperty(LISA_LOCALE_LANGUAGES));
        if (languages == null || languages.length == 0) {
            languages = new String[]{DEFAULT_LANGUAGE};
        }
        return languages;
    }

    public static String[] getSupportedHtmlRequestEncodings() {
        String[] encodings = StrUtil.makeArrayFromCommas(System.getProperty(LISA_SUPPORTED_HTML_REQUEST_ENCODINGS));
        if (encodings == null || encodings.length == 0) {
            // Falls back to the name of the JVM's default charset, so the returned list is never
            // null or empty.
            encodings = new String[] {
                    Charset.defaultCharset().displayName()
            };
        }
        return encodings;
    }

    public static String[] getDateFormats() {
        String[] dateFormats = StrUtil.makeArrayFromCommas(System.getProperty(LISA_LOCALE_DATE_FORMATS));
        if (dateFormats == null || dateFormats.length == 0) {
            dateFormats = new String[]{DEFAULT_DATE_FORMAT};
        }
        return dateFormats;
    }

    /**
     * Runs two passes in order. First an unsupported JVM language is forced to the default
     * language, then an allowed stored preference overrides it. For example, with languages
     * "en,de", a JVM default of ja and a stored de, the default first becomes en and then de.
     */
    public static void setupLocale() {
        String lg = Locale.getDefault().getLanguage();
        if (!languageIsAllowed(lg)) {
            Locale.setDefault(new Locale(DEFAULT_LANGUAGE));
            // Clearing the cache makes later bundle lookups load for the new default locale
            // instead of reusing bundles already loaded.
            ResourceBundle.clearCache();
            log.info(lg + " is not supported, forcing to " + Locale.getDefault());
        }
        Locale prefLocale = (Locale) LisaPrefs.getPersistentPref(LISA_PREF_LOCALE_LANGUAGE);
        // A stored locale whose language is not in the allowed list is ignored, which leaves the
        // default from the first pass.
        if (prefLocale != null && !prefLocale.equals(Locale.getDefault()) && languageIsAllowed(prefLocale.getLanguage())) {
            Locale.setDefault(prefLocale);
            ResourceBundle.clearCache();
            log.info("Changed Locale: " + Locale.getDefault() + " from user preference.");
        }
    }

    public static boolean languageIsAllowed(String lang) {
        return StrUtil.isStringInStrings(lang, getLanguages(), false);
    }

    public static void saveLocale(Locale loc) {
        LisaPrefs.setPersistentPref(LISA_PREF_LOCALE_LANGUAGE, loc);
        LisaPrefs.savePersistentPrefs(true);
    }
}
