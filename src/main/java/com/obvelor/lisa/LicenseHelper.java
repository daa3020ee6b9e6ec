package com.obvelor.lisa;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;
import com.obvelor.util.license.LicenseSettings;

/**
 * Licence helpers: whether this program has a graphical user interface, and the licence server
 * settings given in the properties (laf.server.url, laf.domain, laf.username and laf.password or
 * its encrypted form laf.password.encrypt; for a licence group laf.group.password or
 * laf.group.password.encrypt).
 */
public class LicenseHelper {

    @NonNls public static final String URL_PROP = "laf.server.url";
    @NonNls public static final String DOMAIN_PROP = "laf.domain";
    @NonNls public static final String USER_PROP = "laf.username";
    @NonNls public static final String PASSWORD_PROP = "laf.password";
    @NonNls public static final String PASSWORD_ENC_PROP = "laf.password.encrypt";
    @NonNls public static final String GROUP_PASSWORD_PROP = "laf.group.password";
    @NonNls public static final String GROUP_PASSWORD_ENC_PROP = "laf.group.password.encrypt";

    /**
     * volatile so that a value set on one thread is seen by every other.
     */
    private static volatile boolean gui;

    private LicenseHelper() {
    }

    public static boolean isGUI() {
        return gui;
    }

    public static void setIsGui(boolean isGui) {
        gui = isGui;
    }

    /**
     * @return the licence server settings from the properties; the server URL keeps the default of
     *         {@link LicenseSettings} when laf.server.url is not set
     */
    public static LicenseSettings getLicenseSettingsFromProperties() {
        LicenseSettings ls = new LicenseSettings();
        String url = Environment.getProperty(URL_PROP);
        // An absent or empty URL leaves the default of LicenseSettings.
        if (!StrUtil.isEmpty(url)) {
            ls.setUrl(url.trim());
        }
        // Absent properties are read as the empty string.
        ls.setDomain(StrUtil.trimBoth(Environment.getProperty(DOMAIN_PROP, "")));
        ls.setUserName(StrUtil.trimBoth(Environment.getProperty(USER_PROP, "")));
        // loadEncryptedProp is given both the plain and the encrypted property name.
        ls.setPassword(StrUtil.trimBoth(Environment.loadEncryptedProp(PASSWORD_PROP, PASSWORD_ENC_PROP, "")));
        // a licence group is logged into with the user name and the group password
        ls.setGroupName(ls.getUserName());
        ls.setGroupPassword(StrUtil.trimBoth(Environment.loadEncryptedProp(GROUP_PASSWORD_PROP, GROUP_PASSWORD_ENC_PROP, "")));
        ls.setFromProperties(true);
        return ls;
    }
}
