package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * A wrapper class for an array of strings
 * <p> Note, if you're changing this class, remember to alter ByteArrayObj class likewise
 */
public class StringArrayObj extends ArrayObj implements Serializable {

  private static Log cat = LogFactory.getLog(ArrayObj.class);

  private static final long serialVersionUID = -3921066600870056565L;
  private static final String STRING_ARRAY_TAG = "StringArray";
  private static final String STRING_ARRAY_ELEM_TYPE_TAG = "ArrayType";
  @NonNls
  private static final String STRING_ARRAY_BYTES = "Strings";
  private static final String ARRAY_SIZE_PROP = "ArraySizeProp";
  @NonNls
  public static final String EVENT_ARRAYELEMADDED = "ArrayObj.elemAdded";
  @NonNls
  public static final String EVENT_ARRAYELEMREMOVED = "ArrayObj.elemRemoved";

  /**
   * One XStream instance is shared by every StringArrayObj for writing and reading the encoded
   * strings, so any type it is allowed to handle applies to all of them.
   */
  private static XStream xstream = createXStream();

  /**
   * Permissions start from no allowed types and then admit only null, String and String[]. Encoded
   * data naming any other class is refused when read, and readSubAttributes logs that failure.
   */
  private static XStream createXStream() {
    XStream xs = new XStream();
    xs.addPermission(NoTypePermission.NONE);
    xs.addPermission(NullPermission.NULL);
    xs.allowTypes(new Class[] { String.class, String[].class });
    return xs;
  }

  public static boolean isStringArray(Class c) {
        return (c.isArray() && c.getName().startsWith("[Ljava.lang.String"));
    }

  /**
   * Set the state property to expose the size of the array
   */
  private String arraySizeProp;
  private Class elemClass;
  private String[] stringArray;

  private DynObject sample;

  /**
   * Construct an empty object.
   */
  public StringArrayObj() {
  }

  /**
   * Construct from a related array value and the java class of the array.
   * @param ofClass the class of the array
   * @param val the array itself
   */
  protected StringArrayObj(final Class ofClass, final Object val) {
    super(ofClass, val);
    if (cat.isDebugEnabled())
      cat.debug("new StringArrayObj: " + this);
  }

  /** 
   * {@inheritDoc}
   */
  public DynObjectEditorBase getSwingEditor(final boolean compact) {
    return new PrimitiveArrayEditor(false);
  }

  /** 
   * {@inheritDoc}
   */
  public Object clone() throws CloneNotSupportedException {
    try {
      StringArrayObj c = (StringArrayObj) super.clone();
      c.setElementClassNotFound(false);
      try {
        c.elemClass = Call.primToTYPE(getElementClassName());
      } catch (ClassNotFoundException e) {
        c.setElementClassNotFound(true);
        if (cat.isDebugEnabled()) {
          cat.warn("ByteArrayObj: element class not found: " + getElementClassName(), e);
        }
      }
      c.sample = sample;
      c.arraySizeProp = this.arraySizeProp;
      if (stringArray != null && stringArray.length > 0) {
        System.arraycopy(stringArray, 0, c.stringArray, 0, stringArray.length);
      }

      return c;

    } catch (CloneNotSupportedException cns) {
      throw cns;

    } catch (Exception e) {
      cat.error(ModuleLegacy.resources.get("arrayobj.badclone")
          + " " + e.getMessage(), e);
      throw new CloneNotSupportedException(e.getMessage());
    }
  }

  /**
   * Return the state property name that is used to publish the array length.
   * @return the name of the property
   */
  public String getArraySizeProp() {
    return arraySizeProp;
  }

  /**
   * Set the name of the state variable into which the array size can be output.
   * @param val the name of the property
   */
  public void setArraySizeProp(String val) {
    arraySizeProp = val;
  }

  /**
   * Set the stored array value.
   * <p>If the array value is currently null or empty, this method replaces it,
   * otherwise, not.</p>
   * @param obj the new array value.
   */
  public void setValue(final Object obj) {
    // Only a null argument or an empty current array lets a new value through. Once strings are
    // held, a non-null value is ignored here; rebuildObj overwrites through readArray.
    if ((stringArray == null || stringArray.length == 0) || obj == null) {
      super.setValue(obj);
      try {
        // elemClass comes from the new value class. If that lookup throws, the error is logged,
        // the previous elemClass is kept, and the array is still read.
        elemClass = getValueClass().getComponentType();
      } catch (ClassNotFoundException cnf) {
        cat.error(DynObject.explainException(cnf), cnf);
      }

      this.readArray(obj);
    }
  }

  protected void rebuildObj(Object newValue) throws DynExecEx {
    try {
      // if the value being set is null, we need to see if the array already
      // exists, and if not, make it an empty array.
      //
      // If the value is non-null, the existing values are overwritten.
      if (newValue == null) {
        // A null value keeps an existing non-empty array and only creates an empty one when there
        // is nothing held yet.
        if (stringArray == null || stringArray.length == 0)
          makeNewValue();
      } else {
        readArray(newValue);
      }
    } catch (Exception e) {
      throw new DynExecEx(e.getMessage(), e);
    }
  }

  /**
   * Make an empty array and store it
   */
  public void makeNewValue() throws ClassNotFoundException {
    // Requires elemClass to be set; Array.newInstance cannot build an array without a component
    // type.
    setValue(Array.newInstance(elemClass, 0));
  }

  private void readArray(Object stuff) {
    try {
      if (stuff == null) {
        // Null is held as a zero-length array, so readers see length 0 rather than null.
        stringArray = new String[0];

      } else {
        // Array.getLength and System.arraycopy accept any array object. A non-array or an
        // incompatible element type throws, which is caught and logged, and the field may then
        // hold a fresh array of nulls.
        int l = Array.getLength(stuff);
        stringArray = new String[l];
        if (l > 0)
          System.arraycopy(stuff, 0, stringArray, 0, l);
      }
    } catch (Exception ex) {
      cat.error(ModuleLegacy.resources.get("arrayobj.badreadarray"), ex);
    }
  }

  /**
   * Called when the value changes. If we have a state property that reports the
   * current length of the array, it is set here.
   * @param ts the current TestExec
   */
  public void notifyValueChanged(final TestExec ts) {
    // The size is published only when a TestExec is given and a non-empty property name is
    // configured. A null array publishes "0".
    if (ts != null && arraySizeProp != null && arraySizeProp.length() > 0) {
      int size = 0;
      if (stringArray != null)
        size = stringArray.length;
      ts.setStateValue(arraySizeProp, String.valueOf(size));
    }
  }

  /**
   * Return a list of values in the string array.
   */
  public List getArrayValues() {
    return synthesiseListOfDynObjs();
  }

  /**
   * Set the list of values as the string array
   */
  public void setArrayValues(final List arrayValues) {
    Object[] stringObjs = arrayValues.toArray();
    stringArray = new String[stringObjs.length];
    try {
      for (int i = 0; i < stringObjs.length; i++) {
        // Elements may be plain strings or the SimpleObj wrappers that getArrayValues returns; a
        // null value stays null.
        Object o = stringObjs[i] instanceof DynObject ? ((DynObject) stringObjs[i]).getValue() : stringObjs[i];
        stringArray[i] = o == null ? null : o.toString();
      }
    } catch (DynExecEx e) {
      cat.error(ModuleLegacy.resources.get("arrayobj.badreadarray"), e);
    }
  }

/**
   * Return a list of DynObjects representing the array values. Since this could be big, the list length is
   * limited to 100 entries.
   * @throws DynExecEx if a problem occurs
   */
  public Object getValue() throws DynExecEx {
    // Returns the capped List of DynObjects rather than the raw String[]. Callers get at most 100
    // entries plus one marker.
    return this.synthesiseListOfDynObjs();
  }

  /**
   * Generate a List of DynObjects if possible. At most 100 values are listed; if there
   * are more, a further string entry tells the caller that more data is available.
   */
  private List <DynObject> synthesiseListOfDynObjs() {
    final List<DynObject> list = new ArrayList <DynObject>();
    // must limit the length of what comes back ...
    final int max = 100;
    if (stringArray != null) {
      // Capped at 100. For example, 250 strings give 100 SimpleObj entries followed by one marker
      // string built from 100 and 250, so the list has 101 entries.
      int stopAt = Math.min(stringArray.length, max);
      for (int i = 0; i < stopAt; i++) {
        final SimpleObj so = new SimpleObj(String.class, stringArray[i]);
        list.add(so);
      }

      // if our arrayLength is more than the list size, add an indicator
      // we're cutting the length
      if (stringArray.length > list.size()) {
        list.add(new SimpleObj(String.class, ModuleCore.resources.get("autogen.dynexec.StringArrayObj.str.2",
            Integer.valueOf(max), Integer.valueOf(stringArray.length))));
      }
    }
    return list;
  }

  /**
   * Return the element class of this array
   */
  public Class getElementClass() {
      return elemClass;
  }

  public void resetAllCalls() {
    // for subclassing
  }

  /**
   * Return the class as a dynamic object
   * @return the dynamic object prototype, or null
   * @throws java.lang.ClassNotFoundException if element class not found
   */
  public DynObject getSampleObj()
      throws ClassNotFoundException {

    if (elemClass == null)
      return null;

    // The cached sample is reused only while its value class still equals elemClass; otherwise a
    // new one is built and cached.
    if (sample != null && sample.getValueClass().equals(elemClass))
      return sample;

    sample = DynObject.makeDynObjectOf(elemClass);
    return sample;
  }

  /**
   * A display string, for indicating to the user what data this object represents.
   */
  public String toDisplayString() {
    final Class clz = getElementClass();
    if (clz==null) {
      return ModuleCore.resources.get("autogen.dynexec.ArrayObj.str.2");
    } else {
       return ModuleCore.resources.get("autogen.dynexec.ArrayObj.str.3", clz.getName());
    }
  }

  /**
   * {@inheritDoc}
   */
  public void reconstitute(final TestExec exec) throws DynExecEx {
    reconstitute(exec, false);
  }

  /**
   * {@inheritDoc}
   */
  public void reconstitute(final TestExec exec, final boolean ignoreCachedValueClass) throws DynExecEx {
    // neither argument is used; nothing to reconstitute here
    cat.debug("Reconstituting a StringArrayObj doesn't do anything....");
  }

  public String toString() {
    String s = "ArrayObj "; //$NON-NLS-1$
    s += super.toString();
    return s;
  }

  /**
   * Stream the string array.
   * @param ps the already-open printwriter
   */
  protected void writeSubAttributes(final PrintWriter ps) {
    XMLUtils.streamOpenTag(ps, STRING_ARRAY_TAG);
    try {
      // Element type is written before the size property and the encoded strings.
      // readSubAttributes looks each child up by tag name.
      XMLUtils.streamTagAndChild(ps, STRING_ARRAY_ELEM_TYPE_TAG, getElementClassName());
      if (arraySizeProp != null && arraySizeProp.length() > 0)
        XMLUtils.streamTagAndChild(ps, ARRAY_SIZE_PROP, arraySizeProp);

      // A null array writes no Strings child, so on reading the array field is left as it was.
      if (stringArray != null) {
        String enc = xstream.toXML(stringArray);
        XMLUtils.streamCDATA(ps, STRING_ARRAY_BYTES, enc);
      }
    } catch (Exception ex) {
      cat.error(ModuleLegacy.resources.get("arrayobj.badwrite"), ex);
    } finally {
      // The closing tag is always written, even after a failure, so the surrounding XML stays
      // balanced.
      XMLUtils.streamCloseTag(ps, STRING_ARRAY_TAG);
    }
  }

  /**
   * Read from an XML tree.
   * @param objElement the element to read from
   */
  protected void readSubAttributes(final Element objElement) {
    try {
      Element ae = XMLUtils.findChildElement(objElement, STRING_ARRAY_TAG);
      setElementClassName(XMLUtils.findChildGetItsText(ae, STRING_ARRAY_ELEM_TYPE_TAG));
      setElementClassNotFound(false);
      try {
        // A class lookup failure only sets the not-found flag; reading carries on with the size
        // property and strings.
        elemClass = Call.primToTYPE(getElementClassName());
      } catch (ClassNotFoundException e) {
        setElementClassNotFound(true);
        if (cat.isDebugEnabled()) {
          cat.warn("StringArrayObj: element class not found: " + getElementClassName(), e);
        }
      }

      // The size property is read back from the same tag that writeSubAttributes writes only when
      // the name is non-empty.
      arraySizeProp = XMLUtils.findChildGetItsText(ae, ARRAY_SIZE_PROP);

      String enc = XMLUtils.findChildGetItsFirstCDATAText(ae, STRING_ARRAY_BYTES);
      if (enc != null) {
        // Only null, String and String[] pass the XStream permissions. Any other content throws
        // here and is logged.
        stringArray = (String[]) xstream.fromXML(enc);
      }
    } catch (Exception ex) {
      cat.error(ModuleLegacy.resources.get("arrayobj.badread"), ex);
    }

  }

  @Override
  public void fireElementAddedEvent(DynObject dynObject) {

  }

  @Override
  public void fireElementRemovedEvent(DynObject dynObject) {

  }
}
