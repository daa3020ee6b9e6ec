/*
 * Carries two version stamps for a saved document, one for its creation and one for its latest
 * edit, and writes them as a meta element with create and lastEdited children.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Meta implements Serializable {

    private static final long serialVersionUID = -7419704558126035228L;

    static Log cat = LogFactory.getLog("com.obvelor.util.Meta");
    @NonNls
    public static final String META = "meta";
    @NonNls
    public static final String CREATE = "create";
    @NonNls
    public static final String LASTEDITED = "lastEdited";

    private Version createVersion = null;
    private Version lastedEditedVersion = null;

    public Version getCreateVersion() {
        return createVersion;
    }

    public void setCreateVersion(Version createVersion) {
        this.createVersion = createVersion;
    }

    public Version getLastedEditedVersion() {
        return lastedEditedVersion;
    }

    public void setLastedEditedVersion(Version lastedEditedVersion) {
        this.lastedEditedVersion = lastedEditedVersion;
    }

    /**
     * Either stamp may be null, and a null stamp is left out of the element. The tag names are the
     * ones MetaUtils.readMetaTag looks up when reading back.
     */
    public void writeXML(PrintWriter ps) {
        XMLUtils.streamOpenTag(ps, META);
        if (createVersion != null)
            createVersion.writeXML(ps, CREATE);
        if (lastedEditedVersion != null)
            lastedEditedVersion.writeXML(ps, LASTEDITED);
        XMLUtils.streamCloseTag(ps, META);
    }

    @Override
    public String toString() {
        // The text comes from a resource message with the creation and last-edit stamps as its two
        // arguments.
        return ModuleCore.resources.get("autogen.utils.Meta.str.1", new Object[]{createVersion, lastedEditedVersion});  //$NON-NLS-1$
    }
}
