/*
 * Stamps documents with Meta records and reads them back from XML. A Version is built from the
 * product's version and build numbers, the current author, the time and the local host name.
 * writeMetaTag picks between a new record and a refreshed one before writing. readMetaTag rebuilds
 * a Meta from a parsed element, parsing dates with DATE_FORMAT.
 */
package com.obvelor.lisa.utils;

import com.google.common.base.Strings;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class MetaUtils {

    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.utils.MetaUtils");

    private static final String DATE_FORMAT = ResourceLoader.undoPseudoL10N(ModuleCore.resources.get("autogen.test.data.TestDataGenerator.str.24", new String[0]));  //$NON-NLS-1$

    private static class Holder {
        public static MetaUtils instance = new MetaUtils();
    }

    public static MetaUtils getInstance() {
        return Holder.instance;
    }

    public Meta createNewMeta() {

        Meta meta = new Meta();

        // Host stays empty when the local host name cannot be resolved, so a stamp is still made.
        String host = "";
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            cat.error(ModuleCore.resources.get("autogen.utils.MetaUtils.str.0", new String[0]));  //$NON-NLS-1$
        }

        // The author is the signed-in user's unique id when there is one, and otherwise the
        // user.name system property.
        Version version = new Version(Environment.getVersionNumber(), Environment.getBuildNumber(), LisaSecurityManager.getCurrentUser() != null ? LisaSecurityManager.getCurrentUser().getUniqueId() : System.getProperty("user.name"), new Date(),
                host);

        meta.setCreateVersion(version);
        // The same Version object fills both fields, so a new record starts with identical
        // creation and last-edit stamps.
        meta.setLastedEditedVersion(version);

        return meta;
    }

    public Meta updateLastEdited(Meta meta) {

        String host = "";
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            cat.error(ModuleCore.resources.get("autogen.utils.MetaUtils.str.0", new String[0]));  //$NON-NLS-1$
        }

        Version version = new Version(Environment.getVersionNumber(), Environment.getBuildNumber(), LisaSecurityManager.getCurrentUser() != null ? LisaSecurityManager.getCurrentUser().getUniqueId() : System.getProperty("user.name"), new Date(),
                host);

        // Only the last-edit stamp is replaced. The passed Meta is changed in place and is the
        // object returned.
        meta.setLastedEditedVersion(version);

        return meta;
    }

    public void writeMetaTag(PrintWriter ps, Meta meta) {

        // A null meta means the document has no record yet, so both stamps are created. Otherwise
        // only the last edit is refreshed.
        if (meta == null) {
            meta = createNewMeta();
        } else {
            meta = updateLastEdited(meta);
        }

        ps.println();
        meta.writeXML(ps);
        ps.println();
    }

    public Meta readMetaTag(Element element) {
        Meta meta = null;

        // Returns null when there is no meta child. A missing create or lastEdited child leaves
        // that stamp null.
        Element metaElem = XMLUtils.findChildElement(element, Meta.META);
        if (metaElem != null) {
            meta = new Meta();
            Element createElem = XMLUtils.findChildElement(metaElem, Meta.CREATE);
            if (createElem != null) {
                meta.setCreateVersion(getVersion(createElem));
            }

            Element lastEditedElem = XMLUtils.findChildElement(metaElem, Meta.LASTEDITED);
            if (lastEditedElem != null) {
                meta.setLastedEditedVersion(getVersion(lastEditedElem));
            }
        }

        return meta;
    }

    private Version getVersion(Element element) {

        // A new formatter is built on each call because SimpleDateFormat holds mutable state and
        // is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

        Version v = null;
        if (element != null) {
            String version = XMLUtils.getAttributeOrChildText(element, "version");
            String buildNumber = XMLUtils.getAttributeOrChildText(element, "buildNumber");
            String author = XMLUtils.getAttributeOrChildText(element, "author");
            String host = XMLUtils.getAttributeOrChildText(element, "host");
            // An empty source becomes null, so setSource is called only with non-empty text.
            String source = Strings.emptyToNull(XMLUtils.getAttributeOrChildText(element, "source"));

            try {
                Date d = dateFormat.parse(XMLUtils.getAttributeOrChildText(element, "date"));
                v = new Version(version, buildNumber, author, d, host);
                if (source != null) {
                    v.setSource(source);
                }
            } catch (ParseException e4) {
                cat.error(ModuleCore.resources.get("autogen.utils.MetaUtils.str.1", new String[]{DATE_FORMAT}));  //$NON-NLS-1$
            }
        }

        return v;

    }

}
