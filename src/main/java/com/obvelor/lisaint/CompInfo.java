package com.obvelor.lisaint;

import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One component that took part in a transaction of the system under test: what it was asked,
 * what it answered, how long it took, how it ended, and what it logged, executed and asked the
 * test to do. Components nest: getChildren() holds the components this one called.
 */
public class CompInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    private String request;
    private String response;

    /** One-letter status: S or U succeeded, F, E or J failed, I aborted. */
    private String buildStatus;
    private String buildStatusMsg;

    /**
     * Set when the object is built, so buildTime counts from construction unless setStartTime
     * moves the start.
     */
    private long startTime = System.currentTimeMillis();
    private long buildTime;

    /** What the component built, and what it expected and did not find. */
    private String compContent;
    private List<String> missingContent = new ArrayList<String>();
    private List<String> propsMissing = new ArrayList<String>();

    private List<CompInfo> children = new ArrayList<CompInfo>();

    /** Not written to XML; Integrator.fromXML links children back to their parent. */
    private transient CompInfo parent;

    private JvmInfo jvmInfo;
    private ExceptionInfo exception;

    private List<LisaProp> lisaProps = new ArrayList<LisaProp>();
    private List<LisaEventInfo> lisaTestEvents = new ArrayList<LisaEventInfo>();
    private List<LisaEventInfo> ejbEvents = new ArrayList<LisaEventInfo>();
    private List<LoggedMessage> loggedMessages = new ArrayList<LoggedMessage>();
    private List<LoggedSql> loggedSqls = new ArrayList<LoggedSql>();

    public CompInfo() {
    }

    /**
     * XML read from an older or a foreign writer may lack some lists; they come back empty.
     */
    protected Object readResolve() {
        if (children == null) children = new ArrayList<CompInfo>();
        if (missingContent == null) missingContent = new ArrayList<String>();
        if (propsMissing == null) propsMissing = new ArrayList<String>();
        if (lisaProps == null) lisaProps = new ArrayList<LisaProp>();
        if (lisaTestEvents == null) lisaTestEvents = new ArrayList<LisaEventInfo>();
        if (ejbEvents == null) ejbEvents = new ArrayList<LisaEventInfo>();
        if (loggedMessages == null) loggedMessages = new ArrayList<LoggedMessage>();
        if (loggedSqls == null) loggedSqls = new ArrayList<LoggedSql>();
        return this;
    }

    /**
     * The component is done: its build time runs from its start time to now.
     */
    public void finished() {
        // Each call measures again from the same startTime and overwrites the previous value.
        buildTime = System.currentTimeMillis() - startTime;
        if (jvmInfo != null) {
            // JvmInfo.finished reads the current thread's CPU time, so this must run on the thread
            // that called jvmInfo.start().
            jvmInfo.finished();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getBuildStatus() {
        return buildStatus;
    }

    public String getBuildStatusMsg() {
        return buildStatusMsg;
    }

    public void setBuildStatus(String status, String msg) {
        this.buildStatus = status;
        this.buildStatusMsg = msg;
    }

    /**
     * Failed when an exception was recorded or the status is set and is not a success (S or U).
     */
    public boolean isTransFailed() {
        if (exception != null) {
            return true;
        }
        String bs = StrUtil.safeString(buildStatus);
        return bs.length() > 0 && !"SU".contains(bs);
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getBuildTime() {
        return buildTime;
    }

    public void setBuildTime(long buildTime) {
        this.buildTime = buildTime;
    }

    public String getCompContent() {
        return compContent;
    }

    public List<String> getMissingContent() {
        return missingContent;
    }

    public List<String> getPropsMissing() {
        return propsMissing;
    }

    public List<CompInfo> getChildren() {
        return children;
    }

    public CompInfo getParent() {
        return parent;
    }

    public void setParent(CompInfo parent) {
        this.parent = parent;
    }

    public JvmInfo getJvmInfo() {
        return jvmInfo;
    }

    public void setJvmInfo(JvmInfo jvmInfo) {
        this.jvmInfo = jvmInfo;
    }

    public ExceptionInfo getException() {
        return exception;
    }

    public void setException(Throwable t) {
        // Only the text of the Throwable is kept, so the XML carries no live exception object;
        // null clears a recorded one.
        this.exception = (t == null) ? null : new ExceptionInfo(t);
    }

    public List<LisaProp> getLISAProps() {
        return lisaProps;
    }

    /**
     * Ask the test to set a property in its state.
     */
    public void setLISAProp(String key, String val) {
        // Each call appends, so setting the same key twice keeps both entries in call order.
        lisaProps.add(new LisaProp(key, val));
    }

    public List<LisaEventInfo> getLISATestEvents() {
        return lisaTestEvents;
    }

    /**
     * Ask the test to raise an event.
     */
    public void sendLISATestEvent(int eventId, String shortDesc, String longDesc) {
        lisaTestEvents.add(new LisaEventInfo(eventId, shortDesc, longDesc));
    }

    public List<LisaEventInfo> getEjbEvents() {
        return ejbEvents;
    }

    public List<LoggedMessage> getLoggedMessages() {
        return loggedMessages;
    }

    /**
     * Like an assert statement: logs msg as an error when the condition does not hold.
     */
    public void assertLog(boolean condition, String msg) {
        if (!condition) {
            // Logged under the runtime class name, so a TransInfo or LisaCollector logs under its
            // own class.
            loggedMessages.add(new LoggedMessage(getClass().getName(), "ERROR", msg));
        }
    }

    public List<LoggedSql> getLoggedSqls() {
        return loggedSqls;
    }

    /**
     * The logged SQL of this component grouped by SQL text, in order of first execution; null
     * when the component executed none.
     */
    public Map<String, UniqueSql> getUniqueSqls() {
        // Callers must handle null here, not an empty map.
        if (loggedSqls.isEmpty()) {
            return null;
        }
        Map<String, UniqueSql> uniques = new LinkedHashMap<String, UniqueSql>();
        for (LoggedSql ls : loggedSqls) {
            // Grouping is by exact text: SQL that differs only in whitespace or case gets its own
            // entry.
            String key = StrUtil.safeString(ls.getSQL());
            UniqueSql us = uniques.get(key);
            if (us == null) {
                // Ids count from 1 in first-seen order: texts A, B, A give SQL1 with two
                // executions and SQL2 with one.
                us = new UniqueSql("SQL" + (uniques.size() + 1), key);
                uniques.put(key, us);
            }
            us.add(ls);
        }
        return uniques;
    }

    public long getTotalSqlExecTimeMs() {
        long total = 0;
        for (LoggedSql ls : loggedSqls) {
            // Sums this component's SQL only; TransInfo.getSqls collects the children's SQL as
            // well.
            total += ls.getElapsedMs();
        }
        return total;
    }

    /**
     * Write this component and its children as XML, in the form Integrator uses.
     */
    public void writeXML(PrintWriter pw) {
        // Children are written recursively, but parent is transient and is left out. The caller
        // owns pw, which is flushed but not closed.
        Integrator.XSTREAM.toXML(this, pw);
        pw.flush();
    }

    public String toString() {
        return StrUtil.safeString(name);
    }
}
