/*
 * Composite key, embeddable in an entity, made of a staging unique id, a step name and a
 * one-character summary type, with value equality over those three fields. Public getters read the
 * fields directly. Setters go through _persistence_set_ methods that report the old and new value
 * to the EclipseLink property-change listener when one is attached. prePersist trims the step name
 * and summary type to their column lengths.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.utils.JpaUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.PrePersist;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;

@Embeddable
public class PerformanceSummaryPK extends Object implements Serializable, Cloneable, PersistenceWeaved, PersistenceObject,
		ChangeTracker, PersistenceWeavedChangeTracking
	{
    
	/**
	 * Together with stepName and summaryType this identifies one summary row, and equals and
	 * hashCode use exactly these three fields.
	 */
	@Column(name="STAGING_UNIQUE", length=50)
	 String stagingUnique;
	
	@Column(name="STEP_NAME", length=255)
	 String stepName;
	
	@Column(name="SUMMARY_TYPE", length=1)
	 private String summaryType;
	
	static final long serialVersionUID = 6654400636002595980L;

	protected transient PropertyChangeListener _persistence_listener;
	
    /**
     * No-argument constructor for JPA; all fields start null.
     */
    public PerformanceSummaryPK()
    	{
    	}

    
	/**
	 * Assigns the fields directly, so no change event is raised.
	 */
	public PerformanceSummaryPK( String stgUniq, String step, String sumType )
		{
		stagingUnique = stgUniq;
		stepName = step;
		summaryType = sumType;
		}
	
	public String getStagingUnique()
		{
		return stagingUnique;
		}
	public void setStagingUnique( String stagingUnique )
		{
		this._persistence_set_stagingUnique(stagingUnique);
		}

	public String getStepName()
		{
		return stepName;
		}
	public void setStepName( String stepName )
		{
		this._persistence_set_stepName(stepName);
		}

	public String getSummaryType()
		{
		return summaryType;
		}
	public void setSummaryType( String summaryType )
		{
		this._persistence_set_summaryType(summaryType);
		}
	    
    /**
     * Compares field by field, null-safe: two keys with all fields null are equal, and a subclass
     * instance never equals this class because getClass must match.
     */
    public boolean equals(
            Object o)
        {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        PerformanceSummaryPK that = (PerformanceSummaryPK) o;

        if ( stagingUnique != null ? !stagingUnique.equals(that.stagingUnique) : that.stagingUnique != null )
		return false;
        if ( stepName != null ? !stepName.equals(that.stepName) : that.stepName != null ) return false;
        if ( summaryType != null ? !summaryType.equals(that.summaryType) : that.summaryType != null )
		return false;

        return true;
        }

    /**
     * Combines the three hashes with multiplier 31, counting null as 0. For example, stagingUnique
     * "a" (hash 97) with the other two null gives 97*31*31 = 93217. Equal keys get equal hashes
     * because the same fields feed equals.
     */
    public int hashCode()
        {
        int result;
        result = ( stagingUnique != null ? stagingUnique.hashCode() : 0 );
        result = 31 * result + ( stepName != null ? stepName.hashCode() : 0 );
        result = 31 * result + ( summaryType != null ? summaryType.hashCode() : 0 );
        return result;
        }
    
    @PrePersist
	private void prePersist() {
    	// stepName goes through JpaUtil.MakeSafeLength with 255 and summaryType with 1, matching
    	// their column lengths; stagingUnique is left as it is.
    	this._persistence_set_stepName(JpaUtil.MakeSafeLength(_persistence_get_stepName(), 255));
    	this._persistence_set_summaryType(JpaUtil.MakeSafeLength(_persistence_get_summaryType(), 1));
	}
	
	/***
	 * EclipseLink Weaving Code Below
	 *
	 */

	public Object _persistence_post_clone() {
		// A shallow clone would share the listener, so the copy starts without one.
		_persistence_listener = null;
		return this;
	}

	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public Object _persistence_new(PersistenceObject object) {
		// Creates an empty key for EclipseLink through the constructor below, which ignores its
		// argument.
		return new PerformanceSummaryPK(object);
	}

	public PerformanceSummaryPK(PersistenceObject object) {
	}

	public Object _persistence_get(String s) {
		// Compares names with ==, so only the same String instances as these literals match and
		// any other name returns null. _persistence_set below writes fields directly with no
		// change event.
		if (s == "stagingUnique") {
			return stagingUnique;
		}
		if (s == "summaryType") {
			return summaryType;
		}
		if (s == "stepName") {
			return stepName;
		}
		return null;
	}

	public void _persistence_set(String s, Object o) {
		if (s == "stagingUnique") {
			stagingUnique = (String) o;
			return;
		}
		if (s == "summaryType") {
			summaryType = (String) o;
			return;
		}
		if (s == "stepName") {
			stepName = (String) o;
			return;
		}
	}

	public String _persistence_get_stagingUnique() {
		return stagingUnique;
	}

	public void _persistence_set_stagingUnique(String stagingUnique) {
		_persistence_propertyChange("stagingUnique", this.stagingUnique, stagingUnique);
		this.stagingUnique = stagingUnique;
	}

	public String _persistence_get_summaryType() {
		return summaryType;
	}

	public void _persistence_set_summaryType(String summaryType) {
		_persistence_propertyChange("summaryType", this.summaryType, summaryType);
		this.summaryType = summaryType;
	}

	public String _persistence_get_stepName() {
		return stepName;
	}

	public void _persistence_set_stepName(String stepName) {
		_persistence_propertyChange("stepName", this.stepName, stepName);
		this.stepName = stepName;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	public void _persistence_propertyChange(String s, Object o, Object o1) {
		// Notifies only when a listener is attached and old and new are different references.
		if (_persistence_listener != null && o != o1) {
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, s, o, o1));
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception escape with no throws clause; the declared
		// return type only lets callers write throw rethrow(t).
		throw (T) thrown;
	}

}
