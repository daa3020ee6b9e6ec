/*
 * Wraps a Java array as a DynObject that keeps one DynObject per element, in index order.
 * setValue, readArray and merge split an incoming array into that list, and getValue rebuilds a
 * real array from it, writing it back to the base value only when something differs. The element
 * class is kept both as a Class and as a name; the name is what gets written to XML and is
 * resolved again through Call.primToTYPE on read and clone. A sample object of the element class
 * carries the calls that are written under the Iterator tag and replayed against every element
 * during reconstitute. An optional size-property name receives the element count in test state,
 * and element add and remove events are pushed to the event sink.
 */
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
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class ArrayObj extends DynObject implements Serializable {
   private static final long serialVersionUID = -3772500541228533838L;
   private static final String ARRAY_TAG = "Array";
   private static final String ARRAY_ELEM_TYPE_TAG = "ArrayType";
   private static final String ARRAY_ELEM_TAG = "ArrayElement";
   private static final String ARRAY_SIZE_PROP = "ArraySizeProp";
   private static final String ITERATOR_TAG = "Iterator";
   @NonNls
   public static final String EVENT_ARRAYELEMADDED = "ArrayObj.elemAdded";
   @NonNls
   public static final String EVENT_ARRAYELEMREMOVED = "ArrayObj.elemRemoved";
   /**
    * Name of the test-state key that receives the element count. Null or empty turns that off.
    */
   private String arraySizeProp;
   private Class elemClass;
   /**
    * One wrapper per array element, in index order; null until setValue or readSubAttributes fills
    * it.
    */
   private List<DynObject> arrayValues;
   /**
    * Cached sample element; getSampleObj rebuilds it whenever its value class no longer equals
    * elemClass.
    */
   private DynObject sample;
   /**
    * Transient, so Java serialization drops the name and the not-found flag.
    */
   private transient String elementClassName;
   private transient boolean elementClassNotFound;
   /**
    * Always 1 in this class and only read through getVersion.
    */
   private int version = 1;
   private static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.ArrayObj");

   public static boolean isArray(Class c) {
      return c.isArray();
   }

   protected ArrayObj() {
   }

   protected ArrayObj(Class ofClass, Object val) {
      super(ofClass, val);
   }

   /**
    * The compact form hides the element editor pane.
    */
   public DynObjectEditorBase getSwingEditor(boolean compact) {
      return new ArrayEditor(!compact);
   }

   /**
    * Element wrappers are cloned one by one, while sample is shared by reference. elemClass is
    * resolved again from the stored name; if lookup fails, the not-found flag is set and a warning
    * is logged only when debug logging is on. Any other failure is logged and rethrown as
    * CloneNotSupportedException.
    */
   public Object clone() throws CloneNotSupportedException {
      try {
         ArrayObj c = (ArrayObj)super.clone();
         c.setElementClassNotFound(false);

         try {
            c.elemClass = Call.primToTYPE(this.getElementClassName());
         } catch (ClassNotFoundException e) {
            c.setElementClassNotFound(true);
            if (cat.isDebugEnabled()) {
               cat.warn("ArrayObj: element class not found: " + this.getElementClassName(), e);
            }
         }

         c.sample = this.sample;
         c.arraySizeProp = this.arraySizeProp;
         if (this.arrayValues != null) {
            c.arrayValues = new ArrayList();
            Iterator it = this.arrayValues.iterator();

            while(it.hasNext()) {
               DynObject arrayValue = (DynObject)it.next();
               c.arrayValues.add((DynObject)arrayValue.clone());
            }
         }

         return c;
      } catch (CloneNotSupportedException cns) {
         throw cns;
      } catch (Exception e) {
         cat.error(ModuleLegacy.resources.get("arrayobj.badclone", new String[0]) + " " + e.getMessage(), e);
         throw new CloneNotSupportedException(e.getMessage());
      }
   }

   public String getArraySizeProp() {
      return this.arraySizeProp;
   }

   public void setArraySizeProp(String arraySizeProp) {
      this.arraySizeProp = arraySizeProp;
   }

   /**
    * If elements already exist and value is non-null, the value is merged into the existing
    * wrappers so their state survives. Otherwise the base value is replaced, the element class is
    * taken from the array's component type and the list is rebuilt. For example, with 3 wrappers
    * and a new 5-element array, merge reuses 3 and creates 2.
    */
   public void setValue(Object value) {
      if (this.arrayValues != null && this.arrayValues.size() != 0 && value != null) {
         this.merge(value);
      } else {
         super.setValue(value);

         try {
            this.elemClass = this.getValueClass().getComponentType();
            this.setElementClassName(this.elemClass.getName());
         } catch (ClassNotFoundException cnf) {
            cat.error(DynObject.explainException(cnf), cnf);
         }

         this.arrayValues = new ArrayList();
         this.readArray(value);
      }

   }

   /**
    * Wraps any failure in DynExecEx. A null value with existing elements leaves them untouched; a
    * null value with no elements produces a new empty array.
    */
   protected void rebuildObj(Object newValue) throws DynExecEx {
      try {
         if (newValue != null) {
            if (this.arrayValues != null && this.arrayValues.size() != 0) {
               this.merge(newValue);
            } else {
               this.readArray(newValue);
            }
         } else if (this.arrayValues == null || this.arrayValues.size() == 0) {
            this.makeNewValue();
         }

      } catch (Exception e) {
         throw new DynExecEx(e.getMessage(), e);
      }
   }

   /**
    * Goes through setValue so the element class and the empty element list are reset together.
    */
   public void makeNewValue() throws ClassNotFoundException {
      this.setValue(Array.newInstance(this.elemClass, 0));
   }

   /**
    * Appends to the current list; only a null value clears it. Each non-null item is wrapped by
    * its runtime class, so subclass instances get a matching wrapper, and null items use the
    * declared element class. On error the list may stay partly filled.
    */
   private void readArray(Object value) {
      try {
         if (value == null) {
            this.arrayValues.clear();
            return;
         }

         int length = Array.getLength(value);

         for(int i = 0; i < length; ++i) {
            Object v = Array.get(value, i);
            DynObject d;
            if (v != null) {
               d = DynObject.makeDynObjectFrom(v.getClass(), v);
            } else {
               d = DynObject.makeDynObjectFrom(this.getElementClass(), (Object)null);
            }

            this.arrayValues.add(d);
         }
      } catch (Exception ex) {
         cat.error(ModuleLegacy.resources.get("arrayobj.badreadarray", new String[0]), ex);
      }

   }

   /**
    * For example, with 4 elements and the property "count", the state value "count" becomes "4". A
    * null list writes "0".
    */
   public void notifyValueChanged(TestExec ts) {
      if (ts != null && this.arraySizeProp != null && this.arraySizeProp.length() > 0) {
         int size = 0;
         if (this.arrayValues != null) {
            size = this.arrayValues.size();
         }

         ts.setStateValue(this.arraySizeProp, String.valueOf(size));
      }
   }

   // Reuses the existing element objects where possible and only creates new ones for extra elements.
   private void merge(Object value) {
      try {
         List oldValues = this.arrayValues;
         int length = Array.getLength(value);
         // Wrappers past the new length are dropped: with 5 old wrappers and a 2-element array,
         // the first two are reused and the last three are discarded.
         this.arrayValues = new ArrayList(length);

         for(int i = 0; i < length; ++i) {
            Object v = Array.get(value, i);
            DynObject d;
            if (i < oldValues.size()) {
               d = (DynObject)oldValues.get(i);
               d.setValue(v);
            } else if (v != null) {
               d = DynObject.makeDynObjectFrom(v.getClass(), v);
            } else {
               d = DynObject.makeDynObjectFrom(this.getElementClass(), (Object)null);
            }

            this.arrayValues.add(d);
         }
      } catch (Exception ex) {
         cat.error(ModuleLegacy.resources.get("arrayobj.badreadarray", new String[0]), ex);
      }

   }

   public List<DynObject> getArrayValues() {
      return this.arrayValues;
   }

   public void setArrayValues(List<DynObject> arrayValues) {
      this.arrayValues = arrayValues;
   }

   /**
    * A cached array shorter than the element list is discarded, and one of any other wrong length
    * is reallocated with elemClass, or Object when elemClass is null. For example, a cached length
    * of 2 against 3 elements gives a new length-3 array flagged as changed. Each element's value
    * is then copied into its slot.
    */
   public Object getValue() throws DynExecEx {
      boolean changed = false;
      Object value = super.getValue();
      if (value != null) {
         int length = Array.getLength(value);
         if (length < this.arrayValues.size()) {
            value = null;
            changed = true;
         }
      } else if (this.isNull()) {
         return null;
      }

      if (value == null || Array.getLength(value) != this.arrayValues.size()) {
         value = Array.newInstance(this.elemClass != null ? this.elemClass : Object.class, this.arrayValues.size());
         changed = true;
      }

      Iterator it = this.arrayValues.iterator();

      for(int index = 0; it.hasNext(); ++index) {
         DynObject d = (DynObject)it.next();
         // Marks a change only when both the existing slot and the element value are non-null and
         // unequal.
         if (Array.get(value, index) != null && d.getValue() != null && !Array.get(value, index).equals(d.getValue())) {
            changed = true;
         }

         Array.set(value, index, d.getValue());
      }

      // Calls the base setValue directly so the stored array is replaced without going through
      // this class's merge path.
      if (changed) {
         super.setValue(value);
      }

      return value;
   }

   public Class getElementClass() {
      return this.elemClass;
   }

   /**
    * Resets each element's calls. The sample's iterator calls are not touched here.
    */
   public void resetAllCalls() {
      if (this.arrayValues != null) {
         Iterator it = this.arrayValues.iterator();

         while(it.hasNext()) {
            DynObject arrayValue = (DynObject)it.next();
            arrayValue.resetAllCalls();
         }

      }
   }

   /**
    * Returns null until an element class is known.
    */
   public DynObject getSampleObj() throws ClassNotFoundException {
      if (this.elemClass == null) {
         return null;
      } else if (this.sample != null && this.sample.getValueClass().equals(this.elemClass)) {
         return this.sample;
      } else {
         this.sample = DynObject.makeDynObjectOf(this.elemClass);
         return this.sample;
      }
   }

   /**
    * Uses a localized string that includes the element class name when one is known.
    */
   public String toDisplayString() {
      Class clz = this.getElementClass();
      return clz == null ? ModuleCore.resources.get("autogen.dynexec.ArrayObj.str.2", new String[0]) : ModuleCore.resources.get("autogen.dynexec.ArrayObj.str.3", new String[]{clz.getName()});
   }

   public void reconstitute(TestExec ts) throws DynExecEx {
      this.reconstitute(ts, false);
   }

   /**
    * Does nothing when there are no elements. Otherwise each element is reconstituted before the
    * sample's calls are replayed, and ClassNotFoundException is wrapped in DynExecEx.
    */
   public void reconstitute(TestExec ts, boolean ignoreCache) throws DynExecEx {
      if (this.arrayValues != null && this.arrayValues.size() != 0) {
         Iterator it = this.arrayValues.iterator();

         while(it.hasNext()) {
            DynObject arrayValue = (DynObject)it.next();
            arrayValue.reconstitute(ts, ignoreCache);
         }

         try {
            this.reconstituteIterator(ts, ignoreCache);
         } catch (ClassNotFoundException e) {
            throw new DynExecEx(DynObject.explainException(e), e);
         }
      }
   }

   // Replays the sample object's calls against every array element.
   private void reconstituteIterator(TestExec ts, boolean ignoreCache) throws DynExecEx, ClassNotFoundException {
      DynObject sample = this.getSampleObj();
      if (sample instanceof ComplexObj) {
         Iterator valueIt = this.arrayValues.iterator();

         while(valueIt.hasNext()) {
            DynObject arrayValue = (DynObject)valueIt.next();
            Iterator callIt = sample.getCalls().iterator();

            while(callIt.hasNext()) {
               Call call = (Call)callIt.next();
               // The same Call objects serve every element, so each one is reset and retargeted
               // before replay; afterwards its target is the last element.
               call.resetAsUnCalled();
               call.setTargetObject(arrayValue);
               call.reconstitute(ts, ignoreCache);
            }
         }
      }
   }

   public String toString() {
      String s = "ArrayObj ";
      s = s + super.toString();
      return s;
   }

   /**
    * Writes ArrayType, then ArraySizeProp if non-empty, then each element in its own ArrayElement
    * tag, then Iterator. The finally block closes the Array tag even when an error is logged and
    * the method returns early.
    */
   protected void writeSubAttributes(PrintWriter ps) {
      XMLUtils.streamOpenTag(ps, "Array");

      try {
         XMLUtils.streamTagAndChild(ps, "ArrayType", this.getElementClassName());
         if (this.arraySizeProp != null && this.arraySizeProp.length() > 0) {
            XMLUtils.streamTagAndChild(ps, "ArraySizeProp", this.arraySizeProp);
         }

         if (this.arrayValues != null) {
            Iterator it = this.arrayValues.iterator();

            while(it.hasNext()) {
               DynObject arrayValue = (DynObject)it.next();
               XMLUtils.streamOpenTag(ps, "ArrayElement");
               arrayValue.writeXML(ps);
               XMLUtils.streamCloseTag(ps, "ArrayElement");
            }
         }

         this.writeIterator(ps);
      } catch (Exception ex) {
         cat.error(ModuleLegacy.resources.get("arrayobj.badwrite", new String[0]), ex);
         return;
      } finally {
         XMLUtils.streamCloseTag(ps, "Array");
      }

   }

   /**
    * When ArrayType is missing, the element class name comes from the value class's component
    * type. An unresolved element class only sets the flag, and reading carries on. Any exception
    * is logged, and whatever was read before it remains.
    */
   protected void readSubAttributes(Element objElement) {
      try {
         Element ae = XMLUtils.findChildElement(objElement, "Array");
         String elementClassName = XMLUtils.findChildGetItsText(ae, "ArrayType");
         Class arrayClass;
         if (elementClassName == null) {
            arrayClass = this.getValueClass();
            if (arrayClass != null) {
               Class elementClass = arrayClass.getComponentType();
               elementClassName = elementClass.getName();
            } else {
               cat.error("Internal error: unable to determine array class.");
            }
         }

         this.setElementClassName(elementClassName);
         this.setElementClassNotFound(false);

         try {
            this.elemClass = Call.primToTYPE(this.getElementClassName());
         } catch (ClassNotFoundException e) {
            this.setElementClassNotFound(true);
            if (cat.isDebugEnabled()) {
               cat.warn("ArrayObj: element class not found: " + this.getElementClassName(), e);
            }
         }

         this.arrayValues = new ArrayList();
         this.arraySizeProp = XMLUtils.findChildGetItsText(ae, "ArraySizeProp");
         Iterator it = XMLUtils.getChildNodeList(ae, "ArrayElement").iterator();

         while(it.hasNext()) {
            Object object = it.next();
            Element element = (Element)object;
            DynObject d = DynObject.readDynObject(XMLUtils.findChildElement(element, DynObject.DYNOBJECT_TAG));
            this.arrayValues.add(d);
         }

         // Runs after the elements and the element class are set, because the sample it fills is
         // built from elemClass.
         this.readIterator(ae);
      } catch (Exception ex) {
         cat.error(ModuleLegacy.resources.get("arrayobj.badread", new String[0]), ex);
      }

   }

   /**
    * Read calls are added to the cached sample. Without a ComplexObj sample, the Iterator content
    * is skipped and only a debug line is logged.
    */
   private void readIterator(Element objElement) throws DynExecEx, ClassNotFoundException {
      Element itEl = XMLUtils.findChildElement(objElement, "Iterator");
      if (itEl != null) {
         DynObject d = this.getSampleObj();
         if (!(d instanceof ComplexObj)) {
            cat.debug("We have an Iterator but we don't have a ComplexObj!");
         } else {
            ComplexObj sample = (ComplexObj)this.getSampleObj();
            List allCalls = XMLUtils.getChildNodeList(itEl, "Call", true);
            Iterator it = allCalls.iterator();

            while(it.hasNext()) {
               Object allCall = it.next();
               Element calle = (Element)allCall;
               Call c = Call.readCall(calle, sample);
               sample.addCall(c);
            }

         }
      }
   }

   /**
    * getSampleObj may create the sample here. Any ComplexObj sample gets an Iterator tag, even one
    * with no calls.
    */
   private void writeIterator(PrintWriter ps) throws ClassNotFoundException {
      DynObject d = this.getSampleObj();
      if (d instanceof ComplexObj) {
         ComplexObj sample = (ComplexObj)d;
         XMLUtils.streamOpenTag(ps, "Iterator");
         Iterator it = sample.getCalls().iterator();

         while(it.hasNext()) {
            Call call = (Call)it.next();
            call.writeXML(ps);
         }

         XMLUtils.streamCloseTag(ps, "Iterator");
      }
   }

   /**
    * Only the event name is pushed, and nothing happens without an event sink; the same holds for
    * the removal event below.
    */
   public void fireElementAddedEvent(DynObject d) {
      if (this.getEventSink() != null) {
         this.getEventSink().pushEvent("ArrayObj.elemAdded");
      }
   }

   public void fireElementRemovedEvent(DynObject d) {
      if (this.getEventSink() != null) {
         this.getEventSink().pushEvent("ArrayObj.elemRemoved");
      }
   }

   public String getElementClassName() {
      return this.elementClassName;
   }

   public void setElementClassName(String elementClassName) {
      this.elementClassName = elementClassName;
   }

   public boolean isElementClassNotFound() {
      return this.elementClassNotFound;
   }

   public void setElementClassNotFound(boolean elementClassNotFound) {
      this.elementClassNotFound = elementClassNotFound;
   }

   public int getVersion() {
      return this.version;
   }
}
