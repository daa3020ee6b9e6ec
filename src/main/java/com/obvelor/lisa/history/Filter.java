/*
 * Maps one row of the HST_FILTER table to a Filter object that holds a string key, a name, a host,
 * a creator, an active flag, and a time kept both as epoch milliseconds and as a timestamp column.
 * Each public getter and setter goes through a matching _persistence_get_ or _persistence_set_
 * method. That method first checks whether the attribute is in the fetch group, and for writes it
 * reports the old and new value to the registered PropertyChangeListener before changing the
 * field. The other _persistence_ members hold per-instance state for the EclipseLink runtime
 * (primary key object, cache key, session, listener, fetch group) and give it untracked access to
 * fields by attribute name.
 */
package com.obvelor.lisa.history;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.queries.FetchGroupTracker;

/**
 * Implementing Cloneable lets super.clone in _persistence_shallow_clone succeed; the other listed
 * interfaces declare the _persistence_ methods further down.
 */
@Entity
@Table(name="HST_FILTER")
public class Filter implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
        FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking {

     /**
      * A fixed value keeps serialized Filter objects readable while the field layout stays
      * compatible; serialization finds it even though it is package-private.
      */
     static final long serialVersionUID = -5187468728456756060L;

     /**
      * The key is a caller-supplied string: no generator is declared, so the value set through
      * setId is the one stored in FILTER_ID.
      */
     @Id
     @Column(name="FILTER_ID")
     private String id;

     @Column(name="FILTER_NAME")
     private String name;

     @Column(name="HOST")
     private String host;

     @Column(name="CREATED_BY")
     private String createdBy;

     /**
      * A primitive, so a filter that was never set reads as false rather than null.
      */
     @Column(name="IS_ACTIVE")
     private boolean active;

     /**
      * Milliseconds since the epoch, 0 until setTimeStamp runs; it is stored next to timeStampTS
      * rather than derived from it on read.
      */
     @Column(name="TIME_STAMP")
     private long timeStamp = 0;

     /**
      * The same instant as timeStamp, mapped as a SQL TIMESTAMP; it has no public setter, so
      * setTimeStamp is the only public way to change it.
      */
     @Column(name="TIME_STAMP_TS")
     @Temporal(TemporalType.TIMESTAMP)
     private java.util.Date timeStampTS;

     public Filter() {
     }

     /**
      * Accessors delegate so that reads pass the fetch check and writes raise change events;
      * assigning fields directly, as _persistence_set does, skips both.
      */
     public String getId() { 	return _persistence_get_id(); }
     public void setId(String id) { 	_persistence_set_id(id); }
     public String getName() { 	return _persistence_get_name(); }
     public void setName(String name) { 	_persistence_set_name(name); }
     public String getHost() { 	return _persistence_get_host(); }
     public void setHost(String host) { 	_persistence_set_host(host); }
     public String getCreatedBy() { 	return _persistence_get_createdBy(); }
     public void setCreatedBy(String createdBy) { 	_persistence_set_createdBy(createdBy); }
     public boolean isActive() { 	return _persistence_get_active(); }
     public void setActive(boolean active) { 	_persistence_set_active(active); }
     public long getTimeStamp() { 	return _persistence_get_timeStamp(); }
     public java.util.Date getTimeStampTS() { 	return _persistence_get_timeStampTS(); }
     /**
      * Writes the long first and then a Date built from it, so both columns describe one instant:
      * setTimeStamp(1500) stores 1500 and a Date whose getTime() is 1500. Each of the two writes
      * raises its own change event.
      */
     public void setTimeStamp(long timeStamp) { 	_persistence_set_timeStamp(timeStamp); this._persistence_set_timeStampTS(new java.util.Date(timeStamp)); }

     /**
      * Meant for a copy made by _persistence_shallow_clone, which at first shares the original's
      * listener, fetch group, session and primary key object; clearing them stops the copy's
      * changes from reaching the original's listener.
      */
     public Object _persistence_post_clone() {
         // Clear other transient fields here.
         _persistence_listener = null;
         _persistence_fetchGroup = null;
         _persistence_session = null;
         _persistence_primaryKey = null;
         return this;
     };


     public Object _persistence_shallow_clone() {
         // The catch hands any throwable to sneakyRethrow, so the method needs no throws clause
         // for CloneNotSupportedException.
         try { return super.clone(); } catch (Throwable undeclared) { throw sneakyRethrow(undeclared); }
     };


     /**
      * Returns the runtime's cached primary key object, which is separate from the id field that
      * getId reads; it is null on a new instance or after _persistence_post_clone.
      */
     public Object _persistence_getId() {
         return _persistence_primaryKey;
     }
     public void _persistence_setId(Object primaryKey) {
         _persistence_primaryKey = primaryKey;
     }
     /**
      * Declared transient, so it is dropped when the object is serialized.
      */
     protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
     public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return _persistence_cacheKey; }
     public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey key) { _persistence_cacheKey = key; }
     /**
      * The source is not read: the new instance has default field values, with timeStamp at 0 from
      * its initializer.
      */
     public Object _persistence_new(PersistenceObject source) {
         return new Filter(source);
     }
     public Filter(PersistenceObject source) {
     };
     /**
      * Reads fields by name without the fetch check. Primitives come back boxed (timeStamp as
      * Long, active as Boolean), and an unknown name returns null.
      */
     public Object _persistence_get(String attributeName)
     {
		if (attributeName == "id"){ return id;}
		if (attributeName == "host"){ return host;}
		if (attributeName == "timeStamp"){ return timeStamp;}
		if (attributeName == "createdBy"){ return createdBy;}
		if (attributeName == "name"){ return name;}
		if (attributeName == "active"){ return active;}
		if (attributeName == "timeStampTS"){ return timeStampTS;}
        return null;
     }
     /**
      * Writes fields by name with no fetch check and no change event. A value of the wrong type
      * throws ClassCastException, a null for timeStamp or active throws NullPointerException on
      * unboxing, and an unknown name is ignored.
      */
     public void _persistence_set(String attributeName, Object value)
     {
		if (attributeName == "id"){id = (String)value;return;}
		if (attributeName == "host"){host = (String)value;return;}
		if (attributeName == "timeStamp"){timeStamp = (Long)value;return;}
		if (attributeName == "createdBy"){createdBy = (String)value;return;}
		if (attributeName == "name"){name = (String)value;return;}
		if (attributeName == "active"){active = (Boolean)value;return;}
		if (attributeName == "timeStampTS"){timeStampTS = (java.util.Date)value;return;}
     }

     /**
      * The fetch check runs before the field is read, so an attribute outside the fetch group
      * reaches the runtime first.
      */
     public String _persistence_get_id() {
		this._persistence_checkFetched("id");
		return id;
     }
     /**
      * Order matters: the fetch check comes first, then the event reads this.id as the old value,
      * and only then is the field overwritten. Assigning earlier would report the new value as the
      * old one.
      */
     public void _persistence_set_id(String id) {
		this._persistence_checkFetchedForSet("id");
		this._persistence_propertyChange("id", this.id, id);
		this.id = id;
     }
     public String _persistence_get_host() {
		this._persistence_checkFetched("host");
		return host;
     }
     public void _persistence_set_host(String host) {
		this._persistence_checkFetchedForSet("host");
		this._persistence_propertyChange("host", this.host, host);
		this.host = host;
     }
     public long _persistence_get_timeStamp() {
		this._persistence_checkFetched("timeStamp");
		return timeStamp;
     }
     public void _persistence_set_timeStamp(long timeStamp) {
		this._persistence_checkFetchedForSet("timeStamp");
		// The primitives are boxed because PropertyChangeEvent carries objects.
		this._persistence_propertyChange("timeStamp", new Long(this.timeStamp), new Long(timeStamp));
		this.timeStamp = timeStamp;
     }
     public String _persistence_get_createdBy() {
		this._persistence_checkFetched("createdBy");
		return createdBy;
     }
     public void _persistence_set_createdBy(String createdBy) {
		this._persistence_checkFetchedForSet("createdBy");
		this._persistence_propertyChange("createdBy", this.createdBy, createdBy);
		this.createdBy = createdBy;
     }
     public String _persistence_get_name() {
		this._persistence_checkFetched("name");
		return name;
     }
     public void _persistence_set_name(String name) {
		this._persistence_checkFetchedForSet("name");
		this._persistence_propertyChange("name", this.name, name);
		this.name = name;
     }
     public boolean _persistence_get_active() {
		this._persistence_checkFetched("active");
		return active;
     }
     public void _persistence_set_active(boolean active) {
		this._persistence_checkFetchedForSet("active");
		this._persistence_propertyChange("active", new Boolean(this.active), new Boolean(active));
		this.active = active;
     }
     public java.util.Date _persistence_get_timeStampTS() {
		this._persistence_checkFetched("timeStampTS");
		return timeStampTS;
     }
     public void _persistence_set_timeStampTS(java.util.Date timeStampTS) {
		this._persistence_checkFetchedForSet("timeStampTS");
		this._persistence_propertyChange("timeStampTS", this.timeStampTS, timeStampTS);
		this.timeStampTS = timeStampTS;
     }
      /**
       * Transient, and changed only through _persistence_setId; no code here keeps it in step with
       * id.
       */
      protected transient Object _persistence_primaryKey;

     protected transient PropertyChangeListener _persistence_listener;
     public PropertyChangeListener _persistence_getPropertyChangeListener() {
         return _persistence_listener;
     }
     public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
         _persistence_listener = listener;
     }
     /**
      * Sends nothing while no listener is set, and nothing when the same object is passed as both
      * old and new value. The event names this entity as its source.
      */
     public void _persistence_propertyChange(String name, Object oldValue, Object newValue) {
         if (_persistence_listener != null) {
             if (oldValue != newValue) {
                 _persistence_getPropertyChangeListener().propertyChange(new PropertyChangeEvent(this, name, oldValue, newValue));
             }
         }
     }

    /**
     * Transient; read and written only through the two methods below and cleared by
     * _persistence_post_clone.
     */
    protected transient org.eclipse.persistence.sessions.Session _persistence_session;

    public org.eclipse.persistence.sessions.Session _persistence_getSession(){
        return _persistence_session;
    }
    public void _persistence_setSession(org.eclipse.persistence.sessions.Session session){
        this._persistence_session = session;
    }

    /** 
     * PERSISTENCE: Used to support fetch groups.
     */
    @Transient
    @XmlTransient
   
    protected org.eclipse.persistence.queries.FetchGroup _persistence_fetchGroup;

    /**
     * Transient flag, stored and returned as given; no code in this class reads it to choose a
     * path.
     */
    protected transient boolean _persistence_shouldRefreshFetchGroup;

    /**
     * The fetch group field is kept out of JPA and XML mapping by its annotations. Unlike the
     * other _persistence_ fields it is not declared transient, so Java serialization keeps it.
     */
    public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup() {
        return _persistence_fetchGroup;
    }
    public void _persistence_setFetchGroup(org.eclipse.persistence.queries.FetchGroup fetchGroup) {
        _persistence_fetchGroup = fetchGroup;
    }
    public boolean _persistence_shouldRefreshFetchGroup() {
        return _persistence_shouldRefreshFetchGroup;
    }
    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
        _persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
    }

    public void _persistence_resetFetchGroup(){
    }

    /**
     * A null fetch group makes every attribute count as fetched; otherwise
     * containsAttributeInternal decides.
     */
    public boolean _persistence_isAttributeFetched(String attribute) {
        return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
    }

    /**
     * Called by every getter. An attribute outside the fetch group is handed, with this entity, to
     * EntityManagerImpl.processUnfetchedAttribute before the getter returns the field.
     */
    public void _persistence_checkFetched(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttribute((FetchGroupTracker)this, attribute);
        }
    }

    /**
     * Counterpart for setters, run before the old value is read for the change event.
     */
    public void _persistence_checkFetchedForSet(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttributeForSet((FetchGroupTracker)this, attribute);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable leaves unwrapped. The
        // RuntimeException return type only lets callers write throw sneakyRethrow(...) so the
        // compiler treats the branch as ended.
        throw (T) thrown;
    }
      }
