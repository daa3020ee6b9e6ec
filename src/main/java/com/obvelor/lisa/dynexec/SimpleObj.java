package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * A simple, literal (String, Float, Enum, ...) object.
 *
 */
public class SimpleObj extends DynObject implements Serializable
{
   /** Serialization version number */
   private static final long serialVersionUID = 3712499618919056007L;

   /////////////////////////////////////////////////////////////////////////
   // ATTRIBUTE: cat
   /////////////////////////////////////////////////////////////////////////

   /** Logger handle */
   private static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.SimpleObj"); //$NON-NLS-1$

   /////////////////////////////////////////////////////////////////////////
   // CONSTANT: SIMPLEVAL_TAG
   /////////////////////////////////////////////////////////////////////////

   private final static String SIMPLEVAL_TAG = "simpleVal"; //$NON-NLS-1$

   /////////////////////////////////////////////////////////////////////////
   // ATTRIBUTE: simpleVal
   /////////////////////////////////////////////////////////////////////////

   private String simpleVal = null;

   /////////////////////////////////////////////////////////////////////////
   // ATTRIBUTE: version
   /////////////////////////////////////////////////////////////////////////

   private int version = 1;

   /** These are the names of the classes that are known to be simple */
   private static String simpleClasses[] = {
      java.lang.Boolean.class.getName(),
      java.lang.Byte.class.getName(),
      java.lang.Character.class.getName(),
      java.lang.Double.class.getName(),
      java.lang.Float.class.getName(),
      java.lang.Integer.class.getName(),
      java.lang.Long.class.getName(),
      java.lang.Short.class.getName(),
      java.lang.String.class.getName(),
      URL.class.getName(),
      BigDecimal.class.getName(),
      BigInteger.class.getName(),
      "org.apache.axis.types.Day", //$NON-NLS-1$
      "org.apache.axis.types.NMToken", //$NON-NLS-1$
      "org.apache.axis.types.Duration", //$NON-NLS-1$
      "org.apache.axis.types.Entity", //$NON-NLS-1$
      "org.apache.axis.types.HexBinary", //$NON-NLS-1$
      "org.apache.axis.types.Id", //$NON-NLS-1$
      "org.apache.axis.types.IDRef", //$NON-NLS-1$
      "org.apache.axis.types.Month", //$NON-NLS-1$
      "org.apache.axis.types.MonthDay", //$NON-NLS-1$
      "org.apache.axis.types.Name", //$NON-NLS-1$
      "org.apache.axis.types.NCName", //$NON-NLS-1$
      "org.apache.axis.types.NegativeInteger", //$NON-NLS-1$
      "org.apache.axis.types.NMToken", //$NON-NLS-1$
      "org.apache.axis.types.NonNegativeInteger", //$NON-NLS-1$
      "org.apache.axis.types.NonPositiveInteger", //$NON-NLS-1$
      "org.apache.axis.types.NormalizedString", //$NON-NLS-1$
      "org.apache.axis.types.PositiveInteger", //$NON-NLS-1$
      "org.apache.axis.types.Time", //$NON-NLS-1$
      "org.apache.axis.types.Time", //$NON-NLS-1$
      "org.apache.axis.types.Token", //$NON-NLS-1$
      "org.apache.axis.types.UnsignedByte", //$NON-NLS-1$
      "org.apache.axis.types.UnsignedInt", //$NON-NLS-1$
      "org.apache.axis.types.UnsignedLong", //$NON-NLS-1$
      "org.apache.axis.types.UnsignedShort", //$NON-NLS-1$
      "org.apache.axis.types.URI", //$NON-NLS-1$
      "org.apache.axis.types.Year", //$NON-NLS-1$
      "org.apache.axis.types.YearMonth" }; //$NON-NLS-1$

   /**
    * Whether the class is a primitive, an enum or one of the known simple classes.
    */
   public static boolean isSimple(Class c)
   {
      // Primitives and enums are simple regardless of name; everything else must match a listed
      // class name exactly.
      if (c.isPrimitive())
         return true;
      if (c.isEnum())
         return true;
      String clsName = c.getName();
      for (int i = 0; i < simpleClasses.length; i++) {
         if (simpleClasses[i].equals(clsName))
            return true;
      }
      return false;
   }

   /////////////////////////////////////////////////////////////////////////
   // Constructors
   /////////////////////////////////////////////////////////////////////////

   /**
    * Construct new object. this is only used for the purposes of demarshalling
    */
   public SimpleObj()
   {
      super();
   }

   // ------------------------------------------------------------------------
   // This class should only constructed through the class factory makeDynObjectOf
   // ------------------------------------------------------------------------

   /**
    * Construct new
    */
   protected SimpleObj(Class ofClass, Object val)
   {
      super(ofClass, val);
      // Routes the value through setValue so the string form and typed value are set together.
      setValue(val);
   }

   /////////////////////////////////////////////////////////////////////////
   // method: getSwingEditor
   /////////////////////////////////////////////////////////////////////////

   /**
    * Method getSwingEditor
    */
   public DynObjectEditorBase getSwingEditor(boolean compact)
   {
      return new SimpleObjEditor();
   }

   /////////////////////////////////////////////////////////////////////////
   // method: clone
   /////////////////////////////////////////////////////////////////////////

   /**
    * Method clone
    */
   public Object clone() throws java.lang.CloneNotSupportedException
   {
      try {
         // actually clone only works with shallow copies
         SimpleObj c = (SimpleObj) super.clone();

         // today all we clone is the value of the simple value
         // no need to reconstitute it

         c.setValue(getValue());
         // The string form is copied after setValue, so the clone keeps the exact text even if
         // conversion failed and left the value null.
         c.simpleVal = simpleVal;
         return c;
      }
      catch (CloneNotSupportedException cns) {
         throw cns;
      }
      catch (Exception e) {
         // this include NullPointerException
         cat.error(ModuleLegacy.resources.get("dynexec.simpobj.badclone", new String[0]) + " " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
         throw new CloneNotSupportedException(e.getMessage());
      }
   }

   /////////////////////////////////////////////////////////////////////////
   // method: getValue
   /////////////////////////////////////////////////////////////////////////

   /**
    * Method getvalue
    * @return 
    * @throws DynExecEx 
    */
   public Object getValue() throws DynExecEx
   {
      Object value = super.getValue();
      // if isNull is false , and super.getValue is null, then we might need to
      // runtime marshalled form , because no one was called the setValue

      if (!isNull() && value == null) {
         setValue(simpleVal);
         value = super.getValue();
      }
      return value;
   }

   /**
    * Set specified value
    * @param value 
    */
   public void setValue(java.lang.Object value)
   {
      try {
         Class cls = getValueClass();
         // if we have no value or no type class, make it null
         if (value == null || cls == null) {
            super.setValue(null);
            simpleVal = null;
            return;
         }

         // The string form is what gets written to XML and what typed values are rebuilt from;
         // every value is stored via its toString.
         simpleVal = value.toString().intern();
         Object v = makeTypedValueFrom(cls,simpleVal);
         super.setValue(v);
      }
      catch (Throwable tw) {
         cat.debug("Could not construct a simple value."); //$NON-NLS-1$
         // On any conversion failure the typed value becomes null but the string form set above is
         // kept.
         super.setValue(null);
      }
   }

   public static Object makeTypedValueFrom(Class rightClass, String simpleVal)
   {
      try {
         Object cv = simpleVal; // default to get a String value (for a string param)
         if (cv == null)
            cv = "";
         Class cvType = String.class;

         // see if it is an enumeration (do this without the typed object class
         if (rightClass.isEnum()) {
            // Enums are resolved by constant name; an unknown name throws and the method returns
            // null.
            return Enum.valueOf(rightClass, simpleVal);
         }

         // Primitive types are mapped to their wrapper so a wrapper constructor can be looked up
         // below.
         if (rightClass.isPrimitive())
            rightClass = Call.primToProper(rightClass.getName());

         String clsName = rightClass.getName();
         if (clsName.equals(java.lang.Boolean.class.getName())) {
            cv = StrUtil.safeBooleanValue(simpleVal, false) ? Boolean.TRUE : Boolean.FALSE;
            cvType = boolean.class;
         }
         else if (clsName.equals(java.lang.Byte.class.getName())) {
            // an empty string becomes a zero byte
            // we support single characters either with a leading single quote or without
            if (simpleVal != null && simpleVal.length() != 0) {
               // A quoted single character such as 'A' becomes that character's code, 65, rather
               // than being parsed as a number.
               if (simpleVal.length() == 3 && simpleVal.charAt(0) == '\'' && simpleVal.charAt(2) == '\'') {
                  cv = new Byte((byte) simpleVal.charAt(1));
               }
               else if (simpleVal.indexOf('\'') != -1) {
                  // Any other text containing a quote uses its first character's code.
                  cv = new Byte((byte) simpleVal.charAt(0));
               }
               else {
                  cv = new Byte(simpleVal);
               }
            }
            else {
               cv = new Byte((byte) 0);
            }
            // whether or not we used the bytes right class to construct it, we use the primitive
            // class to lookup the constructor
            cvType = byte.class;
         }
         else if (clsName.equals(java.lang.Character.class.getName())) {
            // we support single characters either with a leading single quote or without
            if (simpleVal != null && simpleVal.length() != 0) {
               if (simpleVal.length() == 3 && simpleVal.charAt(0) == '\'' && simpleVal.charAt(2) == '\'') {
                  cv = new Character(simpleVal.charAt(1));
               }
               else if (simpleVal.startsWith("\\") && simpleVal.length() > 1) {
                  String num = simpleVal.substring(1);
                  int n = Integer.parseInt(num);
                  cv = new Character((char) n);
               }
               else {
                  cv = new Character(simpleVal.charAt(0));
               }
            }
            else {
               cv = new Character((char) 0);
            }

            cvType = char.class;

         }
         else if (simpleVal == null && (clsName.equals(java.lang.Double.class.getName()) || clsName.equals(java.lang.Float.class.getName()) || clsName.equals(java.lang.Integer.class.getName())
               || clsName.equals(java.lang.Long.class.getName()) || clsName.equals(java.lang.Short.class.getName()))) {
            // A missing value for these numeric types becomes "0" so the String constructor yields
            // zero instead of throwing.
            cv = "0"; // numeric types get a zero value when there is no value
         }

         final Class[] paramClasses = new Class[1];
         paramClasses[0] = cvType;
         // Construction is by reflection: the wrapper constructor taking cvType, a primitive for
         // Boolean, Byte and Character and String for the rest.
         Constructor toNew = rightClass.getConstructor(paramClasses);

         Object[] params = { cv };
         return toNew.newInstance(params);
      }
      catch (Throwable tw) {
         cat.debug("Could not construct a simple value."); //$NON-NLS-1$
      }
      // Null signals that no value could be built from the text for this class.
      return null;
   }

   /**
    * Get the objects string representation
    */
   public String toString()
   {
      String s = "SimpleObj "; //$NON-NLS-1$

      s += super.toString();

      if (simpleVal == null)
         s += ModuleCore.resources.get("autogen.dynexec.SimpleObj.str.1"); //$NON-NLS-1$
      else if (simpleVal.length() > 100) {
         // Strings over 100 characters are cut to their first 100 to keep the text readable.
         s += ModuleCore.resources.get("autogen.dynexec.SimpleObj.str.2", new String[]{simpleVal.substring(0, 100)});         //$NON-NLS-1$
      }
      else
         s += ModuleCore.resources.get("autogen.dynexec.SimpleObj.str.3", new String[]{simpleVal});         //$NON-NLS-1$

      return s;
   }

   /**
    * Write the simple value tag
    */
   protected void writeSubAttributes(PrintWriter ps)
   {

      XMLUtils.streamTagAndChild(ps, SIMPLEVAL_TAG, simpleVal);
   }

   protected void readSubAttributes(Element objElement)
   {
      // A null object has no value tag to read; an absent tag is read as an empty string.
      if (!isNull()) {
         String value = XMLUtils.findChildGetItsText(objElement, SIMPLEVAL_TAG);
         if (value == null)
            value = "";
         setValue(value);
      }
   }

   public void reconstitute(TestExec ts) throws DynExecEx
   {
      reconstitute(ts, false);
   }

   public void reconstitute(TestExec ts, boolean ignoreCache) throws DynExecEx
   {
      // does nothing
   }
   
   public static String makeString(Object v)
   {
      if (v instanceof Boolean) 
         return v.toString();
      else if (v instanceof Byte) {
         Byte b = (Byte)v;
         StringBuffer sb = new StringBuffer();
         // A letter or digit byte is quoted, so 65 gives 'A', which makeTypedValueFrom reads back
         // as byte 65.
         char ch = (char)b.byteValue();
         if (Character.isLetterOrDigit(ch)) 
            sb.append('\'').append(ch).append('\'');
         else 
            sb.append(b.byteValue());
         return sb.toString();
      }
      else if (v instanceof Character) {
         Character ch = (Character)v;
         StringBuffer sb = new StringBuffer();
         sb.append(ch.charValue());
         return sb.toString();
      }
      return v.toString();
   }

}
