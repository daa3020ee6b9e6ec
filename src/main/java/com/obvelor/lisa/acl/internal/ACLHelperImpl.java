/*
 * Builds the User objects that core code asks the ACL module for. The default user holds the
 * all-activities flag, so every check on it passes. The runtime user is granted only the names in
 * RUNTIME_ACTIVITIES. getUserFromXML rebuilds a user from the elements User.writeXML prints. The
 * only grants restored are the all flag, activity names and numeric limits.
 */
package com.obvelor.lisa.acl.internal;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.internal.api.ACLHelper;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The ACL module's implementation of ACLHelper.
 */
public class ACLHelperImpl implements ACLHelper {

    /**
     * isDefaultUser compares ids only, so any User with this id counts as the default user,
     * including one read from XML.
     */
    public static final String DEFAULT_USER_ID = "default";

    public static final String DEFAULT_RUNTIME_USER_ID = "runtime";

    /**
     * The activities the runtime user is granted: staging and running tests, suites and
     * monitors, and reading their results.
     */
    private static final ITKOActivity[] RUNTIME_ACTIVITIES = {
        ITKOActivity.STAGE_TEST, ITKOActivity.STAGE_SUITE, ITKOActivity.STAGE_LOCAL_SUITE,
        ITKOActivity.QUICK_STAGE_TEST, ITKOActivity.VIEW_TEST, ITKOActivity.STOP_TEST, ITKOActivity.KILL_TEST,
        ITKOActivity.VIEW_REPORTS, ITKOActivity.CVS_VIEW_DASHBOARD, ITKOActivity.CVS_DEPLOY_MONITOR,
        ITKOActivity.CVS_DELETE_MONITOR, ITKOActivity.CVS_ACTIVATE_DEACTIVATE_MONITOR, ITKOActivity.CVS_RUN_MONITOR_NOW
    };

    public User createDefaultUser() {
        User user = new User(DEFAULT_USER_ID);
        user.grantAllActivities();
        return user;
    }

    public User createDefaultRuntimeUser() {
        return createDefaultRuntimeUser(DEFAULT_RUNTIME_USER_ID);
    }

    /**
     * A null id falls back to DEFAULT_RUNTIME_USER_ID. No numeric limits are set, so
     * getNumericLimit returns -1, meaning unlimited, for each granted runtime activity.
     */
    public User createDefaultRuntimeUser(String userId) {
        User user = new User(userId == null ? DEFAULT_RUNTIME_USER_ID : userId);
        for (ITKOActivity a : RUNTIME_ACTIVITIES) {
            user.grantActivity(a.getName());
        }
        return user;
    }

    public boolean isDefaultUser(User user) {
        return user != null && DEFAULT_USER_ID.equals(user.getUniqueId());
    }

    /**
     * The tag names below match User's ACTIVITY_TAG and LIMIT_TAG. A missing attribute reads as an
     * empty string under DOM rules. A Limit value that is not an integer makes Integer.parseInt
     * throw NumberFormatException.
     */
    public User getUserFromXML(Element element) {
        User user = new User(element.getAttribute("id"));
        // Only the exact value "true" grants everything; anything else, or no attribute, leaves
        // the user limited to the Activity children.
        if ("true".equals(element.getAttribute("all"))) {
            user.grantAllActivities();
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            // Text and comment nodes between the child elements are skipped.
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            if ("Activity".equals(e.getTagName())) {
                user.grantActivity(e.getAttribute("name"));
            } else if ("Limit".equals(e.getTagName())) {
                user.setNumericLimit(e.getAttribute("name"), Integer.parseInt(e.getAttribute("value")));
            }
        }
        return user;
    }

    public Class<?> getITKOAuthenticationModuleClass() {
        return ITKOAuthenticationModule.class;
    }
}
