/*
 * Wraps one public constructor of a class so that a ComplexObj's value can be built from DynObject
 * parameters, run at most once per copy, and saved to or restored from XML. Building from a
 * reflective Constructor records two parallel type arrays: the declared types, which may be
 * primitive (actParamClasses), and a wrapper-type copy (paramClasses) used to check and build
 * parameter values; readCtor rebuilds the same state from XML. makeExecutableCall hands out a
 * clone with its own parameter copies and a cleared callMade flag. execute then reconstitutes each
 * parameter, builds the argument array, looks up the constructor by its declared types, invokes it
 * and stores the result in the ComplexObj. An exception thrown by the target constructor is kept
 * as an InvocationEx rather than rethrown, while other failures become DynExecEx.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.remoteproxy.common.RemoteConstructor;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.javadoc.MethodDoc;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/** Constructs a ComplexObj. */
public class Ctor implements Serializable, Cloneable, CallCtorCommon, Callable {
  private static final long serialVersionUID = 7208713746172714575L;
  private static Logger cat = Logger.getLogger(Ctor.class);

  /**
   * XML element names shared by writeXML and readCtor, so a change here must keep both sides
   * matching.
   */
  private static final String CTOR_TAG = "Ctor";
  private static final String FORCLASSNAME_TAG = "forClassName";
  private static final String ACTPARAMCLASSNAME_TAG = "actParamClassName";
  private static final String PARAMCLASSNAME_TAG = "paramClassName";
  private static final String PARAM_TAG = "param";
  private static final String ISCALLMADE_TAG = "isCallMade";

  /**
   * Event names pushed to the event sink when a parameter is replaced and after the constructor
   * has run.
   */
  @NonNls
  public static final String EVENT_PARAMCHANGE = "Call.paramChange";
  @NonNls
  public static final String EVENT_CTORCALLED = "Call.ctorInvoked";

  /** name of the class that this constructor makes instances of */
  private String forClassName;
  /**
   * Class whose constructor is looked up; set from forObj's value class in the main constructor,
   * or resolved by name in readCtor.
   */
  private Class<?> forClass;

  /** names of the params of the wrapped constructor - read-only */
  String[] paramClassNames;
  /** names of the actual params of the wrapped constructor - read-only */
  String[] actParamClassNames;
  
  /** values of this ComplexObj's constructor's parameters */
  DynObject[] params;

  /** if true, the ctor was called once, another call not allowed */
  boolean callMade = false;

  /** any throwables that occured when trying to get & execute the ctor */
  private InvocationEx iex;

  /** param types, with primitive types converted to wrapper classes */
  private Class[] paramClasses;
  /** actual param types, should match wrapped ctor parameters */
  private Class[] actParamClasses;

  /** a version stamp */
  private int version = 2; 

  /** result of invoking the ctor */
  private transient Object conception = null;

  /**
   * Not serialized, so after deserialization it is null until setForObj is called; execute calls
   * forObj.setValue and needs it set.
   */
  private transient ComplexObj forObj;

  /**
   * May be null; every push in this class checks for null first.
   */
  private transient GenericEventSink sink = null;

  /**
   * Lazily filled by getMethodInfo; a clone shares the same cached object.
   */
  private MethodDoc methodInfo;

  /** ctor that uses the passed in ctor so we know how many parms we need */
  public Ctor(ComplexObj forObj, Constructor<?> ctor) throws ClassNotFoundException, DynExecEx {
    // The target class comes from forObj's value class, so getReflectCtor searches that class
    // rather than the passed Constructor's declaring class.
    this.forObj = forObj;
    this.forClass = forObj.getValueClass();
    this.forClassName = forClass.getName();

    // get actual params for ctor
    actParamClasses = ctor.getParameterTypes();
    actParamClassNames = Ctor.getTypeNames(actParamClasses);

    // now set up dynobject params
    paramClasses = Ctor.primitiveTypeToWrapperClass(ctor.getParameterTypes());
    params = new DynObject[paramClasses.length];
    paramClassNames = Ctor.getTypeNames(paramClasses);

    Call.initializeParameters(this);

    if (cat.isDebugEnabled()) {
      cat.debug("Made new Ctor on " + ctor);
    }
  }

  /** ctor to support serialization, xml, etc. not use directly */
  public Ctor() {
  }

  @Override
  public CallCtorCommon makeExecutableCall() throws DynExecEx {
    try {
      return (Ctor) clone();
    } catch (CloneNotSupportedException cne) {
      throw new DynExecEx(ModuleCore.resources.get("autogen.dynexec.Call.str.2"), cne);
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    try {
      Ctor newOne = (Ctor) super.clone();
      newOne.callMade = false;
      if (params != null) {
        newOne.params = new DynObject[params.length];
        int index = 0;
        for (DynObject param : params) {
           newOne.params[index++] = param == null ? null : (DynObject) param.clone();
        }
      }
      if (cat.isDebugEnabled()) {
        cat.debug("Just built dupe of " + toString());
      }
      return newOne;
    } catch (Exception ex) {
      throw new CloneNotSupportedException(ModuleLegacy.resources.get("dynexec.ctor.badclone") + " " + ex.toString());
    }
  }

  public void setForObj(ComplexObj forObj) {
    this.forObj = forObj;
  }

  public ComplexObj getForObj() {
    return forObj;
  }

  @Override
  public GenericEventSink getEventSink() {
    return sink;
  }

  @Override
  public void setEventSink(GenericEventSink sink) {
    this.sink = sink;
    for (int i = 0; i < params.length; i++) {
      if (params[i] != null) {
        params[i].setEventSink(sink);
      }
    }
  }

  @Override
  public boolean isCallMade() {
    return callMade;
  }

  @Override
  public void setIsCallMade(boolean b) {
    callMade = b;
    if (!callMade) {
      iex = null;
    }
  }

  @Override
  public void fillAllPropertiesReferenced(Collection l) {
    if (params != null) {
      for (int i = 0; i < params.length; i++) {
        DynObject param = params[i];
        if (param != null) {
          param.fillAllPropertiesReferenced(l);
        }
      }
    }
  }

  @Override
  public void fillAllPropertiesSet(Collection l) {
    if (params != null) {
      for (int i = 0; i < params.length; i++) {
        DynObject param = params[i];
        if (param != null) {
          param.fillAllPropertiesSet(l);
        }
      }
    }
  }

  /** returns the class of the returned object */
  @Override
  public Class<?> getReturnClass() {
    return getForClass();
  }

  public Class<?> getForClass() {
    return forClass;
  }
  public String getForClassName() {
    return forClassName;
  }

  @Override
  public int getNumParameters() {
    return params.length;
  }

  @Override
  public Class<?> getActualParameterType(int index) {
    return actParamClasses[index];
  }

  @Override
  public Class<?> getParameterType(int index) {
    return paramClasses[index];
  }

  @Override
  public DynObject getParameter(int index) {
    return params[index];
  }

  @Override
  public MethodDoc getMethodInfo() throws NoSuchMethodException {
    try {
      if (methodInfo == null) {
        Constructor<?> ctor = getReflectCtor();
        methodInfo = new MethodDoc((Constructor) ctor);
      }
      return methodInfo;
    } catch (NoSuchMethodException e) {
      throw e;
    } catch (Throwable tw) {
      return null;
    }
  }

  @Override
  public void setParameter(int index, DynObject val) throws DynExecEx {
    try {
      // A null value skips the check and is stored as is; otherwise the value class is checked
      // against the wrapper type, so an int parameter is compared with Integer.
      if (val != null) {
        if (!Utilities.areClassesCompatible(getParameterType(index), val.getValueClass())) {
          throw new DynExecEx(
              ModuleLegacy.resources.get("dynexec.ctor.notcompat",
                  new String[] { val.getValueClass().getName(),
                      getParameterType(index).getName() }), null);
        }
      }

      // The value is stored before the event is pushed, so listeners see the new parameter;
      // without a sink no event is sent.
      params[index] = val;
      if (sink != null) {
        if (val != null) {
          val.setEventSink(sink);
        }
        sink.pushEvent(EVENT_PARAMCHANGE);
      }
    } catch (DynExecEx dex) {
      throw dex;
    } catch (Throwable ex) {
      throw new DynExecEx(DynObject.explainException(ex), ex);
    }
  }

  @Override
  public void execute(TestExec ts) throws DynExecEx {
    execute(ts, false);
  }

  public void execute(TestExec ts, boolean ignoreCache) throws DynExecEx {
    // A second call on the same object does nothing; use makeExecutableCall or
    // setIsCallMade(false) to run again.
    if (callMade) {
      cat.debug("ctor already called, skipping on " + toString());
      return;
    }
    cat.debug("Calling ctor on " + toString());

    // Each parameter is reconstituted against the test context before arguments are built from
    // them.
    if (params != null) {
      for (int i = 0; i < params.length; i++) {
        DynObject param = params[i];
        if (param != null) {
          param.reconstitute(ts, ignoreCache);
        }
      }
    }

    // Null when the target constructor threw; forObj still receives that null and the event is
    // still pushed, so callers check didCallThrowEx.
    conception = execute(true, ts);
    forObj.setValue(conception);
    if (sink != null) {
      sink.pushEvent(Ctor.EVENT_CTORCALLED);
    }
    // Value-change notification needs a test context, so it is skipped when ts is null.
    if (ts != null) {
      forObj.notifyValueChanged(ts);
    }
  }

  /**
   * With doInvoke false it only builds arguments and finds the constructor, returning null without
   * invoking; with true it also sets the context class loader and calls newInstance.
   */
  private Object execute(boolean doInvoke, TestExec ts) throws DynExecEx {
    Object or = null;
    Object[] objs;
    try {
      objs = Call.makeObjectArray(ts, paramClasses, params, doInvoke);
    } catch (Throwable tw) {
      throw new DynExecEx(ModuleLegacy.resources.get("dynexec.ctor.badbuildparams"), tw);
    }
    Constructor<?> ctor;

    // get it using the actual class names
    try {
      // Lookup uses the declared types because getConstructor needs an exact match: wrapper types
      // would miss a constructor taking int.
      ctor = getReflectCtor();
    } catch (Throwable tw) {
      throw new DynExecEx(ModuleLegacy.resources.get("dynexec.ctor.badfindctor"), tw);
    }

    try {
      if (cat.isDebugEnabled()) {
        cat.debug(Call.buildCallString(ModuleLegacy.resources.get("dynexec.ctor.abouttoctor") + " "
            + forClassName, objs));
      }
      if (doInvoke) {
        // The context class loader comes from the test if one is given, otherwise from
        // Environment, and is set before the instance is created.
        if (ts != null) {
          ts.setContextClassLoader();
        } else {
          Environment.setCurrentThreadContextClassLoader();
        }

        // invoke the constructor
        callMade = true;
        iex = null;

        or = ctor.newInstance(objs);

        if (cat.isDebugEnabled()) {
          cat.debug("result is " + (or == null ? "null" : or.toString()));
        }
      }
      return or;
    } catch (InvocationTargetException itx) {
      // could be from the app under test
      callMade = false;
      iex = new InvocationEx(ts, this, itx);
      return null;
    } catch (Throwable tw) {
      callMade = false;
      throw new DynExecEx(ModuleLegacy.resources.get("dynexec.ctor.exonexec") + " " + toString(), tw);
    }
  }

  /** gets the Ctor from the real class, using the 'actual' parameter classes */
  public Constructor<?> getReflectCtor() throws NoSuchMethodException {
    return forClass.getConstructor(actParamClasses);
  }

  /** returns something like <tt>java.lang.Double</tt> */
  @Override
  public String getNiceParamType(int argn) {
    // Falls back to the wrapper type name when no MethodDoc is available; any exception gives a
    // localized argument label with the index appended.
    try {
      MethodDoc md = getMethodInfo();
      if (md == null) {
        return getParameterType(argn).getName();
      }
      return md.getParamType(argn);
    } catch (Throwable tw) {
      cat.debug("Error getting type info", tw);
      return ModuleLegacy.resources.get("dynexec.call.argMsg") + argn;
    }
  }

  /** returns the parameter name */
  @Override
  public String getNiceParamName(int argn) {
    // Returns a localized label plus index when no MethodDoc is available or lookup fails; the two
    // cases use different resource keys.
    try {
      MethodDoc md = getMethodInfo();
      if (md == null) {
        return ModuleLegacy.resources.get("dynexec.ctor.argMsg") + argn;
      }
      return md.getParamName(argn);
    } catch (Throwable tw) {
      cat.debug("Error getting type info", tw);
      return ModuleLegacy.resources.get("dynexec.call.argMsg") + argn;
    }
  }

  @Override
  public boolean didCallThrowEx() {
    // True only while an InvocationTargetException from the last run is still recorded.
    return iex != null;
  }

  public Object getConception() {
    return conception;
  }

  public void clearConception() {
    // Drops only the cached result; the value already given to forObj is not changed.
    conception = null;
  }

  @Override
  public InvocationEx getCallEx() {
    return iex;
  }

  public void setCallEx(InvocationEx iex) {
    this.iex = iex;
  }

  @Override
  public String toString() {
    return toDisplayString();
  }

  @Override
  public String toDisplayString() {
    StringBuilder s = new StringBuilder(forClassName + "( ");
    for (int i = 0; i < paramClasses.length; i++) {
      if (i != 0) {
        s.append(", ");
      }
      s.append(paramClasses[i].getName());
    }

    s.append(" )");
    return s.toString();
  }

  public String toShortDisplayString() {
    // Strips the package only from the class name, giving Point( java.lang.Integer,
    // java.lang.Integer ); parameter types stay fully qualified.
    String displayName = forClassName;
    if (displayName.indexOf(".") > -1) {
        displayName = displayName.substring(displayName.lastIndexOf(".") + 1);
    }
    StringBuilder s = new StringBuilder(displayName + "( ");
    for (int i = 0; i < paramClasses.length; i++) {
      if (i != 0) {
        s.append(", ");
      }
      s.append(paramClasses[i].getName());
    }

    s.append(" )");
    return s.toString();
  }

  @Override
  public String getMethodName() {
    return "ctor";
  }

  /**
   * Writes class name, declared type names, wrapper type names, each parameter and the call flag;
   * a null parameter is written as a null DynObject of its wrapper type so the param count still
   * matches the type arrays.
   */
  public void writeXML(PrintWriter ps) {
    XMLUtils.streamOpenTag(ps, CTOR_TAG);
    XMLUtils.streamTagAndChild(ps, FORCLASSNAME_TAG, forClassName);
    if (actParamClassNames != null) {
      for (int i = 0; i < actParamClassNames.length; i++) {
        XMLUtils.streamTagAndChild(ps, ACTPARAMCLASSNAME_TAG, actParamClassNames[i]);
      }
    }
    if (paramClassNames != null) {
      for (int i = 0; i < paramClassNames.length; i++) {
        XMLUtils.streamTagAndChild(ps, PARAMCLASSNAME_TAG, paramClassNames[i]);
      }
    }

    if (params != null) {
      for (int i = 0; i < params.length; i++) {
        DynObject param = params[i];
        if (param == null) {
          param = DynObject.makeDynObjectOf(paramClasses[i]);
          param.setValue(null);
          param.setNull(true);
        }
        XMLUtils.streamOpenTag(ps, PARAM_TAG);
        param.writeXML(ps);
        XMLUtils.streamCloseTag(ps, PARAM_TAG);
      }
    }
    // Written for reference only; readCtor always restores callMade as false.
    XMLUtils.streamTagAndChild(ps, ISCALLMADE_TAG, (new Boolean(callMade)).toString());
    XMLUtils.streamCloseTag(ps, CTOR_TAG);
  }

  public static Ctor readCtor(Element parent, ComplexObj forObj) throws DynExecEx {
    // A remote-constructor form is tried first and returned when present; only otherwise is a
    // local Ctor element looked for.
    RemoteConstructor remoteConstructor = RemoteConstructor.readXML(parent, forObj);
    if(remoteConstructor!=null)
    	return remoteConstructor;
    
    try {
      Element el = XMLUtils.findChildElement(parent, CTOR_TAG);
      // No Ctor child means no constructor was saved, which is reported as null rather than an
      // error.
      if (el == null) {
        return null;
      }

      Ctor c = new Ctor();
      c.forObj = forObj;
      c.forClassName = XMLUtils.findChildGetItsText(el, FORCLASSNAME_TAG);
      // The class is loaded and initialized with Environment's class loader, so it must be visible
      // there.
      c.forClass = Class.forName(c.forClassName, true, Environment.getClassLoader());
      c.actParamClassNames = Ctor.readStringArray(el, ACTPARAMCLASSNAME_TAG);
      c.paramClassNames = Ctor.readStringArray(el, PARAMCLASSNAME_TAG);
      c.params = Ctor.readDynObjectArray(el, PARAM_TAG);
      c.callMade = false;

      // Wrapper names such as java.lang.Integer load directly, while actual names like int map
      // back to primitive classes so getReflectCtor can match.
      c.paramClasses = classesForNames(c.paramClassNames, true);
      c.actParamClasses = classesForNames(c.actParamClassNames, false);

      return c;
    } catch (DynExecEx dex) {
      throw dex;
    } catch (Exception ex) {
      String msg = ModuleLegacy.resources.get("dynexec.ctor.badbuildctor") + " " + ex.getMessage();
      cat.error(msg, ex);
      throw new DynExecEx(msg, ex);
    }
  }

  /** replaces any primitive types in the passed array with their wrapper classes, in place */
  public static Class<?>[] primitiveTypeToWrapperClass(Class<?>[] types) throws ClassNotFoundException {
    // Modifies the caller's array and returns it, so callers must pass an array they own, as the
    // constructor does with a fresh getParameterTypes result.
    for (int i = 0; i < types.length; i++) {
      if (types[i].isPrimitive()) {
        types[i] = Ctor.primitiveTypeNameToWrapperClass(types[i].getName());
      }
    }
    return types;
  }

  /** return an array of classes from the passed array of classnames, may convert any primitive types
   *  to wrapper classes if desired */
  public static Class<?>[] classesForNames(String[] names, boolean convertPrimitiveTypesToWrapperClasses)
      throws ClassNotFoundException {
    // Null input returns null; readStringArray never returns null, so readCtor always gets arrays,
    // possibly empty.
    if (names == null) {
      return null;
    }
    Class<?>[] classes = new Class[names.length];
    for (int i = 0; i < classes.length; i++) {
      if (convertPrimitiveTypesToWrapperClasses) {
        classes[i] = Ctor.primitiveTypeNameToWrapperClass(names[i]);
      } else {
        classes[i] = Ctor.primitiveTypeNameToPrimitiveClass(names[i]);
      }
    }
    return classes;
  }

  /** Returns an array of type names for the passed array of classes, or null if passed null. */
  public static String[] getTypeNames(Class<?>[] types) {
    if (types == null) {
      return null;
    }
    String[] names = new String[types.length];
    for (int i = 0; i < types.length; i++) {
      names[i] = types[i].getName();
    }
    return names;
  }
  
  @NonNls
  public static Class<?> primitiveTypeNameToWrapperClass(String primitiveTypeName) throws ClassNotFoundException {
    if (primitiveTypeName == null) {
      return Void.class;
    }

    if (primitiveTypeName.equals("boolean")) {
      return Boolean.class;
    } else if (primitiveTypeName.equals("byte")) {
      return Byte.class;
    } else if (primitiveTypeName.equals("char")) {
      return Character.class;
    } else if (primitiveTypeName.equals("short")) {
      return Short.class;
    } else if (primitiveTypeName.equals("int")) {
      return Integer.class;
    } else if (primitiveTypeName.equals("long")) {
      return Long.class;
    } else if (primitiveTypeName.equals("double")) {
      return Double.class;
    } else if (primitiveTypeName.equals("float")) {
      return Float.class;
    } else if (primitiveTypeName.equals("void")) {
      return Void.class;
    } else {
      return Class.forName(primitiveTypeName, true, Environment.getClassLoader());
    }
  }
  
  @NonNls
  public static Class<?> primitiveTypeNameToPrimitiveClass(String prim) throws ClassNotFoundException {
    if (prim == null) {
      return void.class;
    }

    if (prim.equals("boolean")) {
      return boolean.class;
    } else if (prim.equals("byte")) {
      return byte.class;
    } else if (prim.equals("char")) {
      return char.class;
    } else if (prim.equals("short")) {
      return short.class;
    } else if (prim.equals("int")) {
      return int.class;
    } else if (prim.equals("long")) {
      return long.class;
    } else if (prim.equals("double")) {
      return double.class;
    } else if (prim.equals("float")) {
      return float.class;
    } else if (prim.equals("void")) {
      return void.class;
    } else {
      return Class.forName(prim, true, Environment.getClassLoader());
    }
  }

  /** reads the text of each child element with the given tag, e.g. classnames */
  public static String[] readStringArray(Element parent, String tag) {
    // Keeps document order, which keeps type names aligned by index; no matching children gives an
    // empty array.
    ArrayList<String> arrayList = new ArrayList<String>();
    Iterator<Element> e = XMLUtils.getChildNodeList(parent, tag).iterator();
    while (e.hasNext()) {
      Element el = e.next();
      arrayList.add(XMLUtils.getChildText(el));
    }
    return arrayList.toArray(new String[0]);
  }
  
  /**
   * Reads the DynObject inside each matching element, keeping document order so values stay
   * aligned with their types.
   */
  public static DynObject[] readDynObjectArray(Element parent, String tag) throws DynExecEx {
    ArrayList<DynObject> arrayList = new ArrayList<DynObject>();
    Iterator<Element> e = XMLUtils.getChildNodeList(parent, tag).iterator();
    while (e.hasNext()) {
      Element el = e.next();
      Element dynObjEl = XMLUtils.findChildElement(el, DynObject.DYNOBJECT_TAG);
      arrayList.add(DynObject.readDynObject(dynObjEl));
    }
    return arrayList.toArray(new DynObject[0]);
  }

  @Override
  public void stepNameChanged(String oldName, String newName)
  {
    // No-op
  }
}
