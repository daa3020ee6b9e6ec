package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestExec;

import java.io.PrintWriter;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * This class represents a null, a void from a Test* method, or some such unknown. There is not any implied
 * structure to the object at all when used as is.
 */
public class VoidObj extends DynObject implements Serializable {

  /** version id for serializable */
  private static final long serialVersionUID = 5403016746365995923L;

  private static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.VoidObj");
  
  private int version = 1;
  
  /** 
   * Check to see if this "class" represents a 'void' type of thing 
   *  
   * @param c class to consult
   * @return true if it does (void or "null" string check)
   **/
  public static boolean isVoid(Class c) {
  	// Matches java.lang.Void or a class whose name is "null".
  	return c.getName().equals("java.lang.Void") || c.getName().equals("null");
  }

  
  /**
   * Construct with no real type, just an undefined object of some sort.
   */
  public VoidObj() {
    super();
  }


  /**
   * Construct with a class and a base value. Probably generated via a test run. 
   * Normal construction will come in here from the makeDynObjectFrom() call. 
   * @param ofClass class being constructed around
   * @param val value to store into
   */
  protected VoidObj(Class ofClass, Object val) {
    super(ofClass, val);
  }
    
  
  
  /**
   * Make a copy of this into a new DynObject of the same type as this
   * 
   * @return new DynObject that is a clone of this one
   */
  public Object clone() throws CloneNotSupportedException {
    // CloneNotSupportedException is rethrown as is; any other failure is logged and turned into
    // one.
    try {
      return (VoidObj)super.clone();
    }
    catch (CloneNotSupportedException cns) {
      throw cns;
    }
    catch (Exception e) {
      cat.error(ModuleLegacy.resources.get("dynexec.voidobj.badclone")+" "+
                e.getMessage(), e);
      throw new CloneNotSupportedException(e.getMessage());
    }
  }

  
  /** 
   * Return the value of the object as a hopefully appropriate object
   *  
   * @return "value" of object
   */
  public Object getValue() {
    // A void object never has a value, so this is always null.
    return null;
  }

  
  /** 
   * Set the new value from a string suitable for a constructor for this type
   *  
   * @param value value to try to set (not possible for voids)
   */
  public void setValue(String value) {
    // do nothing at this time, probably wrong but it should never happen really.
  }

  
  /** 
   * Some text gen
   *  
   * @return void obj string
   */
  public String toString() {
    String s = "VoidObj ";
    s += super.toString();
    return s;
  }

  

  /**
   * Each subclass should write out their value (as appropriate) into the stream.  
   * @param os stream to write into.
   */
  protected void writeSubAttributes(PrintWriter os) {
    // nothing to write
  }

  
  /**
   * Each subclass should read in their value (as appropriate) from the stream keyed
   * by attribute name "attrib" of class "subclass". 
   * @param objElement stream to read from 
   */
  protected void readSubAttributes(Element objElement) {
    // again nothing to read
  }
    
  
  /**
   * Reconstitute this DynObject from the information it was stored with.
   * @throws DynExecEx in case of reconstitution failure of any kind.
   */
  public void reconstitute(TestExec ts) throws DynExecEx {
    // convenience helper: calls the one below with the default cache flag
    reconstitute(ts, false);
  }

  /**
   * Reconstitute this DynObject from the information it was stored with.
   * In VoidObj case, there is no value to get although the definition is useful for displays.
   * @param ts TestExec to pull values from
   * @param ignoreCache true to ignore any cached values
   * @throws DynExecEx in case of reconstitution failure of any kind.
   */
  public void reconstitute(TestExec ts, boolean ignoreCache) throws DynExecEx {
    // nothing to do, base case handled it all.
  }

}
