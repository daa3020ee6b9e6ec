/*
 * JPA entity for a timestamped text message stored in HST_MESSAGE, which also converts to and from
 * XML. writeXML emits a Msg element with Body and time children. The Element constructor and
 * readAllMessages read that same shape back, so output written by writeAllMessages round-trips
 * through readAllMessages. setTimeStamp keeps the long and Date columns in step.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.w3c.dom.Element;

/**
 * Container class for xml formatting and parsing of log records
 */
@Entity
@Table(name = "HST_MESSAGE")
public class MessageInfo implements Serializable {

	private static final String MESSAGE_TAG = "Msg"; 
	private static final String MESSAGE_BODY_TAG = "Body";
	
	/**
	 * Ids come from a row in the shared HST_SEQUENCE table, reserved in blocks of 25 per
	 * allocation.
	 */
	@Id  @GeneratedValue( generator="MessageInfoSeq")
	@TableGenerator( name="MessageInfoSeq", table="HST_SEQUENCE",
            pkColumnName="ID_NAME", valueColumnName="ID_VAL",
            pkColumnValue="HST_MSG_INFO_SEQ", allocationSize=25)
    @Column(name = "MESSAGE_ID")
    private Long id;
	/**
	 * Stays at -1 only if setTimeStamp is never given a positive value; every constructor supplies
	 * one.
	 */
	@Column(name="TIME_STAMP")
	private long timeStamp=-1;
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name="TIME_STAMP_TS")
	private Date timeStampTS;
	@Lob
	@Column(name = "MESSAGE_TXT", length=Integer.MAX_VALUE, nullable=false)
	private String message;
        private static final long serialVersionUID = -3768653998549022641L;

	public MessageInfo() {
		setTimeStamp( System.currentTimeMillis() );
	}
	
	public MessageInfo( String message ) {
		this.message = message;
		setTimeStamp( System.currentTimeMillis() );
	}

	public MessageInfo( Element e ) {
		message   = XMLUtils.findChildGetItsText( e, MESSAGE_BODY_TAG  );
		try {
			// A missing or non-numeric time child makes Long.valueOf throw NumberFormatException,
			// so the current time is used instead, e.g. time "abc" becomes now.
			setTimeStamp( Long.valueOf(XMLUtils.findChildGetItsText( e,  "time") ) );
		} catch( NumberFormatException nfe ) {
			setTimeStamp( System.currentTimeMillis() );
		}
	}
	
	public String getMessage() { return message; }
	public void   setMessage( String message ) { this.message = message; }
	
	public long getTimeStamp( ) { return timeStamp; }
	public Date getTimeStampTS( ) { return timeStampTS; }
	public void   setTimeStamp( long timeStamp ) {
		// Zero or negative input is ignored, leaving both fields unchanged; setTimeStamp(0) after
		// construction keeps the earlier time.
		if( timeStamp > 0 ) {
			this.timeStamp = timeStamp;
			this.timeStampTS = new Date( this.timeStamp );
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	// STATIC
	//////////////////////////////////////////////////////////////////////////	

	public static void readAllMessages( Element parent, Collection<MessageInfo> messages ) {
		// Only direct Msg children of parent are read; results are appended to messages without
		// clearing it.
		Element[] list = XMLUtils.findChildElements( parent, MESSAGE_TAG );
		for( Element ds : list )
			messages.add( new MessageInfo( ds ) );
	}
	
	public static void writeAllMessages( PrintWriter pw, Collection<MessageInfo> messages ) {
		// A null collection writes nothing instead of failing.
		if( messages != null ) {
			for( MessageInfo mi : messages )
				mi.writeXML( pw );
		}
	}
	
	// note: does not close the writer.
	public void writeXML( PrintWriter pw ) {
		XMLUtils.streamOpenTag( pw, MESSAGE_TAG );
		XMLUtils.streamTagAndChild( pw, MESSAGE_BODY_TAG, this.message  );
		XMLUtils.streamTagAndChild( pw, "time", Long.toString( this.timeStamp ));
		XMLUtils.streamCloseTag( pw, MESSAGE_TAG );
	}

	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		writeXML(pw);
		return sw.toString();
	}

	/**
	 * Runs before each insert, passing the text through JpaUtil.MakeSafeLength with
	 * Integer.MAX_VALUE as the limit.
	 */
	@PrePersist
    private void prePersist(){
        message = JpaUtil.MakeSafeLength(message, Integer.MAX_VALUE);
    }
}
