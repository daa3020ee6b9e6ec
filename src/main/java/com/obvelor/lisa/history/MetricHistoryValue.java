/*
 * Holds one recorded metric sample (a staging id, a long description, a numeric value and a
 * millisecond timestamp) as a JPA entity in HST_METRIC_VALUE. It converts the sample to and from
 * XML child elements, SAX attributes and JDBC rows. Public accessors and the XML code go through
 * the _persistence_get_/_persistence_set_ methods, which first ask the fetch group whether the
 * attribute is loaded and then report the old and new value to the EclipseLink property-change
 * listener before writing the field. setTimeStamp writes the long timeStamp and the Date
 * timeStampTS together so both columns describe one instant. The JPA lifecycle hooks trim the
 * description and log before inserts and updates.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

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

@Entity
@Table(name="HST_METRIC_VALUE")
public class MetricHistoryValue extends Object implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity,
		PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker,
		PersistenceWeavedChangeTracking
	{
	/**
	 * Logger named after the class; used only by the debug lines in prePersist and preUpdate.
	 */
	private static org.apache.commons.logging.Log cat = org.apache.commons.logging.LogFactory.getLog("com.obvelor.lisa.history.MetricHistoryValue");
	
	/**
	 * Element and attribute names shared by writeXML, readXML and the SAX constructor; exportAsXML
	 * spells the same names as literals, so a rename here must be repeated there.
	 */
	public static final String METRIC_VALUE_TAG = "MetricValue";
	static final String STG_TAG = "StageUnique";
	static final String LONG_TAG = "Long";
	static final String WHEN_TAG = "When";
	static final String VALUE_TAG = "Value";

	/**
	 * Ids come from the HST_METRIC_VALUE_SEQ row of HST_SEQUENCE; with allocationSize 1000 the
	 * provider reserves ids in blocks of 1000, so stored ids can jump when a new block is taken.
	 */
	@Id
	@TableGenerator(
	        name="MetricValueSeq",
	        table="HST_SEQUENCE",
	        pkColumnName="ID_NAME",
	        valueColumnName="ID_VAL",
	        pkColumnValue="HST_METRIC_VALUE_SEQ",
	        allocationSize=1000
	    )
	 @GeneratedValue(strategy=GenerationType.TABLE, generator="MetricValueSeq")
	 @Column(name="METRIC_VALUE_ID")
	 private Long id;






	@Column(name="STAGING_ID", length=50)
	 private String stagingId;
	
	@Column(name="LONG_DESC", length=2048)
	 private String longDesc;

	/**
	 * Stays -1 until setTimeStamp receives a positive time; exportAsXML treats any value of 0 or
	 * less as absent.
	 */
	@Column(name="TIME_STAMP")
	 private long timeStamp = -1L;

	/**
	 * Same instant as timeStamp, held as a Date for the TIME_STAMP_TS column; null until a
	 * positive time is set.
	 */
	@Temporal(value = TemporalType.TIMESTAMP)
	@Column(name="TIME_STAMP_TS")
	private java.util.Date timeStampTS;

	 @Column(name="METRIC_VALUE", precision=31, scale=5)
	 private Double value;
	
	private static final long serialVersionUID = -4045618479232417029L;

	/**
	 * Per-instance EclipseLink state; _persistence_post_clone clears the primary key, listener,
	 * fetch group and session so a copy does not share them.
	 */
	protected transient Object _persistence_primaryKey;
	protected transient PropertyChangeListener _persistence_listener;
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	

	/**
	 * Builds the value from the child elements of a DOM element through readXML.
	 */
	public MetricHistoryValue(org.w3c.dom.Element e)
		{
		readXML(e);
		}

	/**
	 * An absent or empty Value becomes 0.0, while a non-numeric one throws NumberFormatException.
	 * An absent or empty When passes -1 to setTimeStamp, which ignores it, leaving timeStamp at -1
	 * and timeStampTS null.
	 */
	public MetricHistoryValue(org.xml.sax.Attributes attr)
		{
		stagingId = attr.getValue(STG_TAG);
		longDesc = attr.getValue(LONG_TAG);
		String sValue = attr.getValue(VALUE_TAG);
		if (sValue != null && !sValue.isEmpty())
			{
			value = Double.parseDouble(sValue);
			}
		else
			{
			value = 0.0d;
			}
		String v = attr.getValue(WHEN_TAG);
		setTimeStamp( (v==null || v.length() == 0) ? -1L : Long.parseLong(v) );
		}
	
	/**
	 * A non-positive when is ignored by setTimeStamp, so timeStamp stays -1 instead of taking the
	 * given value.
	 */
	public MetricHistoryValue(String stg, String longS, long when, Double newValue)
		{
		stagingId = stg;
		longDesc = longS;
		value = newValue;
		setTimeStamp( when );
		}
	
	/**
	 * Copies one row by column name. JDBC getLong and getDouble return 0 for SQL NULL, so a null
	 * TIME_STAMP is ignored by setTimeStamp and a null METRIC_VALUE becomes 0.0. TIME_STAMP_TS is
	 * not read but rebuilt from TIME_STAMP.
	 */
	public MetricHistoryValue(ResultSet rs) throws SQLException
		{
		id = rs.getLong("METRIC_VALUE_ID");
		stagingId = rs.getString("STAGING_ID");
		longDesc = rs.getString("LONG_DESC");
		setTimeStamp(rs.getLong("TIME_STAMP"));
		value = rs.getDouble("METRIC_VALUE");
		}

	
	/**
	 * Stamps a new instance with the current time; _persistence_new also creates instances through
	 * this constructor.
	 */
	public MetricHistoryValue()
		{
		this.setTimeStamp( System.currentTimeMillis() );
		}
	

	/**
	 * Accessors call the _persistence_ methods instead of touching fields, so an unfetched
	 * attribute is loaded first and each change reaches the listener.
	 */
	public String getStagingId()
		{
		return _persistence_get_stagingId();
		}

	public void setStagingId( String stagingId )
		{
		_persistence_set_stagingId(stagingId);
		}

	public String getLongDesc()
		{
		return _persistence_get_longDesc();
		}

	public void setLongDesc( String longDesc )
		{
		_persistence_set_longDesc(longDesc);
		}

	public Double getValue()
		{
		return _persistence_get_value();
		}

	public void setValue( Double value )
		{
		_persistence_set_value(value);
		}

	public long getTimeStamp()
		{
		return _persistence_get_timeStamp();
		}
	public Date getTimeStampTS() {
		return _persistence_get_timeStampTS();
	}


	/**
	 * Only positive times are stored: setTimeStamp(5000) sets timeStamp to 5000 and timeStampTS to
	 * new Date(5000), while 0 or -1 leaves both fields unchanged.
	 */
	public void setTimeStamp(long timeStamp) {
		if ( timeStamp > 0 ) {
			_persistence_set_timeStamp(timeStamp);
			_persistence_set_timeStampTS(new java.util.Date(timeStamp));
		}
	}
	
	
	/**
	 * Returns one MetricValue element as a string, preceded by the XML header when start is true.
	 */
	public String toXML(boolean start)
		{
		StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(256);
		if ( start )XMLUtils.streamXMLHeader(bw.getPW());
		writeXML(bw.getPW());
		return bw.close();
		}
		
	/**
	 * Reads the four children named by the tag constants. Unlike the SAX constructor it has no
	 * default, so a non-numeric Value or When makes the parse throw. A When of 0 or less is
	 * ignored by setTimeStamp.
	 */
	private void readXML(org.w3c.dom.Element e)
		{

		this._persistence_set_stagingId( XMLUtils.findChildGetItsText(e, STG_TAG) );
		this._persistence_set_longDesc( XMLUtils.findChildGetItsText(e, LONG_TAG) );
		this._persistence_set_value( Double.parseDouble(XMLUtils.findChildGetItsText(e, VALUE_TAG)) );
		setTimeStamp( Long.parseLong( XMLUtils.findChildGetItsText( e, WHEN_TAG) ) );
		}
	
	/**
	 * Writes an open tag, one child per field and a close tag. A null value is written as the text
	 * null by String.valueOf(Object), and a timestamp never set appears as -1.
	 */
	public void writeXML(java.io.PrintWriter pw)
		{
		XMLUtils.streamOpenTag(pw, METRIC_VALUE_TAG);
		
		XMLUtils.streamTagAndChild(pw, STG_TAG, this._persistence_get_stagingId());
		XMLUtils.streamTagAndChild(pw, LONG_TAG, this._persistence_get_longDesc());
		XMLUtils.streamTagAndChild(pw, VALUE_TAG, String.valueOf(this._persistence_get_value()));
		XMLUtils.streamTagAndChild(pw, WHEN_TAG, Long.toString(this._persistence_get_timeStamp()));
		
		XMLUtils.streamCloseTag(pw, METRIC_VALUE_TAG);
		}
	
	/**
	 * Writes the fields as attributes of a single MetricValue tag instead of child elements, using
	 * the attribute names the SAX constructor reads; When is left out when the timestamp is 0 or
	 * less.
	 */
	public void exportAsXML(java.io.PrintWriter w) {
		Map<String, Object> attr = new HashMap<String, Object>();
		attr.put("StageUnique", this._persistence_get_stagingId());
		attr.put("Long", this._persistence_get_longDesc());
		if (this._persistence_get_timeStamp() > 0)
			attr.put("When", this._persistence_get_timeStamp());
		attr.put("Value", this._persistence_get_value());
		XMLUtils.streamOpenTag(w, "MetricValue", attr, false);
	}

	public Long getId() {
		return _persistence_get_id();
	}
	
	/**
	 * Returns the writeXML form without a header; the debug logs in prePersist and preUpdate
	 * append it after the id.
	 */
	public String toString()
		{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		writeXML(pw);
		return sw.toString();
		}
	
	@PrePersist
	private void prePersist() {
		// Before insert, longDesc goes through JpaUtil.MakeSafeLength with 2048, the LONG_DESC
		// column length, and is written back through the tracking setter so the listener sees the
		// new text.
		this._persistence_set_longDesc( JpaUtil.MakeSafeLength(this._persistence_get_longDesc(), 2048) );
		
		if( cat.isDebugEnabled() ) {
			cat.debug( "Persisting a MetricHistoryValue with ID : " + this.getId() + this );
		}
	}

	@PreUpdate
	private void preUpdate() {
		if( cat.isDebugEnabled() ) {
			cat.debug( "updating a MetricHistoryValue with ID : " + this.getId() + this );
		}
	}
	
	/***
	 * EclipseLink Weaving Code Below
	 *
     */

	public Object _persistence_post_clone() {
		// Drops the tracking state that the shallow clone copied, so the copy neither reports to
		// nor loads through the original's listener, fetch group or session.
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Uses Object.clone, which Cloneable permits, and passes any failure on unchecked through
	 * rethrow.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public Object _persistence_getId() {
		return _persistence_primaryKey;
	}

	public void _persistence_setId(Object o) {
		_persistence_primaryKey = o;
	}
	/**
	 * Identity-map cache key that EclipseLink sets and reads through the two accessors that
	 * follow.
	 */
	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
	public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return _persistence_cacheKey; }
	public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey key) { _persistence_cacheKey = key; }

	public Object _persistence_new(PersistenceObject object) {
		// The argument is not used; the default constructor stamps the new instance with the
		// current time.
		return new MetricHistoryValue();
	}

	/**
	 * Compares names with ==, so a name matches only when it is the same String instance as the
	 * literal, as interned literals are; an unknown name returns null. Fields are read directly,
	 * with no fetch check.
	 */
	public Object _persistence_get(String s) {
		if (s == "id") {
			return id;
		}
		if (s == "timeStamp") {
			return timeStamp;
		}
		if (s == "value") {
			return value;
		}
		if (s == "longDesc") {
			return longDesc;
		}
		if (s == "stagingId") {
			return stagingId;
		}
		if (s == "timeStampTS") {
			return timeStampTS;
		}
		return null;
	}

	/**
	 * Sets a field by name the same way, with no fetch check or change event. A value of the wrong
	 * type throws ClassCastException, and null for timeStamp fails on unboxing.
	 */
	public void _persistence_set(String s, Object o) {
		if (s == "id") {
			id = (Long) o;
			return;
		}
		if (s == "timeStamp") {
			timeStamp = (Long) o;
			return;
		}
		if (s == "value") {
			value = (Double) o;
			return;
		}
		if (s == "longDesc") {
			longDesc = (String) o;
			return;
		}
		if (s == "stagingId") {
			stagingId = (String) o;
			return;
		}
		if (s == "timeStampTS") {
			timeStampTS = (Date) o;
			return;
		}
	}

	/**
	 * Each get_ method makes sure the attribute is fetched before reading. Each set_ method does
	 * the same, reports the old and new values, then writes the field.
	 */
	public Long _persistence_get_id() {
		_persistence_checkFetched("id");
		return id;
	}

	public void _persistence_set_id(Long id) {
		_persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	public long _persistence_get_timeStamp() {
		_persistence_checkFetched("timeStamp");
		return timeStamp;
	}

	public void _persistence_set_timeStamp(long timeStamp) {
		_persistence_checkFetchedForSet("timeStamp");
		// Both times are boxed into new Long objects, so the reference test in
		// _persistence_propertyChange sees them as different and an event fires whenever a
		// listener is set, even for an equal time.
		_persistence_propertyChange("timeStamp", new Long(this.timeStamp), new Long(timeStamp));
		this.timeStamp = timeStamp;
	}

	public Double _persistence_get_value() {
		_persistence_checkFetched("value");
		return value;
	}

	public void _persistence_set_value(Double value) {
		_persistence_checkFetchedForSet("value");
		_persistence_propertyChange("value", this.value, value);
		this.value = value;
	}

	public String _persistence_get_longDesc() {
		_persistence_checkFetched("longDesc");
		return longDesc;
	}

	public void _persistence_set_longDesc(String longDesc) {
		_persistence_checkFetchedForSet("longDesc");
		_persistence_propertyChange("longDesc", this.longDesc, longDesc);
		this.longDesc = longDesc;
	}

	public String _persistence_get_stagingId() {
		_persistence_checkFetched("stagingId");
		return stagingId;
	}

	public void _persistence_set_stagingId(String stagingId) {
		_persistence_checkFetchedForSet("stagingId");
		_persistence_propertyChange("stagingId", this.stagingId, stagingId);
		this.stagingId = stagingId;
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

	public void _persistence_propertyChange(String s, Object o, Object o1) {
		// Fires only when a listener is set and old and new are different references: two equal
		// but distinct strings still fire, and passing the same reference does not.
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

	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh) {
		_persistence_shouldRefreshFetchGroup = shouldRefresh;
	}

	public void _persistence_resetFetchGroup() {
	}

	public boolean _persistence_isAttributeFetched(String s) {
		// With no fetch group every attribute counts as fetched; otherwise the group decides.
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(s);
	}

	public void _persistence_checkFetched(String s) {
		// For an unfetched attribute, EntityManagerImpl.processUnfetchedAttribute runs before the
		// caller reads the field.
		if (!_persistence_isAttributeFetched(s)) {
			EntityManagerImpl.processUnfetchedAttribute(this, s);
		}
	}

	public void _persistence_checkFetchedForSet(String s) {
		if (!_persistence_isAttributeFetched(s)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, s);
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to an erased T lets a checked exception escape with no throws clause;
		// the RuntimeException return type only lets callers write throw rethrow(t).
		throw (T) thrown;
	}

}
