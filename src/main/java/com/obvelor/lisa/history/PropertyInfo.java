/*
 * Stores one named string property recorded during a test run or step as a JPA entity, and
 * converts it to and from XML elements, JSON objects and JDBC rows. The constructors and
 * setTimeStamp keep the numeric timestamp and its Date twin in step. readAllProperties and
 * writeAllProperties move whole collections through the Element constructor and writeXML. Every
 * public getter and setter goes through the _persistence_ accessors, which first make sure the
 * attribute is loaded under the current fetch group and then tell any attached change listener
 * about the new value. prePersist runs just before an insert to bound the name and value lengths.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.resources.ResourceLoader;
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
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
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
 * Subclasses share this table and are told apart by a one-character PTYPE column; rows of this
 * base type hold P there, the same letter getType returns.
 */
@Entity
@Table(name="HST_PROPERTY_INFO")
@DiscriminatorColumn(name="PTYPE", discriminatorType=DiscriminatorType.CHAR, length=1)
@DiscriminatorValue("P")
public class PropertyInfo implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking {

	/**
	 * Element names shared by writeXML, exportAsXML, exportAsJson and the Element constructor; the
	 * time child and attribute use a literal name instead.
	 */
	static final String PROP_TAG = "Prop";
	static final String NAME_TAG = "Name";
	static final String VALUE_TAG = "Value";
	static final String TYPE_TAG = "Type";
	
	
	/**
	 * Resolved once when the class loads, by looking up the resource key shown here and passing
	 * the text through undoPseudoL10N.
	 */
	protected static final String DATE_FORMAT = ResourceLoader.undoPseudoL10N(ModuleLegacy.resources.get("test.te.dateformat", new String[0]));

	@NonNls
	public static final String DEFAULT_TYPE = "P";
	
	/**
	 * Keys come from the HST_SEQUENCE row whose ID_NAME is HST_PROP_INFO_SEQ; with an allocation
	 * size of 200, each trip to that table reserves a block of 200 ids for later inserts.
	 */
	@Id
	@GeneratedValue(generator="PropInfoSeq")
	@TableGenerator(name="PropInfoSeq",
	                table="HST_SEQUENCE",
	                pkColumnName="ID_NAME",
	                valueColumnName="ID_VAL",
	                pkColumnValue="HST_PROP_INFO_SEQ",
	                allocationSize=200)
	@Column(name="PROP_ID")	
	protected Long id;
	
	@Column(name="PROP_NAME", nullable=false)
	protected String name;
	 
	/**
	 * Milliseconds since the epoch; -1 marks a value that was never set, because setTimeStamp
	 * ignores anything not above zero.
	 */
	@Column(name="TIME_STAMP", nullable=false)
	protected long timeStamp = -1;

	/**
	 * Same instant as timeStamp but as a Date, filled only by setTimeStamp; it stays null while
	 * timeStamp is still -1.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name="TIME_STAMP_TS", nullable=false)
	protected Date timeStampTS;
	
	/**
	 * Large-object column for values up to Integer.MAX_VALUE characters, the same limit prePersist
	 * passes to MakeSafeLength.
	 */
	@Lob
	@Column(name="PROP_VALUE", length=Integer.MAX_VALUE)
	protected String value;
	
	private TestRunHistory test;
	
	private NodeExecHistory step;
	
	/**
	 * Used by JPA and by _persistence_new; the new instance is stamped with the current time.
	 */
	public PropertyInfo() {
		this.setTimeStamp(System.currentTimeMillis());
	}
	
	public PropertyInfo(String name, String value) {
		this.name = name;
		this.value = value;
		this.setTimeStamp(System.currentTimeMillis());
	}
	
	/**
	 * Reads the Name, Value and time children of one Prop element. A Type child is not read, so a
	 * subtype written by writeXML comes back as a plain PropertyInfo. Time text that Long.valueOf
	 * cannot parse is replaced by the current time.
	 */
	public PropertyInfo(Element element) {
		this.name = XMLUtils.findChildGetItsText(element, NAME_TAG);
		this.value = XMLUtils.findChildGetItsText(element, VALUE_TAG);
		try {
			String ts = XMLUtils.findChildGetItsText(element, "time");
			this.setTimeStamp(Long.valueOf(ts));
		} catch (NumberFormatException ex) {
			this.setTimeStamp(System.currentTimeMillis());
		}
	}
	
	/**
	 * Maps one HST_PROP_INFO row by column name. JDBC getLong returns 0 for a SQL NULL, so a row
	 * with no TIME_STAMP leaves timeStamp at -1 and timeStampTS null, and a NULL PROP_ID becomes 0
	 * rather than null.
	 */
	public PropertyInfo(ResultSet rs) throws SQLException {
		this.id = rs.getLong("PROP_ID");
		this.name = rs.getString("PROP_NAME");
		this.value = rs.getString("PROP_VALUE");
		this.setTimeStamp(rs.getLong("TIME_STAMP"));
	}
	
	public String getName() {
		return _persistence_get_name();
	}

	public void setName(String name) {
		this._persistence_set_name(name);
	}

	public String getValue() {
		return _persistence_get_value();
	}

	public void setValue(String value) {
		this._persistence_set_value(value);
	}

	public long getTimeStamp() {
		return _persistence_get_timeStamp();
	}
	public Date getTimeStampTS() {
		return _persistence_get_timeStampTS();
	}
	/**
	 * Only positive values are kept, and both fields change together so the long and Date forms
	 * describe the same instant; for example, 0 or -5 leaves the previous timestamp in place.
	 */
	public void setTimeStamp(long timeStamp) {
		if(timeStamp > 0 ){
			this._persistence_set_timeStamp(timeStamp);
			this._persistence_set_timeStampTS(new Date(timeStamp));
		}
	}
	
	/**
	 * Appends a new PropertyInfo for each Prop child of parent to the caller's collection, in
	 * element order, without clearing what the collection already holds.
	 */
	public static void readAllProperties(Element parent, Collection<PropertyInfo> props) {
		Element[] list = XMLUtils.findChildElements(parent, PROP_TAG);
		for(Element ds : list) {
			props.add(new PropertyInfo(ds));
		}
	}
	
	/**
	 * Writes nothing for a null or empty collection; otherwise each element's writeXML output
	 * follows the previous one with no wrapping element.
	 */
	public static void writeAllProperties(PrintWriter pw, Collection<? extends PropertyInfo> props) {
		if(props != null && !props.isEmpty()) {
			for(PropertyInfo mi : props) {
				mi.writeXML(pw);
			}
		}
	}
	
	/**
	 * Mapped here on the getter, so every row must point at a test run.
	 */
	@ManyToOne(optional=false)
	@JoinColumn(name="TEST_RUN_ID", nullable=false)
	public TestRunHistory getTest() {
		return _persistence_get_test();
	}
	
	public void setTest(TestRunHistory test) {
		this._persistence_set_test(test);
	}
	
	@ManyToOne(optional=true)
	@JoinColumn(name="STEP_RUN_ID", nullable=false)
	public NodeExecHistory getStep() {
		return _persistence_get_step();
	}
	
	/**
	 * When no test run is set yet, one is built from the step's test run id, so step must not be
	 * null in that case; a test that is already set is kept even if it belongs to a different run.
	 */
	public void setStep(NodeExecHistory step) {
		this._persistence_set_step(step);
		if (this._persistence_get_test() == null) {
			this._persistence_set_test(new TestRunHistory(step.getTestRunId()));
		}
	}
	
	/**
	 * Expected values:<ul><li>{@link #DEFAULT_TYPE}=P</ul>
	 */
	public String getType() {
		return DEFAULT_TYPE;
	}
	
	/**
	 * Writes the Prop element with Type, Name, Value and time children. Unlike exportAsXML it
	 * always writes time, so an unset timestamp appears as -1, which the Element constructor then
	 * drops through setTimeStamp.
	 */
	public void writeXML(PrintWriter pw) {
		XMLUtils.streamOpenTag(pw, PROP_TAG);
		XMLUtils.streamTagAndChild(pw, TYPE_TAG, getType());
		XMLUtils.streamTagAndChild(pw, NAME_TAG, this._persistence_get_name());
		XMLUtils.streamTagAndChild(pw, VALUE_TAG, this._persistence_get_value());
		XMLUtils.streamTagAndChild(pw, "time", Long.toString(this._persistence_get_timeStamp()));
		XMLUtils.streamCloseTag(pw, PROP_TAG);
	}
	/**
	 * Puts Type, Name and time into attributes of the Prop element and the value into its body.
	 * When the value has bytes that are not safe in XML, an encoding attribute set to base64 is
	 * added and the same flag is passed to streamCDATA. Time is left out while the timestamp is
	 * not positive.
	 */
	public void exportAsXML(PrintWriter w){
		boolean valid = XMLUtils.isAllSafeXMLBytes(this._persistence_get_value());
		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put(TYPE_TAG, getType());
		attrs.put(NAME_TAG, this._persistence_get_name());
		if (this._persistence_get_timeStamp() > 0) {
			attrs.put("time", Long.toString(this._persistence_get_timeStamp()));
		}
		if (!valid) {
			attrs.put("itko_enc", "base64");
		}
		XMLUtils.streamOpenTag(w, PROP_TAG, attrs);
		XMLUtils.streamCDATA(w, valid, this._persistence_get_value());
		XMLUtils.streamCloseTag(w, PROP_TAG);
	}
	/**
	 * Fills the caller's JSON object with the same keys as exportAsXML's attributes. The value,
	 * passed through StrUtil.encodeString when it is not XML safe, is stored twice, under Prop and
	 * under CDATA. A JSONException is printed and swallowed, leaving whatever keys were already
	 * put.
	 */
	public void exportAsJson(JSONObject attrs) {
		boolean valid = XMLUtils.isAllSafeXMLBytes(this._persistence_get_value());
		try {
			attrs.put(TYPE_TAG, getType());
			attrs.put(NAME_TAG, this._persistence_get_name());
			if (this._persistence_get_timeStamp() > 0) {
				attrs.put("time", Long.toString(this._persistence_get_timeStamp()));
			}
			if (!valid) {
				attrs.put("itko_enc", "base64");
			}
			String out = valid ? this._persistence_get_value()
					: StrUtil.encodeString(this._persistence_get_value());
			attrs.put(PROP_TAG, out);
			attrs.put("CDATA", out);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the writeXML form, so printing an instance shows its Prop element text.
	 */
	public String toString() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		writeXML(pw);
		return sw.toString();
	}
	
    /**
     * Runs before each insert. It passes the name through JpaUtil.MakeSafeLength with a limit of
     * 255, the JPA default length for PROP_NAME, and the value with Integer.MAX_VALUE. It uses the
     * tracked setters, so an attached listener sees these changes.
     */
    @PrePersist
    private void prePersist() {
        this._persistence_set_name(JpaUtil.MakeSafeLength(this._persistence_get_name(), 255));
        this._persistence_set_value(JpaUtil.MakeSafeLength(this._persistence_get_value(), Integer.MAX_VALUE));    
    }
	private static final long serialVersionUID = 8770461492119627437L;
	// Statically weaved function
	public Object _persistence_post_clone() {
		// Drops the listener, fetch group, session and cached key that the shallow clone copied,
		// so the copy neither reports changes to nor shares state with the original's persistence
		// context.
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}
	
	// Statically weaved function
	public Object _persistence_shallow_clone() {
		PropertyInfo clone = null;
		try {
			// Object.clone copies every field, including the test and step references, which stay
			// shared with the original.
			clone = (PropertyInfo) super.clone();
		} catch (CloneNotSupportedException exception) {
			throw new InternalError("Clone not supported");
		}
		return clone;
	}
	
	// Statically weaved variables
	protected transient Object _persistence_primaryKey; 
	protected transient PropertyChangeListener _persistence_listener; 
	@Transient 
	@XmlTransient 
	protected FetchGroup _persistence_fetchGroup; 
	protected transient boolean _persistence_shouldRefreshFetchGroup; 
	protected transient Session _persistence_session;

	
	// Statically weaved function
	public Object _persistence_getId() {
		return this._persistence_primaryKey;
	}
		
	// Statically weaved function
	public void _persistence_setId(Object primaryKey) {
		this._persistence_primaryKey = primaryKey;
	}
	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
	public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return _persistence_cacheKey; }
	public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey key) { _persistence_cacheKey = key; }
	
	// Statically weaved function
	public Object _persistence_new(PersistenceObject original) {
		// Returns a fresh instance stamped with the current time; none of the original's fields
		// are copied.
		return new PropertyInfo();
	}
	
	// Statically weaved function
	public Object _persistence_get(String attributeName) {
		// Checks the attribute names in a fixed order and returns the raw field without any fetch
		// check; timeStamp is boxed, and an unknown name yields null.
		if (attributeName == "id") {
			return this.id;
		}
		if (attributeName == "timeStamp") {
			return Long.valueOf(this.timeStamp);
		}
		if (attributeName == "test") {
			return this.test;
		}
		if (attributeName == "name") {
			return this.name;
		}
		if (attributeName == "value") {
			return this.value;
		}
		if (attributeName == "step") {
			return this.step;
		}
		if (attributeName == "timeStampTS") {
			return this.timeStampTS;
		}
		return null;
	}
	
	// Statically weaved function
	public void _persistence_set(String attributeName, Object attributeValue) {
		// Writes the raw field with no fetch check and no change event. A null for timeStamp fails
		// on unboxing, and an unknown name is ignored.
		if (attributeName == "id") {
			this.id = (Long)attributeValue;
			return;
		}
		if (attributeName == "timeStamp") {
			this.timeStamp = ((Long)attributeValue).longValue();
			return;
		}
		if (attributeName == "test") {
			this.test = (TestRunHistory)attributeValue;
			return;
		}
		if (attributeName == "name") {
			this.name = (String)attributeValue;
			return;
		}
		if (attributeName == "value") {
			this.value = (String)attributeValue;
			return;
		}
		if (attributeName == "step") {
			this.step = (NodeExecHistory)attributeValue;
			return;
		}
		if (attributeName == "timeStampTS") {
			this.timeStampTS = (Date)attributeValue;
			return;
		}
	}
	
	// Statically weaved function
	public Long _persistence_get_id() {
		// Each typed getter first asks the fetch group whether the attribute is loaded, so reading
		// an unfetched field lets EntityManagerImpl handle it before the field is returned.
		this._persistence_checkFetched("id");
		return this.id;
	}
	
	// Statically weaved function
	public void _persistence_set_id(Long id) {
		// Each typed setter checks the fetch group, reports the old and new values to the
		// listener, then assigns, so the event is sent before the field changes.
		this._persistence_checkFetchedForSet("id");
		this._persistence_propertyChange("id", this.id, id);
		this.id = id;
	}
	
	// Statically weaved function
	public long _persistence_get_timeStamp() {
		this._persistence_checkFetched("timeStamp");
		return this.timeStamp;
	}
	
	// Statically weaved function
	public void _persistence_set_timeStamp(long timeStamp) {
		this._persistence_checkFetchedForSet("timeStamp");
		// The values are boxed with new Long, so the two references always differ and an event
		// goes out even when the number is unchanged.
		this._persistence_propertyChange("timeStamp", new Long(this.timeStamp), new Long(timeStamp));
		this.timeStamp = timeStamp;
	}
	
	// Statically weaved function
	public TestRunHistory _persistence_get_test() {
		this._persistence_checkFetched("test");
		return this.test;
	}
	
	// Statically weaved function
	public void _persistence_set_test(TestRunHistory test) {
		this._persistence_checkFetchedForSet("test");
		this._persistence_propertyChange("test", this.test, test);
		this.test = test;
	}
	
	// Statically weaved function
	public String _persistence_get_name() {
		this._persistence_checkFetched("name");
		return this.name;
	}
	
	// Statically weaved function
	public void _persistence_set_name(String name) {
		this._persistence_checkFetchedForSet("name");
		this._persistence_propertyChange("name", this.name, name);
		this.name = name;
	}
	
	// Statically weaved function
	public String _persistence_get_value() {
		this._persistence_checkFetched("value");
		return this.value;
	}
	
	// Statically weaved function
	public void _persistence_set_value(String value) {
		this._persistence_checkFetchedForSet("value");
		this._persistence_propertyChange("value", this.value, value);
		this.value = value;
	}
	
	// Statically weaved function
	public NodeExecHistory _persistence_get_step() {
		this._persistence_checkFetched("step");
		return this.step;
	}
	
	// Statically weaved function
	public void _persistence_set_step(NodeExecHistory step) {
		this._persistence_checkFetchedForSet("step");
		this._persistence_propertyChange("step", this.step, step);
		this.step = step;
	}
	
	// Statically weaved function
	public Date _persistence_get_timeStampTS() {
		this._persistence_checkFetched("timeStampTS");
		return this.timeStampTS;
	}
	
	// Statically weaved function
	public void _persistence_set_timeStampTS(Date timeStampTS) {
		this._persistence_checkFetchedForSet("timeStampTS");
		this._persistence_propertyChange("timeStampTS", this.timeStampTS, timeStampTS);
		this.timeStampTS = timeStampTS;
	}
	
	// Statically weaved function
	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return this._persistence_listener;
	}
		
	// Statically weaved function
	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		this._persistence_listener = listener;
	}
	
	// Statically weaved function
	public void _persistence_propertyChange(String attributeName, Object oldValue, Object newValue) {
		// Nothing is sent without a listener, and values are compared by reference, so equal but
		// distinct objects, such as two equal strings, still produce an event.
		if (this._persistence_listener != null) {
			if (oldValue != newValue) {
				this._persistence_listener.propertyChange(new PropertyChangeEvent(this, attributeName, oldValue, newValue));
			}
		}
	}
	
	// Statically weaved function
	public Session _persistence_getSession() {
		return this._persistence_session;
	}
	
	// Statically weaved function
	public void _persistence_setSession(Session session) {
		this._persistence_session = session;
	}
	
	// Statically weaved function
	public FetchGroup _persistence_getFetchGroup() {
		return this._persistence_fetchGroup;
	}
	
	// Statically weaved function
	public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
		this._persistence_fetchGroup = fetchGroup;
	}
	
	// Statically weaved function
	public boolean _persistence_shouldRefreshFetchGroup() {
		return this._persistence_shouldRefreshFetchGroup;
	}
	
	// Statically weaved function
	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup){
		this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}
	
	// Statically weaved function
	public void _persistence_resetFetchGroup(){
	}
	
	// Statically weaved function
	public boolean _persistence_isAttributeFetched(String attribute) {
		// A null fetch group means the whole object was loaded, so every attribute counts as
		// fetched.
		return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attribute);
	}
	
	// Statically weaved function
	public void _persistence_checkFetched(String attribute) {
		if (!this._persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute(((FetchGroupTracker)this),attribute);
		}
	}
	
	// Statically weaved function
	public void _persistence_checkFetchedForSet(String attribute) {
		if (!this._persistence_isAttributeFetched(attribute)) {
			// The set variant lets EntityManagerImpl handle an unfetched attribute before it is
			// overwritten.
			EntityManagerImpl.processUnfetchedAttributeForSet(((FetchGroupTracker)this),attribute);
		}
	}
}
