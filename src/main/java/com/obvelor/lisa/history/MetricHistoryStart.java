/*
 * A JPA entity for one metric-info row in HST_METRIC_INFO, holding a staging id, short and long
 * descriptions, a color code and a details XML string. Instances are filled from an XML element,
 * from constructor arguments, or from a JDBC ResultSet row. They are written back out either as
 * child-tagged XML (writeXML, which toXML and toString share) or as an attribute-plus-CDATA form
 * (exportAsXML). The color is kept in sync with the details text whenever that text is set through
 * setDetailsXML, and prePersist clips field lengths to the column sizes just before insert.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Entity
@Table(name="HST_METRIC_INFO")

public class MetricHistoryStart implements Serializable {

	private static Log cat = LogFactory.getLog("com.obvelor.lisa.history.MetricHistoryStart");

	public static final String METRIC_START_TAG = "MetricStart";
	
	static final String STG_TAG = "StageUnique";
	static final String SHORT_TAG = "Short";
	static final String LONG_TAG = "Long";
	static final String DETAILS_TAG = "Details";
	static final String COLOR_TAG = "color";
	
	 /**
	  * Ids come from the HST_SEQUENCE row keyed HST_METRIC_INFO_SEQ; with allocationSize 50 the
	  * provider reserves blocks of 50 ids per visit to that table.
	  */
	 @Id
	 @TableGenerator(name="MetricInfoSeq",
		      		table="HST_SEQUENCE",
		      		pkColumnName="ID_NAME",
		      		valueColumnName="ID_VAL",
		      		pkColumnValue="HST_METRIC_INFO_SEQ"
		      		,allocationSize=50)
	@GeneratedValue(strategy=GenerationType.TABLE, generator="MetricInfoSeq")
    @Column(name="METRIC_ID")
	private Long id;

	@Column(name="STAGING_ID", length=50)
	private String stagingId;
	
	@Column(name="SHORT_DESC")
	private String shortDesc;
	
	@Column(name="LONG_DESC", length=2048)	
	private String longDesc;

	/**
	 * The length of 7 matches the clip applied to color in prePersist.
	 */
	@Column(name="COLOR_CODE", length=7)		
	private String color;
	
	@Lob 
	@Column(name="DETAIL_XML",  length=2147483647)	
	private String detailsXML;

	private static final long serialVersionUID = -157557331459303212L;

	public MetricHistoryStart() {		
	}
	
	/**
	 * Color here comes from the element's own color child, not from the details text, because
	 * readXML assigns the fields directly instead of calling setDetailsXML.
	 */
	public MetricHistoryStart(Element e) {
		readXML(e);
	}
	
	/**
	 * The color argument is absent on purpose: setDetailsXML derives the color from the details
	 * XML.
	 */
	public MetricHistoryStart(String stg, String s, String l, String x) {
		this.stagingId = stg;
		this.shortDesc = s;
		this.longDesc = l;
		this.setDetailsXML(x);
	}

	/**
	 *
	 * Get the database Id
	 * @return database Id
	 */
	public Long getId() {
		return id;
	}

	/**
	 *
	 * Get the stagingId
	 * @return stagingId
	 */
	public String getStagingId() {
		return stagingId;
	}

	/**
	 *
	 * set the stagingId
	 * @param stagingId
	 */
	public void setStagingId(String stagingId) {
		this.stagingId = stagingId;
	}	
	
	/**
	 *
	 * Get the short description
	 * @return short description
	 */
	public String getShortDesc() {
		return shortDesc;
	}

	/**
	 *
	 * set the short description
	 * @param shortDesc
	 */
	public void setShortDesc(String shortDesc) {
		this.shortDesc = shortDesc;
	}

	/**
	 *
	 * Get the long description
	 * @return String description
	 */
	public String getLongDesc() {
		return longDesc;
	}
	
	/**
	 *
	 * Get the color value for the metric
	 * @return String color
	 */
	public String getColor() {
		return color;
	}
	
	/**
	 *
	 * set the color
	 * @param color
	 */	
	public void setColor(String color) {
		this.color = color;
	}	

	/**
	 *
	 * set the long description
	 * @param longDesc
	 */
	public void setLongDesc(String longDesc) {
		this.longDesc = longDesc;
	}	

	
	public String getDetailsXML() {
		return detailsXML;
	}
	
	/**
	 * Parses the details, finds the Metric child of the root, and copies that child's color text
	 * into the color field; e.g. details of <R><Metric><color>#00ff00</color></Metric></R> set
	 * color to #00ff00. With null details, or on a parse error (logged at info level), color keeps
	 * its old value while detailsXML is still replaced.
	 */
	public void setDetailsXML(String details) {
		// store the details, then take the color from them
		this.detailsXML = details;

		StringReader sr = null;
		InputSource is = null;
		try {
			if (details != null) {
				sr = new StringReader(details);
				is = new InputSource(sr);
				Document d = XMLUtils.newXMLDocument(is);
				Element e = d.getDocumentElement();
				if (d != null && e != null) {
					Element sub = XMLUtils.findChildElement(e, "Metric");
					this.color = XMLUtils.findChildGetItsText(sub, COLOR_TAG );				

				}
			}
		} catch (IOException ioe) {
			cat.info("Error parsing metric info xml", ioe);
		} catch (SAXException saxe) {
			cat.info("Error parsing metric info xml", saxe);
		} finally {
			// Closing in finally releases the reader whether parsing succeeded or threw.
			if (sr != null) {
				sr.close();
			}
		}
	}
	
	/**
	 * When b is true an XML header is written ahead of the element; bw.close returns the buffered
	 * text.
	 */
	public String toXML(boolean b) {
		StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(256);
		if (b) {
			XMLUtils.streamXMLHeader(bw.getPW());
		}
		writeXML(bw.getPW());
		return bw.close();
	}
	
	/**
	 * Only the text fields are read; id stays null until the entity is persisted.
	 */
	private void readXML(Element elem) {
		this.stagingId = XMLUtils.findChildGetItsText(elem, STG_TAG);
		this.shortDesc = XMLUtils.findChildGetItsText(elem, SHORT_TAG);
		this.longDesc = XMLUtils.findChildGetItsText(elem, LONG_TAG);
		this.color = XMLUtils.findChildGetItsText(elem, COLOR_TAG);
		this.detailsXML = XMLUtils.findChildGetItsText(elem, DETAILS_TAG);
	}
	
	public void writeXML(PrintWriter pw) {
		XMLUtils.streamOpenTag(pw, METRIC_START_TAG);
		XMLUtils.streamTagAndChild(pw, STG_TAG, getStagingId());	
		XMLUtils.streamTagAndChild(pw, SHORT_TAG, getShortDesc());
		XMLUtils.streamTagAndChild(pw, LONG_TAG, getLongDesc());
		// Only color is omitted when null; the other child tags are written even when their values
		// are null.
		if (getColor() != null)
			XMLUtils.streamTagAndChild(pw, COLOR_TAG, getColor());
		XMLUtils.streamTagAndChild(pw, DETAILS_TAG, getDetailsXML());
		XMLUtils.streamCloseTag(pw, METRIC_START_TAG);
	}

	public MetricHistoryStart(ResultSet rs) throws SQLException {
		id = rs.getLong("METRIC_ID");
		stagingId = rs.getString("STAGING_ID");
		shortDesc = rs.getString("SHORT_DESC");
		longDesc = rs.getString("LONG_DESC");
		color = rs.getString("COLOR_CODE");
		detailsXML = rs.getString("DETAIL_XML");		
	}
	
	
	/**
	 * Puts the scalar fields into attributes on the opening tag and the details into a CDATA
	 * child. When isAllSafeXMLBytes rejects the details, an itko_enc="base64" attribute is added
	 * so a reader knows how the payload is encoded.
	 */
	public void exportAsXML(PrintWriter w) {
		boolean validBytes = XMLUtils.isAllSafeXMLBytes(getDetailsXML());
		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put(STG_TAG, getStagingId());
		attrs.put(SHORT_TAG, getShortDesc());
		attrs.put(LONG_TAG, getLongDesc());
		attrs.put(COLOR_TAG, getColor());
		if (!validBytes) {
			attrs.put("itko_enc", "base64");
		}
		XMLUtils.streamOpenTag(w, METRIC_START_TAG, attrs);
		w.println();
		XMLUtils.streamCDATA(w, DETAILS_TAG, getDetailsXML());
		XMLUtils.streamCloseTag(w, METRIC_START_TAG);

	}
	
	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		writeXML(pw);
		return sw.toString();
	}
	
	/**
	 * Runs before insert only, not on update. The limits mirror the column lengths; SHORT_DESC has
	 * no explicit length, so 255 is the JPA default.
	 */
	@PrePersist
	private void prePersist(){
		shortDesc = JpaUtil.MakeSafeLength(shortDesc, 255);
		longDesc = JpaUtil.MakeSafeLength(longDesc, 2048);
		detailsXML = JpaUtil.MakeSafeLength(detailsXML, Integer.MAX_VALUE);
		color = JpaUtil.MakeSafeLength(color, 7);
	}
}
