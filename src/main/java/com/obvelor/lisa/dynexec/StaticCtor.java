package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.javadoc.MethodDoc;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class StaticCtor implements Serializable, Cloneable, CallCtorCommon, Callable {

    private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils.getModuleHelper(WSXMLHelper2.class);
    private static final long serialVersionUID = 4572769896415907470L;
    private static final Logger logger = Logger.getLogger(StaticCtor.class);

    private static final String STATIC_CTOR_TAG = "StaticCtor";
    private static final String TARGET_CLASS_NAME_TAG = "targetClassName";
    private static final String IS_CALL_MADE_TAG = "isCallMade";
    private static final String METHOD_NAME_TAG = "methodName";
    private static final String ACTUAL_METHOD_RETURN_CLASS_NAME_TAG = "actualMethodReturnClassName";
    private static final String ACTUAL_METHOD_PARAM_CLASS_NAME_TAG = "actualMethodParamClassName";
    private static final String METHOD_PARAM_CLASS_NAME_TAG = "methodParamClassName";
    private static final String METHOD_PARAM_TAG = "methodParam";
    private static final String FIELD_NAME_TAG = "fieldName";
    private static final String ACTUAL_FIELD_CLASS_NAME_TAG = "actualFieldClassName";

    /** The name of the target class, to keep around if the class is unavailable. */
    private String targetClassName;

    /**
     * The name of the method to call to build the <code>ComplexObj</code>, or <code>null</code> if we're getting the
     * value from a field.
     *
     * @see #isStaticMethod
     */
    private String methodName;

    /** The fully-qualified names of the actual parameter types. */
    private String[] actualMethodParameterClassNames;

    /** The actual return class, to keep around if the class is unavailable. */
    private String actualMethodReturnClassName;

    /** The <code>DynObject</code>s to use as our parameters. */
    private DynObject[] methodParameters;

    /** The fully-qualified names of the parameter types, with primitive types replaced by their wrapper classes. */
    private String[] methodParameterClassNames;

    /**
     * The name of the field to access to get the <code>ComplexObj</code>, or <code>null</code> if we're calling
     * a method.
     *
     * @see #isStaticMethod
     */
    private String fieldName;

    /** The actual field class, to keep around if the class is unavailable. */
    private String actualFieldClassName;

    /** Currently always 1. */
    private int version = 1;

    /** Our target class. */
    private transient Class targetClass;

    /** The <code>ComplexObj</code> we use to store the <code>StaticCtor</code>'s value. */
    private transient ComplexObj targetComplexObj;

    /** The object returned when we were executed; may be <code>null</code>. */
    private transient Object executeResult;

    /** If our Ctor threw an exception, this is it; otherwise <code>null</code>. */
    private transient InvocationEx invocationException;

    /** The event sink we're using. */
    private transient GenericEventSink sink;

    /** The actual parameter classes. */
    private transient Class[] actualMethodParameterClasses;

    /** The parameter classes, with primitive types replaced by their wrapper classes. */
    private transient Class[] methodParameterClasses;

    /** Our doc info, if we have it. */
    private transient MethodDoc methodDoc;

    /** Whether the static ctor has been called yet; set true the first time we're executed. */
    private boolean callMade;

    /**
     * A regular expression to identify Java 5 enumerated types of the form <code>value<i>N</i></code>, where <i>N</i>
     * is a positive number.
     */
    @NonNls
    private static Pattern VALUE_ENUM_PATTERN = Pattern.compile("value([1-9]\\d*)");

    /**
     * A regular expression to identify Java 5 enumerated types that use an underscore to separate the type name from the
     * value.
     */
    @NonNls
    private static Pattern UNDERSCORE_ENUM_PATTERN = Pattern.compile(".*_.*");

    // For XML deserialization.
    private StaticCtor() {
    }

    //
    // === Public ===
    //

    /**
     * Construct for static ctor method.
     *
     * @param targetComplexObj his value is the one to be constructed by this method-based static ctor.
     * @param m                the class method to be called to build the complex obj val. Must be static and public.
     */
    public StaticCtor(ComplexObj targetComplexObj, Method m) {
        if (targetComplexObj == null) {
            throw new NullPointerException("targetComplexObj");
        }
        if (m == null) {
            throw new NullPointerException("method");
        }

        try {
            targetClass = targetComplexObj.getValueClass();
            targetClassName = targetClass.getName();
        } catch (ClassNotFoundException tw) {
            logger.error("An unexpected exception occurred.", tw);
            throw new RuntimeException(tw);
        }

        // The method's return type must be the target class or a subtype of it, so the result can
        // be stored as the target's value.
        if (!targetClass.isAssignableFrom(m.getReturnType())) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.dynexec.StaticCtor.str.4", targetClass.getName(), m.getReturnType().getName()));
        }

        int modifiers = m.getModifiers();
        // Both static and public are required, because execution invokes with a null receiver and
        // looks the method up with getMethod.
        if (!(Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers))) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.dynexec.StaticCtor.str.5"));
        }

        this.targetComplexObj = targetComplexObj;
        methodName = m.getName();

        // initialize info about parameter types
        actualMethodParameterClasses = m.getParameterTypes();
        actualMethodParameterClassNames = Ctor.getTypeNames(m.getParameterTypes());
        actualMethodReturnClassName = m.getReturnType().getName();

        // All parameter slots start empty, one per declared parameter; setParameter fills them.
        methodParameters = new DynObject[actualMethodParameterClasses.length];
        try {
            // If this conversion fails, methodParameterClasses stays null and the getTypeNames
            // call below receives null.
            methodParameterClasses = Ctor.primitiveTypeToWrapperClass(m.getParameterTypes());
        } catch (ClassNotFoundException tw) {
            logger.error("An unexpected exception occurred.", tw);
        }
        methodParameterClassNames = Ctor.getTypeNames(methodParameterClasses);
    }

    /**
     * Construct using a public static field.
     *
     * @param targetComplexObj his value is the one to be constructed by this field-based static ctor.
     * @param f                the class field to be read to build the complex obj val. Must be static and public.
     */
    public StaticCtor(ComplexObj targetComplexObj, Field f) {
        if (targetComplexObj == null) {
            throw new NullPointerException("targetComplexObj");
        }
        if (f == null) {
            throw new NullPointerException("field");
        }

        try {
            targetClass = targetComplexObj.getValueClass();
            targetClassName = targetClass.getName();
        } catch (ClassNotFoundException tw) {
            logger.error("An unexpected exception occurred.", tw);
            throw new RuntimeException(tw);
        }

        // The field's declared type must be assignable to the target class, the same rule as the
        // method constructor.
        if (!targetClass.isAssignableFrom(f.getType())) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.dynexec.StaticCtor.str.4", targetClass.getName(), f.getType().getName()));
        }

        int modifiers = f.getModifiers();
        if (!(Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers))) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.dynexec.StaticCtor.str.5"));
        }

        this.targetComplexObj = targetComplexObj;
        // Setting only fieldName keeps methodName null, which is what makes isStaticMethod report
        // field mode.
        fieldName = f.getName();

        actualFieldClassName = f.getType().getName();
    }

    private boolean isStaticMethod() {
        // Mode is decided solely by whether methodName is set; methodName and fieldName are never
        // both set by the constructors.
        return methodName != null;
    }

    /**
     * Return a new instance of this object.
     *
     * @see CallCtorCommon#makeExecutableCall
     */
    public CallCtorCommon makeExecutableCall() throws DynExecEx {
        try {
            return (CallCtorCommon) clone();
        } catch (CloneNotSupportedException cnse) {
            throw new RuntimeException(cnse);
        }
    }

    /** @see Object#clone */
    public Object clone() throws CloneNotSupportedException {
        StaticCtor clone = (StaticCtor) super.clone();
        // The clone shares the parameter array and transient state through a shallow copy. Only
        // the callMade flag is reset, so the copy executes afresh.
        clone.callMade = false;

        if (logger.isDebugEnabled()) {
            logger.debug("Clone made for " + toString());
        }

        return clone;
    }

    /** @see CallCtorCommon#didCallThrowEx */
    public boolean didCallThrowEx() {
        return invocationException != null;
    }

    /** @see CallCtorCommon#execute */
    public void execute(TestExec te) throws DynExecEx {
        execute(te, false);
    }

    public void execute(TestExec te, boolean reset) throws DynExecEx {
        // Execution runs at most once per instance until callMade is cleared, by clone,
        // readStaticCtor, setIsCallMade or a failed invocation.
        if (callMade) {
            logger.debug("ctor already called, skipping on " + toString());
            return;
        }

        logger.debug("Calling ctor on " + toString());

        // Reconstitute our parameters first.
        if (methodParameters != null) {
            for (int i = 0; i < methodParameters.length; i++) {
                DynObject methodParameter = methodParameters[i];
                if (methodParameter != null) {
                    methodParameter.reconstitute(te, reset);
                }
            }
        }

        executeResult = execute(true, te);
        // The result, which may be null after a target exception, is pushed into the target object
        // before any event fires.
        targetComplexObj.setValue(executeResult);
        if (sink != null) {
            sink.pushEvent("Call.ctorInvoked");
        }

        // Force a value-changed event.
        if (te != null) {
            targetComplexObj.notifyValueChanged(te);
        }
    }

    /**
     * Get the object resulting from our execution, if any. Will not be available until after we've been executed.
     *
     * @return the result; may be <code>null</code>
     */
    public Object getExecuteResult() {
        return executeResult;
    }

    private Method getMethod() throws NoSuchMethodException {
        // The lookup uses the exact declared parameter types, not the wrapper-converted ones, so
        // primitive signatures resolve.
        return targetClass.getMethod(methodName, actualMethodParameterClasses);
    }

    public static Object invokeMethod(Object target, String method, Class[] methodParams, Object[] args) {
        if (target == null) {
            return null;
        }
        if (method == null) {
            return null;
        }

        Object ret;
        // A null return counts as a miss, so the name is tried again only where shortening changes
        // it; a method that returned null or is void is not invoked a second time.
        ret = invokeMethodAux(target, method, methodParams, args);
        if (ret != null) {
            return ret;
        }

        // Second attempt uses the name after the last dot. For example, "a.b.Foo.bar(int)" becomes
        // "bar(int)".
        if (method.lastIndexOf('.') > -1) {
            method = method.substring(method.lastIndexOf('.') + 1);

            ret = invokeMethodAux(target, method, methodParams, args);
            if (ret != null) {
                return ret;
            }
        }

        // Third attempt drops the parameter list. For example, "bar(int)" becomes "bar".
        if (method.indexOf("(") > -1) {
            method = method.substring(0, method.indexOf("("));

            ret = invokeMethodAux(target, method, methodParams, args);
            if (ret != null) {
                return ret;
            }
        }

        return null;
    }

    private static Object invokeMethodAux(Object target, String method, Class[] methodParams, Object[] args) {
        try {
            // A Class target means a static call or read on that class. Any other object is
            // treated as the receiver and its runtime class is searched.
            Class targetClass = (target instanceof Class) ? (Class) target : target.getClass();
            Method meth = targetClass.getMethod(method, methodParams);
            return meth.invoke(target, args);
        } catch (NoSuchMethodException noSuchMethod) {
            logger.debug("No such method: " + noSuchMethod.toString());
        } catch (IllegalAccessException nsf) {
            logger.debug("Illegal access: " + nsf.toString());
        } catch (InvocationTargetException nsf) {
            logger.debug("Couldn't invoke method: " + nsf.toString());
        }
        return null;
    }

    public static Object getField(Object target, String field) {
        if (target == null) {
            return null;
        }
        if (field == null) {
            return null;
        }

        Object ret;
        ret = getFieldAux(target, field);
        if (ret != null) {
            return ret;
        }

        // A qualified name such as "pkg.Type.FIELD" is retried as "FIELD". A field whose value is
        // null is reported the same as a missing field.
        if (field.lastIndexOf('.') > -1) {
            field = field.substring(field.lastIndexOf('.') + 1);
        }

        ret = getFieldAux(target, field);
        if (ret != null) {
            return ret;
        }

        return null;
    }

    private static Object getFieldAux(Object target, String field) {
        Class targetClass = (target instanceof Class) ? (Class) target : target.getClass();
        try {
            Field fi = targetClass.getField(field);
            return fi.get(target);
        } catch (NoSuchFieldException nsf) {
            logger.debug("No such field: " + nsf.toString());
        } catch (IllegalAccessException nsf) {
            logger.debug("Illegal access: " + nsf.toString());
        }
        return null;
    }

    private Object execute(boolean needResult, TestExec te) throws DynExecEx {
        Object[] argobjs = new Object[0];
        Method m = null;
        Field f = null;
        Object obj = null;

        // First build the parameters.
        try {
            if (isStaticMethod()) {
                // Field mode keeps the empty argument array, which is only used in the debug log.
                argobjs = Call.makeObjectArray(te, actualMethodParameterClasses, methodParameters, needResult);
            }
            // for static fields, there will be no parameters.
        } catch (Throwable tw) {
            throw new DynExecEx(ModuleLegacy.resources.get("dynexec.ctor.badbuildparams"), tw);
        }
        // find the method/field
        try {
            if (isStaticMethod()) {
                m = getMethod();
            } else {
                f = targetClass.getField(fieldName);
            }
        } catch (Throwable tw) {
            // A missing method has no field name to fall back on.
            if (fieldName == null) {
                throw new DynExecEx(ModuleLegacy.resources.get("dynexec.ctor.badfindctor"), tw);
            }
            // Handle Java 5.0 enumerated types.
            Matcher m1 = VALUE_ENUM_PATTERN.matcher(fieldName);
            if (!m1.matches()) {
                // Check for a field name containing an underscore.
                Matcher m2 = UNDERSCORE_ENUM_PATTERN.matcher(fieldName);
                // Only names containing an underscore are tried against the converted string
                // constants; any other name ends with badfindctor.
                if (m2.matches()) {
                    Field declaredFields[] = targetClass.getFields();
                    // Look for a static string field whose converted enum value matches the field name,
                    // then for the enum field whose value is that string.
                    for (Field field : declaredFields) {
                        // Only String-typed public fields are candidates. Each one's static value
                        // is converted and compared with the stored field name.
                        if (field.getType() == String.class) {
                            try {
                                String value = (String) field.get(null);
                                String corrected = (String) WSXML_HELPER2.convertJavaEnumType(value, true);
                                if (corrected.equals(fieldName)) {
                                    for (Field j : declaredFields) {
                                        // The enum field is matched by its declared type name, the
                                        // one recorded in actualFieldClassName, and by its
                                        // toString equal to the string constant.
                                        if (j.getType().getName().equals(actualFieldClassName)) {
                                            Object o = j.get(null);
                                            if (o.toString().equals(value)) {
                                                f = j;
                                                break;
                                            }
                                        }
                                    }
                                    // The stored name is rewritten to the found field, or set to
                                    // null if none matched. The search then stops at the first
                                    // converted string that equals the name.
                                    fieldName = (f != null) ? f.getName() : null;
                                    break;
                                }
                            } catch (IllegalAccessException e) {
                                // Ignored; the fields are public.
                            }
                        }
                    }
                    // No field was resolved through the converted-string search, so the original
                    // lookup failure is reported.
                    if (null == f) {
                        throw new DynExecEx(ModuleLegacy.resources.get("dynexec.ctor.badfindctor"), tw);
                    }
                } else {
                    throw new DynExecEx(ModuleLegacy.resources.get("dynexec.ctor.badfindctor"), tw);
                }
            } else {
                // the field wasn't found by name; select it by its index among the public fields.
                Field declaredFields[] = targetClass.getFields();
                // The field was not found by name but matched valueN, so it is picked by position
                // among the public fields. The field count must be positive and even, and the
                // computed index must be below it. For example, 6 public fields and "value2" give
                // index 6/2 - 1 + 2 = 4.
                if ((declaredFields.length <= 0) || (declaredFields.length % 2 != 0) ||
                        declaredFields.length <= ((declaredFields.length / 2) - 1) + Integer.parseInt(m1.group(1))) {
                    throw new DynExecEx(ModuleLegacy.resources.get("dynexec.ctor.badfindctor"), tw);
                }
                // The same index checked above: half the field count, minus one, plus N from the
                // valueN name.
                f = declaredFields[(declaredFields.length / 2) - 1 + Integer.parseInt(m1.group(1))];
                // The resolved name replaces the valueN name, so later executions and writeXML use
                // the real field name and skip this fallback.
                fieldName = f.getName();
            }
        }
        try {
            if (logger.isDebugEnabled()) {
                logger.debug(Call.buildCallString(ModuleLegacy.resources.get("dynexec.ctor.abouttoctor") +
                        " " + targetClass, argobjs));
            }
            if (needResult) {

                // ########### Invoke the method! ##############
                if (te != null) {
                    // The context class loader is set before the reflective call, so code inside
                    // the target resolves classes through the test environment.
                    te.setContextClassLoader();
                } else {
                    Environment.setCurrentThreadContextClassLoader();
                }
                // The call is marked as made before invoking, so a successful call is not
                // repeated. Both catch blocks reset it so that a failed call can run again.
                callMade = true;
                invocationException = null;
                if (isStaticMethod()) {
                    obj = m.invoke(null, argobjs);
                } else {
                    obj = f.get(null);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("result is " + ((obj == null) ? "null" : obj.toString()));
                }
            }
            return obj;
        } catch (InvocationTargetException ine) {
            // An exception thrown by the target itself is kept as invocationException and null is
            // returned. Unlike other failures, it does not propagate as DynExecEx.
            callMade = false;
            // the exception thrown by the invoked method: package as an event
            invocationException = new InvocationEx(te, this, ine);
            return null;
        } catch (Throwable tw) {
            callMade = false;
            // some other exception: package this.
            throw new DynExecEx(ModuleLegacy.resources.get("dynexec.ctor.exonexec") + " " + toString(), tw);
        }
    }

    /**
     * Get the class which represents the actual type of parameter N, where N is the index starting with 0.
     *
     * @param hint the parameter index
     * @return the class of the parameter, or <code>null</code> if this ctor is field-based
     */
    public Class getActualParameterType(int hint) {
        // In field mode this returns null for any index, without a bounds check.
        return (isStaticMethod()) ? actualMethodParameterClasses[hint] : null;
    }

    /** @see CallCtorCommon#getCallEx */
    public InvocationEx getCallEx() {
        return invocationException;
    }

    /** @see CallCtorCommon#getEventSink */
    public GenericEventSink getEventSink() {
        return sink;
    }

    /** @see CallCtorCommon#setEventSink */
    public void setEventSink(GenericEventSink sink) {
        this.sink = sink;
        if (methodParameters != null) {
            for (int i = 0; i < methodParameters.length; i++) {
                if (methodParameters[i] != null) {
                    methodParameters[i].setEventSink(sink);
                }
            }
        }
    }

    /** @see CallCtorCommon#getNiceParamName */
    public String getNiceParamName(int hint) {
        if (!isStaticMethod()) {
            return null;
        }
        try {
            MethodDoc md = getMethodInfo();
            if (md == null) {
                return ModuleLegacy.resources.get("dynexec.ctor.argMsg") + hint;
            }
            return md.getParamName(hint);
        } catch (Throwable tw) {
            // we are just sorting out help info, no problem.
            logger.debug("Error getting type info", tw);
            return ModuleLegacy.resources.get("dynexec.call.argMsg") + hint;
        }
    }

    /** @see CallCtorCommon#getNiceParamType */
    public String getNiceParamType(int hint) {
        if (!isStaticMethod()) {
            return null;
        }
        try {
            MethodDoc md = getMethodInfo();
            if (md == null) {
                // Without doc info, the wrapper-converted type is shown, so primitive parameters
                // display as their wrapper class names.
                return getParameterType(hint).getName();
            }
            return md.getParamType(hint);
        } catch (Throwable tw) {
            // we are just sorting out help info, no problem.
            logger.debug("Error getting type info", tw);
            return ModuleLegacy.resources.get("dynexec.call.argMsg") + hint;
        }
    }

    /** Get the number of parameters. */
    public int getNumParameters() {
        // Field-based ctors report zero parameters because methodParameters is never allocated for
        // them.
        return (methodParameters != null) ? methodParameters.length : 0;
    }

    /** @see CallCtorCommon#getParameter */
    public DynObject getParameter(int hint) {
        return (methodParameters != null) ? methodParameters[hint] : null;
    }

    /**
     * @param hint the parameter index
     * @return the class of the parameter, or <code>null</code> if this ctor is field-based
     * @see CallCtorCommon#getParameterType
     */
    public Class getParameterType(int hint) {
        return (isStaticMethod()) ? methodParameterClasses[hint] : null;
    }

    /** Get the return class, the class of the built complex obj val. */
    public Class getReturnClass() {
        return targetClass;
    }

    /**
     * Whether the static ctor has been called yet; set true the first time we're executed.
     *
     * @return then called else not.
     * @see CallCtorCommon#isCallMade
     */
    public boolean isCallMade() {
        return callMade;
    }

    public void setIsCallMade(boolean callMade) {
        this.callMade = callMade;
    }

    /** @see CallCtorCommon#setParameter */
    public void setParameter(int hint, DynObject val) throws com.obvelor.lisa.dynexec.DynExecEx {

        if (!isStaticMethod()) {
            // Field-based ctors take no parameters, so any attempt to set one is rejected.
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.dynexec.StaticCtor.str.6", fieldName));
        }

        try {
            // Compatibility is checked against the wrapper-converted type, so a wrapper-typed
            // value is accepted for a primitive parameter. A null value skips the check.
            if (val != null &&
                    !Utilities.areClassesCompatible(getParameterType(hint), val.getValueClass())) {
                throw new DynExecEx(ModuleLegacy.resources.get("dynexec.ctor.notcompat",
                        val.getValueClass().getName(),
                        getParameterType(hint).getName()), null);
            }

            // close the loop on the event sink.
            methodParameters[hint] = val;
            if (sink != null) {
                if (val != null) {
                    val.setEventSink(sink);
                }
                sink.pushEvent("Call.paramChange");
            }
        } catch (DynExecEx dex) {
            // A DynExecEx is rethrown unchanged so that it is not wrapped a second time by the
            // generic handler below.
            throw dex;
        } catch (Throwable tw) {
            throw new DynExecEx(DynObject.explainException(tw), tw);
        }
    }

    /** @see CallCtorCommon#toDisplayString */
    public String toDisplayString() {
        StringBuilder sb = new StringBuilder("public static ");
        if (isStaticMethod()) {
            sb.append(actualMethodReturnClassName).append(" ").append(methodName).append("( ");
            for (int i = 0; i < methodParameterClasses.length; i++) {
                if (i != 0) {
                    sb.append(", ");
                }
                sb.append(methodParameterClasses[i].getName());
            }
            sb.append(" )");
        } else {
            sb.append(actualFieldClassName).append(" ").append(fieldName);
        }
        return sb.toString();
    }

    /** Get a shorter representation of this step. */
    public String toShortDisplayString() {
        StringBuilder sb = new StringBuilder();
        if (isStaticMethod()) {
            sb.append(methodName).append("( ");
            for (int i = 0; i < methodParameterClasses.length; i++) {
                if (i != 0) {
                    sb.append(", ");
                }
                sb.append(methodParameterClasses[i].getName());
            }
            sb.append(" )");
        } else {
            sb.append(fieldName);
        }
        return sb.toString();
    }

    /** @see CallCtorCommon#fillAllPropertiesReferenced */
    public void fillAllPropertiesReferenced(Collection cl) {
        if (methodParameters != null) {
            for (int i = 0; i < methodParameters.length; i++) {
                DynObject methodParameter = methodParameters[i];
                if (methodParameter != null) {
                    methodParameter.fillAllPropertiesReferenced(cl);
                }
            }
        }
    }

    /** @see CallCtorCommon#fillAllPropertiesSet */
    public void fillAllPropertiesSet(Collection cl) {
        if (methodParameters != null) {
            for (int i = 0; i < methodParameters.length; i++) {
                DynObject methodParameter = methodParameters[i];
                if (methodParameter != null) {
                    methodParameter.fillAllPropertiesSet(cl);
                }
            }
        }
    }

    /** @see CallCtorCommon#stepNameChanged */
    public void stepNameChanged(String oldName, String newName) {
        // Note: we're currently ignoring this "not applicable" method.
    }

    /**
     * {@inheritDoc}
     */
    public MethodDoc getMethodInfo() throws NoSuchMethodException, ClassNotFoundException {
        if (!isStaticMethod()) {
            return null;
        }
        try {
            // The doc info is built once and cached in a transient field, so it is rebuilt after
            // deserialization or cloning from a fresh instance.
            if (methodDoc == null) {
                Method m = getMethod();
                methodDoc = new MethodDoc(m);
            }
            return methodDoc;
        } catch (NoSuchMethodException nsme) {
            // A missing method propagates to the caller, while any other failure yields null.
            throw nsme;
        } catch (Throwable tw) {
            return null;
        }
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * Get the name of the field, if we're field based.
     *
     * @return name of field or <code>null</code> if method-based ctor
     */
    public String getFieldName() {
        return fieldName;
    }

    /** An external printer method to write XML for persistence. */
    public void writeXML(PrintWriter pw) {
        XMLUtils.streamOpenTag(pw, STATIC_CTOR_TAG);

        XMLUtils.streamTagAndChild(pw, TARGET_CLASS_NAME_TAG, targetClassName);

        if (isStaticMethod()) {
            XMLUtils.streamTagAndChild(pw, METHOD_NAME_TAG, methodName);
            XMLUtils.streamTagAndChild(pw, ACTUAL_METHOD_RETURN_CLASS_NAME_TAG, actualMethodReturnClassName);

            if (actualMethodParameterClassNames != null) {
                for (int i = 0; i < actualMethodParameterClassNames.length; i++) {
                    XMLUtils.streamTagAndChild(pw, ACTUAL_METHOD_PARAM_CLASS_NAME_TAG, actualMethodParameterClassNames[i]);
                }
            }

            if (methodParameterClassNames != null) {
                for (int i = 0; i < methodParameterClassNames.length; i++) {
                    XMLUtils.streamTagAndChild(pw, METHOD_PARAM_CLASS_NAME_TAG, methodParameterClassNames[i]);
                }
            }

            if (methodParameters != null) {
                for (int i = 0; i < methodParameters.length; i++) {
                    DynObject methodParameter = methodParameters[i];

                    // An empty slot is written as a typed null DynObject, so the parameter count
                    // survives a round trip through XML.
                    if (methodParameter == null) {
                        methodParameter = DynObject.makeDynObjectOf(methodParameterClasses[i]);
                        methodParameter.setValue(null);
                        methodParameter.setNull(true);
                    }

                    XMLUtils.streamOpenTag(pw, METHOD_PARAM_TAG);
                    methodParameter.writeXML(pw);
                    XMLUtils.streamCloseTag(pw, METHOD_PARAM_TAG);
                }
            }
        } else {
            XMLUtils.streamTagAndChild(pw, FIELD_NAME_TAG, fieldName);
            XMLUtils.streamTagAndChild(pw, ACTUAL_FIELD_CLASS_NAME_TAG, actualFieldClassName);
        }

        // The call-made state is written, but readStaticCtor ignores it and always resets it to
        // false.
        XMLUtils.streamTagAndChild(pw, IS_CALL_MADE_TAG, Boolean.valueOf(callMade).toString());

        XMLUtils.streamCloseTag(pw, STATIC_CTOR_TAG);

    }

    /**
     * Read the static ctor present in the given parent.
     * <p>
     * <code>null</code> if no static ctor is found.
     *
     * @param parent         where look for the ctor
     * @param targetComplexObj his value is the one to be constructed by this static ctor.
     */
    public static StaticCtor readStaticCtor(org.w3c.dom.Element parent, ComplexObj targetComplexObj) throws DynExecEx {
        try {
            org.w3c.dom.Element staticCtorEl = XMLUtils.findChildElement(parent, STATIC_CTOR_TAG);
            if (staticCtorEl == null) {
                return null;
            }

            StaticCtor staticCtor = new StaticCtor();
            staticCtor.targetComplexObj = targetComplexObj;
            staticCtor.targetClassName = XMLUtils.findChildGetItsText(staticCtorEl, TARGET_CLASS_NAME_TAG);
            // The target class must load when read, or reading fails as an unavailable class.
            staticCtor.targetClass = Class.forName(staticCtor.targetClassName, true, Environment.getClassLoader());

            staticCtor.methodName = XMLUtils.findChildGetItsText(staticCtorEl, METHOD_NAME_TAG);

            if (staticCtor.isStaticMethod()) {
                staticCtor.actualMethodParameterClassNames = Ctor.readStringArray(staticCtorEl, ACTUAL_METHOD_PARAM_CLASS_NAME_TAG);
                // The false and true flags differ between the declared types here and the
                // wrapper-converted types on the next load.
                staticCtor.actualMethodParameterClasses = Ctor.classesForNames(staticCtor.actualMethodParameterClassNames, false);

                staticCtor.methodParameterClassNames = Ctor.readStringArray(staticCtorEl, METHOD_PARAM_CLASS_NAME_TAG);
                staticCtor.methodParameterClasses = Ctor.classesForNames(staticCtor.methodParameterClassNames, true);

                staticCtor.methodParameters = Ctor.readDynObjectArray(staticCtorEl, METHOD_PARAM_TAG);

                // Make sure the return class is available.
                staticCtor.actualMethodReturnClassName = XMLUtils.findChildGetItsText(staticCtorEl, ACTUAL_METHOD_RETURN_CLASS_NAME_TAG);
                // This load only verifies that the return class is available; its result is not
                // kept.
                Class.forName(staticCtor.actualMethodReturnClassName, true, Environment.getClassLoader());
            } else {
                staticCtor.fieldName = XMLUtils.findChildGetItsText(staticCtorEl, FIELD_NAME_TAG);
                // A field-mode entry without a field name is rejected, since neither a method name
                // nor a field name would be set.
                if (staticCtor.fieldName == null) {
                    throw new DynExecEx(ModuleCore.resources.get("autogen.dynexec.StaticCtor.str.8"), null);
                }
                staticCtor.actualFieldClassName = XMLUtils.findChildGetItsText(staticCtorEl, ACTUAL_FIELD_CLASS_NAME_TAG);
                // This load only checks that the recorded field type is available.
                Class.forName(staticCtor.actualFieldClassName, true, Environment.getClassLoader());
            }

            staticCtor.callMade = false;

            return staticCtor;
        } catch (DynExecEx dex) {
            throw dex;
        } catch (Exception e) {
            // Any other failure, such as a missing class, is logged and wrapped with its message.
            String msg = ModuleCore.resources.get("autogen.dynexec.StaticCtor.str.9", e.getMessage());
            logger.error(msg, e);
            throw new DynExecEx(msg, e);
        }
    }

    public ComplexObj getTargetComplexObj() {
        return targetComplexObj;
    }

    public void setTargetComplexObj(ComplexObj targetComplexObj) {
        this.targetComplexObj = targetComplexObj;
    }

    /**
     * Get the public static fields that could be used to construct the given type.
     * <p>
     * @param c the target type.
     */
    public static Field[] getStaticConstructorFields(final Class c) {
        List ctors = new ArrayList();

        // getFields returns only public members, including inherited ones. The loop then keeps the
        // static fields whose type is assignable to c.
        final Field[] fields = c.getFields();
        for (int i = 0; i < fields.length; i++) {
            final int mods = fields[i].getModifiers();
            if (Modifier.isPublic(mods) && Modifier.isStatic(mods)) {
                final Class ltFieldClazz = fields[i].getType();
                if (c.isAssignableFrom(ltFieldClazz)) {
                    ctors.add(fields[i]);
                }
            }
        }

        // Sorting by name gives a stable order for display; the order getFields returns is
        // unspecified.
        Collections.sort(ctors, new Comparator() {
            public int compare(Object t1, Object t2) {
                Field a = (Field) t1;
                Field b = (Field) t2;
                return a.getName().compareTo(b.getName());
            }
        });

        return (Field[]) ctors.toArray(new Field[ctors.size()]);
    }

    /**
     * Get the public static methods that could be used to construct the given type.
     * <p>
     * @param c the target type.
     */
    public static Method[] getStaticConstructorMethods(final Class c) {
        return getStaticConstructorMethods(c, false);
    }

    public static Method[] getStaticConstructorMethods(final Class c, boolean justParameterless) {
        List ctors = new ArrayList();

        final Method[] meths = c.getMethods();

        for (int i = 0; i < meths.length; i++) {
            final int mods = meths[i].getModifiers();
            if (Modifier.isPublic(mods) && Modifier.isStatic(mods)) {
                final Class ltMethClazz = meths[i].getReturnType();
                if (c.isAssignableFrom(ltMethClazz)) {
                    // With justParameterless set, only no-argument methods are kept, so they can
                    // be called without any supplied values.
                    if (justParameterless) {
                        if (meths[i].getParameterTypes().length == 0) {
                            ctors.add(meths[i]);
                        }
                    } else {
                        ctors.add(meths[i]);
                    }
                }
            }
        }

        // Overloads share a name, so their relative order after this stable sort follows the order
        // getMethods returned them in.
        Collections.sort(ctors, new Comparator() {
            public int compare(Object t1, Object t2) {
                Method a = (Method) t1;
                Method b = (Method) t2;
                return a.getName().compareTo(b.getName());
            }
        });

        return (Method[]) ctors.toArray(new Method[ctors.size()]);
    }

    public int getVersion() {
        return version;
    }

}
