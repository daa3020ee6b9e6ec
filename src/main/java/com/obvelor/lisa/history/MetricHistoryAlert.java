/*
 * Records one metric alert as a JPA entity in HST_METRIC_ALERT: a staging identifier, a
 * description, low and high bounds, an observed value, and when the alert happened. Instances are
 * built directly, from SAX attributes, from a JDBC row or from a DOM element. They are written
 * back out either as nested-element XML through writeXML or as a single attributed tag through
 * exportAsXML. Every input path routes its time through setTimeStamp, which keeps the
 * epoch-millisecond column and the Date column in step, and prePersist fits both strings to their
 * columns before insertion.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;

@Entity
@Table(name = "HST_METRIC_ALERT")
public class MetricHistoryAlert implements Serializable {
    /**
     * Element name shared by writeXML and exportAsXML; the tag constants below serve as child
     * element names in writeXML and readXML, and as attribute names in exportAsXML and the
     * Attributes constructor.
     */
    public static final String METRIC_ALERT_TAG = "MetricAlert";

    static final String STG_TAG = "StageUnique";
    static final String LONG_TAG = "Long";
    static final String LOW_TAG = "Low";
    static final String HIGH_TAG = "High";
    static final String OBSERVED_TAG = "Observed";
    static final String WHEN_TAG = "When";

    private static final long serialVersionUID = -8480661209933420782L;

    /**
     * Ids are drawn from the HST_SEQUENCE row keyed HST_METRIC_ALERT_SEQ and reserved in blocks of
     * 25 per allocation.
     */
    @Id
    @GeneratedValue(generator = "MetricHistorySeq")
    @TableGenerator(name = "MetricHistorySeq", table = "HST_SEQUENCE", pkColumnName = "ID_NAME", valueColumnName = "ID_VAL", pkColumnValue = "HST_METRIC_ALERT_SEQ", allocationSize = 25)
    @Column(name = "ALERT_ID")
    private Long id;

    @Column(name = "STAGING_ID")
    private String stagingId;

    @Column(name = "LONG_DESC", length = 2048)
    private String longDesc;

    /**
     * -1 means no time is set; only a positive value from setTimeStamp replaces it, and
     * TIME_STAMP_TS stays null until then.
     */
    @Column(name = "TIME_STAMP")
    private long timeStamp = -1;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "TIME_STAMP_TS")
    private Date timeStampTS;

    @Column(name = "LOW_VALUE", precision = 31, scale = 5)
    private Double low;

    @Column(name = "HIGH_VALUE", precision = 31, scale = 5)
    private Double high;

    @Column(name = "OBSERVED_VALUE", precision = 31, scale = 5)
    private Double observed;

    public MetricHistoryAlert() {
    }

    public MetricHistoryAlert(String stagingId, String longDesc, Double low, Double high, Double observed) {
        this.stagingId = stagingId;
        setLongDesc(longDesc);
        this.low = low;
        this.high = high;
        this.observed = observed;
        setTimeStamp(System.currentTimeMillis());
    }

    /**
     * Reads the attribute form written by exportAsXML. Low, High and Observed must be present and
     * numeric, because Double.parseDouble throws on absent or non-numeric text. A missing or empty
     * When leaves the time at -1.
     */
    public MetricHistoryAlert(Attributes attr) {
        stagingId = attr.getValue(STG_TAG);
        setLongDesc(attr.getValue(LONG_TAG));
        low = Double.parseDouble(attr.getValue(LOW_TAG));
        high = Double.parseDouble(attr.getValue(HIGH_TAG));
        observed = Double.parseDouble(attr.getValue(OBSERVED_TAG));
        String when = attr.getValue(WHEN_TAG);
        setTimeStamp(when != null && when.length() != 0 ? Long.parseLong(when) : -1);
    }

    /**
     * Columns are read by name; JDBC getDouble returns 0.0 for a SQL NULL, so a null bound stored
     * in the table comes back as 0.0 rather than null.
     */
    public MetricHistoryAlert(ResultSet rs) throws SQLException {
        id = rs.getLong("ALERT_ID");
        stagingId = rs.getString("STAGING_ID");
        longDesc = rs.getString("LONG_DESC");
        setTimeStamp(rs.getLong("TIME_STAMP"));
        high = rs.getDouble("HIGH_VALUE");
        low = rs.getDouble("LOW_VALUE");
        observed = rs.getDouble("OBSERVED_VALUE");
    }

    public MetricHistoryAlert(Element e) {
        readXML(e);
    }

    /**
     * @return the stagingId
     */
    public String getStagingId() {
        return stagingId;
    }

    /**
     * @param stagingId the stagingId to set
     */
    public void setStagingId(String stagingId) {
        this.stagingId = stagingId;
    }

    /**
     * @return the longDesc
     */
    public String getLongDesc() {
        return longDesc;
    }

    /**
     * @param longDesc the longDesc to set
     */
    public void setLongDesc(String longDesc) {
        this.longDesc = longDesc;
    }

    /**
     * @return the low
     */
    public Double getLow() {
        return low;
    }

    /**
     * @param low the low to set
     */
    public void setLow(Double low) {
        this.low = low;
    }

    /**
     * @return the high
     */
    public Double getHigh() {
        return high;
    }

    /**
     * @param high the high to set
     */
    public void setHigh(Double high) {
        this.high = high;
    }

    /**
     * @return the observed
     */
    public Double getObserved() {
        return observed;
    }

    /**
     * @param observed the observed to set
     */
    public void setObserved(Double observed) {
        this.observed = observed;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public Date getTimeStampTS() {
        return timeStampTS;
    }

    /**
     * Non-positive input is ignored, so setTimeStamp(0) or setTimeStamp(-1) leaves both the long
     * and the Date as they were; this is how the default -1 survives an unset or missing time.
     */
    public void setTimeStamp(long timeStamp) {
        if (timeStamp > 0) {
            this.timeStamp = timeStamp;
            this.timeStampTS = new Date(timeStamp);
        }
    }

    /**
     * Writes into a 256-character buffer, optionally preceded by the XML header, and returns the
     * buffered text.
     */
    public String toXML(boolean header) {
        StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(256);
        if (header) {
            XMLUtils.streamXMLHeader(bw.getPW());
        }
        writeXML(bw.getPW());
        return bw.close();
    }

    /**
     * Reverses writeXML: empty numeric elements become null through readTag, and a written When of
     * -1 is parsed and then dropped by setTimeStamp, so an unset time round-trips as -1. When must
     * hold a parsable long, or Long.valueOf throws NumberFormatException.
     */
    private void readXML(Element e) {
        stagingId = XMLUtils.findChildGetItsText(e, STG_TAG);
        longDesc = XMLUtils.findChildGetItsText(e, LONG_TAG);
        low = readTag(e, LOW_TAG);
        high = readTag(e, HIGH_TAG);
        observed = readTag(e, OBSERVED_TAG);
        setTimeStamp(Long.valueOf(XMLUtils.findChildGetItsText(e, WHEN_TAG)).longValue());
    }

    /**
     * Null doubles are written as empty text so that readTag turns them back into null.
     */
    public void writeXML(PrintWriter pw) {
        XMLUtils.streamOpenTag(pw, METRIC_ALERT_TAG);
        XMLUtils.streamTagAndChild(pw, STG_TAG, stagingId);
        XMLUtils.streamTagAndChild(pw, LONG_TAG, longDesc);
        XMLUtils.streamTagAndChild(pw, LOW_TAG, low == null ? "" : low.toString());
        XMLUtils.streamTagAndChild(pw, HIGH_TAG, high == null ? "" : high.toString());
        XMLUtils.streamTagAndChild(pw, OBSERVED_TAG, observed == null ? "" : observed.toString());
        XMLUtils.streamTagAndChild(pw, WHEN_TAG, Long.toString(timeStamp));
        XMLUtils.streamCloseTag(pw, METRIC_ALERT_TAG);
    }

    /**
     * Emits one tag whose attributes carry every field, with numbers formatted by the pattern held
     * in the module resources. When is left out for an unset time, which the Attributes
     * constructor then reads as -1.
     */
    public void exportAsXML(PrintWriter w) {
        NumberFormat nf = new DecimalFormat(ModuleCore.resources.get("autogen.history.MetricHistoryAlert.str.6"));
        Map<String, String> attrs = new HashMap<>();
        attrs.put(STG_TAG, stagingId);
        if (timeStamp > 0) {
            attrs.put(WHEN_TAG, Long.toString(timeStamp));
        }
        attrs.put(HIGH_TAG, nf.format(high));
        attrs.put(LOW_TAG, nf.format(low));
        attrs.put(OBSERVED_TAG, nf.format(observed));
        attrs.put(LONG_TAG, longDesc);
        XMLUtils.streamOpenTag(w, METRIC_ALERT_TAG, attrs, false);
    }

    /**
     * Returns null for missing or empty text and otherwise the parsed double; non-numeric text
     * throws NumberFormatException.
     */
    private Double readTag(Element e, String tag) {
        String theText;
        theText = XMLUtils.findChildGetItsText(e, tag);
        if (StrUtil.isEmpty(theText)) {
            return null;
        } else {
            return Double.parseDouble(theText);
        }
    }

    @Override
    public String toString() {
        // Produces the same nested-element form as toXML(false), without the XML header.
        StringWriter s = new StringWriter();
        PrintWriter p = new PrintWriter(s);
        writeXML(p);
        return s.toString();
    }

    /**
     * Runs before insertion so the strings fit their columns: 2048 for LONG_DESC as declared, and
     * 255 for STAGING_ID, the JPA default length for an unsized String column.
     */
    @PrePersist
    private void prePersist() {
        longDesc = JpaUtil.MakeSafeLength(longDesc, 2048);
        stagingId = JpaUtil.MakeSafeLength(stagingId, 255);
    }

}
