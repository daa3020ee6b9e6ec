/*
 * Persists one timestamped text message of a cycle run in HST_CYCLE_MESSAGE and moves it between
 * JPA, JDBC rows, XML and JSON. Messages can be built empty, from text, from text plus type and
 * cycle, from a "Msg" element written by writeXML, or from a result set row. The numeric time and
 * its Date copy change only together, through setTimeStamp. Companion messages are text of the
 * form "short`: [EXEC_TYPE HOOK_TYPE] long", which getCompanionInfo splits for the JSON companion
 * export.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.test.Hook;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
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

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

@Entity
@Table(name = "HST_CYCLE_MESSAGE")
public class CycleMessage extends Message {
    private static Logger LOGGER = Logger.getLogger(CycleMessage.class.getName());

    @Id
    @GeneratedValue(generator = "CycleMessageInfoSeq")
    @TableGenerator(name = "CycleMessageInfoSeq", table = "HST_SEQUENCE", pkColumnName = "ID_NAME", valueColumnName = "ID_VAL", pkColumnValue = "HST_CYCLE_MSG_INFO_SEQ", allocationSize = 25)
    @Column(name = "MESSAGE_ID")
    private Long id;

    /**
     * -1 means no time has been accepted yet; exportAsXML and exportAsJson then leave out the
     * "time" key.
     */
    @Column(name = "TIME_STAMP")
    private long timeStamp = -1;

    /**
     * Date copy of timeStamp, set only in setTimeStamp; stays null until a positive stamp is
     * accepted.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "TIME_STAMP_TS")
    private Date timeStampTS;

    @Lob
    @Column(name = "MESSAGE_TXT", length = Integer.MAX_VALUE, nullable = false)
    private String message;

    @Column(name = "TYPE", length = 1)
    private String type;

    /**
     * The entity uses field access (its @Id is on a field), so the mapping on getCycle is not
     * read: the association takes the default join column CYCLE_CYCLE_RUN_ID, which the readers use.
     */
    private CycleExecHistory cycle;

    @Column(name = "TEST_RUN_ID", nullable = false, length = 50)
    private String testRunId;

    /**
     * Default constructor
     */
    public CycleMessage() {
        super();
        setTimeStamp(System.currentTimeMillis());
    }

    /**
     * Leaves type, cycle and testRunId null.
     */
    public CycleMessage(String msg) {
        message = msg;
        setTimeStamp(System.currentTimeMillis());
    }

    /**
     * The cycle must be non-null, because setCycle reads its staging unique into testRunId.
     */
    public CycleMessage(String msg, String type, CycleExecHistory cycle) {
        message = msg;
        this.type = type;
        setTimeStamp(System.currentTimeMillis());

        setCycle(cycle);
    }

    /**
     * Reads the children that writeXML emits, but not the "timestamp" child, and leaves cycle
     * null. A missing or non-numeric "time" makes Long.valueOf throw NumberFormatException, so the
     * current time is used instead.
     */
    public CycleMessage(Element e) {
        message = XMLUtils.findChildGetItsText(e, "Body");
        type = XMLUtils.findChildGetItsText(e, "Type");
        testRunId = XMLUtils.findChildGetItsText(e, "TestRunId");
        try {
            setTimeStamp(Long.valueOf(XMLUtils.findChildGetItsText(e, "time")).longValue());
        } catch (NumberFormatException nfe) {
            setTimeStamp(System.currentTimeMillis());
        }
    }

    /**
     * Hydrate this message from its ResultSet
     * 
     * @param rs the ResultSet containing the data
     * @throws SQLException
     */
    public CycleMessage(ResultSet rs) throws SQLException {
        // Assigns cycle directly instead of calling setCycle, so testRunId comes from its own
        // column and the cycle is a stub holding only the run id.
        id = rs.getLong("MESSAGE_ID");

        cycle = new CycleExecHistory();
        cycle.setExecUnique(rs.getString("CYCLE_CYCLE_RUN_ID"));

        // A SQL NULL reads as 0, which setTimeStamp ignores, leaving timeStamp at -1 and
        // timeStampTS null.
        setTimeStamp(rs.getLong("TIME_STAMP"));

        type = rs.getString("TYPE");
        message = rs.getString("MESSAGE_TXT");
        testRunId = rs.getString("TEST_RUN_ID");
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public Date getTimeStampTS() {
        return timeStampTS;
    }

    @Override
    public void setTimeStamp(long timeStamp) {
        if (timeStamp > 0) {
            this.timeStamp = timeStamp;
            timeStampTS = new Date(timeStamp);
        }
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    public void setTestRunId(String testRunId) {
        this.testRunId = testRunId;
    }

    @ManyToOne(optional = false)
    @JoinColumn(name = "CYCLE_RUN_ID", nullable = false)
    public CycleExecHistory getCycle() {
        return cycle;
    }

    /**
     * Overwrites any testRunId set earlier with the cycle's staging unique; a null cycle throws
     * here.
     */
    public void setCycle(CycleExecHistory cycle) {
        this.cycle = cycle;
        testRunId = cycle.getStagingUnique();
    }

    /**
     * Appends one message per "Msg" child and does not clear the collection first.
     */
    public static void readAllMessages(Element parent, Collection<CycleMessage> messages) {
        Element[] list = XMLUtils.findChildElements(parent, "Msg");
        for (int i = 0; i < list.length; i++) {
            messages.add(new CycleMessage(list[i]));
        }
    }

    /**
     * A null collection writes nothing.
     */
    public static void writeAllMessages(PrintWriter pw, Collection<CycleMessage> messages) {
        if (messages != null) {
            for (CycleMessage mi : messages)
                mi.writeXML(pw);
        }
    }

    /**
     * Only "time" is read back by the Element constructor; "timestamp" is a formatted copy of
     * timeStampTS.
     */
    public void writeXML(PrintWriter pw) {
        XMLUtils.streamOpenTag(pw, "Msg");
        XMLUtils.streamTagAndChild(pw, "Body", message);
        XMLUtils.streamTagAndChild(pw, "Type", type);
        XMLUtils.streamTagAndChild(pw, "TestRunId", testRunId);
        XMLUtils.streamTagAndChild(pw, "time", String.valueOf(timeStamp));
        XMLUtils.streamTagAndChild(pw, "timestamp", CycleExecHistory.localDateFormatterRef.get().format(timeStampTS));
        XMLUtils.streamCloseTag(pw, "Msg");
    }

    /**
     * The message goes in a CDATA section. When isAllSafeXMLBytes rejects it, the itko_enc=base64
     * attribute marks the encoded form, and valid is passed to streamCDATA.
     */
    public void exportAsXML(PrintWriter w) {
        boolean valid = XMLUtils.isAllSafeXMLBytes(message);
        HashMap<String, String> attrs = new HashMap<String, String>();
        if (timeStamp > 0) {
            attrs.put("time", String.valueOf(timeStamp));
        }
        attrs.put("Type", type);
        if (!valid) {
            attrs.put("itko_enc", "base64");
        }
        attrs.put("TestRunId", testRunId);
        XMLUtils.streamOpenTag(w, "Msg", attrs);
        XMLUtils.streamCDATA(w, valid, message);
        XMLUtils.streamCloseTag(w, "Msg");
    }

    /**
     * Fills the caller's object with the same keys that exportAsXML uses as attributes.
     */
    public void exportAsJson(JSONObject attrs) throws JSONException {
        boolean valid = XMLUtils.isAllSafeXMLBytes(message);
        if (timeStamp > 0) {
            attrs.put("time", String.valueOf(timeStamp));
        }
        attrs.put("Type", type);
        if (!valid) {
            attrs.put("itko_enc", "base64");
        }
        attrs.put("TestRunId", testRunId);
        // As in the XML export, the message is stored base64 encoded when itko_enc=base64 is set.
        attrs.put("CDATA", valid ? message : StrUtil.encodeString(message));
    }

    /**
     * Splits the message into [tag, isHook, short, long], or returns null if a separator is
     * missing or the bracket holds other than one or two tokens. For example, "Init`: [STARTING
     * HOOK] ran ok" gives shortMsg "Init", keys "STARTING HOOK" and longMsg "ran ok", so the
     * result is ["PreCompanion", "true", "Init", "ran ok"].
     */
    private List<String> getCompanionInfo() {
        List<String> companion = new ArrayList<String>();
        String fullMsg = getMessage();
        int idxSL = fullMsg.indexOf("`: ");
        if (idxSL == -1) {
            LOGGER.error("Unable to find event type info, full message : " + fullMsg);
            return null;
        }

        String shortMsg = fullMsg.substring(0, idxSL);

        String longMsg = fullMsg.substring(idxSL + "`: ".length());
        int idx = longMsg.indexOf("] ");
        if (idx == -1) {
            LOGGER.error("Unable to find event type info, long message : " + longMsg);
            return null;
        }

        // Skips one character on the assumption that the remainder starts with "["; this is not
        // checked.
        String keys = longMsg.substring("[".length(), idx);

        longMsg = longMsg.substring(idx + "] ".length());
        String[] tokens = keys.split(" ");
        if (tokens.length != 1 && tokens.length != 2) {
            LOGGER.error("Unable to find companion type (starting/ended), long message : " + longMsg);
            return null;
        }

        // Enum.valueOf throws IllegalArgumentException for an unknown name, and it is not caught
        // here. Any known value other than STARTING gives PostCompanion.
        Boolean isStarting = StrUtil.COMPANION_EXEC_TYPE.STARTING.equals(StrUtil.COMPANION_EXEC_TYPE.valueOf(tokens[0]));
        // With a single token the companion is treated as not a hook.
        Boolean isHook = tokens.length == 2 ? Hook.HOOK_TYPE.HOOK.equals(Hook.HOOK_TYPE.valueOf(tokens[1])) : false;

        String tagName = isStarting.booleanValue() ? "PreCompanion" : "PostCompanion";
        companion.add(tagName);
        companion.add(isHook.toString());
        companion.add(shortMsg);
        companion.add(longMsg);

        return companion;
    }

    /**
     * Returns the tag name (PreCompanion or PostCompanion) so the caller can file the object. It
     * returns null and leaves attrs untouched when the message does not parse.
     */
    public String exportCompanionAsJson(JSONObject attrs) throws JSONException {
        List<String> companion = getCompanionInfo();
        if (companion != null && companion.size() > 0) {
            attrs.put("Name", companion.get(2));
            attrs.put("isHook", companion.get(1));
            attrs.put("Message", companion.get(3));

            return companion.get(0);
        }
        return null;
    }

    @Override
    public String toString() {
        // Will only contain what was picked up right now
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        writeXML(pw);
        return sw.toString();
    }

    /**
     * Passes message and type through MakeSafeLength with their column lengths before insert, so
     * type is checked against the one-character TYPE column.
     */
    @PrePersist
    private void prePersist() {
        message = JpaUtil.MakeSafeLength(message, Integer.MAX_VALUE);
        type = JpaUtil.MakeSafeLength(type, 1);
    }

}
