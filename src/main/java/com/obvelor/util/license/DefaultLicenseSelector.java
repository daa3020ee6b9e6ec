package com.obvelor.util.license;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;

import java.util.List;

/**
 * A simple LicenseSelector that will find the first matching license returned by
 * the License Server. It takes into accounts: - Prioritizing the License
 * appropriately based on the currently executing product type
 */
public class DefaultLicenseSelector implements LicenseSelector {

    /**
     * @param licenseGroup the complete LicenseGroup (basically the login response)
     * @param appId
     * @return the selected LicenseSettings.
     * @throws com.obvelor.util.license.LicenseException if the appId is unknown or no
     *         matching license is found
     */
    @Override
    public LicenseSettings select(LicenseGroup licenseGroup, int appId) throws LicenseException {
        // Pick a License based on our current product
        LicenseGroupItem lgi = null;
        // Each case maps an appId to one search routine; a value not listed here throws, so
        // supporting a new app means adding a case.
        switch (appId) {
            case 0: // no break: falling thru to LISA Workstation
            case 10:
                lgi = getLisaWorkstationLicense(licenseGroup);
                break;
            case 1:
                lgi = getSimulatorLicense(licenseGroup);
                break;
            case 2:
                lgi = getCoordinatorLicense(licenseGroup);
                break;
            case 4: // no break: falling thru to CBT
            case 5:
                lgi = getTestRunnerLicense(licenseGroup);
                break;
            case 3:
                lgi = getRegistryLicense(licenseGroup);
                break;
            case 8:
                lgi = getVSELicense(licenseGroup);
                break;
            default:
                throw new LicenseException(ModuleCore.resources.get("autogen.util.license.DefaultLicenseSelector.str.0", new Object[]{Integer.valueOf(appId)}));
        }
        // Every lookup returns null rather than throwing when nothing matches, so this single
        // check covers all cases.
        if (null == lgi) {
            throw new LicenseException(ModuleCore.resources.get("autogen.util.license.DefaultLicenseSelector.str.1", new Object[]{Integer.valueOf(appId)}));
        }
        // Only the user name and password come from the chosen group item; every other setting
        // keeps the value loaded from properties.
        LicenseSettings ls = LicenseHelper.getLicenseSettingsFromProperties();
        ls.setUserName(lgi.getUsername());
        ls.setPassword(lgi.getPassword());
        return ls;
    }

    /**
     * Workstation licenses win; failing that, the first license in group order without the "cbt"
     * option is used, so a CBT-only group yields null.
     */
    private LicenseGroupItem getLisaWorkstationLicense(LicenseGroup lg) {
        List<LicenseGroupItem> lgiList = lg.findLicenses(com.obvelor.lisa.test.Environment.WORKSTATION_EDITION_NAME, "");
        if (!lgiList.isEmpty()) {
            return lgiList.get(0);
        }

        // at this point, no workstation license found
        // check that there's a license without the cbt option ...
        // if we find one, we'll use that
        for (LicenseGroupItem lgi : lg.getLicenses()) {
            // The check is a plain contains on the options value, so any option text holding "cbt"
            // as a substring excludes the license.
            if (!lgi.getOptions().contains("cbt")) {
                return lgi;
            }
        }
        return null;
    }

    /**
     * Only a server-edition license carrying the "simulator" option qualifies; with several
     * matches the first one returned by findLicenses is used.
     */
    private LicenseGroupItem getSimulatorLicense(LicenseGroup lg) {
        List<LicenseGroupItem> lgiList = lg.findLicenses(com.obvelor.lisa.test.Environment.SERVER_EDITION_NAME, "simulator");
        if (!lgiList.isEmpty()) {
            return lgiList.get(0);
        } else {
            return null;
        }
    }

    private LicenseGroupItem getCoordinatorLicense(LicenseGroup lg) {
        List<LicenseGroupItem> lgiList = lg.findLicenses(com.obvelor.lisa.test.Environment.SERVER_EDITION_NAME, "coordinator");
        if (!lgiList.isEmpty()) {
            return lgiList.get(0);
        } else {
            return null;
        }
    }

    private LicenseGroupItem getRegistryLicense(LicenseGroup lg) {
        List<LicenseGroupItem> lgiList = lg.findLicenses(com.obvelor.lisa.test.Environment.SERVER_EDITION_NAME, "registry");
        if (!lgiList.isEmpty()) {
            return lgiList.get(0);
        } else {
            return null;
        }
    }


    /**
     * Three searches from narrowest to widest: any edition with "cbt", then workstation with no
     * option filter, then the first license of any kind. Null results only from a group with no
     * licenses at all.
     */
    private LicenseGroupItem getTestRunnerLicense(LicenseGroup lg) {
        // Prioritize list of CBT licenses first then regular LISA
        List<LicenseGroupItem> lgiList = lg.findLicenses("", "cbt");
        if (!lgiList.isEmpty()) {
            return lgiList.get(0);
        }
        lgiList = lg.findLicenses(com.obvelor.lisa.test.Environment.WORKSTATION_EDITION_NAME, "");
        if (!lgiList.isEmpty()) {
            return lgiList.get(0);
        }
        // Fall back to any license - prioritize it last
        lgiList = lg.findLicenses("", "");
        if (!lgiList.isEmpty()) {
            return lgiList.get(0);
        }
        return null;
    }

    /**
     * VSE uses the "virtualService" option on a server-edition license; the option text must match
     * what findLicenses compares against.
     */
    private LicenseGroupItem getVSELicense(LicenseGroup lg) {
        List<LicenseGroupItem> lgiList = lg.findLicenses(com.obvelor.lisa.test.Environment.SERVER_EDITION_NAME, "virtualService");
        if (!lgiList.isEmpty()) {
            return lgiList.get(0);
        } else {
            return null;
        }
    }
}
