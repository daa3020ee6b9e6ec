/*
 * Holds the fixed names the license code shares with a license server: command values, request
 * parameter keys, two option keys, and the system property name, default level and logger name for
 * client logging. It has only static final fields and a private constructor, so it keeps no state
 * and cannot be instantiated from other classes.
 */
package com.obvelor.util.license;

import com.obvelor.lisa.annotations.NonNls;

/**
 * Constants used by license classes
 */
public class LicenseConstants {

    /**
     * This is a compile-time constant, so Java copies its value into each class that reads it, and
     * those classes must be recompiled before a change here reaches them. The same holds for every
     * String constant below.
     */
    public static final int CURRENT_CLIENT_VERSION = 3;
    
    // License Server Message Types
    @NonNls
    public static final String LICENSE_SERVER_COMMAND_CHECKOUT = "checkout";
    @NonNls
    public static final String LICENSE_SERVER_COMMAND_CHECKIN = "checkin";
    @NonNls
    public static final String LICENSE_SERVER_COMMAND_REFRESH = "refresh";
    @NonNls
    public static final String LICENSE_SERVER_COMMAND_VALIDCHECK = "validcheck";
    @NonNls
    public static final String LICENSE_SERVER_COMMAND_VERIFYCREDENTIALS = "verifycredentials";
    @NonNls
    public static final String LICENSE_SERVER_COMMAND_GETGROUP = "getgroup";

    // License Server Params
    @NonNls
    public static final String LICENSE_SERVER_PARAM_COMMAND = "cmd";
    /**
     * Each parameter key is a case-sensitive literal, so renaming the Java field is harmless, but
     * editing the quoted text changes the key itself.
     */
    @NonNls
    public static final String LICENSE_SERVER_PARAM_CHECKOUTKEY = "checkoutKey";
    @NonNls
    public static final String LICENSE_SERVER_PARAM_DOMAIN = "domain";
    @NonNls
    public static final String LICENSE_SERVER_PARAM_USER = "user";
    @NonNls
    public static final String LICENSE_SERVER_PARAM_PASSWORD = "password";
    @NonNls
    public static final String LICENSE_SERVER_PARAM_CLIENT_VERSION = "clientVersion";
    @NonNls
    public static final String LICENSE_SERVER_PARAM_PRODUCT_VERSION = "productVersion";
    @NonNls
    public static final String LICENSE_SERVER_PARAM_PRODUCT_APP_NAME = "productAppName";
    @NonNls
    public static final String LICENSE_SERVER_PARAM_BUILD_NUMBER = "productBuildNumber";
    @NonNls
    public static final String LICENSE_SERVER_PARAM_LOGIN = "login";
    @NonNls
    public static final String LICENSE_SERVER_PARAM_MACHINE_INFO = "machineInfo";
    @NonNls
    public static final String LICENSE_SERVER_PARAM_COUNTRY_CODE = "countryCode";
    @NonNls
    public static final String LICENSE_SERVER_PARAM_TZ_OFFSET = "tzOffset";
    @NonNls
    public static final String LICENSE_SERVER_PARAM_JVM_INFO = "jvmInfo";
    @NonNls
    public static final String LICENSE_SERVER_PARAM_OS_INFO = "osInfo";
    @NonNls
    public static final String LICENSE_SERVER_PARAM_MEM_INFO = "memInfo";
    @NonNls
    public static final String LICENSE_SERVER_PARAM_RAW_UP_TIME = "rawUpTime";
    @NonNls
    public static final String LICENSE_SERVER_PARAM_UP_TIME = "upTime";
    @NonNls
    public static final String LICENSE_SERVER_PARAM_THREAD_COUNT = "threadCount";
    @NonNls
    public static final String LICENSE_SERVER_PARAM_CPU_USAGE = "cpuUsage";

    // Options Param
    @NonNls
    public static final String LICENSE_SERVER_OPT_PARAM_EXEEDED_VSE_SERVICE_COUNT = "exceededVSEServiceCount";
    @NonNls
    public static final String LICENSE_SERVER_OPT_PARAM_EXEEDED_VSE_TRANS_COUNT = "exceededVSETransCount";
    // Client Logging constants
    public static final String LICENSE_CLIENT_LOGGING_PROP_NAME = "laf.log.level";
    @NonNls
    public static final String LICENSE_CLIENT_LOGGING_PROP_DEFAULT_VALUE = "error";
    @NonNls
    public static final String LICENSE_CLIENT_LOGGING_LOGGER_NAME = "laf";

    /**
     * The constructor is private and empty, so the class works only as a holder of static
     * constants, and no other class can create an instance.
     */
    private LicenseConstants() {
    }
}
