package com.obvelor.lisa.simulator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;

import java.io.Serializable;

/**
 * Information about a possible Viewer panel layout/simulator combination
 *
 */
public class SimulatorInfo implements Serializable, Cloneable{
	
	/**
	 * Name that getUIName() maps to a localized label instead of the short name; "auto" gets the
	 * same treatment.
	 */
	public static final String LOCAL_SIM = "local";
	
	@NonNls private static final String LOCAL_SIM_UINAME_KEY = "sim.local.uiName";
	@NonNls private static final String AUTO_SIM_UINAME_KEY = "sim.auto.uiName";
    
	private String name;    // this is the full name of the simulator
	private Integer instances;
	private String shortName; //this is a short version of the simulator name.
								//if null, getShortName() returns name;
	
	private static final long serialVersionUID = 249229187815271390L;
	
	public SimulatorInfo(String name, Integer instances, String shortName) {
		 this.name=name; this.instances=instances;this.shortName=shortName;
	}
	
	/**
	 * Shallow copy: name, shortName and instances are shared, which holds up only because String
	 * and Integer are immutable.
	 */
	public SimulatorInfo clone()  throws CloneNotSupportedException {
		return (SimulatorInfo) super.clone();
	}

	/** Set simulator name */
	public void setName(String string) { name = string; }

	/** Get simulator name */
	public String getName() { return name; }

	/** Set number of instances to run */
	public void setInstances(Integer i) { instances = i; }

	/** Get number of instances to run */
	public Integer getInstances() { return instances; }

	/** Set short name */
	public void setShortName(String string) { shortName = string; }

	/** Get short name or (if no short name set) name */
	public String getShortName() { return shortName==null?name:shortName; }

	/** get user-visible name for list in the UI */
	public String getUIName() {
		// Throws NullPointerException when name is null; getShortName() alone would have returned
		// null instead.
		if( name.equals( LOCAL_SIM ) ) {
			return ModuleLegacy.resources.get(LOCAL_SIM_UINAME_KEY);
		}
		if( name.equals( "auto" ) ) {
			return ModuleLegacy.resources.get(AUTO_SIM_UINAME_KEY);
		}
		return getShortName();
	}
	
	/** toString() returns user-visible name */
	public String toString() {
		return getUIName();
	}   
    
} // end SimulatorInfo
