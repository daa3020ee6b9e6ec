package com.obvelor.lisa.dynexec;

import bsh.EvalError;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.ScriptExecHandler;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.javadoc.JavaDocUtils;

import java.awt.Component;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/** 
 * This is the base class for a set of classes that "remember" the state of objects
 * that are used as parameters or return values in CallableStep which involve
 * calling methods or changing values on objects.
 * <BR>
 * For primitives we retain their values.  For complex objects we retain
 * their data and the list of methods we have invoked on them.
 * <P>
 * To determine what kind we all we need to know is the class of the object we need to make.
 * The specific classes for this are
 * <BR>VoidObj for void
 * <BR>InterfaceObj for interfaces
 * <BR>SimpleObj for values built simply, e.g. from a constructor that takes a string as the
 * sole parameter
 * <BR>ArrayObj (and the optimized ByteArrayObj and StringArrayObj) for arrays
 * <BR>ComplexObj for everything else
 */
public abstract class DynObject implements CloneImplemented, PropertyUser, Serializable {
    private static final long serialVersionUID = 4162701700783749786L;
    private static Logger cat = Logger.getLogger(DynObject.class);
    /**
     * Every construction takes the next number, including the no-arg constructor used by the
     * reader, which then overwrites it. A clone keeps its original's number.
     */
    private static int nextSerialNum = 0;

    /** xml tag enclosing a DynObject */
    public static String DYNOBJECT_TAG = "DynObject";

    // general attributes that all DynObject's have
    /** xml tag */
    public static String DYNOBJECT_TYPE_TAG = "type";
    /** xml tag */
    public static String SERIALNUM_TAG = "serialNum";
    /** xml tag */
    public static String ISARRAY_TAG = "array";
    /** xml tag */
    public static String CLASSNAME_TAG = "className";
    /** xml tag */
    public static String ISCOMPLEX_TAG = "complex";
    /** xml tag */
    public static String ISINTERFACE_TAG = "interface";
    /** xml tag */
    public static String ISNULL_TAG = "null";
    /** xml tag */
    public static String ISVOID_TAG = "void";
    /** xml tag */
    public static String ISSIMPLE_TAG = "simple";
    /** xml tag */
    public static String USEPROPFORVALUE_TAG = "useprop";
    /** xml tag */
    public static String PROPFORVALUE_TAG = "propKey";
    
    /**
     * Pushed to the event sink whenever the value or the null flag is set.
     */
    @NonNls public static final String EVENT_VALUECHANGED = "DynObject.valueChanged";

    /** serial number, written out with the XML */
    private int serialNum = nextSerialNum++;
    /** our class name as a string */
    private String className;

    /** whether we were an interface or not */
    private boolean interfaceOnly;
    private boolean isvoid;
    private boolean simple;
    private boolean array;
    private boolean composite;

    private boolean primitive;
    private boolean usePropForValue;
    private boolean useNull;
    /** if usePropForValue is true what property should we use */
    private String propForValue;

    private int version = 1;

    /** our value if it is an object */
    private transient Object value;
    /** the class directly from the value (when object) */
    private transient Class objClass;

    /** when we change send a message */
    private transient GenericEventSink sink;

    /** if we could not find the class for whatever reason. */
    private transient boolean classNotFound;

    /**
     * A simple class name starting with this marks a generated class that cannot be loaded by
     * name.
     */
    protected static final String PROXY_CLASS_NAME_PREFIX = "$";

    /**
     * make an empty dyn object for the class
     *
     * @param ofClass TBD
     *
     * @return TBD
     */
    public static DynObject makeDynObjectOf(Class ofClass) {
        return makeDynObjectOf(ofClass, null, null);
    }

    /**
     * make an empty dyn object for the class
     *
     * @param ofClass TBD
     * @param attemptToOptimizePrimitiveArrays TBD
     *
     * @return TBD
     */
    public static DynObject makeDynObjectOf(Class ofClass, boolean attemptToOptimizePrimitiveArrays) {
        // Creates a DynObject without building a value, and never asks the value factory.
        return _makeDynObjectFrom(ofClass, null, false, null, null, false, attemptToOptimizePrimitiveArrays);
    }

    /** 
     * @param classOrExpression the classname -- or the script that gets us there.
     * @param ts the TestExec to use for any relevant property information
     * @param tni see makeDynObjectFrom
     * @param owner see makeDynObjectFrom
     * @return the dyn object of the given classname
     *
     * @throws ClassNotFoundException if the class is not found
     * @throws NoClassDefFoundError if the class is not found
     * @throws EvalError if there was an error in evaluating the expression
     */
    public static DynObject makeDynObjectOf(String classOrExpression, TestExec ts, TestNodeInfo tni, Component owner) throws ClassNotFoundException, NoClassDefFoundError, EvalError {
        // A '(' is the only test that separates a class name from a script. "Integer" fails as
        // given and is retried as "java.lang.Integer"; if both lookups fail, the first exception
        // is rethrown so the message names the string as the caller wrote it.
        if (classOrExpression.indexOf('(') == -1) {
            Class typClass = null;
            try {
                typClass = Class.forName(classOrExpression, true, Environment.getClassLoader());
            } catch (ClassNotFoundException cne) {
                // check known java packages
                try {
                    typClass = Class.forName("java.lang." + classOrExpression, true, Environment.getClassLoader());
                } catch (ClassNotFoundException cne2) {
                    throw cne;
                }
            }
            return makeDynObjectOf(typClass, tni, owner);
        } else {
            Object o = ScriptExecHandler.executeScript(ts, classOrExpression);
            if (o == null) {
                // A script that yields null has no runtime class to inspect, so it is recorded as
                // void rather than as a null value of some type.
                return makeDynObjectFrom(Void.class, null, tni, owner);
            } else {
                DynObject d = makeDynObjectFrom(o.getClass(), o, tni, owner);
                // The expression replaces the resolved class name on purpose: anything containing
                // '(' is treated as a script by makeValueObj(String), getValueClass() and clone(),
                // so keeping the expression lets those paths re-run it instead of needing a class
                // to be loadable by name.
                d.className = classOrExpression;
                return d;
            }
        }
    }

    /**
     * This will use the default constructor if possible and build values directly
     * from simple constructors, otherwise, if tni and owner are non null, uses the value factory
     *
     * @param ofClass TBD
     * @param tni may be null
     * @param owner the chooser for choosing objects
     *
     * @return TBD
     */
    public static DynObject makeDynObjectOf(Class ofClass, TestNodeInfo tni, Component owner) {
        return makeDynObjectFrom(ofClass, null, tni, owner);
    }

    /**
     * This accepts an object as a value - it WILL construct the
     * value
     *
     * @param ofClass TBD
     * @param val TBD
     *
     * @return TBD
     */
    public static DynObject makeDynObjectFrom(Class ofClass, Object val) {
        return makeDynObjectFrom(ofClass, val, null, null);
    }

    /**
     * This accepts an object as a value - it WILL construct the
     * value
     *
     * @param ofClass TBD
     * @param val TBD
     * @param attemptToOptimizePrimitiveArrays TBD
     *
     * @return TBD
     */
    public static DynObject makeDynObjectFrom(Class ofClass, Object val, boolean attemptToOptimizePrimitiveArrays) {
        // Builds a value when val is null, but without a node and owner, so complex defaults are
        // built without the value factory.
        return _makeDynObjectFrom(ofClass, val, true, null, null, false, attemptToOptimizePrimitiveArrays);
    }

    /**
     * Makes a dyn object from the class - forwards to
     * the multiple argument version
     *
     * @param ofClass TBD
     * @param val TBD
     * @param tni TBD
     * @param owner TBD
     *
     * @return TBD
     */
    public static DynObject makeDynObjectFrom(Class ofClass, Object val, TestNodeInfo tni, Component owner) {
        return makeDynObjectFrom(ofClass, val, true, tni, owner);
    }

    /**
     * Makes a dyn object from the class - forwards to
     * the multiple argument version
     *
     * @param ofClass TBD
     * @param val TBD
     * @param makeIfNull TBD
     * @param tni TBD
     * @param owner TBD
     *
     * @return TBD
     */
    public static DynObject makeDynObjectFrom(Class ofClass, Object val, boolean makeIfNull, TestNodeInfo tni, Component owner) {
        return makeDynObjectFrom(ofClass, val, makeIfNull, tni, owner, false);
    }

    /**
     *  
     * @param ofClass class to create
     * @param val (forced) value for created object
     * @param makeIfNull whether to make value object
     * @param tni may be null for primitive object creation
     * @param owner may be null for primitive object creation
     * @param useDeaultIfPossible whether to use the default value if possible
     * @return the created object or null
     */
    public static DynObject makeDynObjectFrom(Class ofClass, Object val, boolean makeIfNull, TestNodeInfo tni, Component owner, boolean useDeaultIfPossible) {
        return _makeDynObjectFrom(ofClass, val, makeIfNull, tni, owner, useDeaultIfPossible, false);
    }

    /**
     *  
     * @param ofClass class to create
     * @param val (forced) value for created object
     * @param makeIfNull whether to make value object
     * @param tni may be null for primitive object creation
     * @param owner may be null for primitive object creation
     * @param useDeaultIfPossible whether to use the default value if possible
     * @param attemptToOptimizePrimitiveArrays TBD
     * @return the created object or null
     */
    public static DynObject _makeDynObjectFrom(Class ofClass, Object val, boolean makeIfNull, TestNodeInfo tni, Component owner, boolean useDeaultIfPossible, boolean attemptToOptimizePrimitiveArrays) {
        DynObject d = null;

        assert (ofClass != null);

        // Primitive classes are boxed before dispatch, so int goes down the simple branch as
        // Integer. If primToProper fails, ofClass stays primitive and the checks below still run
        // on it.
        boolean wasprim = ofClass.isPrimitive();

        if (wasprim) {
            try {
                ofClass = Call.primToProper(ofClass.getName());
            } catch (Exception ex) {
                String errorTxt = "Time to panic, could not construct a primitive type.";
                cat.error(errorTxt, ex);
            }
        }

        // The order of these checks decides the subclass. Void is tested before simple, and the
        // optimised byte and string arrays are only chosen when the flag is set; otherwise those
        // arrays fall through to the general ArrayObj.
        if (VoidObj.isVoid(ofClass)) {
            d = new VoidObj(ofClass, null);
        } else if (SimpleObj.isSimple(ofClass)) {
            // A primitive always gets a value even when makeIfNull is false, because a primitive
            // parameter cannot be left null. wasprim survives the boxing step above so that
            // setNull(true) can later be refused for this object.
            d = new SimpleObj(ofClass, (val == null && (makeIfNull || wasprim)) ? makeValueObj(ofClass, null) : val);
            d.setPrimitive(wasprim);
        } else if (InterfaceObj.isInterfaceObj(ofClass)) {
            // An interface cannot be instantiated, so any supplied value is dropped and only the
            // type is kept.
            d = new InterfaceObj(ofClass, null);
        } else if (attemptToOptimizePrimitiveArrays && ByteArrayObj.isByteArray(ofClass)) {
            d = new ByteArrayObj(ofClass, (val == null && makeIfNull) ? makeValueObj(ofClass, null) : val);
        } else if (attemptToOptimizePrimitiveArrays && StringArrayObj.isStringArray(ofClass)) {
            d = new StringArrayObj(ofClass, (val == null && makeIfNull) ? makeValueObj(ofClass, null) : val);
        } else if (ArrayObj.isArray(ofClass)) {
            d = new ArrayObj(ofClass, (val == null && makeIfNull) ? makeValueObj(ofClass, null) : val);
        } else {
            ComplexObj co = new ComplexObj(ofClass, val);
            if (val == null && makeIfNull) {
                // Without both a node and an owner there is no UI to ask, so a default is built
                // quietly. If that fails the object is still returned, with a null value.
                if (tni == null || owner == null) {
                    try {
                        co.setValue(ComplexObj.tryToBuildSimply(ofClass, true));
                    } catch (Throwable tw) {
                        cat.debug("We failed to build a default value for " + ofClass.getName());
                    }
                } else {
                    // This is the only path that returns null. When the value factory declines,
                    // for example when the user cancels, the caller gets no object at all instead
                    // of one with an empty value.
                    boolean did = ComplexObjValueFactory.factory(co, tni, owner, !useDeaultIfPossible);
                    if (!did) {
                        String debugTxt = "We did not construct a value object for";
                        cat.debug(debugTxt + " " + co.toString());
                        return null;
                    }
                }
            }
            d = co;
        }

        // The default text is replaced by toString() only if that call succeeds, because
        // toString() on an arbitrary value may throw.
        if (cat.isDebugEnabled()) {
            String s = ModuleCore.resources.get("autogen.dynexec.DynObject.str.8", new String[] {});

            try {
                s = d.toString();
            } catch (Exception e) {
                /* Do nothing */
            }

            cat.debug("Made DynObject - " + s);
        }

        return d;
    }

    /** no-arg constructor, used when reading from XML */
    public DynObject() {
    }

    /**
     * This is the basic constructor
     *
     * @param ofClass TBD
     * @param val TBD
     */
    protected DynObject(Class ofClass, Object val) {
        // objClass must be set before calcTypeInfo(). setValue(null) then sets useNull back to
        // true, because property mode is still off here.
        objClass = ofClass;
        className = objClass.getName();
        calcTypeInfo(objClass);
        useNull = false;
        setValue(val);
    }

    /**
     * clone constructor
     *
     * @return generated by cloning
     *
     * @throws CloneNotSupportedException TBD
     */
    public Object clone() throws CloneNotSupportedException {
        try {
            DynObject d = (DynObject) super.clone();
            // copies:
            d.className = className;
            d.interfaceOnly = interfaceOnly;
            d.isvoid = isvoid;
            d.simple = simple;
            d.array = array;
            d.primitive = primitive;
            d.composite = composite;
            d.usePropForValue = usePropForValue;
            d.propForValue = propForValue;
            d.useNull = useNull;
            // reset:
            d.objClass = null;
            d.setClassNotFound(false);
            // A clone never shares the original's value: a fresh default is rebuilt from
            // className, which re-runs the script when className is an expression. Object.clone()
            // has already copied every field, including the transient event sink, so the clone
            // notifies the same sink.
            d.value = makeValueObj(className);
            // make value instance:
            if (d.value == null && className != null && !isProxyClassName(className)) {
                try {
                    Class.forName(className, true, Environment.getClassLoader());
                } catch (ClassNotFoundException e) {
                    d.setClassNotFound(true);
                    if (cat.isDebugEnabled()) {
                        cat.warn("DynObject: class not found: " + className, e);
                    }
                }
            }

            return d;
        } catch (Exception e) {
            cat.error(ModuleLegacy.resources.get("dynexec.dynobj.badclone", new String[] {}) + " " + e.getMessage(), e);
            throw new CloneNotSupportedException(e.getMessage());
        }
    }

    /** 
     * @return Returns the flag whether this DynObject should not be used during test re-playing
     */
    public boolean isNull() {
        return useNull;
    }

    /** 
     * @param b Sets the null-flag. Also resets "usePropForValue" and value if necessary.
     * Ignores the flag if this is a primitive DynObject, because those can't be null.
     */
    public void setNull(boolean b) {
        // Only turning null on is refused for primitives; turning it off is always accepted.
        // Turning it on drops property mode first, so setValue(null) marks the object null, and
        // the sink then receives one event from setValue and another from below.
        if (primitive && b) {
            cat.debug("Primitive types cannot be null, so we ignore this request.");
        } else {
            useNull = b;
            if (b) {
                setIsPropForValue(false);
                setValue(null);
            }
            if (sink != null) {
                sink.pushEvent(EVENT_VALUECHANGED);
            }
        }
    }

    /** 
     * to test that there is a non-null value
     * @return true if this DynObject or its value is null
     */
    public boolean isValueNull() {
        return useNull || (value == null);
    }

    /** 
     * @return Returns the logical flag whether to use the {@link #getPropForValue()}-property content instead of the set value.
     */
    public boolean isPropForValue() {
        return usePropForValue;
    }

    /** 
     * @param on The logical flag whether to use the {@link #getPropForValue()}-property content instead of the set value.
     */
    public void setIsPropForValue(boolean on) {
        usePropForValue = on;
        // Enabling property mode with no name stores an empty name so callers never see null while
        // the mode is on; disabling it discards the name.
        if (on) {
            if (propForValue == null) {
                propForValue = "";
            }
            useNull = false;
        } else {
            propForValue = null;
        }
    }

    /** 
     * @return Returns the name of the property that will be used as the return value if {@link #isPropForValue()} returns <code>true</code>.
     */
    public String getPropForValue() {
        return propForValue;
    }

    /** 
     * @param propKey The name of the property to use as the return value. The name should be formatted like {propName} or {{propName}}.
     */
    public void setPropForValue(String propKey) {
        // The stripped name is stored, for example "foo" for "{{foo}}", and toDisplayString()
        // wraps it in double braces again. A null key turns property mode off and clears the name.
        propForValue = TestExec.stripKeyNotation(propKey);
        setIsPropForValue(propKey != null);
    }

    /** 
     * @return TBD
     */
    public GenericEventSink getEventSink() {
        return sink;
    }

    /** 
     * @param sink TBD
     */
    public void setEventSink(GenericEventSink sink) {
        this.sink = sink;
    }

    /**
     * @see com.obvelor.lisa.test.PropertyUser#fillAllPropertiesReferenced(java.util.Collection)
     * @param l TBD
     */
    public void fillAllPropertiesReferenced(Collection l) {
        // When property mode is on but no name has been set, the stored name is empty and is still
        // reported.
        if (isPropForValue()) {
            if (getPropForValue() != null) {
                l.add(getPropForValue());
            }
        }
    }
    
    /** @see com.obvelor.lisa.test.PropertyUser#fillAllPropertiesSet(java.util.Collection) */
    public void fillAllPropertiesSet(Collection l) {
    }

    /** a quick indicator that the object should be editable */
    public boolean isPotentiallyEditable() {
        return isSimple() || isComposite() || isArray();
    }

    /**
     * Ask this DynObject if it should be editable given its current value
     * @return TBD
     */
    public boolean isCurrentlyEditable() {
        return isPotentiallyEditable() && !isValueNull() && value != null;
    }

    /**
     * return true if the object is simple such as a string or int
     * @return TBD
     */
    public boolean isSimple() {
        return simple;
    }

    /**
     * return true if the object is an array
     * @return TBD
     */
    public boolean isArray() {
        return array;
    }

    /** if an object which was primitive was used to make this value object */
    private void setPrimitive(boolean b) {
        primitive = b;
    }

    /** if an object which was primitive was used to make this value object */
    public boolean isPrimitive() {
        return primitive;
    }

    /**
     * is the object complex (not simple, interface, array or void)?
     * @return TBD
     */
    public boolean isComposite() {
        return composite;
    }

    /**
     * @return TBD
     */
    public boolean isVoid() {
        return isvoid;
    }

    /**
     * returns true if the class this is used to represent is only an interface
     * @return TBD
     */
    public boolean isInterface() {
        return interfaceOnly;
    }

    /**
     * will generate a value object given just a string
     *
     * @param classOrExpression TBD
     *
     * @return TBD
     */
    protected static Object makeValueObj(String classOrExpression) {
        if (classOrExpression == null) {
            return null;
        }

        // Unlike makeDynObjectOf(String, ...), an unresolved class name returns null here instead
        // of throwing.
        if (classOrExpression.indexOf('(') == -1) {
            Class typClass = null;
            try {
                typClass = Class.forName(classOrExpression, true, Environment.getClassLoader());
            } catch (ClassNotFoundException e) {
                // check known java packages
                try {
                    typClass = Class.forName("java.lang." + classOrExpression, true, Environment.getClassLoader());
                } catch (ClassNotFoundException cne2) {
                    cat.debug("Required class not found: " + classOrExpression);
                    return null;
                }
            }
            return makeValueObj(typClass, null);
        }

        try {
            // The script runs against a fresh simple TestExec, not the test's own, so it cannot
            // see properties of the running test. Failures are logged and give null.
            return ScriptExecHandler.executeScript(TestExec.makeSimpleTestExec(), classOrExpression);
        } catch (Exception e) {
            cat.debug("Error executing script to make value for object", e);
            cat.debug("Script content was: " + classOrExpression);

        }
        return null;
    }

    /**
     * make a value object from the class
     *
     * @param forClass TBD
     * @param defSimpleVal string version of default value for a simple
     *
     * @return TBD
     */
    public static Object makeValueObj(Class forClass, String defSimpleVal) {
        // Strategies run in a fixed order: typed simple value, no-arg constructor, a single static
        // factory method, then a String constructor. The first non-null result wins, and null
        // means all of them failed.
        if (SimpleObj.isSimple(forClass)) {
            try {
                Object v = SimpleObj.makeTypedValueFrom(forClass, defSimpleVal);
                if (v != null) {
                    return v;
                }
                cat.debug("makeTypedValueFrom() didn't give us one so we're going to try a generic pattern");
            } catch (Throwable e) {
                cat.info("Problem in making a simple value object: " + e.getMessage(), e);
            }
        }

        Constructor toNew = null;
        Object dummy = null;
        // The no-arg constructor is tried only when no default text was given; with text, the
        // String constructor below is the one that can use it.
        if (defSimpleVal == null) {
            try {
                toNew = forClass.getConstructor();
                dummy = toNew.newInstance();
            } catch (Throwable tw) {
            }
        }

        if (dummy == null) {
            Method[] methods = StaticCtor.getStaticConstructorMethods(forClass, true);
            // A factory method is used only when it is the single candidate, so a choice between
            // several is never guessed. This step ignores defSimpleVal.
            if (methods.length == 1) {
                try {
                    // The factory takes no arguments, and a static method is invoked with a null
                    // target.
                    dummy = methods[0].invoke(null, (Object[]) null);
                } catch (IllegalAccessException e) {
                    cat.debug("Couldn't create dummy object.", e);
                } catch (InvocationTargetException e) {
                    cat.debug("Couldn't create dummy object.", e);
                }
            }
        }
        if (dummy == null) {
            try {
                Class[] paramClasses = new Class[1];
                paramClasses[0] = String.class;
                toNew = forClass.getConstructor(paramClasses);
                Object[] params = new Object[1];
                if (defSimpleVal != null) {
                    params[0] = defSimpleVal;
                } else {
                    // With no default text the String constructor receives an empty string.
                    params[0] = new String();
                }
                try {
                    dummy = toNew.newInstance(params);
                } catch (java.lang.reflect.InvocationTargetException ex) {
                    // Only a NumberFormatException triggers the retry, and it retries with "0".
                    // new Integer("") throws it, while new Integer("0") yields 0. Any other
                    // exception thrown by the constructor leaves dummy null without a log entry.
                    if (ex.getTargetException() instanceof java.lang.NumberFormatException) {
                        params[0] = new String("0");
                        dummy = toNew.newInstance(params);
                    }
                }
            } catch (IllegalAccessException e) {
                cat.debug(e.toString());
            } catch (NoSuchMethodException e) {
                cat.debug(e.toString());
            } catch (InvocationTargetException e) {
                cat.debug(e.toString());
            } catch (InstantiationException e) {
                cat.debug(e.toString());
            }
        }
        return dummy;
    }

    /**
     * returns the class if already known, either directly or from the value
     * @return TBD
     */
    protected Class getValueClassLazy() {
        // Never loads a class; only the cached class or the runtime class of the value is used.
        if (objClass != null) {
            return objClass;
        }

        if (value != null) {
            return value.getClass();
        }
        return null;
    }

    /**
     * returns the class - if necessary from loading a value
     * or figuring what the value should be
     *
     * @return TBD
     *
     * @throws ClassNotFoundException TBD
     */
    public Class getValueClass() throws ClassNotFoundException {
        Class tmp = getValueClassLazy();
        if (tmp != null) {
            return tmp;
        }

        // The not-found flag is cleared before each load, so it reflects only the latest attempt.
        // Proxy names are not flagged. A loaded class is cached in objClass, so later calls skip
        // the lookup.
        if (className != null) {
            setClassNotFound(false);
            if (className.indexOf('(') == -1) {
                try {
                    objClass = Class.forName(className, true, Environment.getClassLoader());
                } catch (ClassNotFoundException e) {
                    if (isProxyClassName(className)) {
                        cat.debug("Could not find class, likely a generated class so don't worry: " + className);
                    } else {
                        setClassNotFound(true);
                        if (cat.isDebugEnabled()) {
                            cat.warn("DynObject: " + ModuleLegacy.resources.get("dynexec.dynobj.classnotfound1", new String[] {}) + " " + className + " " + ModuleLegacy.resources.get("dynexec.dynobj.classnotfound2", new String[] {}) + " " + e.getMessage(), e);
                        }
                    }
                }
            } else {
                try {
                    // For an expression the class is taken from the value the script returns.
                    objClass = ScriptExecHandler.executeScript(TestExec.makeSimpleTestExec(), className).getClass();
                } catch (EvalError e) {
                    cat.warn("DynObject: Could not build class from expression: " + className);
                }
            }
        }
        return objClass;
    }

    /**
     * returns the class name of the object
     *
     * @return TBD
     * @throws ClassNotFoundException TBD
     */
    public String getClassName() throws ClassNotFoundException {
        if (className == null) {
            // Filled lazily from the value class and cached.
            className = getValueClass().getName();
        }
        return className;
    }

    /**
     * gets the actual value of the object
     *
     * @return TBD
     *
     * @throws DynExecEx TBD
     */
    public Object getValue() throws DynExecEx {
        return value;
    }

    /**
     * establish our type.
     *
     * @param c TBD
     */
    private void calcTypeInfo(Class c) {
        isvoid = VoidObj.isVoid(c);
        if (!isvoid) {
            simple = SimpleObj.isSimple(c);
        } else {
            simple = false;
        }

        interfaceOnly = InterfaceObj.isInterfaceObj(c);
        array = c.isArray();
        // Composite is the complement of the other kinds, so exactly one of void, simple,
        // interface, array or composite describes a class, except that an interface may also count
        // as simple or array if those checks accept it.
        composite = !simple && !interfaceOnly && !array && !isvoid;
    }

    /** set the value and notify the event sink */
    public void setValue(Object val) {
        value = val;
        if (val != null) {
            objClass = val.getClass();
            // className is only filled when empty, so a script expression or a name set earlier is
            // never replaced by the value's runtime class.
            if (StrUtil.isEmpty(className)) {
                className = objClass.getName();
            }
            useNull = false;
        } else {
            // In property mode a null value does not mark the object null, so the property binding
            // is kept.
            if (!usePropForValue) {
                useNull = true;
            }
        }
        // The event fires on every call, even when the value is unchanged.
        if (sink != null) {
            sink.pushEvent(EVENT_VALUECHANGED);
        }
    }

    /**
     * let us know the appropriate TestExec that this
     * DynObject is used in so we can setup
     * dependancies between steps.
     * No-op unless sub-classed
     * @param ts TBD
     */
    public void notifyValueChanged(TestExec ts) {
    }

    /**
     * will raise an error unless sub-classed
     *
     * @return TBD
     *
     * @throws DynExecEx TBD
     */
    public List<Call> getCalls() throws DynExecEx {
        // Only subclasses that track method calls support these.
        throw new DynExecEx(ModuleLegacy.resources.get("dynexec.dynobj.notsupported", new String[] {}), null);
    }

    /**
     * will raise an error unless sub-classed
     *
     * @param call TBD
     *
     * @throws DynExecEx TBD
     */
    public void addCall(Call call) throws DynExecEx {
        throw new DynExecEx(ModuleLegacy.resources.get("dynexec.dynobj.notsupported", new String[] {}), null);
    }

    /** get available calls to make - will raise an error unless sub-classed */
    public Callable[] getAvailableCalls() throws DynExecEx {
        throw new DynExecEx(ModuleLegacy.resources.get("dynexec.dynobj.notsupported", new String[] {}), null);
    }

    /** find a call by name and parameter types - will raise an error unless sub-classed */
    public Callable findCall(String methodName, Class[] params) throws DynExecEx {
        throw new DynExecEx(ModuleLegacy.resources.get("dynexec.dynobj.notsupported", new String[] {}), null);
    }

    /**
     * reset all calls
     * No-op unless sub-classed
     */
    public void resetAllCalls() {
    }

    /** 
     * 
     * @return human readable string
     */
    public String toDisplayString() {
        // An unloadable class is shown by name without touching the value.
        if (isClassNotFound()) {
            return ModuleCore.resources.get("autogen.dynexec.callparamtree.DTOTreeModel.str.1", new String[] {className});
        }

        Class clz = objClass;
        if (clz == null) {
            try {
                clz = getValueClass();
            } catch (ClassNotFoundException e) {
                cat.debug("Problem loading value class: " + e.getMessage(), e);
                // Void stands in only so that a display name can still be built.
                clz = Void.class;
            }
        }
        StringBuilder buf = new StringBuilder(JavaDocUtils.getNiceClassName(clz));

        if (isPropForValue()) {
            buf.append(ModuleCore.resources.get("autogen.dynexec.DynObject.str.10", new String[] {(propForValue == null ? ModuleCore.resources.get("autogen.dynexec.DynObject.str.9", new String[] {}) : "{{" + propForValue + "}}")}));
        } else {
            if (value != null && !isNull()) {
                String vs = null;
                try {
                    vs = value.toString();
                    // Long values are cut to their first 128 characters, so a 300-character value
                    // shows 128.
                    if (vs != null && vs.length() > 128) {
                        vs = vs.substring(0, 128);
                    }
                } catch (Throwable tw) {
                    vs = ModuleLegacy.resources.get("dynexec.dynobj.exthrown", new String[] {});
                }
                buf.append(" ").append(ModuleLegacy.resources.get("dynexec.dynobj.valequals", new String[] {})).append(vs);
            } else {
                buf.append(" ").append(ModuleLegacy.resources.get("dynexec.dynobj.isnull", new String[] {}));
            }
        }

        return buf.toString();
    }

    /**
     * a debug string
     * @return TBD
     */
    @NonNls public String toString() {
        String valueClass = "unknown";

        // Uses only the cached class, so building the debug string never loads a class.
        if (objClass != null) {
            valueClass = JavaDocUtils.getNiceClassName(objClass);
        }

        StringBuilder buf = new StringBuilder(" SerialNum=").append(serialNum).append(", of class ").append(valueClass).append(" simple=").append(simple).append(" iscomp=").append(composite).append(" array=").append(array);

        if (isPropForValue()) {
            buf.append(" prop=").append(getPropForValue());
        }

        // Interface objects hold no value, so none is printed for them.
        if (!(this instanceof InterfaceObj)) {
            try {
                if (getValue() != null) {
                    String vs = null;
                    try {
                        vs = getValue().toString();
                    } catch (Throwable tw) {
                        vs = "[Exception thrown on .toString()]";
                    }
                    buf.append(" value=").append(vs);
                } else {
                    buf.append(" value is null");
                }
            } catch (Exception ex) {
                buf.append(" Error getting value:").append(ex.toString());
            }
        }

        return buf.toString();
    }

    /**
     * Gather any internal stepConnections in this DynObject and its internals tracked by the stepConnections set.
     *
     * @param step       step name containing this object.
     * @param stepConnections partial set of StepConnections.
     */
    public void gatherStepConnections(String step, Collection<StepConnection> stepConnections) {
    }

    /**
     * Notify all sub-objects that the names of steps have changed and have any step references in objects that have
     * the name changed been corrected.
     * @param connection The step connection with info about the task to correct the step name.
     * @param newTargetStep The new step name
     * @return <code>true</code> if a change has been done, <code>false</code> otherwise.
     */
    public boolean stepReferenceChanged(StepConnection connection, String newTargetStep) {
        return false;
    }

    /**
     * Notify all sub-objects that a target step name has changed.
     * @param oldName Old name of the target step.
     * @param newName New name of the target step.
     */
    public void stepNameChanged(String oldName, String newName) {
    }

    /**
     * Write out this object as XML
     */
    public final void writeXML(PrintWriter ps) {
        // header
        XMLUtils.streamOpenTag(ps, DYNOBJECT_TAG);
        // The concrete subclass name is written first so the reader knows which class to
        // instantiate. The tag names are shared with readDynObject(), and changing any of them
        // stops existing files from being read.
        XMLUtils.streamTagAndChild(ps, DYNOBJECT_TYPE_TAG, this.getClass().getName());

        XMLUtils.streamTagAndChild(ps, SERIALNUM_TAG, new Integer(serialNum).toString());
        XMLUtils.streamTagAndChild(ps, ISARRAY_TAG, new Boolean(array).toString());
        XMLUtils.streamTagAndChild(ps, CLASSNAME_TAG, className);
        XMLUtils.streamTagAndChild(ps, ISCOMPLEX_TAG, new Boolean(composite).toString());
        XMLUtils.streamTagAndChild(ps, ISINTERFACE_TAG, new Boolean(interfaceOnly).toString());
        XMLUtils.streamTagAndChild(ps, ISNULL_TAG, new Boolean(useNull).toString());
        XMLUtils.streamTagAndChild(ps, ISVOID_TAG, new Boolean(isvoid).toString());
        XMLUtils.streamTagAndChild(ps, ISSIMPLE_TAG, new Boolean(simple).toString());
        XMLUtils.streamTagAndChild(ps, USEPROPFORVALUE_TAG, new Boolean(usePropForValue).toString());
        // The property name is written even when property mode is off.
        XMLUtils.streamTagAndChild(ps, PROPFORVALUE_TAG, propForValue);

        writeSubAttributes(ps);
        XMLUtils.streamCloseTag(ps, DYNOBJECT_TAG);
    }

    /**
     * sub-classes should override this to write their state out as XML
     * @param ps TBD
     */
    abstract protected void writeSubAttributes(PrintWriter ps);

    /**
     * sub-classes should override this to read their state in
     * @param dynEl TBD
     *
     * @throws DynExecEx TBD
     */
    abstract protected void readSubAttributes(Element dynEl) throws DynExecEx;

    /**
     * Rebuild the call state for this DynObject - all of the calls
     * must be valid and must not have any nested DTOs which have method
     * calls - in other words all of the DynObject bearing Call's must still
     * be valid.
     * <p>
     * This will force our actual object to be built
     *
     * @param ts TBD
     * @param useDefault TBD
     *
     * @throws DynExecEx TBD
     */
    public abstract void reconstitute(TestExec ts, boolean useDefault) throws DynExecEx;

    /**
     * Rebuild the call state for this DynObject - all of the calls
     * must be valid and must not have any nested DTOs which have method
     * calls - in other words all of the DynObject bearing Call's must still
     * be valid.
     * <p>
     * This will force our actual object to be built
     *
     * @param ts TBD
     *
     * @throws DynExecEx TBD
     */
    public abstract void reconstitute(TestExec ts) throws DynExecEx;

    /**
     *
     * @param compact whether a compact editor is wanted
     * @return the editor for this object; by default one that does not allow editing
     */
    public DynObjectEditorBase getSwingEditor(boolean compact) {
        // Subclasses that allow editing override this.
        return new NoEditDynObjEditor();
    }

    /**
     * read the DynObject
     * @param dynEl TBD
     *
     * @return TBD
     *
     * @throws DynExecEx TBD
     */
    public static DynObject readDynObject(Element dynEl) throws DynExecEx {
        return readDynObject(dynEl, null);
    }

    /**
     * read the DynObject
     * @param dynEl TBD
     * @param newValueObj TBD
     *
     * @return TBD
     *
     * @throws DynExecEx TBD
     */
    public static DynObject readDynObject(Element dynEl, Object newValueObj) throws DynExecEx {
        return readDynObject(dynEl, newValueObj, true);
    }

    /**
     * read the DynObject
     * @param dynEl TBD
     * @param newValueObj TBD
     * @param initValue TBD
     *
     * @return TBD
     *
     * @throws DynExecEx TBD
     */
    public static DynObject readDynObject(Element dynEl, Object newValueObj, boolean initValue) throws DynExecEx {
        if (cat.isDebugEnabled()) {
            cat.debug("(readDynObject) newValueObj=" + newValueObj);
        }
        try {
            String cls = XMLUtils.findChildGetItsText(dynEl, DYNOBJECT_TYPE_TAG);
            // The type tag holds the concrete subclass name, and Class.newInstance() needs a
            // public no-arg constructor, so every subclass must provide one.
            DynObject d = (DynObject) Class.forName(cls, true, Environment.getClassLoader()).newInstance();
            // The default passed for a missing serial number is -1. The primitive flag is neither
            // written nor read, so an object read back reports isPrimitive() false and accepts
            // setNull(true).
            d.serialNum = getInt(XMLUtils.findChildGetItsText(dynEl, SERIALNUM_TAG));
            d.array = getBool(XMLUtils.findChildGetItsText(dynEl, ISARRAY_TAG));
            d.className = XMLUtils.findChildGetItsText(dynEl, CLASSNAME_TAG);
            d.composite = getBool(XMLUtils.findChildGetItsText(dynEl, ISCOMPLEX_TAG));
            d.interfaceOnly = getBool(XMLUtils.findChildGetItsText(dynEl, ISINTERFACE_TAG));
            d.useNull = getBool(XMLUtils.findChildGetItsText(dynEl, ISNULL_TAG));
            d.isvoid = getBool(XMLUtils.findChildGetItsText(dynEl, ISVOID_TAG));
            d.simple = getBool(XMLUtils.findChildGetItsText(dynEl, ISSIMPLE_TAG));
            d.usePropForValue = getBool(XMLUtils.findChildGetItsText(dynEl, USEPROPFORVALUE_TAG));
            d.propForValue = XMLUtils.findChildGetItsText(dynEl, PROPFORVALUE_TAG);

            if (cat.isDebugEnabled()) {
                cat.debug("(readDynObject) newValueObj=" + newValueObj);
                cat.debug("(readDynObject) className=" + d.className);
                cat.debug("(readDynObject) useNull=" + d.useNull);
                cat.debug("(readDynObject) initValue=" + initValue);
            }

            // Property mode wins over a stored null flag, so an object bound to a property is
            // always rebuilt.
            if (d.usePropForValue) {
                d.useNull = false;
            }
            // Sub-attributes are read before rebuildObj() so that subclass state is in place when
            // the value is built. Skipping initValue, or a stored null, leaves the value unset.
            d.readSubAttributes(dynEl);
            if (initValue && !d.useNull) {
                d.rebuildObj(newValueObj);
            }

            return d;
        } catch (DynExecEx dex) {
            throw dex;
        } catch (Throwable ex) {
            String msg = ModuleLegacy.resources.get("dynexec.dynobj.badread", new String[] {}) + " " + ex.getMessage();
            cat.error(msg, ex);
            throw new DynExecEx(msg, ex);
        }
    }

    /**
     * @param newValueObj value to use for rebuild
     * @throws DynExecEx when there is an issue rebuilding the object
     */
    protected void rebuildObj(Object newValueObj) throws DynExecEx {
        if (cat.isDebugEnabled()) {
            cat.debug("(rebuildObj) newValueObj=" + newValueObj);
        }
        try {
            // Simple objects are left as read. Interfaces only get their class loaded, because no
            // instance can be made of them.
            if (!isSimple()) {
                if (isInterface()) {
                    setClassNotFound(false);
                    try {
                        objClass = Class.forName(className, true, Environment.getClassLoader());
                    } catch (ClassNotFoundException e) {
                        setClassNotFound(true);
                        if (cat.isDebugEnabled()) {
                            cat.warn("DynObject: class not found: " + className, e);
                        }
                    }
                } else {
                    // A value supplied by the caller takes priority over building a default from
                    // className.
                    if (newValueObj != null) {
                        value = newValueObj;
                        objClass = value.getClass();
                    } else {
                        setClassNotFound(false);
                        value = makeValueObj(className);
                        // As in clone(), a failed build is only flagged as not found when the
                        // class itself cannot be loaded and the name is not a generated proxy
                        // name.
                        if (value == null && className != null && !isProxyClassName(className)) {
                            try {
                                Class.forName(className, true, Environment.getClassLoader());
                            } catch (ClassNotFoundException e) {
                                setClassNotFound(true);
                                if (cat.isDebugEnabled()) {
                                    cat.warn("DynObject: class not found: " + className, e);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while rebuilding is reported as a DynExecEx, with the original exception
            // as its cause.
            throw new DynExecEx(ModuleLegacy.resources.get("dynexec.dynobj.serialbuilderror", new String[] {}), ex);
        }
    }

    /**
     * extract an int
     *
     * @param o TBD
     *
     * @return TBD
     */
    private static int getInt(Object o) {
        return TestExec.convertStateInt(o, -1);
    }

    /**
     * extract a boolean
     *
     * @param o TBD
     *
     * @return TBD
     */
    private static boolean getBool(Object o) {
        // A missing or unreadable flag reads as false.
        return TestExec.convertStateBoolean(o, false);
    }

    /** 
     * @param args TBD
     */
    @NonNls public static void main(String[] args) {
        try {
            PrintStream out = System.out;
            Utilities.debugRunSetup();

            // Demo: wraps existing values first, then builds fresh ones from classes alone.
            Object[] objects = {new TPSimple(), new String("SimpleOldMe"), new Integer(101), new TPComplex()};

            for (int i = 0; i < objects.length; i++) {
                DynObject d = makeDynObjectFrom(objects[i].getClass(), objects[i]);
                out.println(d.toString());
                out.println();
            }

            Class[] classes = {TPSimple.class, String.class, Integer.class, TPComplex.class, List.class};

            out.println();
            out.println();

            for (int i = 0; i < classes.length; i++) {
                DynObject d = makeDynObjectOf(classes[i]);
                out.println(d.toString());
            }
        } catch (Throwable tw) {
            tw.printStackTrace();
        }
    }

    /**
     * try to explain a problem - this is kind of unfriendly as there is
     * a lot that can go wrong
     *
     * @param ex the thrown exception
     *
     * @return a better string for the exception
     */
    public static String explainException(Throwable ex) {
        Throwable c1 = ex;
        Throwable c2 = ex;

        // try to use any traceback exceptions if they exist
        if (com.obvelor.util.Utilities.isJVMVersion14Plus() && ex.getCause() != null) {
            c1 = ex.getCause();
            if (c1.getCause() != null) {
                c2 = c1.getCause();
            }
        }

        // A DynExecEx already carries a message meant for display, so it is returned as is.
        if (ex instanceof DynExecEx) {
            return ex.getMessage();
        }
        // Order matters: class-not-found is reported before any Error. NoClassDefFoundError is an
        // Error, so it gets the class-error text, not the not-found text.
        if (ex instanceof java.lang.ClassNotFoundException || c1 instanceof java.lang.ClassNotFoundException || c2 instanceof java.lang.ClassNotFoundException) {
            return ModuleLegacy.resources.get("dynexec.dynobj.ex.cnf", new String[] {});
        } else if (ex instanceof Error || c1 instanceof Error || c2 instanceof Error) {
            return ModuleLegacy.resources.get("dynexec.dynobj.ex.classerror", new String[] {});
        } else if (ex instanceof InvocationTargetException || c1 instanceof InvocationTargetException || c2 instanceof InvocationTargetException) {
            return ModuleLegacy.resources.get("dynexec.dynobj.ex.callex", new String[] {});
        } else {
            return ModuleLegacy.resources.get("dynexec.dynobj.ex.notsure", new String[] {});
        }
    }


    /**
     * @return true if this DynObject was not retrieved by {@link Class#forName(String)}.
     */
    public boolean isClassNotFound() {
        return classNotFound;
    }

    /**
     * @param classNotFound flag whether this DynObject was not retrieved by {@link Class#forName(String)}.
     */
    public void setClassNotFound(boolean classNotFound) {
        this.classNotFound = classNotFound;
    }

    /**
     * @param className The class name to investigate
     * @return <code>true</code> if the class is a proxy class - otherwise <code>false</code>
     */
    @NonNls
    public static boolean isProxyClassName(String className) {
        // Only the simple name is tested for the prefix. "a.b.$Proxy12" and "x.Foo_WLStub" match,
        // while "x.Foo$Inner" does not, because its simple name "Foo$Inner" does not start with
        // "$".
        return className != null && ((className.contains(".") ? className.substring(className.lastIndexOf(".") + 1) : className).startsWith(PROXY_CLASS_NAME_PREFIX)||className.endsWith("_WLStub"));
    }

}
