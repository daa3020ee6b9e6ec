package com.obvelor.lisa.gui.whatnext;

/**
 * An action to be performed for a chosen WhatNextOption.
 */

public abstract class DoItForMe {
   /**
    * Performs the action.
    * @param wno the chosen option
    *
    * @return true if successful, false if not.
    */
   abstract boolean doItNow(WhatNextOption wno);

}
