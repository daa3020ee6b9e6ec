/*
 * Declares a capacity check over maps of device information keyed by String. Both setStagingInfo
 * forms return the helper type, so staging data can be set in a chained call before
 * validateMobileCapacity or findBestDeviceinList runs.
 */
package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.Project;

import java.io.File;
import java.util.Map;

public interface MobileCapacityValidatorHelper extends ModuleHelper {

	public static final String HELPER_IMPL_CLASS_NAME = "com.obvelor.lisa.mobile.helpers.MobileCapacityValidatorHelperImpl";

    public MobileCapacityValidatorHelper setStagingInfo(String plan, ModelArchive model);

    public MobileCapacityValidatorHelper setStagingInfo(Project project, File planFile);

    public String validateMobileCapacity(Map<String, MobileDeviceInfo> hm);

    public MobileDeviceInfo findBestDeviceinList(Map<String, MobileDeviceInfo> hm);

}
