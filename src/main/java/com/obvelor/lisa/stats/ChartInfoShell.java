package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;

import java.io.Serializable;

/**
 * This is the standard wrapper for the objects we'll put in a list to display,
 * to facilitate us displaying an item in a list more than once.
 */
public class ChartInfoShell implements Serializable{
    /**
     * Shared counter gives each shell a distinct key, so the same wrapped object can appear
     * several times in a list and stay distinguishable. Increments are not synchronized.
     */
    private static long count=0;
    private long primary_key=count++;

    private Object o;

	private static final long serialVersionUID = -2805169323450844217L;

    public ChartInfoShell(Object _o){ o = _o;}
    public Object getInfoObject(){ return o; }
    /** Always shown as empty text */
    public String toString() { return ""; }

    /**
     * Identity is the key, not the wrapped object: two shells around one object are unequal.
     */
    public boolean equals(Object o){
        return (o instanceof ChartInfoShell &&
                ((ChartInfoShell) o).primary_key == this.primary_key);
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit key into an int, consistent with equals().
        result = prime * result + (int) (primary_key ^ (primary_key >>> 32));
        return result;
    }

    /** For debugging only */
     public String toDebugString(){
         return ModuleLegacy.resources.get("autogen.stats.ChartInfoShell.str.0", new Object[] { Long.valueOf(primary_key), o.toString() });
     }


}
