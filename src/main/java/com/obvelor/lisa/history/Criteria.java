/*
 * Defines a JPA entity for the HST_CRITERIA table holding an id, a name, a creator and a
 * timestamp, stored both as epoch milliseconds and as a Date. It carries the EclipseLink weaving
 * interfaces written out by hand. Public getters and setters go through
 * _persistence_get_/_persistence_set_ methods. These first check that the attribute is in the
 * current fetch group, handing unfetched ones to EntityManagerImpl, and setters report old and new
 * values to the registered PropertyChangeListener for change tracking. Name-keyed
 * _persistence_get/_persistence_set give reflective access, and the clone and factory methods
 * build copies and new instances.
 */
package com.obvelor.lisa.history;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Date;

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
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

@Entity
@Table(name = "HST_CRITERIA")
public class Criteria implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking
{ 
	@Id @Column(name="CRITERIA_ID") private Long id;
	@Column(name="CRITERIA_NAME") private String name;
	@Column(name="CREATED_BY") private String createdBy;
	/**
	 * Primitive milliseconds, set to -1 by the public constructor until setTimeStamp is called.
	 */
	@Column(name="TIME_STAMP") private long timeStamp;
	/**
	 * Kept in step with timeStamp by setTimeStamp; for example, setTimeStamp(0) stores 0 and a
	 * Date at the epoch.
	 */
	@Temporal(TemporalType.TIMESTAMP) @Column(name="TIME_STAMP_TS") private Date timeStampTS;

	static final long serialVersionUID = 7090724295640017378L;

	// EclipseLink weaving state
	protected transient Object _persistence_primaryKey;
	protected transient PropertyChangeListener _persistence_listener;
	@Transient @XmlTransient protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;

	public Criteria() { timeStamp = -1l; }

	public Long getId() { return _persistence_get_id(); }
	public void setId(Long nid) { _persistence_set_id(nid); }
	public String getName() { return _persistence_get_name(); }
	public void setName(String n) { _persistence_set_name(n); }
	public String getCreatedBy() { return _persistence_get_createdBy(); }
	public void setCreatedBy(String createdBy) { _persistence_set_createdBy(createdBy); }
	public long getTimeStamp() { return _persistence_get_timeStamp(); }
	public Date getTimeStampTS() { return _persistence_get_timeStampTS(); }
	public void setTimeStamp(long time) { _persistence_set_timeStamp(time); _persistence_set_timeStampTS(new Date(time)); }

	/**
	 * Clears listener, fetch group, session and primary key so a clone is not tied to the source
	 * object's session state; the cache key and refresh flag are left as they are.
	 */
	public Object _persistence_post_clone() {
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Object.clone makes a field-by-field copy; because the class is Cloneable, any throwable is
	 * rethrown unchecked through sneakyThrow.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public Object _persistence_getId() { return _persistence_primaryKey; }
	public void _persistence_setId(Object o) { _persistence_primaryKey = o; }
	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
	public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return _persistence_cacheKey; }
	public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey key) { _persistence_cacheKey = key; }

	public Object _persistence_new(PersistenceObject object) { return new Criteria(object); }

	/**
	 * Ignores its argument and skips the -1 default, so instances from _persistence_new start with
	 * timeStamp 0.
	 */
	public Criteria(PersistenceObject object) {}

	// attribute names are interned literals, so identity comparison is used
	public Object _persistence_get(String s) {
		// Callers must pass these same interned constants, because any other string instance, even
		// with equal text, falls through to null.
		if (s == "id") {
			return id;
		}
		if (s == "timeStamp") {
			return timeStamp;
		}
		if (s == "createdBy") {
			return createdBy;
		}
		if (s == "name") {
			return name;
		}
		if (s == "timeStampTS") {
			return timeStampTS;
		}
		return null;
	}

	public void _persistence_set(String s, Object o) {
		if (s == "id") {
			id = (Long) o;
			return;
		}
		if (s == "timeStamp") {
			// Expects a Long; the cast then unboxes it into the primitive, so a null value throws
			// NullPointerException.
			timeStamp = (Long) o;
			return;
		}
		if (s == "createdBy") {
			createdBy = (String) o;
			return;
		}
		if (s == "name") {
			name = (String) o;
			return;
		}
		if (s == "timeStampTS") {
			timeStampTS = (Date) o;
			return;
		}
	}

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
		// Fresh Long objects always differ by identity, so the change event fires on every call
		// when a listener is set, even if the value is unchanged.
		_persistence_propertyChange("timeStamp", new Long(this.timeStamp), new Long(timeStamp));
		this.timeStamp = timeStamp;
	}

	public String _persistence_get_createdBy() {
		_persistence_checkFetched("createdBy");
		return createdBy;
	}

	public void _persistence_set_createdBy(String createdBy) {
		_persistence_checkFetchedForSet("createdBy");
		_persistence_propertyChange("createdBy", this.createdBy, createdBy);
		this.createdBy = createdBy;
	}

	public String _persistence_get_name() {
		_persistence_checkFetched("name");
		return name;
	}

	public void _persistence_set_name(String name) {
		_persistence_checkFetchedForSet("name");
		_persistence_propertyChange("name", this.name, name);
		this.name = name;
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

	public PropertyChangeListener _persistence_getPropertyChangeListener() { return _persistence_listener; }
	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) { _persistence_listener = listener; }

	/**
	 * Identity comparison: the same reference suppresses the event, while equal but distinct
	 * objects still fire it.
	 */
	public void _persistence_propertyChange(String s, Object o, Object o1) {
		if (_persistence_listener != null && o != o1) {
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, s, o, o1));
		}
	}

	public Session _persistence_getSession() { return _persistence_session; }
	public void _persistence_setSession(Session session) { _persistence_session = session; }

	public FetchGroup _persistence_getFetchGroup() { return _persistence_fetchGroup; }
	public void _persistence_setFetchGroup(FetchGroup group) { _persistence_fetchGroup = group; }

	public boolean _persistence_shouldRefreshFetchGroup() { return _persistence_shouldRefreshFetchGroup; }
	public void _persistence_setShouldRefreshFetchGroup(boolean z) { _persistence_shouldRefreshFetchGroup = z; }

	public void _persistence_resetFetchGroup() {}

	public boolean _persistence_isAttributeFetched(String s) {
		// A null fetch group counts every attribute as fetched.
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(s);
	}

	public void _persistence_checkFetched(String s) {
		if (!_persistence_isAttributeFetched(s)) {
			EntityManagerImpl.processUnfetchedAttribute((FetchGroupTracker) this, s);
		}
	}

	public void _persistence_checkFetchedForSet(String s) {
		if (!_persistence_isAttributeFetched(s)) {
			EntityManagerImpl.processUnfetchedAttributeForSet((FetchGroupTracker) this, s);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
