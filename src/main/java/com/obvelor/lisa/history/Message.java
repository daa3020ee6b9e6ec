/*
 * Abstract serializable base for message records. It declares setters for a message's text, its
 * type code and its timestamp, which subclasses implement. It also holds the XML tag names and
 * one-letter type codes those subclasses share.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.resources.ResourceLoader;

import java.io.Serializable;

/**
 * super class for error, warning, produce, etc
 */
@NonNls abstract class Message implements Serializable {

	public static final String MESSAGE_TAG      = "Msg"; 
	public static final String MESSAGE_BODY_TAG = "Body"; 
	public static final String MESSAGE_TYPE_TAG = "Type"; 
	public static final String TEST_RUN_TAG     = "TestRunId";
	public static final String CDATA_TAG        = "CDATA"; 
	/**
	 * Single-letter codes meant as the w_e argument of setType; each constant here has a distinct
	 * value.
	 */
	public static final String WARNING          = "W";
	public static final String ERROR            = "E";

	public static final String DATASET        = "D";
	public static final String STAGE_ERROR    = "S";
    
	public static final String COMPANION      = "C";
	public static final String QUIET_STEP     = "Q";
    public static final String EVENT_ACTION   = "A";
    public static final String PRE_COMPANION_TAG = "PreCompanion";
    public static final String POST_COMPANION_TAG = "PostCompanion";
    public static final String IS_HOOK_TAG = "isHook";
    
    /**
     * Resolved once, when the class initializes, from the resource key passed through
     * ResourceLoader.undoPseudoL10N.
     */
    static final String DATE_FORMAT = ResourceLoader.undoPseudoL10N(ModuleLegacy.resources.get( "test.te.dateformat" ) );
	   
	
	/**
	 * Package-private, so only classes in this package can implement or call these.
	 */
	abstract void setMessage( String      msg  );
	abstract void setType(    String      w_e  );
    abstract void setTimeStamp( long      w_ts );
}
