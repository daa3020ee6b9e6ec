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
 * Message entity object
 */
@Entity
@Table(name = "HST_SUITE_MESSAGE")
public class SuiteMessage extends Message implements Cloneable {
    
    static final long serialVersionUID = 8299471921328344909L;

    @Id
    @GeneratedValue(generator = "SuiteMessageInfoSeq")
    @TableGenerator(allocationSize = 25, name = "SuiteMessageInfoSeq", table = "HST_SEQUENCE", pkColumnName = "ID_NAME", valueColumnName = "ID_VAL", pkColumnValue = "HST_SUITE_MSG_SEQ")
    @Column(name = "MESSAGE_ID")
    private Long   id;
    
    @Column(name = "TIME_STAMP")
    private long timeStamp = -1;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "TIME_STAMP_TS")
    private Date   timeStampTS;    

    @Column(name = "TYPE", length = 1)
    private String type;
    
    @Lob
    @Column(name = "MESSAGE_TXT", length = Integer.MAX_VALUE, nullable = false)
    private String message;

    private SuiteExecHistory suite;
    
    public SuiteMessage() {
        
        super();
        // The wall-clock time is taken as the default at creation. Loaders that read a stored time
        // then overwrite it through setTimeStamp.
        setTimeStamp(System.currentTimeMillis());
    }

    /**
     * A SuiteMessage with the given text and type, owned by the given suite.
     */
    public SuiteMessage(String msg, String type, SuiteExecHistory suite) {
        
        super();
        this.message = msg;
        this.type = type;
        this.suite = suite;
        setTimeStamp(System.currentTimeMillis());
    }

    /**
     * A SuiteMessage from the content of a message element.
     */
    public SuiteMessage(Element e) {
        
        super();
        message = XMLUtils.findChildGetItsText(e, "Body");
        type = XMLUtils.findChildGetItsText(e, "Type");
        // A missing or non-numeric "time" child makes parseLong throw NumberFormatException, and
        // the message then falls back to the current time instead of failing to load.
        try {
            String t = XMLUtils.findChildGetItsText(e, "time");
            setTimeStamp(Long.parseLong(t));
        } catch (NumberFormatException ex) {
            setTimeStamp(System.currentTimeMillis());
        }
    }

    /**
     * A SuiteMessage based on loading of the specified ResultSet object.
     * 
     * @param rs
     *            Database ResultSet handle.
     * @throws SQLException
     */
    public SuiteMessage(ResultSet rs) throws SQLException {
        
        super();
        
        id = rs.getLong("MESSAGE_ID");
        
        //
        // The only thing we need from the SuiteExecHistory object is the
        // suite_run_id to store the Msg.
        //
        suite = new SuiteExecHistory();
        // Only the run id is read back from the row. The attached SuiteExecHistory is otherwise an
        // empty placeholder that carries just that key.
        suite.setStagingUnique(rs.getString("SUITE_SUITE_RUN_ID"));
                
        // A stored value of zero or below leaves timeStamp at -1 and timeStampTS null, because
        // setTimeStamp skips it.
        setTimeStamp(rs.getLong("TIME_STAMP"));
        type = rs.getString("TYPE");
        message = rs.getString("MESSAGE_TXT");
    }
    
    public long getTimeStamp() {
        return timeStamp;
    }

    public Date getTimeStampTS() {
        return timeStampTS;
    }

    /**
     * track the time the message went through the system
     * 
     * @param timeStamp
     */
    @Override
    public void setTimeStamp(long timeStamp) {
        // Values of zero or below are ignored, so the field keeps its previous value (-1 on a
        // fresh instance) and timeStampTS is left untouched. The two fields only change together.
        if(timeStamp > 0) {
            this.timeStamp = timeStamp;
            this.timeStampTS = new Date(timeStamp);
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

    /**
     * The mapping annotations sit on the getter while the other columns are on fields; the entity
     * uses field access, so they are not read and the link takes the default join column
     * SUITE_SUITE_RUN_ID.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "SUITE_RUN_ID", nullable = false)
    public SuiteExecHistory getSuite() {
        return suite;
    }

    public void setSuite(SuiteExecHistory suite) {
        this.suite = suite;
    }

    /**
     * read in all messages from the parent element
     * 
     * @param parent
     *            the parent element
     * @param messages
     *            the list of messages to store the messages in
     */
    public static void readAllMessages(Element parent, Collection<SuiteMessage> messages) {
        
        Element[] list = XMLUtils.findChildElements(parent, "Msg");
        for (Element msgElement : list) {
            messages.add(new SuiteMessage(msgElement));
        }
    }

    /**
     * stream out all the messages
     * 
     * @param pw
     *            the stream
     * @param messages
     *            the messages to stream
     */
    public static void writeAllMessages(PrintWriter pw, Collection<SuiteMessage> messages) {
        
        if(messages != null) {
            for (SuiteMessage message : messages) {
                message.writeXML(pw);
            }
        }
    }

    public void writeXML(PrintWriter pw) {
        XMLUtils.streamOpenTag(pw, "Msg");
        XMLUtils.streamTagAndChild(pw, "Body", message);
        XMLUtils.streamTagAndChild(pw, "Type", type);
        // The value is written as a decimal string so that the Element constructor can parse it
        // back with Long.parseLong. An unset stamp round-trips as -1, which the reader then
        // replaces with the current time.
        XMLUtils.streamTagAndChild(pw, "time", Long.toString(timeStamp));
        XMLUtils.streamCloseTag(pw, "Msg");
    }
    
    public void exportAsXML(PrintWriter w) {
        boolean valid = XMLUtils.isAllSafeXMLBytes(message);
        HashMap<String,String> attrs = new HashMap<>();
        // The time attribute is omitted when no positive stamp was ever set.
        if(timeStamp > 0) {
            attrs.put("time",Long.toString(timeStamp));
        }
        attrs.put("Type",type);
        // When the text contains bytes unsafe for XML, the body is flagged as base64 and
        // streamCDATA receives valid=false, so the flag and the body encoding stay in step.
        if(!valid) {
            attrs.put("itko_enc", "base64");
        }
        XMLUtils.streamOpenTag(w, "Msg", attrs);
        XMLUtils.streamCDATA(w, valid, message);
        XMLUtils.streamCloseTag(w, "Msg");
        w.println();
    }

    /**
     * This mirrors exportAsXML attribute for attribute. Here the message itself goes under "CDATA",
     * base64 encoded when the itko_enc flag is set from the same check.
     */
    public void exportAsJson(JSONObject attrs) throws JSONException {
        boolean valid = XMLUtils.isAllSafeXMLBytes(message);
        if(timeStamp > 0) {
            attrs.put("time",Long.toString(timeStamp));
        }
        attrs.put("Type",type);
        if(!valid) {
            attrs.put("itko_enc", "base64");
        }
        attrs.put("CDATA", valid ? message : StrUtil.encodeString(message));
    }

    @Override
	public String toString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        writeXML(pw);
        return sw.toString();
    }

    @PrePersist
    private void prePersist(){
        
        // This runs just before insert, so text set after construction is still truncated to fit
        // the columns. TYPE holds only one character.
        this.message = JpaUtil.MakeSafeLength(this.message, Integer.MAX_VALUE);
        this.type = JpaUtil.MakeSafeLength(this.type, 1);
    }
    
}
