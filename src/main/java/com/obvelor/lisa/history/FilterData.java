/*
 * Maps one row of HST_FILTER_DATA, tying a required Filter and a required Criteria to a criteria
 * name, an int relation, a creator, and a time kept as milliseconds and as a timestamp column.
 * Both links are many-to-one, so several rows can point at the same Filter. As in Filter, public
 * accessors go through _persistence_get_ and _persistence_set_ methods that check the fetch group
 * and, for writes, send a PropertyChangeEvent with the old value before the field changes. The
 * _persistence_ members hold the runtime's per-instance state and give untracked access to fields
 * by attribute name.
 */
package com.obvelor.lisa.history;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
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

@Entity
@Table(name="HST_FILTER_DATA")
public class FilterData implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
        FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking {

     /**
      * A fixed value keeps serialized FilterData objects readable while the field layout stays
      * compatible.
      */
     static final long serialVersionUID = 7491668747071986893L;

     /**
      * A caller-supplied string key stored in FILTER_DATA_ID; no generator is declared.
      */
     @Id
     @Column(name="FILTER_DATA_ID")
     private String id;

     /**
      * optional=false with nullable=false makes the FILTER_ID foreign key required in the mapping;
      * setFilter itself does not reject null.
      */
     @ManyToOne(optional=false)
     @JoinColumn(name="FILTER_ID", nullable=false)
     private Filter filter;

     /**
      * Required in the same way, through the CRITERIA_ID join column.
      */
     @ManyToOne(optional=false)
     @JoinColumn(name="CRITERIA_ID", nullable=false)
     private Criteria criteria;

     /**
      * Stored in its own column; nothing here copies it from the linked Criteria, so only
      * setCriteriaName changes it through the public API.
      */
     @Column(name="CRITERIA_NAME")
     private String criteriaName;

     /**
      * A plain int with no range check, reading 0 when never set.
      */
     @Column(name="RELATION")
     private int relation;

     @Column(name="CREATED_BY")
     private String createdBy;

     /**
      * No initializer, but as a primitive long it still starts at 0.
      */
     @Column(name="TIME_STAMP")
     private long timeStamp;

     @Column(name="TIME_STAMP_TS")
     @Temporal(TemporalType.TIMESTAMP)
     private java.util.Date timeStampTS;

     public FilterData() {
     }

     public String getId() { 	return _persistence_get_id(); }
     public void setId(String id) { 	_persistence_set_id(id); }
     public Filter getFilter() { 	return _persistence_get_filter(); }
     /**
      * The change event carries the Filter objects themselves, not their ids, as old and new
      * values.
      */
     public void setFilter(Filter filter) { 	_persistence_set_filter(filter); }
     public Criteria getCriteria() { 	return _persistence_get_criteria(); }
     public void setCriteria(Criteria criteria) { 	_persistence_set_criteria(criteria); }
     public String getCriteriaName() { 	return _persistence_get_criteriaName(); }
     public void setCriteriaName(String criteriaName) { 	_persistence_set_criteriaName(criteriaName); }
     public int getRelation() { 	return _persistence_get_relation(); }
     public void setRelation(int relation) { 	_persistence_set_relation(relation); }
     public String getCreatedBy() { 	return _persistence_get_createdBy(); }
     public void setCreatedBy(String createdBy) { 	_persistence_set_createdBy(createdBy); }
     public long getTimeStamp() { 	return _persistence_get_timeStamp(); }
     public java.util.Date getTimeStampTS() { 	return _persistence_get_timeStampTS(); }
     /**
      * Behaves like Filter.setTimeStamp: two writes and two events. setTimeStamp(-1000) gives
      * timeStamp -1000 and a Date one second before the epoch.
      */
     public void setTimeStamp(long timeStamp) { 	_persistence_set_timeStamp(timeStamp); this._persistence_set_timeStampTS(new java.util.Date(timeStamp)); }

     /**
      * Clears the copy's listener, fetch group, session and primary key object after
      * _persistence_shallow_clone. The linked Filter and Criteria stay shared with the original,
      * because the copy is shallow.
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
         // Anything super.clone throws is passed on through sneakyRethrow without wrapping.
         try { return super.clone(); } catch (Throwable undeclared) { throw sneakyRethrow(undeclared); }
     };


     /**
      * The runtime's cached key object, separate from the id field; it is null after
      * _persistence_post_clone.
      */
     public Object _persistence_getId() {
         return _persistence_primaryKey;
     }
     public void _persistence_setId(Object primaryKey) {
         _persistence_primaryKey = primaryKey;
     }
     /**
      * Transient, so it is not written when the object is serialized.
      */
     protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
     public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return _persistence_cacheKey; }
     public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey key) { _persistence_cacheKey = key; }
     /**
      * The source is ignored; the result has every field at its default, with filter and criteria
      * null.
      */
     public Object _persistence_new(PersistenceObject source) {
         return new FilterData(source);
     }
     public FilterData(PersistenceObject source) {
     };
     /**
      * Skips the fetch check, so an attribute outside the fetch group returns whatever the field
      * holds. relation and timeStamp come back boxed, and unknown names give null.
      */
     public Object _persistence_get(String attributeName)
     {
		if (attributeName == "id"){ return id;}
		if (attributeName == "criteria"){ return criteria;}
		if (attributeName == "timeStamp"){ return timeStamp;}
		if (attributeName == "createdBy"){ return createdBy;}
		if (attributeName == "criteriaName"){ return criteriaName;}
		if (attributeName == "relation"){ return relation;}
		if (attributeName == "filter"){ return filter;}
		if (attributeName == "timeStampTS"){ return timeStampTS;}
        return null;
     }
     /**
      * No fetch check and no event. The Filter and Criteria casts throw ClassCastException on
      * other types, and a null for relation or timeStamp fails on unboxing.
      */
     public void _persistence_set(String attributeName, Object value)
     {
		if (attributeName == "id"){id = (String)value;return;}
		if (attributeName == "criteria"){criteria = (com.obvelor.lisa.history.Criteria)value;return;}
		if (attributeName == "timeStamp"){timeStamp = (Long)value;return;}
		if (attributeName == "createdBy"){createdBy = (String)value;return;}
		if (attributeName == "criteriaName"){criteriaName = (String)value;return;}
		if (attributeName == "relation"){relation = (Integer)value;return;}
		if (attributeName == "filter"){filter = (com.obvelor.lisa.history.Filter)value;return;}
		if (attributeName == "timeStampTS"){timeStampTS = (java.util.Date)value;return;}
     }

     public String _persistence_get_id() {
		this._persistence_checkFetched("id");
		return id;
     }
     public void _persistence_set_id(String id) {
		this._persistence_checkFetchedForSet("id");
		this._persistence_propertyChange("id", this.id, id);
		this.id = id;
     }
     /**
      * A link left out of the fetch group passes through processUnfetchedAttribute before the
      * field is returned.
      */
     public Criteria _persistence_get_criteria() {
		this._persistence_checkFetched("criteria");
		return criteria;
     }
     /**
      * The event is sent before assignment, so this.criteria is still the old link when the
      * listener reads it.
      */
     public void _persistence_set_criteria(Criteria criteria) {
		this._persistence_checkFetchedForSet("criteria");
		this._persistence_propertyChange("criteria", this.criteria, criteria);
		this.criteria = criteria;
     }
     public long _persistence_get_timeStamp() {
		this._persistence_checkFetched("timeStamp");
		return timeStamp;
     }
     public void _persistence_set_timeStamp(long timeStamp) {
		this._persistence_checkFetchedForSet("timeStamp");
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
     public String _persistence_get_criteriaName() {
		this._persistence_checkFetched("criteriaName");
		return criteriaName;
     }
     public void _persistence_set_criteriaName(String criteriaName) {
		this._persistence_checkFetchedForSet("criteriaName");
		this._persistence_propertyChange("criteriaName", this.criteriaName, criteriaName);
		this.criteriaName = criteriaName;
     }
     public int _persistence_get_relation() {
		this._persistence_checkFetched("relation");
		return relation;
     }
     public void _persistence_set_relation(int relation) {
		this._persistence_checkFetchedForSet("relation");
		// New Integer objects are made for each call so that the event can carry the old and new
		// relation.
		this._persistence_propertyChange("relation", new Integer(this.relation), new Integer(relation));
		this.relation = relation;
     }
     public Filter _persistence_get_filter() {
		this._persistence_checkFetched("filter");
		return filter;
     }
     /**
      * The check, event, then assignment order matches the other setters, so the listener sees the
      * previous Filter as the old value.
      */
     public void _persistence_set_filter(Filter filter) {
		this._persistence_checkFetchedForSet("filter");
		this._persistence_propertyChange("filter", this.filter, filter);
		this.filter = filter;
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
       * Transient, and changed only through _persistence_setId, never from the id field.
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
      * No listener means no event, and changes made before one is registered are not reported
      * later. The same object passed as old and new value also sends nothing.
      */
     public void _persistence_propertyChange(String name, Object oldValue, Object newValue) {
         if (_persistence_listener != null) {
             if (oldValue != newValue) {
                 _persistence_getPropertyChangeListener().propertyChange(new PropertyChangeEvent(this, name, oldValue, newValue));
             }
         }
     }

    /**
     * Transient; cleared by _persistence_post_clone so a copy does not keep the original's
     * session.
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
     * Transient flag stored and returned as given, with no reader in this class.
     */
    protected transient boolean _persistence_shouldRefreshFetchGroup;

    /**
     * The returned field is excluded from JPA and XML mapping by annotations but is not declared
     * transient, so Java serialization keeps it, unlike the other _persistence_ fields.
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
     * A null fetch group counts every attribute as fetched; otherwise containsAttributeInternal
     * decides membership.
     */
    public boolean _persistence_isAttributeFetched(String attribute) {
        return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
    }

    /**
     * Every getter runs this before reading its field, handing an unfetched attribute to
     * EntityManagerImpl.processUnfetchedAttribute.
     */
    public void _persistence_checkFetched(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttribute((FetchGroupTracker)this, attribute);
        }
    }

    /**
     * Every setter runs this before the old value is read for the change event.
     */
    public void _persistence_checkFetchedForSet(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttributeForSet((FetchGroupTracker)this, attribute);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable is thrown unchanged and callers
        // need no throws clause for it.
        throw (T) thrown;
    }
      }
