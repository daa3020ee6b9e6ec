package com.obvelor.lisa.dcm.integration;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.StrUtil;

public class CloudUtils {

    /** The key we use to store the staging environment lab id */
    public static String DCM_STAGING_LAB_KEY = "lisa.dcm.stagingLabId";

    /**
     * Role names carry a non-localisation marker, so they are compared or sent as fixed text.
     */
    @NonNls
    public static final String COORD_ROLE = "Coordinator";

    @NonNls
    public static final String SIM_ROLE = "Simulator";

    @NonNls
    public static final String VSE_ROLE = "VSE";

    /** How long we'll wait for a lab to come up. */
    public static final int SECS_TO_WAIT = StrUtil.safeIntValue(System.getProperty("lisa.dcm.labstartup.min", "10"), 10) * 60;

    /**
     * How long we'll wait for lisa to come up after the cloud lab becomes available
     */
    public static final int SECS_TO_WAIT_FOR_LISA =
            StrUtil.safeIntValue(System.getProperty("lisa.dcm.lisastartup.min", "5"), 5) * 60;

    /** Max time to wait for a shutdown */
    public static final int SECS_TO_WAIT_FOR_SHUTDOWN =
            StrUtil.safeIntValue(System.getProperty("lisa.dcm.lisashutdown.min", "5"), 5) * 60;
}
