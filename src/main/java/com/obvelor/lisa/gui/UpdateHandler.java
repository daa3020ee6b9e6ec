package com.obvelor.lisa.gui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Clears volatile persistent prefs when the build number differs
 * from the one stored on the last run.
 */
public class UpdateHandler {
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.UpdateHandler");

    /**
     * name of the stored build number pref
     */
    @NonNls
    private static final String STORED_BUILD_NUM = "UpdateHandler.buildNum";

    /**
     * check if an update happened
     */
    public final static void updateHandler() {
        // The stored build number is saved only after a change, so the first run, with nothing
        // stored, always clears the volatile prefs.
        if (!buildChanged())
            return;

        cat.info(ModuleLegacy.resources.get("gui.uph.buildchanged", new String[0]));
        // Clearing comes before saving, so if clearing throws, the next start tries again.
        processBuildChange();
        saveBuildNum();
    }

    /**
     * check if this build is different to the last time
     * this method was run.
     * <p>
     * first run will always return true.
     * @return true if build changed
     */
    private static boolean buildChanged() {
        String cBuild = Environment.getBuildNumber();
        Object oBuild = LisaPrefs.getPersistentPref(STORED_BUILD_NUM);
        // cBuild is the receiver, so a null stored value simply counts as changed.
        return !cBuild.equals(oBuild);
    }

    private static void processBuildChange() {
        LisaPrefs.removeVolatilePersistentPrefs();
    }

    private static void saveBuildNum() {
        LisaPrefs.setPersistentPref(STORED_BUILD_NUM, Environment.getBuildNumber());
    }
}
