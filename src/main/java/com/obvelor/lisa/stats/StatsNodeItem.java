/*
 * Holds one statistics entry: display name, MIB name, OID, description and an isObject flag.
 */
package com.obvelor.lisa.stats;

import java.io.Serializable;

/**
 * Stats Node Item.
 */

class StatsNodeItem implements Serializable {
    String name;
    String desc;
    String mibName;
    String oid;
    boolean isObject;

    public StatsNodeItem(String name, String mibName, String oid, String desc, boolean isObject){
        this.name = name;
        this.mibName  = mibName;
        this.oid = oid;
        this.desc = desc;
        this.isObject = isObject;
    }


    /**
     * Returns only the name, which is the text Swing lists and trees show by default.
     */
    public String toString(){
        return name;
    }

	private static final long serialVersionUID = 3692405589793936789L;
}
