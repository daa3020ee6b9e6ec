package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Array object specialised for <code>byte[]</code> values. The bytes are held
 * directly and persisted as a hex string.
 */
public class ByteArrayObj extends ArrayObj  implements Serializable
{
  private static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.ArrayObj");	
  private static final long serialVersionUID = -3921078600879956565L;

  /**
   * Determine if a particular class represents a byte[] array.
   *
   * @param c a class
   * @return true if it is a byte array class
   */
  public static boolean isByteArray(Class c) {
    // The JVM names the byte array class "[B", so this matches byte[] only, not Byte[] or other
    // primitive arrays.
    return c.isArray()&&c.getName().equals("[B");
  }


  @Override
  public DynObjectEditorBase getSwingEditor(boolean compact) {
    return new PrimitiveArrayEditor(false);
  }

  // XML elements
  private static final String BYTE_ARRAY_TAG = "ByteArray";
  private static final String BYTE_ARRAY_ELEM_TYPE_TAG = "ArrayType";
  private static final String BYTE_ARRAY_BYTES = ModuleCore.resources.get("autogen.dynexec.ByteArrayObj.str.0");
  private static final String ARRAY_SIZE_PROP = "ArraySizeProp";

  @NonNls
  public static final String EVENT_ARRAYELEMADDED = "ArrayObj.elemAdded";
  @NonNls
  public static final String EVENT_ARRAYELEMREMOVED = "ArrayObj.elemRemoved";

  private String arraySizeProp;
  /** Element class of the array. */
  private Class elemClass;

  /** Actual array. */
  private byte[] byteArray;

  /** Sample object. */
  private DynObject sample;

  /** Empty constructor dictated by bean spec. */
  public ByteArrayObj() {;}

  /** Constructor for an array of the given class with the given value. */
  protected ByteArrayObj(Class ofClass, Object val)
  {
    super(ofClass, val);
    if (cat.isDebugEnabled())
      cat.debug("new ByteArrayObj: "+this);
  }

  /**
   * Clone this object. Chain up via super.clone, then copy in the references.
   * Note the clone derives its elemClass from {@link #getElementClassName()}.
   */
  public Object clone() throws CloneNotSupportedException
  {
    try
    {
      // clone ourself and set some fields to non null
      ByteArrayObj c = (ByteArrayObj)super.clone();
      // The flag is reset before resolving the element class, so a clone of an object whose class
      // was missing gets a fresh lookup.
      c.setElementClassNotFound(false);
      try
      {
        // use getElementClassName since elemClass may be null
        c.elemClass = Call.primToTYPE(this.getElementClassName());
      }
      catch(ClassNotFoundException e)
      {
        c.setElementClassNotFound(true);
        if (cat.isDebugEnabled())
          cat.warn("ByteArrayObj: element class not found: "+this.getElementClassName(),e);
      }
      // The sample and size property are shared by reference with the original, not copied.
      c.sample = this.sample;
      c.arraySizeProp = this.arraySizeProp;
      // The copy goes into a new array of the same length, so the clone does not share the
      // original's bytes.
      if (this.byteArray != null && this.byteArray.length > 0)
      {
        c.byteArray = new byte[this.byteArray.length];
        System.arraycopy(this.byteArray, 0, c.byteArray, 0, this.byteArray.length);
      }
      return c;
    }
    catch(CloneNotSupportedException cns)
    {
      throw(cns);
    }
    catch(Exception e)
    {
      cat.error(ModuleLegacy.resources.get("arrayobj.badclone")+" "+
                  e.getMessage(),e);
      // we should get no lower than the superclass's throw clause
      throw new CloneNotSupportedException(e.getMessage());
    }
  }

  /** @return property to set from length of array */
  public String getArraySizeProp()
  {
    return arraySizeProp;
  }

  /** @param s property to set from length of array */
  public void setArraySizeProp(String s)
  {
    arraySizeProp = s;
  }

  /** Only replaces the value when the current array is empty or the new
   *  value is null. We also derive the element type of the array.
   *
   * @param value new value
   */
  public void setValue(Object value)
  {
    // A non-empty array is kept and the new value ignored, unless the value is null; null always
    // clears the bytes to an empty array.
    if (this.byteArray==null||this.byteArray.length==0||value==null)
    {
      super.setValue(value);
      try {
	// For a byte[] value the component type is the primitive byte class; a failure here is logged
	// and elemClass keeps its old value.
	this.elemClass = getValueClass().getComponentType();
      }
      catch(ClassNotFoundException cnf) 
      { cat.error(DynObject.explainException(cnf),cnf); }

      readArray(value);
    }
  }

  /** Rebuild object to make sure in line with valueType. Throws an EE here if can't.
   */
  protected void rebuildObj(Object newValue) throws DynExecEx
  {
    try
    {
      if(newValue == null)
      {
        // A null value leaves existing bytes alone and only builds an empty array when there are
        // none.
        if(this.byteArray==null||this.byteArray.length==0) makeNewValue();
      }
      else readArray(newValue);
    }
    catch(Exception _ex)
    {
      throw new DynExecEx(_ex.getMessage(), _ex);
    }
  }

  /** Use reflection to make a new array of type <CODE>elemClass</CODE>.
   */
  public void makeNewValue() throws ClassNotFoundException
  {
    // This goes through setValue, so elemClass must already be set; with an empty array the guard
    // in setValue lets the value through.
    setValue(Array.newInstance(elemClass,0));
  }

  /** Read the byte array out of value. */
  private void readArray(Object value)
  {
    try
    {
      if(value == null)
      {
        this.byteArray = new byte[0];
        return;
      }

      // Array.getLength throws for a non-array value; the error is logged and byteArray keeps its
      // previous contents.
      int len = Array.getLength(value);
      this.byteArray = new byte[len];

      // System.arraycopy needs a byte[] source here; another array type throws and is logged,
      // leaving an all-zero array of that length.
      if (len>0) System.arraycopy(value, 0, byteArray, 0, len);


    }
    catch(Exception ex)
    {
      cat.error(ModuleLegacy.resources.get("arrayobj.badreadarray"), ex);
    }
  }

  /**
   * Get the size of the array, and set it into the named property specified thru {@link #setArraySizeProp}.
   *
   */
  public void notifyValueChanged(TestExec ts)
  {
    // Nothing happens without a TestExec or with a null or empty property name.
    if(ts != null)
    {
      if(arraySizeProp != null && arraySizeProp.length() > 0)
      {
        int size = 0;
        // A null array reports size 0, e.g. an empty array and no array both set the property to
        // "0".
        if(byteArray != null) size = byteArray.length;
        ts.setStateValue(arraySizeProp, String.valueOf(size));
      }
    }
  }

  /** Special case of abstract method. Here, this returns a list
   * of SimpleObj values wrapping the bytes.
   */
  public List getArrayValues()
  {
    return synthesiseListOfDynObjs();
  }

  /** Special case of abstract method. Here, the list must hold
   * {@link Byte} values, or the SimpleObj wrappers that getArrayValues returns;
   * the byte array is recreated from them.
   */
  public void setArrayValues(List arrayValues)
  {
    Object bs[] = arrayValues.toArray();
    this.byteArray = new byte[bs.length];
    try {
      // Every element must hold a Byte; a null element throws when unboxed.
      for (int i=0;i<bs.length;i++)
        byteArray[i] = ((Byte)(bs[i] instanceof DynObject ? ((DynObject)bs[i]).getValue() : bs[i])).byteValue();
    } catch (DynExecEx ex) {
      cat.error(ModuleLegacy.resources.get("arrayobj.badreadarray"), ex);
    }
  }

  /** Special case of abstract method. Here, this returns a list
   * of SimpleObj values wrapping the bytes.
   */
  public Object getValue() throws DynExecEx
  {
    // Returns the wrapped list, not the byte[] itself, so callers see at most 100 bytes plus a
    // note.
    List list = synthesiseListOfDynObjs();
    return(Object)list;
  }


  // utility: wraps at most the first 100 bytes, plus a note if there are more
  private List synthesiseListOfDynObjs()
  {
    List list = new ArrayList();
    // With 250 bytes the list holds 100 Byte values and then one String note giving 100 and 250.
    int max = 100;
    if(this.byteArray != null)
    {
      int stopAt = Math.min(this.byteArray.length, max);
      for(int i = 0; i < stopAt; i++)
      {
        SimpleObj so = new SimpleObj(Byte.class, new Byte(this.byteArray[i]));
        list.add(so);
      }
      // The note is added only when bytes were cut off, so exactly 100 bytes gives 100 entries and
      // no note.
      if(this.byteArray.length > list.size())
        list.add(new SimpleObj(String.class,
        		ModuleCore.resources.get("autogen.dynexec.ByteArrayObj.str.2", java.lang.Integer.valueOf(max),java.lang.Integer.valueOf(this.byteArray.length))));
    }

    return list;
  }

  /** Here, return the element type class, calculated when the
   * value is set into this ArrayObj.
   *
   * @see #setValue(Object)
   */
  public Class getElementClass()
  {
    return elemClass;
  }

  /** No-op. ArrayObj's cannot reset all calls, this method provided for clean polymorphism. */
  public void resetAllCalls(){;}

  /** Here, return a sample object of the element type
   * {@link #getElementClass()}. A new one is
   * created when the element class changes.
   *
   * @see #setValue(Object)
   * @see #getElementClass()
   */
  public DynObject getSampleObj()
      throws ClassNotFoundException
  {
    if (elemClass==null) return null;
    // The cached sample is reused only while its value class matches the current element class.
    if (sample!=null&&sample.getValueClass().equals(this.elemClass)) return sample;
    this.sample = DynObject.makeDynObjectOf(elemClass);
    return sample;
  }


  /** Neater display string, naming the element class if known.
   *
   * @return display description
   *
   */
  public String toDisplayString() {
    final Class clz = getElementClass();
    if (clz==null)
      return ModuleCore.resources.get("autogen.dynexec.ArrayObj.str.2");
    else
      return ModuleCore.resources.get("autogen.dynexec.ArrayObj.str.3", clz.getName());
  }

  /** Overloaded. Simply call {@link #reconstitute(TestExec,boolean)} with the flag off. */
  public void reconstitute(TestExec ts) throws DynExecEx{
    reconstitute(ts,false);
  }

  /**
   * Reconstitute an ArrayObj object. This method has no effect on ByteArrayObj.
   *
   * @see com.obvelor.lisa.dynexec.ArrayObj#reconstitute(com.obvelor.lisa.test.TestExec)
   */
  public void reconstitute(TestExec ts, boolean ignoreCache) throws DynExecEx
  {
    // The byte array is held directly, so there is nothing to rebuild.
    cat.debug("Reconstituting a ByteArrayObj doesn't do anything....");
  }


  /** For debugging. */
  public String toString()
  {
    String s = "ArrayObj ";
    s+=super.toString();
    return s; 
  }

  /** Write the sub attributes to the previous opened tag. */
  protected void writeSubAttributes(PrintWriter ps)
  {
    XMLUtils.streamOpenTag(ps, BYTE_ARRAY_TAG);

    try
    {
      // The element type is always written, even when the array is null.
      XMLUtils.streamTagAndChild(ps, BYTE_ARRAY_ELEM_TYPE_TAG, getElementClassName());


      if(arraySizeProp != null && arraySizeProp.length() > 0)
      {       
        XMLUtils.streamTagAndChild(ps, ARRAY_SIZE_PROP, arraySizeProp);
      }

      // Bytes are written as hex, two characters per byte; a null array writes no bytes element,
      // which reads back as the old array.
      if(byteArray != null)
      {
        String enc = new String(Hex.encodeHex(byteArray));
        XMLUtils.streamTagAndChild(ps, BYTE_ARRAY_BYTES, enc);
      }
    }
    catch(Exception ex)
    {

      cat.error(ModuleLegacy.resources.get("arrayobj.badwrite"),ex);
    }
    finally
    {
      // The closing tag is written in finally so the XML stays balanced even when writing a child
      // fails.
      XMLUtils.streamCloseTag(ps, BYTE_ARRAY_TAG);
    }
  }

  /** Read the sub attributes from the current opened tag. */
  protected void readSubAttributes(Element objElement)
  {
    try
    {
      Element ae = XMLUtils.findChildElement(objElement, BYTE_ARRAY_TAG);

      // Any failure in this block is logged only; fields set before the failure keep their new
      // values.
      setElementClassName(XMLUtils.findChildGetItsText(ae,BYTE_ARRAY_ELEM_TYPE_TAG));
      setElementClassNotFound(false);
      try 
      { this.elemClass = Call.primToTYPE(getElementClassName()); }
      catch(ClassNotFoundException e)
      { 
        setElementClassNotFound(true);
        if (cat.isDebugEnabled())
          cat.warn("ByteArrayObj: element class not found: "+getElementClassName(),e);
      }
      this.arraySizeProp = XMLUtils.findChildGetItsText(ae, ARRAY_SIZE_PROP);
      String enc = XMLUtils.findChildGetItsText(ae, BYTE_ARRAY_BYTES);
      if (enc!=null)
      {
        // Hex decoding needs an even number of hex digits; bad text throws and leaves byteArray
        // unchanged.
        byteArray = (byte[])new Hex().decode(enc);
      }

    }
    catch(Exception ex)
    {
      cat.error(ModuleLegacy.resources.get("arrayobj.badread"),ex);
    }
  }

  /** No-op */
  public void fireElementAddedEvent(DynObject d){;}

  /** No-op */
  public void fireElementRemovedEvent(DynObject d) {;}
  
}
