/*
 * Stores one history event for a test step as a JPA entity, built from a live TestEvent, an XML
 * element or a JDBC row, and writes it back out as XML or JSON. Each public getter and setter goes
 * through a _persistence_get_/_persistence_set_ pair, which first checks that the attribute is
 * fetched and then tells the change listener before the field is assigned. setTimeStamp keeps the
 * epoch-millisecond value and its Date mirror in step. Message setters intern their strings, and
 * the long message passes through getMsgInMax, which reads eventId, so the id must be set first.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Implements the EclipseLink weaving interfaces by hand, so the change-tracking, fetch-group,
 * session and cache-key state lives in plain fields below rather than being added at load time.
 */
@Entity
@Table(name = "HST_EVENT_INFO")
public class EventInfo implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
        FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking {

    /**
     * Ids come from the HST_SEQUENCE row keyed HST_EVENT_INFO_SEQ, and the provider reserves them
     * 500 at a time.
     */
    @Id
    @GeneratedValue(generator = "EventInfoSeq")
    @TableGenerator(name = "EventInfoSeq", table = "HST_SEQUENCE", pkColumnName = "ID_NAME", valueColumnName = "ID_VAL", pkColumnValue = "HST_EVENT_INFO_SEQ", allocationSize = 500)
    @Column(name = "EVENT_INFO_ID")
    private Long id;

    @Column(name = "EVENT_ID", nullable = false)
    private int eventId;

    /**
     * Epoch milliseconds; stays 0 when no positive time was given, because setTimeStamp ignores
     * such values.
     */
    @Column(name = "TIME_STAMP")
    private long timeStamp;

    /**
     * Date form of timeStamp, written only together with it in setTimeStamp, so it stays null
     * while timeStamp is 0.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "TIME_STAMP_TS")
    private Date timeStampTS;

    @Column(name = "SHORT_MSG")
    private String shortMsg;

    @Lob
    @Column(name = "LONG_MSG", length = Integer.MAX_VALUE)
    private String longMsg;

    // Many-to-one association to NodeExecHistory
    @ManyToOne
    @JoinColumn(name = "STEP_RUN_ID", nullable = false)
    NodeExecHistory stepHistory;
    /**
     * Copied from stepHistory by setStepHistory, or read directly from XML or a result set.
     */
    @Column(name = "TEST_RUN_ID", nullable = false, length = 50)
    private String testRunId;

    private static final long serialVersionUID = 3293354827410267988L;
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; for example
     * 13:05:09 is rendered for a time just after 1 PM.
     */
    private static ThreadLocal<SimpleDateFormat> sdf = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected synchronized SimpleDateFormat initialValue() {
            return new SimpleDateFormat("HH:mm:ss");
        }
    };

    // State used by EclipseLink weaving
    protected transient Object _persistence_primaryKey;
    /**
     * Receives the property-change events fired by the weaved setters; null means changes are not
     * reported.
     */
    protected transient PropertyChangeListener _persistence_listener;
    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;
    protected transient boolean _persistence_shouldRefreshFetchGroup;
    protected transient Session _persistence_session;

    /**
     * eventId is assigned before longMsg on purpose, because getMsgInMax calls isMonitoringEvent,
     * which reads eventId. stepHistory must be non-null, because setStepHistory reads its test run
     * id.
     */
    public EventInfo(TestEvent te, NodeExecHistory stepHistory) {
        this.eventId = te.getEventId();
        // A null timestamp leaves timeStamp at 0 and timeStampTS null.
        if (te.getTimestamp() != null) {
            this.setTimeStamp(te.getTimestamp().getTime());
        }

        this.shortMsg = (te.getShortDesc() != null ? te.getShortDesc().intern() : te.getShortDesc());
        this.longMsg = getMsgInMax(te.getLongDesc());
        this.setStepHistory(stepHistory);
    }

    /**
     * Unlike the other constructors, this one sets no stepHistory and takes testRunId from the
     * "TestRunId" child instead.
     */
    public EventInfo(Element eventEl) {
        this.eventId = TestExec.convertStateInt(
                com.obvelor.util.XMLUtils.findChildGetItsText(eventEl, "id"), 0);
        // A missing or non-numeric "time" child throws NumberFormatException (Long.valueOf on null
        // does too), so the event falls back to the current clock time.
        try {
            this.setTimeStamp(Long.valueOf(com.obvelor.util.XMLUtils
                    .findChildGetItsText(eventEl, "time")));
        } catch (NumberFormatException ne) {
            this.setTimeStamp(System.currentTimeMillis());
        }

        // Message texts are stored as read, without the interning or getMsgInMax handling that the
        // setters apply.
        this.shortMsg = com.obvelor.util.XMLUtils.findChildGetItsText(eventEl,
                "short");
        this.longMsg = com.obvelor.util.XMLUtils.findChildGetItsText(eventEl,
                "long");
        this.testRunId = com.obvelor.util.XMLUtils.findChildGetItsText(eventEl,
                "TestRunId");
    }

    /**
     * Required by JPA and used by _persistence_new.
     */
    public EventInfo() {
    }

    public EventInfo(ResultSet rs) throws SQLException {
        this.id = rs.getLong("EVENT_INFO_ID");
        this.eventId = rs.getInt("EVENT_ID");
        this.setTimeStamp(rs.getLong("TIME_STAMP"));
        this.shortMsg = rs.getString("SHORT_MSG");
        this.longMsg = rs.getString("LONG_MSG");
        // The step history is a placeholder that carries only its id, not a loaded
        // NodeExecHistory.
        this.stepHistory = new NodeExecHistory();
        this.stepHistory.setId(rs.getLong("STEP_RUN_ID"));
        this.testRunId = rs.getString("TEST_RUN_ID");
    }

    public void setEventId(int eventId) {
        _persistence_set_eventId(eventId);
    }

    public int getEventId() {
        return _persistence_get_eventId();
    }

    /**
     * Values of 0 or below are ignored, so both fields keep their previous values; for example a
     * TIME_STAMP of 0 from a result set leaves timeStamp 0 and timeStampTS null.
     */
    public void setTimeStamp(long timeStamp) {
        if (timeStamp > 0) {
            _persistence_set_timeStamp(timeStamp);
            _persistence_set_timeStampTS(new java.util.Date(timeStamp));
        }
    }

    public long getTimeStamp() {
        return _persistence_get_timeStamp();
    }

    public Date getTimeStampTS() {
        return _persistence_get_timeStampTS();
    }

    public String getShortMsg() {
        return _persistence_get_shortMsg();
    }

    public String getLongMsg() {
        return _persistence_get_longMsg();
    }

    public void setId(Long id) {
        _persistence_set_id(id);
    }

    public void setLongMsg(String longMsg) {
        _persistence_set_longMsg(getMsgInMax(longMsg));
    }

    /**
     * Boxes TestEvent.monitoringFilter into a new Integer list on every call so that contains can
     * match the autoboxed eventId.
     */
    public boolean isMonitoringEvent() {
        Integer IEvents[] = ArrayUtils.toObject(TestEvent.monitoringFilter);
        List<Integer> events = Arrays.asList(IEvents);
        return events.contains(_persistence_get_eventId());
    }

    /**
     * Monitoring events whose text contains the marker "`{" are kept whole. Every other message
     * goes through StrUtil.getEventDataInMaxLen. Either way the result is interned, and null is
     * returned unchanged.
     */
    private String getMsgInMax(String s) {
        if (s == null) {
            return s;
        }
        if (isMonitoringEvent() && s.indexOf("`{") >= 0) {
            return s.intern();
        } else {
            return StrUtil.getEventDataInMaxLen(s).intern();
        }
    }

    public void setShortMsg(String shortMsg) {
        // to help with interning the short message
        _persistence_set_shortMsg(shortMsg != null ? shortMsg.intern() : shortMsg);
    }

    public NodeExecHistory getStepHistory() {
        return _persistence_get_stepHistory();
    }

    /**
     * The test run id is taken from the new step history every time, so a null argument fails here
     * after the association has been set.
     */
    public void setStepHistory(NodeExecHistory stepHistory) {
        _persistence_set_stepHistory(stepHistory);
        _persistence_set_testRunId(stepHistory.getTestRunId());
    }

    public String getTestRunId() {
        return _persistence_get_testRunId();
    }

    public void setTestRunId(String testRunId) {
        _persistence_set_testRunId(testRunId);
    }

    // ~ The following regards XML writing

    public void writeXML(PrintWriter ps) {
        // Writes the fields as child elements, both as the raw millisecond value and as HH:mm:ss
        // text. With timeStamp 0 the formatted time is the epoch instant in the local zone.
        XMLUtils.streamOpenTag(ps, "Event");
        XMLUtils.streamTagAndChild(ps, "id", String.valueOf(_persistence_get_eventId()));
        XMLUtils.streamTagAndChild(ps, "time", String.valueOf(_persistence_get_timeStamp()));
        Date d = new java.util.Date(_persistence_get_timeStamp());
        XMLUtils.streamTagAndChild(ps, "timestamp", sdf.get().format(d));
        XMLUtils.streamTagAndChild(ps, "short", _persistence_get_shortMsg());
        // The long message is reduced by StrUtil.getMsgOnlyInEvent, so this output is not the
        // stored text verbatim.
        XMLUtils.streamTagAndChild(ps, "long",
                StrUtil.getMsgOnlyInEvent(_persistence_get_longMsg()));
        XMLUtils.streamTagAndChild(ps, "TestRunId", _persistence_get_testRunId());
        XMLUtils.streamCloseTag(ps, "Event");
    }

    // ~ The following regards export functions

    public void exportAsXML(PrintWriter w) {
        // valid decides whether the long message goes into the CDATA as is or encoded. The
        // itko_enc attribute records the encoded case so that readers can reverse it.
        boolean valid = XMLUtils.isAllSafeXMLBytes(_persistence_get_longMsg());
        HashMap<String, String> attrs = new HashMap<String, String>();
        attrs.put("id", Integer.toString(_persistence_get_eventId()));
        // The time attribute is left out when no positive timestamp was set.
        if (_persistence_get_timeStamp() > 0) {
            attrs.put("time", Long.toString(_persistence_get_timeStamp()));
        }
        attrs.put("short", _persistence_get_shortMsg());
        if (!valid) {
            attrs.put("itko_enc", "base64");
        }
        attrs.put("TestRunId", _persistence_get_testRunId());
        // Scalar fields become attributes of the Event element, and the long message becomes its
        // body.
        XMLUtils.streamOpenTag(w, "Event", attrs);
        XMLUtils.streamCDATA(w, valid, _persistence_get_longMsg());
        XMLUtils.streamCloseTag(w, "Event");
    }

    /**
     * Mirrors exportAsXML, putting the keys into the caller's JSONObject, with the message body
     * under "CDATA".
     */
    public void exportAsJson(JSONObject attrs) throws JSONException {
        boolean valid = XMLUtils.isAllSafeXMLBytes(_persistence_get_longMsg());
        attrs.put("id", Integer.toString(_persistence_get_eventId()));
        if (_persistence_get_timeStamp() > 0) {
            attrs.put("time", Long.toString(_persistence_get_timeStamp()));
        }
        attrs.put("short", _persistence_get_shortMsg());
        if (!valid) {
            attrs.put("itko_enc", "base64");
        }
        attrs.put("TestRunId", _persistence_get_testRunId());
        // Non-safe text is passed through StrUtil.encodeString, matching the base64 flag set
        // above.
        attrs.put("CDATA", valid ? _persistence_get_longMsg()
                : StrUtil.encodeString(_persistence_get_longMsg()));
    }

    /**
     * Invoked before the entity is persisted in the database.
     * Make sure the string fields fit into the lengths expected by associated columns
     * by truncating the strings, if necessary.
     */
    @PrePersist
    private void prePersist() {
        // 255 is also the JPA default length of the SHORT_MSG column, which declares no length of
        // its own.
        _persistence_set_shortMsg(JpaUtil.MakeSafeLength(_persistence_get_shortMsg(), 255));
        _persistence_set_longMsg(JpaUtil.MakeSafeLength(_persistence_get_longMsg(), Integer.MAX_VALUE));
    }

    /**
     * Uses the writeXML form, so the long message appears reduced by getMsgOnlyInEvent.
     */
    public String toString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        this.writeXML(pw);
        return sw.toString();
    }

    // ~ EclipseLink weaving support

    public Object _persistence_post_clone() {
        // Clears the state that ties the instance to its source's session, listener and fetch
        // group, so that a clone does not report changes or lazy loads through them.
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    /**
     * Object.clone does a field-by-field copy, and the class is Cloneable, so this copy is shallow
     * and the same stepHistory object is shared.
     */
    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (Throwable undeclared$) {
            // rethrow$ throws the throwable itself; the return value exists only so that this line
            // can be written as a throw statement.
            throw rethrow$(undeclared$);
        }
    }

    public Object _persistence_getId() {
        return _persistence_primaryKey;
    }

    public void _persistence_setId(Object o) {
        _persistence_primaryKey = o;
    }
    protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
    public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return _persistence_cacheKey; }
    public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey key) { _persistence_cacheKey = key; }

    /**
     * The argument is not used; a new instance is always built with the no-argument constructor.
     */
    public Object _persistence_new(PersistenceObject object) {
        return new EventInfo();
    }

    // Attribute names are interned, so identity comparison is used
    public Object _persistence_get(String s) {
        // Primitive fields come back boxed, and a name not listed here yields null.
        if (s == "id") {
            return id;
        }
        if (s == "shortMsg") {
            return shortMsg;
        }
        if (s == "testRunId") {
            return testRunId;
        }
        if (s == "timeStamp") {
            return timeStamp;
        }
        if (s == "eventId") {
            return eventId;
        }
        if (s == "longMsg") {
            return longMsg;
        }
        if (s == "stepHistory") {
            return stepHistory;
        }
        if (s == "timeStampTS") {
            return timeStampTS;
        }
        return null;
    }

    /**
     * An unknown name is silently ignored. A wrong value type fails on the cast, and a null for
     * timeStamp or eventId fails when it is unboxed.
     */
    public void _persistence_set(String s, Object o) {
        if (s == "id") {
            id = (Long) o;
            return;
        }
        if (s == "shortMsg") {
            shortMsg = (String) o;
            return;
        }
        if (s == "testRunId") {
            testRunId = (String) o;
            return;
        }
        if (s == "timeStamp") {
            timeStamp = (Long) o;
            return;
        }
        if (s == "eventId") {
            eventId = (Integer) o;
            return;
        }
        if (s == "longMsg") {
            longMsg = (String) o;
            return;
        }
        if (s == "stepHistory") {
            stepHistory = (NodeExecHistory) o;
            return;
        }
        if (s == "timeStampTS") {
            timeStampTS = (Date) o;
            return;
        }
    }

    /**
     * Each weaved getter first makes sure the attribute is loaded, because a partial fetch group
     * may have left it unset.
     */
    public Long _persistence_get_id() {
        _persistence_checkFetched("id");
        return id;
    }

    /**
     * Each weaved setter checks the fetch state and fires the change event before assigning,
     * because the event needs the old value still in the field.
     */
    public void _persistence_set_id(Long id) {
        _persistence_checkFetchedForSet("id");
        _persistence_propertyChange("id", this.id, id);
        this.id = id;
    }

    public String _persistence_get_shortMsg() {
        _persistence_checkFetched("shortMsg");
        return shortMsg;
    }

    public void _persistence_set_shortMsg(String shortMsg) {
        _persistence_checkFetchedForSet("shortMsg");
        _persistence_propertyChange("shortMsg", this.shortMsg, shortMsg);
        this.shortMsg = shortMsg;
    }

    public String _persistence_get_testRunId() {
        _persistence_checkFetched("testRunId");
        return testRunId;
    }

    public void _persistence_set_testRunId(String testRunId) {
        _persistence_checkFetchedForSet("testRunId");
        _persistence_propertyChange("testRunId", this.testRunId, testRunId);
        this.testRunId = testRunId;
    }

    public long _persistence_get_timeStamp() {
        _persistence_checkFetched("timeStamp");
        return timeStamp;
    }

    public void _persistence_set_timeStamp(long timeStamp) {
        _persistence_checkFetchedForSet("timeStamp");
        // The values are boxed with new, so old and new are distinct objects and the identity test
        // in _persistence_propertyChange never suppresses this event, even for equal values.
        _persistence_propertyChange("timeStamp", new Long(this.timeStamp), new Long(timeStamp));
        this.timeStamp = timeStamp;
    }

    public int _persistence_get_eventId() {
        _persistence_checkFetched("eventId");
        return eventId;
    }

    public void _persistence_set_eventId(int eventId) {
        _persistence_checkFetchedForSet("eventId");
        _persistence_propertyChange("eventId", new Integer(this.eventId), new Integer(eventId));
        this.eventId = eventId;
    }

    public String _persistence_get_longMsg() {
        _persistence_checkFetched("longMsg");
        return longMsg;
    }

    public void _persistence_set_longMsg(String longMsg) {
        _persistence_checkFetchedForSet("longMsg");
        _persistence_propertyChange("longMsg", this.longMsg, longMsg);
        this.longMsg = longMsg;
    }

    public NodeExecHistory _persistence_get_stepHistory() {
        _persistence_checkFetched("stepHistory");
        return stepHistory;
    }

    public void _persistence_set_stepHistory(NodeExecHistory stepHistory) {
        _persistence_checkFetchedForSet("stepHistory");
        _persistence_propertyChange("stepHistory", this.stepHistory, stepHistory);
        this.stepHistory = stepHistory;
    }

    public Date _persistence_get_timeStampTS() {
        _persistence_checkFetched("timeStampTS");
        return timeStampTS;
    }

    public void _persistence_set_timeStampTS(Date timeStampTS) {
        _persistence_checkFetchedForSet("timeStampTS");
        _persistence_propertyChange("timeStampTS", this.timeStampTS, timeStampTS);
        this.timeStampTS = timeStampTS;
    }

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        _persistence_listener = listener;
    }

    /**
     * The test is by reference, so equal but distinct objects still produce an event, while the
     * same reference or two nulls do not.
     */
    public void _persistence_propertyChange(String s, Object o, Object o1) {
        if (_persistence_listener != null && o != o1) {
            _persistence_listener.propertyChange(new PropertyChangeEvent(this, s, o, o1));
        }
    }

    public Session _persistence_getSession() {
        return _persistence_session;
    }

    public void _persistence_setSession(Session session) {
        _persistence_session = session;
    }

    public FetchGroup _persistence_getFetchGroup() {
        return _persistence_fetchGroup;
    }

    public void _persistence_setFetchGroup(FetchGroup group) {
        _persistence_fetchGroup = group;
    }

    public boolean _persistence_shouldRefreshFetchGroup() {
        return _persistence_shouldRefreshFetchGroup;
    }

    public void _persistence_setShouldRefreshFetchGroup(boolean z) {
        _persistence_shouldRefreshFetchGroup = z;
    }

    public void _persistence_resetFetchGroup() {
    }

    /**
     * A null fetch group means the whole entity was loaded, so every attribute counts as fetched.
     */
    public boolean _persistence_isAttributeFetched(String s) {
        return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(s);
    }

    /**
     * Attributes outside the fetch group are handed to EclipseLink to be loaded before the read
     * goes on.
     */
    public void _persistence_checkFetched(String s) {
        if (!_persistence_isAttributeFetched(s)) {
            EntityManagerImpl.processUnfetchedAttribute((FetchGroupTracker) this, s);
        }
    }

    /**
     * Same check as _persistence_checkFetched, but it uses the EclipseLink handler for writes.
     */
    public void _persistence_checkFetchedForSet(String s) {
        if (!_persistence_isAttributeFetched(s)) {
            EntityManagerImpl.processUnfetchedAttributeForSet((FetchGroupTracker) this, s);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // Because of erasure, the cast to T is unchecked, so a checked exception passes through
        // without being declared or wrapped.
        throw (T) thrown;
    }
}
