package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.standards.permissions.shared.ActivityListItem;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivityNumericLimit;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.acl.standards.shared.IResource.ResourceTypes;
import com.obvelor.lisa.acl.standards.shared.IResourceGroup;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.test.Environment;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An authenticated user with the activities he is granted, the numeric limits on them, and the
 * server resources and resource groups he may use.
 * <p>
 * A user is only ever allowed what was granted to him: an activity not granted is refused.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(User.class);

    static final String USER_TAG = "User";
    static final String ACTIVITY_TAG = "Activity";
    static final String LIMIT_TAG = "Limit";

    private final String uniqueId;
    /**
     * When true, every non-null activity is allowed whatever grantedActivities holds.
     */
    private boolean allActivitiesGranted;
    private final Set<String> grantedActivities = new HashSet<String>();
    private final Map<String, Integer> numericLimits = new HashMap<String, Integer>();
    private final Map<String, List<ActivityListItem>> activityListItems = new HashMap<String, List<ActivityListItem>>();
    private final Map<String, String> customActivityValues = new HashMap<String, String>();
    /**
     * Null means the user is not restricted by resource; see getGrantedResourcesByType.
     */
    private Map<ResourceTypes, List<IResource>> grantedResources;
    private List<IResourceGroup> grantedResourceGroups;

    public User(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * @return the id that identifies this user
     */
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Grants the user every activity (used for the default user when security is off).
     */
    public void grantAllActivities() {
        allActivitiesGranted = true;
    }

    public void grantActivity(String activityName) {
        grantedActivities.add(activityName);
    }

    public void setNumericLimit(String limitName, int value) {
        numericLimits.put(limitName, Integer.valueOf(value));
    }

    /**
     * A null activity is never granted, even to a user granted all activities.
     */
    private boolean isGranted(IActivity activity) {
        if (activity == null) {
            return false;
        }
        return allActivitiesGranted || grantedActivities.contains(activity.getName());
    }

    /**
     * Determines if this user can perform the activity.
     *
     * @param activity the activity
     * @param createAuditLogEntry if true the check is written to the registry's audit log
     * @return true if the activity is granted to this user
     */
    public boolean canPerformActivity(IActivity activity, boolean createAuditLogEntry) {
        return canPerformActivity(activity, createAuditLogEntry ? AuditLog.getAuditLog(this, activity, null, null) : null);
    }

    /**
     * Determines if this user can perform the activity and records the result in the given audit
     * log entry, which is then written to the registry's audit log.
     *
     * @param activity the activity
     * @param auditLog the entry to record the result in, or null for no audit entry
     * @return true if the activity is granted to this user
     */
    public boolean canPerformActivity(IActivity activity, AuditLog auditLog) {
        // The result goes into the entry before it is written, so the logged entry shows the real
        // outcome.
        boolean result = isGranted(activity);
        if (auditLog != null) {
            auditLog.setResult(result);
            writeAuditLog(auditLog);
        }
        return result;
    }

    /**
     * Recording never changes the permission result: a missing registry or a failed write is only
     * logged.
     */
    private static void writeAuditLog(AuditLog auditLog) {
        TestRegistry registry = Environment.getTestRegistry();
        if (registry == null) {
            log.info("No registry to write audit log entry to: " + auditLog);
            return;
        }
        try {
            registry.createAuditLogEntry(auditLog);
        } catch (Exception e) {
            log.warn("Couldn't write audit log entry: " + auditLog, e);
        }
    }

    /**
     * Returns the numeric limit of an activity for this user.
     *
     * @return 0 if the activity is not granted, -1 if it is granted without limit, else the limit
     */
    public int getNumericLimit(IActivityNumericLimit limitType, IActivity activity) {
        return getNumericLimit(limitType, activity, false);
    }

    public int getNumericLimit(IActivityNumericLimit limitType, IActivity activity, boolean createAuditLogEntry) {
        return getNumericLimit(limitType, activity, createAuditLogEntry ? AuditLog.getAuditLog(this, activity, null, null) : null);
    }

    /**
     * The grant check comes first, so an activity not granted gives 0 even if a limit is stored.
     * Example: granted with no stored limit gives -1; a stored limit of 5 gives 5.
     */
    public int getNumericLimit(IActivityNumericLimit limitType, IActivity activity, AuditLog auditLog) {
        if (!canPerformActivity(activity, auditLog)) {
            return 0;
        }
        Integer value = numericLimits.get(limitType.getName());
        return value == null ? -1 : value.intValue();
    }

    /**
     * @return the list items granted for the activity; empty if the activity is not granted
     */
    public List<ActivityListItem> getListItemsForActivity(IActivity activity) {
        List<ActivityListItem> items = activityListItems.get(activity.getName());
        // Both a refused activity and a granted one without items give an empty list, never null.
        if (!isGranted(activity) || items == null) {
            return new ArrayList<ActivityListItem>();
        }
        // A copy, so callers can't change the stored list.
        return new ArrayList<ActivityListItem>(items);
    }

    /**
     * @return the value of a custom activity (permission) for this user, or null if none is set
     */
    public String getCustomActivityValue(String activity, boolean isPassword) {
        return customActivityValues.get(activity);
    }

    /**
     * @return the resource groups granted to this user, or null if none are configured
     */
    public List<IResourceGroup> getGrantedResourceGroups() {
        return grantedResourceGroups;
    }

    /**
     * @return the granted resources of the given type, or null if the user is not restricted
     */
    public List<IResource> getGrantedResourcesByType(ResourceTypes type) {
        // Null, not an empty list, means unrestricted; a type missing from the map also counts as
        // unrestricted.
        if (grantedResources == null || !grantedResources.containsKey(type)) {
            return null;
        }
        // A copy, so callers can't change the stored grants.
        return new ArrayList<IResource>(grantedResources.get(type));
    }

    /**
     * Writes this user and his grants as XML (read back by ACLHelper.getUserFromXML).
     */
    public void writeXML(PrintWriter pw) {
        // The tag and attribute names written here must match what ACLHelper.getUserFromXML reads.
        pw.print("<" + USER_TAG + " id=\"" + escape(uniqueId) + "\"");
        if (allActivitiesGranted) {
            pw.print(" all=\"true\"");
        }
        pw.println(">");
        for (String a : grantedActivities) {
            pw.println("  <" + ACTIVITY_TAG + " name=\"" + escape(a) + "\"/>");
        }
        for (Map.Entry<String, Integer> e : numericLimits.entrySet()) {
            pw.println("  <" + LIMIT_TAG + " name=\"" + escape(e.getKey()) + "\" value=\"" + e.getValue() + "\"/>");
        }
        pw.println("</" + USER_TAG + ">");
        // Flushed so the XML reaches the underlying stream even while the caller keeps the writer
        // open.
        pw.flush();
    }

    /**
     * & is replaced first so the entities added for the other characters aren't escaped again.
     * Example: a<b becomes a&lt;b. Null writes an empty attribute.
     */
    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public boolean equals(Object o) {
        // Users are equal by id alone, whatever their grants.
        return (o instanceof User) && String.valueOf(uniqueId).equals(String.valueOf(((User) o).uniqueId));
    }

    @Override
    public int hashCode() {
        return uniqueId == null ? 0 : uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return uniqueId;
    }
}
