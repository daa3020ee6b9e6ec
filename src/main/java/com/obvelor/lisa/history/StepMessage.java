package com.obvelor.lisa.history;

import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Error or warning message of a step execution
 */
@Entity
@Table(name = "HST_STEP_MESSAGE")
public class StepMessage extends Message {

    static final long serialVersionUID = 4630211716364392563L;

    /**
     * Ids come from the HST_STEP_MSG_INFO_SEQ row of HST_SEQUENCE and are reserved 25 at a time.
     */
    @Id
    @GeneratedValue(generator = "StepMessageInfoSeq")
    @TableGenerator(name = "StepMessageInfoSeq", table = "HST_SEQUENCE", pkColumnName = "ID_NAME", valueColumnName = "ID_VAL", pkColumnValue = "HST_STEP_MSG_INFO_SEQ", allocationSize = 25)
    @Column(name = "MESSAGE_ID")
    private Long id;

    /**
     * -1 means no positive time was ever set. setTimeStamp ignores values of 0 or below, so a
     * stored 0 leaves it at -1.
     */
    @Column(name = "TIME_STAMP")
    private long timeStamp = -1;

    /**
     * Kept equal to timeStamp as a Date. Only setTimeStamp writes either field, and it always
     * writes both.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "TIME_STAMP_TS")
    private Date timeStampTS;

    @Lob
    @Column(name = "MESSAGE_TXT", length = Integer.MAX_VALUE, nullable = false)
    private String message;

    /**
     * Single-character code, E or W; prePersist trims longer values to fit.
     */
    @Column(name = "TYPE", length = 1)
    private String type;

    /**
     * Has no annotations of its own; it is mapped through the annotations on getStep.
     */
    private NodeExecHistory step;

    @Column(name = "TEST_RUN_ID", nullable = false, length = 50)
    private String testRunId;

    /**
     * The creation time is the timestamp until it is replaced.
     */
    public StepMessage() {
        super();
        setTimeStamp(System.currentTimeMillis());
    }

    /**
     * A message with the given text and type, owned by the given step; the test run id is taken
     * from the step.
     */
    public StepMessage(String msg, String type, NodeExecHistory step) {
        message = msg;
        this.type = type;
        setTimeStamp(System.currentTimeMillis());

        setStep(step);
    }

    /**
     * Reads the child-element form that writeXML writes, not the attribute form of exportAsXML.
     * The step is left null, so setStep is needed before persisting, because STEP_RUN_ID is not
     * nullable.
     */
    public StepMessage(Element e) {
        message = XMLUtils.findChildGetItsText(e, MESSAGE_BODY_TAG);
        type = XMLUtils.findChildGetItsText(e, MESSAGE_TYPE_TAG);
        testRunId = XMLUtils.findChildGetItsText(e, TEST_RUN_TAG);
        // A missing or non-numeric "time" child falls back to the current time.
        try {
            setTimeStamp(Long.parseLong(XMLUtils.findChildGetItsText(e, "time")));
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
    public StepMessage(ResultSet rs) throws SQLException {
        id = rs.getLong("MESSAGE_ID");

        // Only the step's run id is filled in; the NodeExecHistory is a placeholder carrying
        // that key, not a loaded entity.
        step = new NodeExecHistory();
        step.setId(rs.getLong("STEP_STEP_RUN_ID"));

        // A zero or negative column value leaves timeStamp at -1.
        setTimeStamp(rs.getLong("TIME_STAMP"));

        type = rs.getString("TYPE");
        message = rs.getString("MESSAGE_TXT");
        testRunId = rs.getString("TEST_RUN_ID");
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public void setTimeStamp(long timeStamp) {
        // Zero and negative values are ignored, so both fields keep their prior values.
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

    public String getTestRunId() {
        return testRunId;
    }

    public void setTestRunId(String testRunId) {
        this.testRunId = testRunId;
    }

    @ManyToOne(optional = false)
    @JoinColumn(name = "STEP_RUN_ID", nullable = false)
    public NodeExecHistory getStep() {
        return step;
    }

    /**
     * Keeps testRunId in step with the owning step; a step without a run id leaves the current
     * one in place.
     */
    public void setStep(NodeExecHistory step) {
        this.step = step;
        if (step != null && step.getTestRunId() != null) {
            testRunId = step.getTestRunId();
        }
    }

    /**
     * read in all messages from the parent element
     * 
     * @param parent the parent element
     * @param messages the list of messages to store the messages in
     */
    public static void readAllMessages(Element parent, List<StepMessage> messages) {
        // Messages are appended in document order; the list is not cleared first.
        Element[] list = XMLUtils.findChildElements(parent, MESSAGE_TAG);
        for (Element msgElement : list) {
            messages.add(new StepMessage(msgElement));
        }
    }

    /**
     * stream out all the messages
     * 
     * @param pw the stream
     * @param messages the messages to stream
     */
    public static void writeAllMessages(PrintWriter pw, Collection<StepMessage> messages) {
        // A null collection writes nothing.
        if (messages != null) {
            for (StepMessage message : messages) {
                message.writeXML(pw);
            }
        }
    }

    /**
     * Round-trips with the Element constructor. time is always written, even -1, and reading -1
     * back leaves the new message at -1.
     */
    public void writeXML(PrintWriter pw) {
        XMLUtils.streamOpenTag(pw, MESSAGE_TAG);
        XMLUtils.streamTagAndChild(pw, MESSAGE_BODY_TAG, message);
        XMLUtils.streamTagAndChild(pw, MESSAGE_TYPE_TAG, type);
        XMLUtils.streamTagAndChild(pw, TEST_RUN_TAG, testRunId);
        XMLUtils.streamTagAndChild(pw, "time", String.valueOf(timeStamp));
        XMLUtils.streamCloseTag(pw, MESSAGE_TAG);
    }

    /**
     * The attribute form: the body goes in CDATA, and time is left out unless it is positive.
     */
    public void exportAsXML(PrintWriter w) {
        // Unsafe bytes are flagged with itko_enc=base64 so the reader knows the CDATA body is
        // encoded.
        boolean valid = XMLUtils.isAllSafeXMLBytes(message);
        HashMap<String, String> attrs = new HashMap<String, String>();
        if (timeStamp > 0) {
            attrs.put("time", String.valueOf(timeStamp));
        }
        attrs.put(MESSAGE_TYPE_TAG, type);
        if (!valid) {
            attrs.put("itko_enc", "base64");
        }
        attrs.put(TEST_RUN_TAG, testRunId);
        XMLUtils.streamOpenTag(w, MESSAGE_TAG, attrs);
        XMLUtils.streamCDATA(w, valid, message);
        XMLUtils.streamCloseTag(w, MESSAGE_TAG);
    }

    /**
     * Same attributes as exportAsXML. The body goes under CDATA_TAG, passed through
     * StrUtil.encodeString when it is not all safe XML bytes.
     */
    public void exportAsJson(JSONObject attrs) throws JSONException {
        boolean valid = XMLUtils.isAllSafeXMLBytes(message);
        if (timeStamp > 0) {
            attrs.put("time", String.valueOf(timeStamp));
        }
        attrs.put(MESSAGE_TYPE_TAG, type);
        if (!valid) {
            attrs.put("itko_enc", "base64");
        }
        attrs.put(TEST_RUN_TAG, testRunId);
        attrs.put(CDATA_TAG, valid ? message : StrUtil.encodeString(message));
    }

    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // toString gives the same text writeXML streams.
        writeXML(pw);
        return sw.toString();
    }

    @PrePersist
    private void prePersist() {
        // Truncation runs just before insert so the NOT NULL LOB and the one-character TYPE column
        // accept the row.
        message = JpaUtil.MakeSafeLength(message, Integer.MAX_VALUE);
        type = JpaUtil.MakeSafeLength(type, 1);
    }

}
