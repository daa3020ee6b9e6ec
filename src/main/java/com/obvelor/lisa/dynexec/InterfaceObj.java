package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Base class for all DynObjects and subclasses that are interface types.
 */
public class InterfaceObj extends com.obvelor.lisa.dynexec.DynObject 
    implements Serializable {

    /**
     * must keep the same
     */
    private static final long serialVersionUID = 1333814111887079636L;
    
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.InterfaceObj");
    public static boolean isInterfaceObj(Class ofClass) {
        return ofClass.isInterface();
    }

    public InterfaceObj() {
        super();
    }
    
    protected InterfaceObj(Class ofClass, Object val) {
        super(ofClass, val);
        // Goes through the overridden setNull, so the object is null from construction.
        setNull(true); // can't have an actual value here 
    }

    public Object clone() throws CloneNotSupportedException {
        try {
            return (InterfaceObj) super.clone();
        } catch (CloneNotSupportedException cns) {
            // Rethrown as is so the catch-all below does not wrap it a second time.
            throw cns;
        } catch (Exception e) {
            // Any other failure is logged and turned into CloneNotSupportedException, keeping the
            // declared contract.
            cat.error(ModuleLegacy.resources.get("dynexec.interfaceobj.badclone") + " " + e.getMessage(), e);
            throw new CloneNotSupportedException(e.getMessage());
        }
    }

    /**
     * See DynObject.setNull(). We trap the call and ignore it when val is false. InterfaceObjects 
     * are always "null" - meaning that they only serve to hold props and methods for the interface/inner
     * object.
     * 
     * @param val the new 'null'ness
     */
    public void setNull(boolean val) {
        // Only a request to clear nullness is logged; the instance stays null either way.
        if (cat.isDebugEnabled() && !val) {
            // user can try to treat this as a val when it isn't - we allow them but 
            // all attempts to get the value of this instance will return null.
            cat.debug("Attempt to set InterfaceObj to !null is ignored.");
        }
        // Passing val through would let callers make this look like it holds a value.
        super.setNull(true); // ONLY set to true. 
    }
    
    public Object getValue() throws DynExecEx {
        // we don't support this, returns null and attempts to deref will NPE
        if (cat.isDebugEnabled()) {
            cat.debug("Tried to get value of: " + this.toString());
        }
        // Always null, so callers that dereference the value get a NullPointerException.
        return null;
    }
    
    public void setValue(String value) throws DynExecEx {
        // do nothing
        if (cat.isDebugEnabled()) {
            cat.debug("Tried to set value of: " + this.toString());
        }
    }

    public String toString() {
        // string inner value
        String s = "InterfaceObj ";
        s += super.toString();
        return s;
    }

    /* ======================================================== *
     * BEGIN SERIALIZATION/DESERIALIZATION
     * ======================================================== */

    // current version of this class.
    // changes here should reflect a change to the read/write sub attributes
    // methods and reflect a change in structure of the object being serialized/
    // deserialized.
    //
    private int version = 1;

    protected void writeSubAttributes(PrintWriter pw) {
    }    

    protected void readSubAttributes(Element objElement) {
    }

    public void reconstitute(TestExec ts) throws DynExecEx {
        reconstitute(ts, false);
    }

    /**
     * No state to rebuild: the sub-attribute read and write methods are empty as well.
     */
    public void reconstitute(TestExec ts, boolean ignoreCache) throws DynExecEx {
        // do nothing
    }
    /* ======================================================== *
     * END SERIALIZATION/DESERIALIZATION
     * ======================================================== */


    /*
     * main - for testing
     */
    @NonNls
    public static void main(String args[]) {
        try {
            PrintStream out = System.out;
            Class[] intClasses = new Class[] {
                Environment.getClassLoader().loadClass("java.util.List"),
                Environment.getClassLoader().loadClass("java.util.Iterator")
            };
            for (int i = 0; i < intClasses.length; i++) {
                // Each entry is an interface, so the printed object shows how interface types are
                // wrapped.
                DynObject d = DynObject.makeDynObjectOf(intClasses[i]);
                out.println(d.toString());
                out.println();
            }

        } catch (Throwable tw) {
            tw.printStackTrace();
        }
    }
}
