package com.obvelor.lisa.acl.standards.permissions.shared;

/**
 * The standard activities a user may be granted. The name of each activity is the name of its
 * constant, so grants stored as text map back with {@link #forName(String)}.
 */
public enum ITKOActivity implements IActivity {

    MONITOR_SIMULATOR,
    MONITOR_COORDINATOR,
    MONITOR_REGISTRY,
    MONITOR_VSE_SERVER,
    STOP_SIMULATOR,
    STOP_COORDINATOR,
    STOP_REGISTRY,
    STOP_VSE_SERVER,
    RESET_SIMULATOR,
    RESET_COORDINATOR,
    RESET_REGISTRY,
    RESET_VSE_SERVER,
    START_WORKSTATION,
    NEW_TEST_CASE,
    VIEW_TEST_CASE,
    EDIT_TEST_CASE,
    NEW_VSM,
    VIEW_VSM,
    NEW_VSI,
    VIEW_VSI,
    NEW_SUITE,
    VIEW_SUITE,
    EDIT_SUITE,
    NEW_STAGING_DOCUMENT,
    VIEW_STAGING_DOCUMENT,
    EDIT_STAGING_DOCUMENT,
    NEW_AUDIT_DOCUMENT,
    VIEW_AUDIT_DOCUMENT,
    EDIT_AUDIT_DOCUMENT,
    NEW_CONFIGURATION,
    VIEW_CONFIGURATION,
    EDIT_CONFIGURATION,
    STAGE_TEST,
    STAGE_SUITE,
    STAGE_LOCAL_SUITE,
    QUICK_STAGE_TEST,
    OPTIMIZE_TEST,
    VIEW_TEST,
    STOP_TEST,
    KILL_TEST,
    EXECUTE_ITR,
    EXECUTE_INSTANT_REPLAY,
    VIEW_ITR_PROPERTIES,
    VIEW_ITR_TEST_EVENTS,
    CVS_VIEW_DASHBOARD,
    CVS_DEPLOY_MONITOR,
    CVS_DELETE_MONITOR,
    CVS_ACTIVATE_DEACTIVATE_MONITOR,
    CVS_RUN_MONITOR_NOW,
    VIEW_REPORTS,
    VIEW_PATHS,
    ACCESS_SERVER_CONSOLE,
    ACCESS_LISA_CONSOLE,
    ACCESS_PATHFINDER_CONSOLE,
    PATHFINDER_ADMINISTRATION,
    CLOUD_EXPAND_LABS,
    VSE_SERVICE_DEPLOYMENT;

    @Override
    public String getName() {
        return name();
    }

    /**
     * Finds the standard activity of the given name.
     *
     * @param name activity name
     * @return the activity, or null if there is no standard activity of that name
     */
    public static ITKOActivity forName(String name) {
        for (ITKOActivity a : values()) {
            if (a.name().equals(name)) {
                return a;
            }
        }
        return null;
    }
}
