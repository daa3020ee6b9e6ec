package com.obvelor.lisa.module.internal.helper;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.MobileCapacityValidatorHelper;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.Project;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Checks that the devices at hand can run a staged test. The device requirements of a test are
 * read from its mobile steps by the mobile module, which is not part of this build, so a staged
 * test asks for one device of any kind.
 */
public class MobileCapacityValidatorHelperImpl implements MobileCapacityValidatorHelper {

    /** the requirements of the staged test: none beyond being a device */
    private final Set<String> requirements = Collections.<String>emptySet();

    /** The staged test would give the requirements; here it asks for none, whatever it is. */
    public MobileCapacityValidatorHelper setStagingInfo(String plan, ModelArchive model) {
        // Returns this so a validator can be made and set in one expression.
        return this;
    }

    public MobileCapacityValidatorHelper setStagingInfo(Project project, File planFile) {
        return this;
    }

    /**
     * @param hm the attached devices by ID
     * @return "" when a device can run the test, else the message saying why none can
     */
    public String validateMobileCapacity(Map<String, MobileDeviceInfo> hm) {
        // A null or empty map finds no device, so the message is returned.
        if (findBestDeviceinList(hm) != null) {
            return "";
        }
        return ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.52");
    }

    /** @return the device scoring highest against the requirements; null when none meets them */
    public MobileDeviceInfo findBestDeviceinList(Map<String, MobileDeviceInfo> hm) {
        MobileDeviceInfo best = null;
        // Starting at zero with a strict comparison means a device scoring zero or less is never
        // chosen. Among equal scores, the first one the map yields stays.
        int bestScore = 0;
        if (hm != null) {
            for (MobileDeviceInfo device : hm.values()) {
                // The requirements are always the empty set, whichever staging info was given.
                int score = device.scoreRequirements(requirements);
                if (score > bestScore) {
                    best = device;
                    bestScore = score;
                }
            }
        }
        return best;
    }
}
