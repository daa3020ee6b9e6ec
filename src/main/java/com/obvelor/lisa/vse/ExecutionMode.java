/*
 * Lists the virtual service execution modes, each pairing display text looked up from
 * ModuleLegacy.resources with a fixed i18n key. getExecutionMode reads the mode from a test
 * execution's state under EXECUTION_MODE_PROPERTY_NAME and accepts either an enum value or its
 * constant name as a String.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestExec;

public enum ExecutionMode {

    EFFICIENT(ModuleLegacy.resources.get("vse.execution.mode.efficient"), "server.network.vse.executionMode.MostEfficient"),
    TRACK(ModuleLegacy.resources.get("vse.execution.mode.track"), "server.network.vse.executionMode.TransactionTracking"),
    STAND_IN(ModuleLegacy.resources.get("vse.execution.mode.stand.in"), "server.network.vse.executionMode.StandIn"),
    LIVE(ModuleLegacy.resources.get("vse.execution.mode.live"), "server.network.vse.executionMode.LiveSystem"),
    FAILOVER(ModuleLegacy.resources.get("vse.execution.mode.failover"), "server.network.vse.executionMode.Failover"),
    VALIDATION(ModuleLegacy.resources.get("vse.execution.mode.validation"), "server.network.vse.executionMode.ImageValidation"),
    LEARNING(ModuleLegacy.resources.get("vse.execution.mode.learning"), "server.network.vse.executionMode.Learning"),
    DYNAMIC(ModuleLegacy.resources.get("vse.execution.mode.dynamic"), "server.network.vse.executionMode.Dynamic");
    
    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Sample Vendor.  All rights reserved";
    public static final String EXECUTION_MODE_PROPERTY_NAME = "lisa.vse.execution.mode";
    private String displayText;
    private String i18nKey;
    
    /**
     * A String is resolved with valueOf, so it must be the exact constant name such as "LIVE", not
     * the display text from toString; any other name makes valueOf throw IllegalArgumentException.
     * A missing value or one of any other type returns null.
     */
    public static ExecutionMode getExecutionMode(TestExec te) {
    	    Object value = te.getStateObject(ExecutionMode.EXECUTION_MODE_PROPERTY_NAME);

    	    if (value instanceof String)
    	    	    value = valueOf((String) value);

    	    if (value instanceof ExecutionMode) 
    	    	    return (ExecutionMode) value;
    	    
    	    return null;
    }
    
    ExecutionMode(String displayText, String i18nKey) {
    	    this.displayText = displayText;
    	    this.i18nKey = i18nKey;
    }
    
    public String getI18nKey() {
    	    return i18nKey;
    }
    
    /**
     * Returns the localized text, so name(), not toString(), is the form to use when a value must
     * go back through valueOf.
     */
    @Override
    public String toString() {
    	    return displayText;
    }    
}
