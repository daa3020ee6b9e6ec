package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;

import java.io.Serializable;
import java.util.Date;

/**
 * One audit log entry: who tried which activity on what, when, and whether it was allowed.
 * Entries are stored by the registry (TestRegistry.createAuditLogEntry).
 */
public class AuditLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String userId;
    private final String activity;
    private final String actedOn;
    private final String otherDetails;
    private final Date time;
    /**
     * Not final because the result is known only after the check; until setResult is called the
     * entry prints as denied.
     */
    private boolean result;

    public AuditLog(String userId, String activity, String actedOn, String otherDetails) {
        this.userId = userId;
        this.activity = activity;
        this.actedOn = actedOn;
        this.otherDetails = otherDetails;
        // The time is taken here, at construction, not when the result is set or the entry is
        // written.
        this.time = new Date();
    }

    /**
     * Creates an entry for the given user and activity.
     *
     * @param user the acting user
     * @param activity the activity
     * @param actedOn the target of the activity (process, service, document...), may be null
     * @param otherDetails more details, may be null
     * @return the new entry
     */
    public static AuditLog getAuditLog(User user, IActivity activity, String actedOn, String otherDetails) {
        // A null user or activity is recorded as a null id or name rather than refused.
        return new AuditLog(user == null ? null : user.getUniqueId(), activity == null ? null : activity.getName(), actedOn, otherDetails);
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return time + " user=" + userId + " activity=" + activity + " actedOn=" + actedOn
                + (otherDetails == null ? "" : " details=" + otherDetails) + " result=" + (result ? "allowed" : "denied");
    }
}
