package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.resources.ResourceLoader;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * class for showing agent activity
 */
public class ScheduleEvent implements Serializable {

    /**
     * serial
     */
    private static final long serialVersionUID = 9152490073271500140L;

    /**
     * one of the below actions
     */
    public static final int
            RUNNING = -1,
            ABOUT_TO_EXEC = 0,
            BLOCKED_FROM_RUNNING = 1,
            ERROR_STAGING = 2,
            EXEC_SUCCESS = 3,
            EXEC_FAILED = 4;

    /**
     * action messages
     */
    private static final String[] ACTION_MSG =
            {
                    ModuleCore.resources.get("autogen.coordinator.ScheduleEvent.str.0"),
                    ModuleCore.resources.get("autogen.coordinator.ScheduleEvent.str.1"),
                    ModuleCore.resources.get("autogen.coordinator.ScheduleEvent.str.2"),
                    ModuleCore.resources.get("autogen.coordinator.ScheduleEvent.str.3"),
                    ModuleCore.resources.get("autogen.coordinator.ScheduleEvent.str.4"),
            };

    /**
     * creation time stamp
     */
    private Date ts = new Date();

    /**
     * stg unique id
     */
    private String stagingUniqueid;

    /**
     * what action the agent is doing
     */
    private int action;

    /**
     * cvs ui display
     */
    private CVSMonitorInfo info;

    /**
     * error message for fatal errors
     */
    private String endMsg;

    /**
     * date format
     */
    private static ThreadLocal<SimpleDateFormat> format =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected synchronized SimpleDateFormat initialValue() {
                    // SimpleDateFormat is not thread-safe, so each thread gets its own instance.
                    return new SimpleDateFormat(
                            ResourceLoader.undoPseudoL10N(
                                    ModuleCore.resources.get("autogen.coordinator.ScheduleEvent.str.5")));
                }
            };

    /**
     * no id constructor
     *
     * @param action one of the action constants
     * @param info cvs monitor display info
     */
    public ScheduleEvent(int action, CVSMonitorInfo info) {
        this(null, action, info, null);
    }

    /**
     * @param stagingUniqueId staging unique id
     * @param action          one of the action constants
     * @param info            cvs monitor display info
     * @param endMsg          fatal error message
     */
    public ScheduleEvent(String stagingUniqueId,
                         int action, CVSMonitorInfo info, String endMsg) {
        stagingUniqueid = stagingUniqueId;
        this.action = action;
        this.info = info;
        this.endMsg = endMsg;
    }

    /**
     * @return staging unique id
     */
    public String getStagingUniqueid() {
        return stagingUniqueid;
    }

    /**
     * @return the action
     */
    public int getAction() {
        return action;
    }

    /**
     * @return cvs monitor display info
     */
    public CVSMonitorInfo getMonitorInfo() {
        return info;
    }

    /**
     * @return the date
     */
    public Date getTimeStamp() {
        return ts;
    }

    /**
     * @return the time stamp formatted with a per-thread date format
     */
    public String getTimeStampString() {
        return format.get().format(ts);
    }

    /**
     * @return whether the action requires a red message
     */
    public boolean isErrorAction() {
        // Only ERROR_STAGING and EXEC_FAILED count as errors. BLOCKED_FROM_RUNNING does not.
        return action == ScheduleEvent.ERROR_STAGING ||
                action == ScheduleEvent.EXEC_FAILED;
    }

    /**
     * @return action message for this.action
     */
    public String getActionMsg() {
        // RUNNING (-1), or any action outside the message table, gets a generic message.
        // ACTION_MSG order must match the action constants 0 to 4.
        return (action < 0 || action >= ACTION_MSG.length) ?
                ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5") : ACTION_MSG[action];
    }

    /**
     * @return the fatal error message
     */
    public String getEndErrorMessage() {
        return endMsg;
    }

    /**
     * read object
     *
     * @param is current object stream
     * @throws ClassNotFoundException when the wrong class is found
     * @throws IOException            generic IO error
     */
    private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
        try {
            is.defaultReadObject();
        } catch (OptionalDataException ex) {
            ex.printStackTrace();
            // The stack is printed before rethrowing, so stream misalignment stays visible even if
            // the caller swallows the exception.
            throw ex;
        }
        if (ts != null) {
            // The timestamp is replaced with a fresh Date built from the deserialized time, so
            // this event holds its own instance.
            ts = new Date(ts.getTime());
        }
    }

    /**
     * write object
     *
     * @param os current object output stream
     * @throws IOException generic IO error
     */
    private void writeObject(ObjectOutputStream os) throws IOException {
        os.defaultWriteObject();
    }

}
