/*
 * Models one reflective method call on a target DynObject: the method's name and type names, one
 * DynObject per argument, a holder for the return value, an optional state key that receives that
 * value, and an optional regex assertion that can send the test to another step. A Call is built
 * either from a java.lang.reflect.Method, which fills every type field and a null-marked slot per
 * parameter, or from XML by readCall, which re-resolves the stored class names and may leave
 * classNotFound set. Running it goes from execute(TestExec) to execute(boolean, TestExec), which
 * gets arguments from makeObjectArray and the Method from getReflectMethod, invokes it, then
 * updates the result holder, state, events and assertion. getReflectMethod can rebuild the call in
 * place when the target class's signature has changed, so lookups, display strings and execution
 * may all rewrite params. Building and lookup are serialized on buildLock.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.remoteproxy.common.LocalObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.common.RemoteProxy;
import com.obvelor.lisa.test.CheckResultRegEx;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisaint.FilterLisaInt;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.HotDeployClassLoader;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.javadoc.MethodDoc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Clones drive execution: makeExecutableCall hands out a copy whose argument and result holders
 * are independent of this one, while the target, event sink and lock object stay shared.
 */
public class Call implements Serializable, Cloneable, CallCtorCommon, Callable {

    /**
     * Used only to keep the call-result event from serializing a return value that is an Apache
     * client stub.
     */
    private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils.getModuleHelper(WSXMLHelper2.class);
    private static final long serialVersionUID = -7086845104864364919L;

    private static Log cat = LogFactory.getLog(Call.class);


    /**
     * XML element names shared by writeXML and readCall; readCall finds children by these exact
     * names, so renaming one breaks reading of stored calls.
     */
    public static final String CALL_TAG = "Call";
    private static final String METHOD_TAG = "methodName";
    private static final String RETCLASSNAME_TAG = "retClassName";
    private static final String ACTPARAMCLASSNAME_TAG = "actParamClassName";
    private static final String PARAMCLASSNAME_TAG = "paramClassName";
    private static final String EXCEPTIONCLASSNAME_TAG = "exClassName";
    private static final String PARAM_TAG = "param";
    public static final String RESULT_TAG = "result";
    private static final String RETURNPROPKEY_TAG = "retPropKey";
    private static final String ISCALLMADE_TAG = "isCallMade";

    /**
     * Written as a group, and only when both the regex and the target step are set.
     */
    private static final String ASSERT_VALUE_TAG = "assert";
    private static final String ASSERT_TRUE_TAG = "assertTrue";
    private static final String ASSERT_THEN_TAG = "assertThen";

    /**
     * Event names pushed to the sink: the first after a parameter slot is replaced, the second
     * after execute(TestExec) finishes.
     */
    @NonNls public static final String EVENT_PARAMCHANGE = "Call.paramChange";
    @NonNls public static final String EVENT_CALLEXECUTED = "Call.returnChange";
    @NonNls public static final String RESET_ALL_EVENT_OBJ = "reset";

    /**
     * The object the method is called on.
     */
    DynObject on;
    /**
     * Set by buildCallForMethod or readCall; getReflectMethod looks the method up by this name on
     * the target's class.
     */
    String methodName;
    /**
     * Holds the wrapper name for primitive returns, since it comes from primToProper; a void
     * method stores java.lang.Void.
     */
    String returnClassName;
    /**
     * Parameter type names with primitives mapped to wrappers, e.g. int becomes java.lang.Integer;
     * these resolve into paramClasses.
     */
    String[] paramClassNames;
    /**
     * Declared parameter type names as the method has them, primitives kept, e.g. int; these are
     * what getMethod and isCompatibleWith match against.
     */
    String[] actParamClassNames;
    String[] exClassNames;

    /**
     * One holder per parameter, indexed like paramClasses; initializeParameters fills each slot
     * and marks empty ones null instead of leaving them null.
     */
    DynObject[] params;

    /**
     * Typed holder for the return value; execute may swap it for one built from the runtime class
     * of the returned object.
     */
    protected DynObject result = null;
    /**
     * State key that execute(TestExec) writes the return value to; null or empty means nothing is
     * stored.
     */
    String retPropKey = null;
    String assertRegEx = null;
    /**
     * When false the assertion fires on a non-match instead of a match.
     */
    private boolean assertTrue = true;
    String assertThenNode = null;



    /**
     * True once execute has reached the invocation; reconstitute skips work while it is set, and
     * clone and readCall reset it.
     */
    boolean callMade = false;

    /**
     * Wrapper for an exception thrown by the target method on the last run; null when it returned
     * normally or was not run.
     */
    private InvocationEx iex;

    /**
     * Resolved forms of the name arrays: exClasses and actParamClasses keep primitives, while
     * paramClasses and returnClass use wrappers.
     */
    private Class<?>[] exClasses;
    private Class<?>[] paramClasses;
    private Class<?> returnClass;
    private Class<?>[] actParamClasses;

    private int version = 1;
    /**
     * Transient, so a deserialized or XML-read call has no sink until setEventSink is called.
     */
    private transient GenericEventSink sink = null;

    /**
     * Built lazily by getMethodInfo and dropped in clone so the copy builds its own.
     */
    private transient MethodDoc methodInfo;
    private transient boolean reconstituted;
    /**
     * Guards buildCallForMethod and getReflectMethod; it is transient, so readObject has to
     * recreate it, and clones share the same object.
     */
    private transient Object buildLock = new Object();

    /**
     * Set by readCall when any stored class name fails to resolve; execute(TestExec) refuses to
     * run while it is true.
     */
    private transient boolean classNotFound;

    /**
     * Leaves every field unset; readCall fills the fields directly after using it.
     */
    public Call() {
    }

    /**
     * A ClassNotFoundException from resolving wrapper types is rethrown as DynExecEx with the same
     * message.
     */
    public Call(DynObject on, Method m) throws DynExecEx {
        super();

        try {
            this.on = on;
            buildCallForMethod(m);

            if (cat.isDebugEnabled()) {
                cat.debug(on == null ? "DynObject is null" : ("Made new Call on " + on.toString()));
            }
        } catch (ClassNotFoundException e) {
            throw new DynExecEx(e.getMessage(), e);
        }
    }

    /**
     * buildLock is transient and would be null after deserialization, making the first
     * synchronized block throw NullPointerException, so it is recreated here.
     */
    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        buildLock = new Object();
    }

    /**
     * Derives every type field, the result holder and a fresh params array from the Method,
     * replacing whatever the call held. Order matters: paramClasses must be set before
     * initializeParameters, since setParameter checks each slot against getParameterType. Example:
     * void setAge(int) gives actParamClassNames ["int"], paramClassNames ["java.lang.Integer"],
     * returnClassName "java.lang.Void" and one null-marked slot.
     */
    private void buildCallForMethod(Method m) throws ClassNotFoundException, DynExecEx {
        synchronized (buildLock) {
            methodName = m.getName();
            // A separate getParameterTypes call from the one in getParamTypes, so the primitive
            // entries here survive that method's in-place swap to wrappers.
            actParamClasses = m.getParameterTypes();
            actParamClassNames = calcNames(actParamClasses);

            exClasses = m.getExceptionTypes();
            exClassNames = calcNames(exClasses);

            // Resolved with the declaring class's loader so classes from hot-deployed code are
            // found.
            returnClass = primToProper(m.getReturnType().getName(), m.getDeclaringClass().getClassLoader());
            returnClassName = returnClass.getName();

            paramClasses = getParamTypes(m, m.getDeclaringClass().getClassLoader());
            // A fresh array, so previous parameter values are gone unless the caller copies them
            // back, as getReflectMethod does.
            params = new DynObject[paramClasses.length];
            result = DynObject.makeDynObjectOf(returnClass, true);

            paramClassNames = calcNames(paramClasses);

            initializeParameters(this);
        }
    } // buildCallForMethod

    /**
     * super.clone copies fields shallowly; the arrays and holders that a run mutates are replaced
     * below, and per-run state (method doc, exception, callMade) is cleared. Any failure,
     * including a null parameter slot, surfaces as CloneNotSupportedException carrying a localized
     * message.
     */
    public Object clone() throws CloneNotSupportedException {
        try {
            Call clone = (Call) super.clone();
            clone.methodInfo = null;
            clone.iex = null;

            if (params != null) {
                // The array is copied before its elements so dupeParams writes into the clone's
                // own array rather than the shared one.
                clone.params = params.clone();
                dupeParams(clone.params, params);
            }

            clone.callMade = false;
            if (result != null) {
                clone.result = (DynObject) result.clone();
            }

            if (cat.isDebugEnabled()) {
                cat.debug("Just built dupe of " + toString());
            }

            return clone;
        } catch (Exception ex) {
            throw new CloneNotSupportedException(ModuleLegacy.resources.get("dynexec.call.badclone") + " " + ex.toString());
        }


    } // dupe

    /**
     * Each execution gets its own copy, so running it never changes this template's argument or
     * result holders.
     */
    public CallCtorCommon makeExecutableCall() throws DynExecEx {
        try {
            return (Call) clone();
        } catch (CloneNotSupportedException cne) {
            throw new DynExecEx(ModuleCore.resources.get("autogen.dynexec.Call.str.2"), cne);
        }
    }

    /**
     * Every slot of from must be non-null, and into must be at least as long.
     */
    private void dupeParams(DynObject[] into, DynObject[] from) throws CloneNotSupportedException {
        for (int i = 0; i < from.length; i++) {
            into[i] = (DynObject) from[i].clone();
        }
    }

    public DynObject getTargetObject() {
        return on;
    }

    public void setTargetObject(DynObject co) {
        on = co;
    }

    public GenericEventSink getEventSink() {
        return sink;
    }


    /**
     * Pushes the sink down to every non-null parameter so their own events reach the same
     * listener; params must already exist.
     */
    public void setEventSink(GenericEventSink sink) {
        this.sink = sink;
        for (int i = 0; i < params.length; i++) {
            if (params[i] != null) {
                params[i].setEventSink(sink);
            }
        }
    }

    public boolean isCallMade() {
        return callMade;
    }

    public void setIsCallMade(boolean b) {
        callMade = b;
    }


    public String getReturnPropKey() {
        return retPropKey;
    }


    /**
     * Stored with key notation stripped by TestExec.stripKeyNotation; readCall bypasses this and
     * stores the text as read.
     */
    public void setReturnPropKey(String key) {
        retPropKey = TestExec.stripKeyNotation(key);
    }


    /**
     * Collects the state properties the arguments read, delegating to each non-null holder.
     */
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


    /**
     * Collects the keys this call writes: the return key first, then whatever each argument holder
     * reports.
     */
    public void fillAllPropertiesSet(Collection l) {
        // return key isn't REALLY a property key, but it's named like that...
        if (getReturnPropKey() != null) {
            l.add(getReturnPropKey());
        }

        // assign values in call's params to the props they use
        if (params!=null) {
            for (int i=0;i<params.length;i++) {
                DynObject param = params[i];
                if (param != null) {
                    param.fillAllPropertiesSet(l);
                }
            }
        }
    }


    public String getAssertRegEx() {
        return assertRegEx;
    }

    public void setAssertRegEx(String assertRegEx) {
        this.assertRegEx = assertRegEx;
    }

    public boolean isAssertTrue() {
        return assertTrue;
    }

    public void setAssertTrue(boolean assertTrue) {
        this.assertTrue = assertTrue;
    }

    public String getAssertThenNode() {
        return assertThenNode;
    }

    public void setAssertThenNode(String assertThenNode) {
        this.assertThenNode = assertThenNode;
    }

    public String getMethodName() {
        return methodName;
    }


    /**
     * Counts the params array, so params must be built or read before this is used.
     */
    public int getNumParameters() {
        return params.length;
    }

    public Class<?>[] getActualParameters() {
        return actParamClasses;
    }


    public Class<?> getActualParameterType(int index) {
        return actParamClasses[index];
    }

    /**
     * Replaces only the names; paramClasses keeps whatever was resolved before.
     */
    public void setParameterTypeNoPrimitivesNames(String[] parameterTypeNoPrimitivesNames) {
        paramClassNames = parameterTypeNoPrimitivesNames;
    }

    /**
     * Wrapper type for the slot, or null when paramClasses was never resolved, as after a failed
     * readCall.
     */
    public Class<?> getParameterType(int index) {
        return paramClasses != null ? paramClasses[index] : null;
    }


    public DynObject getParameter(int index) {
        return params[index];
    }


    /**
     * A null value is always accepted; otherwise the holder's class must be compatible with the
     * slot's wrapper type. On success the holder joins this call's sink and a parameter-change
     * event is pushed. An incompatible value gives a DynExecEx naming both classes; a DynExecEx
     * passes through as is, and any other Throwable, such as an out-of-range index or an
     * unresolvable value class, is wrapped with DynObject.explainException.
     */
    public void setParameter(int index, DynObject val) throws DynExecEx {
        try {
            if (val == null || Utilities.areClassesCompatible(getParameterType(index), val.getValueClass())) {
                params[index] = val;

                if (this.sink != null) {
                    if (val != null) {
                        val.setEventSink(this.sink);
                    }
                    sink.pushEvent(EVENT_PARAMCHANGE);
                }
            } else {
                throw new DynExecEx(ModuleLegacy.resources.get("dynexec.call.paramnotcompat",
                                                               new String[]{val.getValueClass().getName(),
                                                               getParameterType(index).getName()}),null);
            }
        } catch (DynExecEx dex) {
            throw dex; // out of its way
        } catch (Throwable ex) {
            throw new DynExecEx(DynObject.explainException(ex),ex);
        } // to help the user find the prob
    } // sPM


    public Class<?> getReturnClass() {
        return returnClass;
    }


    public void validateCall() {
    } // validateCall


    /**
     * execute -- THIS WAY THROWS AN EXCEPTION (has a TestExec)
     */
    public void execute(TestExec ts) throws DynExecEx {

        if (isClassNotFound()) {
            // The message lists the class names that still fail to load.
            throw new DynExecEx(ModuleCore.resources.get("autogen.dynexec.Call.str.3"), new RuntimeException(ModuleCore.resources.get("autogen.dynexec.Call.str.4", getClassNamesNotFound())));
        }

        // Decided before the call; a null return, including the one left by a target exception, is
        // still written to the key.
        boolean doSave = (retPropKey != null) && (retPropKey.length() > 0);

        Object r = execute(true, ts);

        if (doSave) {
            ts.setStateValue(retPropKey, r);
        }

        // The assertion needs a TestExec and both a non-empty regex and a non-empty target step.
        if (ts != null && assertRegEx!=null && assertRegEx.length()>0 && assertThenNode!=null && assertThenNode.length()>0) {
            doAssert(ts);
        }
        if (sink != null) {
            sink.pushEvent(EVENT_CALLEXECUTED);
        }

        if (ts != null) {
            if (result != null) {
                result.notifyValueChanged(ts);
            }
            // if we got an invocation exception raise an event
            if (iex != null) {
                // Falls back to a localized name when no node is current.
                String nn = ModuleCore.resources.get("autogen.dynexec.Call.str.5");
                if (ts.getCurrentNode() != null) {
                    nn = ts.getCurrentNode().getName();
                }
                ts.raiseEvent(TestEvent.EVENT_NODEMSG, nn + "-" + toDisplayString(), iex.toString());
            }

            // Java filter support
            FilterLisaInt intFilter = FilterLisaInt.findLisaIntFilter(ts);
            if (intFilter != null) {
                try {
                    // Exceptions from the filter are logged and printed but never fail the step.
                    intFilter.executeJavaFilterLogic(ts, r);
                } catch (Throwable e) {
                    cat.debug("Java Filter threw exception that we ignore.", e);
                    e.printStackTrace();  // print this out to the screen
                }
            }


        }
    } // execute


    /**
     * doAssert
     * provides an assertion on the return value of a Web Service, via RegEx
     * @param ts    a ref to TestExec for modifying transition to other nodes
     * @throws DynExecEx
     */
    private void doAssert(TestExec ts) throws DynExecEx {

        String resString;
        if (result != null && result.getValue()!=null) { resString = result.getValue().toString(); }
        else { resString = "null"; }

        // does all required assertion logic
        String comp = ts.parseInState(assertRegEx);
        boolean hit = CheckResultRegEx.regEx(ts, comp, resString);
        if (!assertTrue) hit = !hit;
        if (hit) {
            cat.info("The assertion verdict is true. The return value evaluated is: " + resString);
            String message = null;
            if (assertTrue) {
                message = ModuleCore.resources.get("autogen.dynexec.Call.str.6.isMatch", new String[]{comp, assertThenNode});
            }
            else {
                message = ModuleCore.resources.get("autogen.dynexec.Call.str.6.isNotMatch", new String[]{comp, assertThenNode});
            }
            // Set before the events and from the parsed name, while the event choice below
            // compares the unparsed text.
            ts.setNextNode(ts.parseInState(assertThenNode));
            // this turns "continue" assertions into quiet ones, text says, "this is 'continue (quiet)'"
            if (!assertThenNode.equals("continue") && !assertThenNode.equals("continue (quiet)")) {
                ts.raiseEvent(TestEvent.EVENT_ASSERT, ModuleCore.resources.get("autogen.dynexec.Call.str.9",
            								new String[]{ts.getCurrentNodeName()}), message);
            } else if (!assertThenNode.equals("continue (quiet)")){
                ts.raiseEvent(TestEvent.EVENT_ERROR, ModuleCore.resources.get("autogen.dynexec.Call.str.9",
            								new String[]{ts.getCurrentNodeName()}), message);
            }
        }
        else if (cat.isDebugEnabled()) {
            cat.debug("Attempted reg ex on result but no match: " + comp + " in " + resString);
        }
    } // doAssert


    public static void prepParams() {
    }

    /**
     * Turns argument holders into invocation arguments index by index, so paramClasses must be at
     * least as long as params; a null params gives an empty array. Null or null-marked holders
     * give null, property-bound ones resolve through getValueOfProperty, ArrayObj holders become
     * real arrays, and any other holder yields its value, with strings first passed through
     * parseInState. Values for a RemoteProxy parameter type are wrapped in a dynamic proxy backed
     * by LocalObjectInvocationHandler.
     */
    public static Object[] makeObjectArray(TestExec testExec, Class<?>[] paramClasses, DynObject[] params, boolean doInvoke) throws DynExecEx, TestRunException {

        Object[] objs = new Object[(params != null) ? params.length : 0];
        for (int i = 0; i < objs.length; i++) {
            if (params[i] != null && !params[i].isNull()) {

                if (params[i].isPropForValue()) {
                    objs[i] = getValueOfProperty(params[i], paramClasses[i], testExec, doInvoke);


                } else if (params[i] instanceof ArrayObj) {
                    ArrayObj arrayObj = (ArrayObj) params[i];
                    int size = arrayObj.getArrayValues().size();
                    // Built from the element class, so an array of a primitive type starts with
                    // zeros, and an element that fails below keeps that default.
                    Object newArray = Array.newInstance(arrayObj.getElementClass(), size);
                    DynObject[] arrayValues = arrayObj.getArrayValues().toArray(new DynObject[size]);
                    for (int j = 0; j < size; j++) {
                        DynObject arrayValue = arrayValues[j];
                        try {
                            // Each element goes through this same method as a one-slot array typed
                            // by its own value class, so nested arrays and property-bound elements
                            // are handled recursively.
                            Array.set(newArray, j, makeObjectArray(testExec,
                                                                   new Class[]{arrayValue.getValueClass()},
                                                                   new DynObject[]{arrayValue},
                                                                   doInvoke)[0]
                                     );
                        } catch (ClassNotFoundException e) {
                            cat.error("An exception occurred getting the java.lang.Class for an array value.", e);
                        }
                    }
                    objs[i] = newArray;
                } else {
                    Object value = params[i].getValue();
                    // Only string values are passed through state parsing, and only when a
                    // TestExec exists.
                    if (value instanceof String && testExec != null) {
                        String stringValue = (String) value;
                        value = testExec.parseInState(stringValue);
                    }
                    // Applies when the parameter type is RemoteProxy or a subtype; the proxy
                    // implements just that one type.
                    if (RemoteProxy.class.isAssignableFrom(paramClasses[i])) {
                        LocalObjectInvocationHandler invocationHandler = new LocalObjectInvocationHandler(value);
                        objs[i] = Proxy.newProxyInstance(paramClasses[i].getClassLoader(),
                                                         new Class[]{paramClasses[i]},
                                                         invocationHandler);
                    } else {
                        objs[i] = value;
                    }

                }

            } else {
                objs[i] = null;
            }
        }

        return objs;
    }

    /**
     * Non-silent form: an incompatible property value throws TestRunException instead of returning
     * null.
     */
    private static Object getValueOfProperty(DynObject dynObject, Class<?> realValueClass, TestExec testExec, boolean doInvoke) throws DynExecEx, TestRunException {
        return getValueOfProperty(dynObject, realValueClass, testExec, doInvoke, false);
    }


    /**
     * getValueOfProperty
     *
     *  this method may be the place to start when debugging difficult
     *  to diagnose property -> DynObject instance variable problems
     *
     * @param silent return null on bad match
     * @return Object
     */
    public static Object getValueOfProperty(DynObject dynObject, Class<?> realValueClass, TestExec testExec, boolean doInvoke, boolean silent) throws DynExecEx, TestRunException {
        String propertyForValue = dynObject.getPropForValue();

        if (!doInvoke) { return null; }

        if (testExec == null) {

            cat.warn("No test state -- can't get value for property, property=" + propertyForValue);
        } else {
            if (propertyForValue == null) {
                return null;
            }

            Object propVal;
            // is it a property or an expression
            if (cat.isDebugEnabled()) {
                cat.debug("Getting value for " + propertyForValue);
            }

            // Example: "token" is looked up as a state key, while any text containing '=' goes to
            // the expression evaluator.
            if (propertyForValue.indexOf('=') == -1) {
                propVal = testExec.getStateObject(propertyForValue);
                // if there's no property set, but there are "{{...}}",
                // assume contents are Test Property values that SHOULD be evaluated
                if (propVal == null && propertyForValue.indexOf("{{")!=-1) {
                    propVal = testExec.parseInState("{{"+propertyForValue+"}}");
                }
                else if (propVal!=null && propVal instanceof String){ //  Test property is a String REFERENCE TO ONLY A PROPERTY
                	propVal = testExec.parseInState((String)propVal);
                }
            } else {
                propVal = testExec.exececuteExpression(propertyForValue);
            }

            if (propVal == null) {
                cat.info("Property " + propertyForValue + " not found, so we will use null.");
                return null;
            } else if (propVal instanceof DynObject) {

                // A DynObject found in state is unwrapped to its value with no type check against
                // realValueClass.
                DynObject d = (DynObject) propVal;

                if (RemoteProxy.class.isAssignableFrom(realValueClass)) {
                    LocalObjectInvocationHandler invocationHandler = new LocalObjectInvocationHandler(d.getValue());
                    return Proxy.newProxyInstance(realValueClass.getClassLoader(),
                                                  new Class[]{realValueClass},
                                                  invocationHandler);
                } else {
                    return d.getValue();
                }
            } else if (dynObject.isSimple() || realValueClass.isArray() ||realValueClass.isAssignableFrom(propVal.getClass())) {
                // if it's "isPropForValue" it's probably a "simple" - in general,
                // the object coming from a state property is NEVER going to show up
                // as a ClassifierProxy in dynexec land becuase we're always taking
                // whatever's in the property and auto-DynObject-ifying it asis.
                // Any String values in property must therefore be "simple" or coercible objects
                if (dynObject.isSimple()) {
                    // The value's text form is converted to realValueClass; a null result from the
                    // conversion keeps the original value unchanged.
                    Object coercedValue = SimpleObj.makeTypedValueFrom(realValueClass, propVal.toString());
                    if (coercedValue != null) {
                        propVal = coercedValue;
                    }
                }

                if (RemoteProxy.class.isAssignableFrom(realValueClass)) {
                    LocalObjectInvocationHandler invocationHandler = new LocalObjectInvocationHandler(propVal);
                    return Proxy.newProxyInstance(realValueClass.getClassLoader(),
                                                  new Class[]{realValueClass},
                                                  invocationHandler);
                } else {
                    return propVal;
                }
            } else if (realValueClass.isAssignableFrom(propVal.getClass())) {
                if (realValueClass == Integer.class) {
                    try {
                        return new Integer(propVal.toString());
                    } catch (Exception ex) {
                        cat.debug("Tried desparately to convert to an Integer type, but failed.");
                    }
                } else if (realValueClass == Long.class) {
                    try {
                        return new Long(propVal.toString());
                    } catch (Exception ex) {
                        cat.debug("Tried desparately to convert to an Long type, but failed.");
                    }
                }else if (realValueClass == Boolean.class) {
                    try {
                        return Boolean.valueOf(propVal.toString());
                    } catch (Exception ex) {
                        cat.debug("Tried desparately to convert to a Boolean type, but failed.");
                    }
                }else if (realValueClass == String.class) {
                    try {
                        return propVal.toString();
                    } catch (Exception ex) {
                        cat.debug("Tried desparately to convert to a String type, but failed.");
                    }
                }
            } else {
                // silent lets callers probe a property without failing on a type mismatch.
                if (silent) return null;
                // try to make a nice explanation for the exception (next)
                StringBuilder msg = new StringBuilder(ModuleCore.resources.get("autogen.dynexec.Call.str.10", realValueClass.getName(), propVal.getClass().getName(), com.obvelor.util.Utilities.getCodeSourceLocation(realValueClass), com.obvelor.util.Utilities.getCodeSourceLocation(propVal.getClass()), realValueClass.getClassLoader(), propVal.getClass().getClassLoader()));

                throw new TestRunException(msg.toString(), null);
            }
        }
        // The path without a TestExec ends here with null.
        cat.debug("Property value is not of a compatible class with parameter, so we will use null.");
        return null;
    } // getValueOfProperty


    /**
     * Sets the thread's context class loader first so classes loaded during argument building and
     * invocation come from the test's loader. Returns the invocation's return value, or null when
     * doInvoke is false, the call is blacklisted, a property-bound target resolves to null, or the
     * target threw. The result holder's resetAllCalls runs on every exit through the finally
     * block, early returns included.
     */
    protected Object execute(boolean doInvoke, TestExec ts) throws DynExecEx {

        Object or = null;

        if (ts != null) {
            ts.setContextClassLoader();
        } else {
            Environment.setCurrentThreadContextClassLoader();
        }

        Object[] objs;
        try {


            // Argument failures are wrapped before the method is looked up, so a bad property
            // reference is reported as an argument-building error.
            objs = makeObjectArray(ts, paramClasses, params, doInvoke);
        } catch (Throwable tw) {
            throw new DynExecEx(ModuleLegacy.resources.get("dynexec.call.badbuildobjarray"), tw);
        }


        Method m;

        try {
            m = getReflectMethod();
            // setAccessible lets the invocation go through when the method or its declaring class
            // is not public.
            m.setAccessible(true);
        } catch (Throwable tw) {
            throw new DynExecEx(ModuleLegacy.resources.get("dynexec.call.badfindmethod"), tw);
        }

        try {
            if (cat.isDebugEnabled()) {
                cat.debug(buildCallString(methodName, objs));
            }

            // run the method if we're able
            if (!blacklisted(on, m, objs) && doInvoke) {
                if (cat.isDebugEnabled()) {
                    cat.debug("TargetObj before call: " + on.toString());
                }

                if (ts != null && !TestEvent.isEventFiltered(ts, TestEvent.EVENT_CALL)) {
                    ts.raiseEvent(TestEvent.EVENT_CALL, ts.getCurrentNodeName(), toDisplayString(objs), false);
                }

                // Set before the target is resolved, so a property-bound target that resolves to
                // null still leaves callMade true.
                callMade = true;
                iex = null;
                Object targetObject;
                if (!on.isPropForValue()) {
                    targetObject = on.getValue();
                } else {
                    // Property-bound targets are resolved on every run, typed by the target
                    // holder's own class.
                    targetObject = getValueOfProperty(on, on.getValueClass(), ts, doInvoke);
                    if (targetObject == null) {
                        return null;
                    }


                }
                or = m.invoke(targetObject, objs);

                // The return value is serialized to XML for the event only when a TestExec exists,
                // the event is not filtered and the value is not an Apache client stub.
                if (ts != null && !TestEvent.isEventFiltered(ts, TestEvent.EVENT_CALLRESULT) && !WSXML_HELPER2.isApacheClientStub(or)) {
                    String sv = XMLObjectSerialization.safeObjectToXML(or);
                    ts.raiseEvent(TestEvent.EVENT_CALLRESULT, ts.getCurrentNodeName(), sv, false);
                }

                // Re-read after the invocation: if resetAsUnCalled or setIsCallMade(false) cleared
                // it meanwhile, the return value is dropped and null returned.
                if (callMade) {
                    Class<?> resultValueClass = result != null ? result.getValueClass() : null;
                    if (result != null && resultValueClass != null) {

                        if (or != null) {
                            // The holder is replaced when it cannot hold the runtime class or is
                            // typed by an interface. Example: a declared List with an ArrayList
                            // returned rebuilds the holder from ArrayList; only the non-interface
                            // case is logged.
                            if (!result.getValueClass().isAssignableFrom(or.getClass()) || result.getValueClass().isInterface()) {
                                if (!result.getValueClass().isInterface()) {
                                    cat.info(ModuleLegacy.resources.get("dynexec.call.orphaning"));
                                }
                                result = DynObject.makeDynObjectFrom(or.getClass(), or, true);
                            }
                        }
                    } else if (or != null) {
                        // No typed holder exists, so one is made from the runtime class; a null
                        // return value leaves the holder as it is.
                        result = DynObject.makeDynObjectFrom(or.getClass(), or, true);
                    }
                    if (result != null) {
                        result.setValue(or);
                    }
                } else {
                    cat.debug("We were cancelled, so we will ignore it all from here.");
                    return null;
                }
            }
        } catch (InvocationTargetException itx) {
            // The target method threw: the holder is cleared and the exception kept in iex for
            // execute(TestExec) to report, with nothing thrown from here.
            if (result != null) result.setValue(null);
            iex = new InvocationEx(ts, this, itx);
        } catch (Throwable tw) {
            if (result != null) result.setValue(null);
            // Any other failure, including a TestRunException from resolving a property-bound
            // target, clears the holder and is wrapped together with the call's display string.
            throw new DynExecEx(ModuleLegacy.resources.get("dynexec.call.execEx") + " " + toString(), tw);
        } finally {
            if (result != null) result.resetAllCalls();
        }
        return or;
    } // execute

    /**
     * The only rule: setTimeZone with a null argument on a GregorianCalendar target is refused
     * unless the JVM system property checked below is true. Boolean.getBoolean reads that
     * property, so an absent value or any value other than "true" keeps the rule active.
     */
    private boolean blacklisted(DynObject on,
                                Method m,
                                Object[] args) throws DynExecEx {
        boolean blacklisted = false;

        if (!Boolean.getBoolean("lisa.allow.blacklisted.method.calls")) {
            if (on.getValue() instanceof GregorianCalendar) {
                if (m.getName().equals("setTimeZone") && (args == null || args[0] == null)) {
                    cat.debug("Setting the timezone of a GregorianCalendar to null is pretty much garaunteed to cause pain");
                    blacklisted = true;
                }
            }
        }
        if (blacklisted) {
            cat.debug("BLACKLISTED method call will NOT be invoked unless you " +
              "set System property lisa.allow.blacklisted.method.calls=true");
        }
        return blacklisted;
    }


    /**
     * Example: methodName "save" and args {"a", null} give the localized prefix followed by "a,
     * null )"; an argument whose toString throws is replaced by a localized placeholder so logging
     * never fails.
     */
    public static String buildCallString(String methodName, Object[] objs) {
        StringBuilder call = new StringBuilder(ModuleCore.resources.get("autogen.dynexec.Call.str.18", methodName));
        for (int i = 0; i < objs.length; i++) {
            if (i > 0) {
                call.append(", ");
            }
            if (objs[i] == null) {
                call.append("null");
            } else {
                try {
                    call.append(objs[i].toString());
                } catch (Throwable tw) {
                    call.append(ModuleCore.resources.get("autogen.dynexec.Call.str.19"));
                }
            }
        }
        call.append(" )");
        return call.toString();
    }


    @edu.umd.cs.findbugs.annotations.SuppressWarnings("REC_CATCH_EXCEPTION")
    public Method getReflectMethod() throws NoSuchMethodException, ClassNotFoundException, DynExecEx {
        // Finds the Method on the target's runtime class while holding buildLock. The first try is
        // getMethod with the declared parameter types, primitives kept. When that fails, same-name
        // declared methods are examined for three kinds of signature change, and a match rebuilds
        // this call in place and carries the old argument settings over; with no match the
        // original NoSuchMethodException is rethrown. Because buildCallForMethod also takes
        // buildLock, the nested call relies on Java monitors being reentrant.
        synchronized (buildLock) {
            Class<?> valueClass = on.getValueClass();
            // A target whose class could not be loaded reports its class name; if even the name
            // can't be read, the exception carries null.
            if(valueClass == null && on.isClassNotFound()) {
                String className = null;
                try {
                    className = on.getClassName();
                } catch (ClassNotFoundException ignore) {
                }

                throw new ClassNotFoundException(className);
            }
            if(valueClass == null) {
                throw new ClassNotFoundException(on.getClassName());
            }

            ClassLoader cl = Environment.getClassLoader();
            try {
                // The target class's own loader resolves the parameter type names, so the types
                // match the target's copies when hot-deployed code is involved.
                cl = valueClass.getClassLoader();
                Method method = valueClass.getMethod(methodName,
                        calcClasses(actParamClassNames, false, cl));
                try {
                    // Only a logging check: in the static _operations descriptor array, a header
                    // parameter that follows a non-header one logs an info message. Example:
                    // [body, header] logs and [header, body] does not. Any exception here,
                    // including a missing field, is swallowed and the found method is still
                    // returned.
                    Field operations = valueClass.getDeclaredField("_operations");
                    if (operations != null) {
                        operations.setAccessible(true);
                        OperationDesc[] _operation = (OperationDesc[]) operations.get(valueClass);
                        for (int i = 0; i < _operation.length; i++) {
                            OperationDesc op = _operation[i];
                            if (op.getName().equals(methodName) && op.getParameters().size() == actParamClasses.length) {
                                List<?> list = op.getParameters();
                                boolean foundNonHeader = false;
                                for (int j = 0; j < list.size(); j++) {
                                    ParameterDesc desc = (ParameterDesc) list.get(j);
                                    boolean header = desc.isInHeader() || desc.isOutHeader();
                                    if (header && foundNonHeader) {
                                        cat.info("Migration of jar and parameters will be needed - header parameters are out of order");
                                        break;
                                    }
                                    foundNonHeader |= !header;
                                }
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
                return method;
            } catch (NoSuchMethodException e) {
                // ok handle the case where we have a method with a single object parameter in the dynobj
                // and on the actual method class the method params have all been broken out
                // or
                // where the javabean was augmented to make methods return this

                Method[] declaredMethods = valueClass.getDeclaredMethods();
                // Fallback scan over declared methods only, so same-name methods inherited from
                // superclasses are not considered.
                for (int i = 0; i < declaredMethods.length; i++) {
                    Method method = declaredMethods[i];
                    if (methodName.equals(method.getName())) {

                        Class<?>[] paramTypes = method.getParameterTypes();
                        Field[] declaredFields = new Field[0];
                        String name = "";
                        // The first adaptation applies when the old call had one argument whose
                        // simple class name equals the method name ignoring case, e.g. a method
                        // order taking a class named Order, and the new method's parameters and
                        // return type match that class.
                        if (actParamClasses.length == 1) {
                            declaredFields = actParamClasses[0].getDeclaredFields();
                            name = actParamClasses[0].getName();
                            if (name.indexOf(".") > -1) {
                                name = name.substring(name.lastIndexOf(".") + 1);
                            }
                        }

                        if ((actParamClasses.length == 1)
                                && name.equalsIgnoreCase(methodName)
                                && (paramsMatchObjectInstanceVars(declaredFields, paramTypes))
                                && (returnTypesMatchReturnInstanceVars(returnClass, method.getReturnType()))
                                ) {
                            // Only a ComplexObj argument carries setters to map; for any other
                            // holder this method is passed over. The old setters are keyed by
                            // lower-cased method name so field names can be matched without regard
                            // to case.
                            if (params[0] instanceof ComplexObj) {
                                ComplexObj oldParam = (ComplexObj) params[0];
                                List<Call> setters = oldParam.getSetters();
                                Map<String, Call> setMap = new HashMap<>();
                                for (int j = 0; j < setters.size(); j++) {
                                    Call call = setters.get(j);
                                    setMap.put(call.getMethodName().toLowerCase(), call);
                                }
                                //rebuild call for new method
                                buildCallForMethod(method);
                                String propPrefix = oldParam.getPropForValue() + ".";
                                // Example: three new parameters for a class with two fields give
                                // offset 1, so new slots 1 and 2 map to the fields in declared
                                // order and slot 0 keeps its null-marked default.
                                int offset = paramTypes.length - declaredFields.length;
                                for (int j = offset; j < params.length; j++) {
                                    if (oldParam.isPropForValue()) {
                                        //old param contained property for all fields
                                        params[j].setIsPropForValue(true);
                                        // A property-bound old argument becomes one property per
                                        // field: the old property, a dot, then the parameter's
                                        // display name.
                                        params[j].setPropForValue(propPrefix + getNiceParamName(j));
                                    } else {
                                        //find equivelent setter
                                        Field field = declaredFields[j - offset];
                                        // Example: field qty looks up "setqty", matching a setter
                                        // named setQty; its value is copied only when that setter
                                        // takes one argument and the holder class names agree.
                                        Call setter = setMap.get(("set" + field.getName()).toLowerCase());
                                        if (setter != null && setter.getNumParameters() == 1) {
                                            DynObject oldSetterParam = setter.getParameter(0);

                                            DynObject newParam = params[j];
                                            if (newParam.getClassName().equals(oldSetterParam.getClassName())) {
                                                newParam.setIsPropForValue(oldSetterParam.isPropForValue());
                                                newParam.setNull(oldSetterParam.isNull());
                                                newParam.setPropForValue(oldSetterParam.getPropForValue());
                                                newParam.setValue(oldSetterParam.getValue());
                                            }
                                        }
                                    }
                                }
                                return method;
                            }
                        } else {
                            // The second adaptation: same return class with extra leading
                            // parameters. Every old parameter type must equal the new type at the
                            // same position counted from the end, or the original exception is
                            // thrown. Example: old (String, int) and new (Header, String, int)
                            // give offset 1; new slots 1 and 2 take the old values and slot 0
                            // stays null-marked.
                            if (returnClass.equals(method.getReturnType())
                                    && (paramTypes.length > actParamClasses.length)
                                    ) {
                                int offset = paramTypes.length - actParamClasses.length;
                                for (int j = 0; j < actParamClasses.length; j++) {
                                    Class<?> paramClass = actParamClasses[j];
                                    if (!paramClass.equals(paramTypes[j + offset])) {
                                        throw e;
                                    }
                                }

                                StringBuffer newParams = new StringBuffer(ModuleCore.resources.get("autogen.dynexec.Call.str.22"));
                                for (int j = 0; j < offset; j++) {
                                    Class<?> paramType = paramTypes[j];
                                    if (j > 0) {
                                        newParams.append(", ");
                                    }
                                    newParams.append(paramType.getName());
                                }
                                cat.debug(newParams.toString());
                                // The old holders are kept because buildCallForMethod replaces
                                // params.
                                DynObject[] tmp = params;
                                buildCallForMethod(method);
                                for (int j = offset; j < params.length; j++) {
                                    DynObject tmpObj = tmp[j - offset];
                                    DynObject newParam = params[j];
                                    if (newParam.getClassName().equals(tmpObj.getClassName())) {
                                        newParam.setIsPropForValue(tmpObj.isPropForValue());
                                        newParam.setNull(tmpObj.isNull());
                                        newParam.setPropForValue(tmpObj.getPropForValue());
                                        newParam.setValue(tmpObj.getValue());
                                        // For array holders the size property and element list are
                                        // copied too.
                                        if (tmpObj.isArray()
                                                && tmpObj instanceof ArrayObj
                                                && newParam instanceof ArrayObj) {
                                            ArrayObj tmpArrayObj = (ArrayObj) tmpObj;
                                            ArrayObj newArrayObj = (ArrayObj) newParam;
                                            newArrayObj.setArraySizeProp(tmpArrayObj.getArraySizeProp());
                                            newArrayObj.setArrayValues(tmpArrayObj.getArrayValues());
                                        }
                                    }
                                }
                                return method;
                            } else if (paramTypes.length == actParamClasses.length) {
                                try {
                                    int j;
                                    List<Class<?>> headers = new ArrayList<>();
                                    List<Class<?>> nonheaders = new ArrayList<>();

                                    Field operations = valueClass.getDeclaredField("_operations");
                                    if (operations != null) {
                                        operations.setAccessible(true);
                                        OperationDesc[] _operation = (OperationDesc[]) operations.get(valueClass);
                                        for (int k = 0; k < _operation.length; k++) {
                                            OperationDesc op = _operation[k];
                                            if (op.getName().equals(methodName)) {
                                                List<?> list = op.getParameters();

                                                for (j = 0; j < list.size(); j++) {
                                                    ParameterDesc desc = (ParameterDesc) list.get(j);
                                                    boolean header = desc.isInHeader() || desc.isOutHeader();
                                                    if (header) {
                                                        headers.add(desc.getJavaType());
                                                    } else {
                                                        nonheaders.add(desc.getJavaType());
                                                    }
                                                }
                                                // Without header parameters a reorder cannot explain
                                                // the mismatch, so the descriptor search stops.
                                                if (headers.size() == 0) {
                                                    break;
                                                }

                                                List<Class<?>> combined = new ArrayList<>(nonheaders);
                                                combined.addAll(headers);
                                                boolean matched = true;
                                                for (j = 0; j < combined.size(); j++) {
                                                    Class<?> aClass = combined.get(j);
                                                    if (!aClass.equals(actParamClasses[j])) {
                                                        matched = false;
                                                        break;
                                                    }
                                                }

                                                if (matched) {
                                                    DynObject[] tmp = params;
                                                    buildCallForMethod(method);

                                                    // Remapping example: old order [body, h1, h2] and
                                                    // new order [h1, h2, body], with one non-header and
                                                    // two headers, so slot 0 takes old 1, slot 1 takes
                                                    // old 2, and slot 2, where 2+1 is not below 3, takes
                                                    // old 2-2 = 0.
                                                    for (j = 0; j < params.length; j++) {
                                                        DynObject newParam = params[j];
                                                        DynObject tmpObj;
                                                        // does old DynObject have headers?
                                                        if (j + nonheaders.size() < tmp.length) {
                                                            tmpObj = tmp[j + nonheaders.size()];
                                                        }
                                                        // if older DynObject NVM was missing a param value
                                                        else {
                                                            tmpObj = tmp[j - headers.size()];
                                                        }

                                                        if (newParam.getClassName().equals(tmpObj.getClassName())) {
                                                            newParam.setIsPropForValue(tmpObj.isPropForValue());
                                                            newParam.setNull(tmpObj.isNull());
                                                            newParam.setPropForValue(tmpObj.getPropForValue());
                                                            newParam.setValue(tmpObj.getValue());

                                                            if (tmpObj.isArray() && tmpObj instanceof ArrayObj && newParam instanceof ArrayObj) {
                                                                ArrayObj tmpArrayObj = (ArrayObj) tmpObj;
                                                                ArrayObj newArrayObj = (ArrayObj) newParam;
                                                                newArrayObj.setArraySizeProp(tmpArrayObj.getArraySizeProp());
                                                                newArrayObj.setArrayValues(tmpArrayObj.getArrayValues());
                                                            }

                                                        }
                                                    }
                                                    return method;
                                                }
                                                // Only the first descriptor with this method name is
                                                // examined.
                                                break;


                                            }
                                        }
                                    }
                                } catch (IllegalAccessException e1) {
                                    // Both reflection failures are logged and the scan moves on to
                                    // the next declared method.
                                    cat.error("Should never happen!", e1);
                                } catch (NoSuchFieldException e1) {
                                    cat.debug("Should never happen!", e1);
                                }

                            }
                        }


                    }
                }
                // No adaptation matched any declared method, so the caller sees the original
                // lookup failure.
                throw e;
            } catch (SecurityException e) {
                throw e;
            } catch (ClassNotFoundException e) {
                // Logs which loaders were involved before rethrowing, to help trace hot-deploy
                // loader mismatches.
                cat.debug("ClassNotFound using cl:" + cl);
                if (cl instanceof HotDeployClassLoader) {
                    HotDeployClassLoader hotDeployClassLoader = (HotDeployClassLoader) cl;
                    cat.debug("HDCL uid = " + hotDeployClassLoader.getUid());
                }
                ClassLoader loader = Environment.getClassLoader();
                cat.debug("ClassNotFound currnet hd: " + loader + " uid= " + ((HotDeployClassLoader) loader).getUid());
                throw e;
            }
        }
    }

    /**
     * Equal classes match. Otherwise an old return class with exactly one declared field matches
     * when newReturnClass is that field's declaring class, and one with no fields matches only
     * Void.class.
     */
    private boolean returnTypesMatchReturnInstanceVars(Class<?> oldReturnClass, Class<?> newReturnClass) {
        if (oldReturnClass.equals(newReturnClass)) {
            return true;
        }
        Field[] declaredFields = oldReturnClass.getDeclaredFields();
        if (declaredFields.length == 1) {
            if (newReturnClass.equals(declaredFields[0].getDeclaringClass())) {
                return true;
            }
        } else if (declaredFields.length == 0) {
            if (newReturnClass.equals(Void.class)) {
                return true;
            }
        }

        return false;
    }

    /**
     * diff is the parameter count minus the field count plus four, and a negative value fails at
     * once. The last four declared fields are never compared; fields from index length-5 down to 0
     * must equal parameter types shifted right by diff. Example: six fields and five parameters
     * give diff 3, comparing fields 1 and 0 with parameter types 4 and 3. With four or fewer
     * fields the loop does not run, so any non-negative diff matches.
     */
    private boolean paramsMatchObjectInstanceVars(Field[] declaredFields,
                                                  Class<?>[] paramTypes) {
        int diff = paramTypes.length - declaredFields.length + 4;
        if (diff < 0) {
            return false;
        }
        for (int i = declaredFields.length - 1 - 4; i >= 0; i--) {
            Field field = declaredFields[i];
            if (!field.getType().equals(paramTypes[i + diff])) {
                return false;
            }
        }
        return true;
    }


    /**
     * Cached after the first success; a missing method or class propagates, and any other failure
     * returns null, which callers have to handle.
     */
    public MethodDoc getMethodInfo() throws NoSuchMethodException, ClassNotFoundException {

        try {
            if (methodInfo == null) {
                methodInfo = new MethodDoc(getReflectMethod());
            }
            return methodInfo;
        } catch (NoSuchMethodException e) {
            throw e;
        } catch (ClassNotFoundException e) {
            throw e;
        } catch (Throwable tw) {
            return null; // do not dump this out, order of caller
        }
    }


    /**
     * Prefers the documented type; otherwise the wrapper class name, or a localized placeholder
     * when types are unresolved.
     */
    public String getNiceParamType(int argn) {
        try {
            MethodDoc mi = getMethodInfo();
            return mi.getParamType(argn);
        } catch (Throwable tw) {
            cat.debug("Error getting type info", tw);
            Class<?> niceParamType = getParameterType(argn);
            return niceParamType != null ? niceParamType.getName() : ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5");
        }
    }


    /**
     * Falls back to a localized prefix plus the index, e.g. the prefix followed by "2" for the
     * third argument.
     */
    public String getNiceParamName(int argn) {
        try {
            MethodDoc mi = getMethodInfo();
            return mi.getParamName(argn);
        } catch (Throwable tw) {
            cat.debug("Error getting type info", tw);
            return ModuleLegacy.resources.get("dynexec.call.argMsg") + argn;
        }
    }


    /**
     * getSetterJavaBeanFieldName, If this call is a strict "setFieldName(xx)" method, return "FieldName".
     */
    public String getSetterJavaBeanFieldName() {
        // Requires exactly one parameter and a void result; e.g. setName(String) gives "Name",
        // while a method named just "set" or one with a return value gives null.
        if (!StrUtil.isEmpty(methodName)
                && (getNumParameters() == 1)
                && isVoidResult()
                && methodName.startsWith("set")
                && methodName.length() != 3) {
            return methodName.substring(3);
        }

        return null;
    }

    @NonNls public boolean isVoidResult() {
        // True when the result holder says void, or when the return class is java.lang.Void,
        // matched by name ignoring case.
        if (result != null && result.isVoid()) {
            return true;
        }
        return getReturnClass().getName().equalsIgnoreCase("java.lang.void");
    }

    /**
     * Leaves the result holder untouched; only the call flag and stored exception are cleared, so
     * reconstitute will run the call again.
     */
    public void resetAsUnCalled() {
        callMade = false;
        iex = null;
    }


    public boolean didCallThrowEx() {
        return iex != null;
    }


    public DynObject getResult() {
        return result;
    }

    /**
     * clears result!
     */
    public void clearResult() {
        // Later executes then keep a null holder unless a non-null return creates one.
        result = null;
    }

    public InvocationEx getCallEx() {
        return iex;
    }


    /**
     * Goes through getMethodInfo and so through getReflectMethod, which can rebuild this call;
     * logging a Call can therefore change its parameters.
     */
    public String toString() {
        return toDisplayString();
    }


    /**
     * meant to show a user a neat string of the call.
     */
    public String toDisplayString() {
        // When the method or a class can no longer be found, a localized message names the method
        // and its declared parameter types, e.g. save with "int, java.lang.String"; any other
        // failure, including a null method doc, gives a generic message.
        try {
            MethodDoc mi = getMethodInfo();
            return mi.getFullSignature();
        } catch (NoSuchMethodException e) {
            StringBuffer paramBuf = new StringBuffer();
            String actParamClassName;
            for (int i = 0; i < actParamClassNames.length; i++) {
                actParamClassName = actParamClassNames[i];
                if (i > 0) {
                    paramBuf.append(", ");
                }
                paramBuf.append(actParamClassName);
            }
            return ModuleLegacy.resources.get("dynexec.call.methodnolongerexists", new String[]{methodName, paramBuf.toString()});
        } catch (ClassNotFoundException e) {
            StringBuffer paramBuf = new StringBuffer();
            String actParamClassName;
            for (int i = 0; i < actParamClassNames.length; i++) {
                actParamClassName = actParamClassNames[i];
                if (i > 0) {
                    paramBuf.append(", ");
                }
                paramBuf.append(actParamClassName);
            }
            return ModuleLegacy.resources.get("dynexec.call.methodnolongerexists", new String[]{methodName, paramBuf.toString()});
        } catch (Exception ex) {
            return ModuleLegacy.resources.get("dynexec.call.badDisplayStringMsg");
        }
    }


    /**
     * Fills the given argument values into the signature; a null method doc and other failures
     * give one localized text, a missing method or class another.
     */
    public String toDisplayString(Object[] args) {
        try {
            MethodDoc mi = getMethodInfo();
            if (mi == null) {
                return ModuleCore.resources.get("autogen.dynexec.Call.str.25");
            }
            return mi.getFullSignature(args);
        } catch (NoSuchMethodException e) {
            return ModuleCore.resources.get("autogen.dynexec.Call.str.26");
        } catch (ClassNotFoundException e) {
            return ModuleCore.resources.get("autogen.dynexec.Call.str.26");
        } catch (Exception e) {
            return ModuleCore.resources.get("autogen.dynexec.Call.str.25");
        }
    }


    /**
     * Writes elements in a fixed order: method, return type, each name array one element per
     * entry, each parameter, the result holder, the return key, the assertion group, then
     * callMade. A null parameter slot is written as a null-marked holder of the slot's wrapper
     * type, so the XML always has one param element per slot.
     */
    public void writeXML(PrintWriter ps) {
        XMLUtils.streamOpenTag(ps, CALL_TAG);

        XMLUtils.streamTagAndChild(ps, METHOD_TAG, methodName);
        XMLUtils.streamTagAndChild(ps, RETCLASSNAME_TAG, returnClassName);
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
        if (exClassNames != null) {
            for (int i = 0; i < exClassNames.length; i++) {
                XMLUtils.streamTagAndChild(ps, EXCEPTIONCLASSNAME_TAG, exClassNames[i]);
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

        if (result != null) {
            XMLUtils.streamOpenTag(ps, RESULT_TAG);
            result.writeXML(ps);
            XMLUtils.streamCloseTag(ps, RESULT_TAG);
        }

        XMLUtils.streamTagAndChild(ps, RETURNPROPKEY_TAG, retPropKey);
        
        if (assertRegEx !=null && assertThenNode!=null){
            XMLUtils.streamTagAndChild(ps, ASSERT_VALUE_TAG, assertRegEx);
            XMLUtils.streamTagAndChild(ps, ASSERT_TRUE_TAG, String.valueOf(assertTrue));
            XMLUtils.streamTagAndChild(ps, ASSERT_THEN_TAG, assertThenNode);
        }
        
        // readCall forces callMade to false whatever is written here.
        XMLUtils.streamTagAndChild(ps, ISCALLMADE_TAG, Boolean.toString(callMade));
        XMLUtils.streamCloseTag(ps, CALL_TAG);
    }


    /**
     * Rebuilds a call from XML against the given target holder. Names, parameters, result, return
     * key and assertion settings go straight into fields, with no setter checks and no
     * initializeParameters. Class names are then resolved; if any fails, classNotFound is set and
     * the call is still returned, with every class field after the failing one left null.
     */
    public static Call readCall(Element el, ComplexObj onObj) throws DynExecEx {
        try {
            Call c = new Call();
            c.on = onObj;

            c.methodName = XMLUtils.findChildGetItsText(el, METHOD_TAG);
            c.returnClassName = XMLUtils.findChildGetItsText(el, RETCLASSNAME_TAG);

            c.actParamClassNames = readStrArray(el, ACTPARAMCLASSNAME_TAG);
            c.paramClassNames = readStrArray(el, PARAMCLASSNAME_TAG);
            c.exClassNames = readStrArray(el, EXCEPTIONCLASSNAME_TAG);

            c.params = readDynObjArray(el, PARAM_TAG);
            String sCallMade = XMLUtils.findChildGetItsText(el, ISCALLMADE_TAG);
            if (sCallMade == null) {
                c.callMade = false;
            } else {
                c.callMade = TestExec.convertStateBoolean(sCallMade, false);
            }
            c.callMade = false;// always forced to false, the stored value is not trusted
            Element child = XMLUtils.findChildElement(el, RESULT_TAG);
            if (child != null) {
                child = XMLUtils.findChildElement(child, DynObject.DYNOBJECT_TAG);
            }
            if (child != null) {
                c.result = DynObject.readDynObject(child);
            }

            c.retPropKey = XMLUtils.findChildGetItsText(el, RETURNPROPKEY_TAG);

            c.assertRegEx = XMLUtils.findChildGetItsText(el, ASSERT_VALUE_TAG);
            // An absent element yields the fallback true, so XML without the flag asserts on a
            // match.
            c.assertTrue = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(el, ASSERT_TRUE_TAG), true);
            c.assertThenNode = XMLUtils.findChildGetItsText(el, ASSERT_THEN_TAG);

            // Resolution uses the target class's loader when it is a HotDeployClassLoader, else
            // the environment loader; target class names containing '(' skip the lazy class
            // lookup.
            ClassLoader cl = Environment.getClassLoader();
            if (c.on != null && c.on.getClassName() != null && !c.on.getClassName().contains("(")) {
                Class<?> aClass = c.on.getValueClassLazy();
                if (aClass != null) {
                    if (aClass.getClassLoader() instanceof HotDeployClassLoader) {
                        cl = aClass.getClassLoader();
                    }
                }
            }
            c.setClassNotFound(false);
            try {
                c.exClasses = calcClasses(c.exClassNames, false, cl);
                c.paramClasses = calcClasses(c.paramClassNames, true, cl);
                c.returnClass = primToProper(c.returnClassName, cl);
                c.actParamClasses = calcClasses(c.actParamClassNames, false, cl);
            } catch (ClassNotFoundException e) {
                c.setClassNotFound(true);
                if (cat.isDebugEnabled()) {
                    cat.warn("Call: one or more classes were not found: " + c.getClassNamesNotFound(), e);
                }
            }
            return c;
        } catch (DynExecEx dex) {
            throw dex;
        } catch (Exception ex) {
            String msg = ModuleCore.resources.get("autogen.dynexec.Call.str.27", ex.getMessage());
            cat.error(msg, ex);
            throw new DynExecEx(msg, ex);
        }
    } // readCall


    /**
     * Replaces primitive entries with wrappers in the array getParameterTypes returns, which is a
     * fresh copy, so the Method itself is unchanged. Example: (int, String) becomes (Integer,
     * String).
     */
    private static Class<?>[] getParamTypes(Method m, ClassLoader cl) throws ClassNotFoundException {
        Class<?>[] all = m.getParameterTypes();
        for (int i = 0; i < all.length; i++) {
            if (all[i].isPrimitive())
                all[i] = primToProper(all[i].getName(), cl);
        }
        return all;
    }

    /**
     * primToProp true maps primitive names to wrappers, as for paramClasses; false keeps primitive
     * class objects, as for exClasses and actParamClasses. The first unresolvable name ends the
     * loop with ClassNotFoundException.
     */
    private static Class<?>[] calcClasses(String[] names, boolean primToProp, ClassLoader cl) throws ClassNotFoundException {
        Class<?>[] classes = new Class[names.length];
        for (int i = 0; i < classes.length; i++) {
            if (primToProp)
                classes[i] = primToProper(names[i], cl);
            else
                classes[i] = primToTYPE(names[i], cl);
        }
        return classes;
    }


    /**
     * Uses Class.getName form, so arrays come out as JVM descriptors such as "[I", which
     * Class.forName in primToProper and primToTYPE accepts back.
     */
    private static String[] calcNames(Class<?>[] classes) {
        String[] names = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            names[i] = classes[i].getName();
        }
        return names;
    }


    public static Class<?> primToProper(String prim) throws ClassNotFoundException {
        return primToProper(prim, Environment.getClassLoader());
    }


    /**
     * null and "void" give Void.class, the eight primitive names give their wrappers, and anything
     * else is loaded and initialized through cl; e.g. "int" gives Integer.class and
     * "java.util.List" gives List.
     */
    @NonNls public static Class<?> primToProper(String prim, ClassLoader cl) throws ClassNotFoundException {
        if (prim == null)
            return Void.class;
        if (prim.equals("boolean"))
            return Boolean.class;
        if (prim.equals("byte"))
            return Byte.class;
        if (prim.equals("char"))
            return Character.class;
        if (prim.equals("short"))
            return Short.class;
        if (prim.equals("int"))
            return Integer.class;
        if (prim.equals("long"))
            return Long.class;
        if (prim.equals("double"))
            return Double.class;
        if (prim.equals("float"))
            return Float.class;
        if (prim.equals("void"))
            return Void.class;
        return Class.forName(prim, true, cl);
    } // primToProper


    public static Class<?> primToTYPE(String prim) throws ClassNotFoundException {
        return primToTYPE(prim, Environment.getClassLoader());
    }


    /**
     * Keeps primitives where primToProper wraps them: "int" gives int.class, null and "void" give
     * void.class, and other names load through cl.
     */
    @NonNls public static Class<?> primToTYPE(String prim, ClassLoader cl) throws ClassNotFoundException {
        if (prim == null)
            return void.class;
        if (prim.equals("boolean"))
            return boolean.class;
        if (prim.equals("byte"))
            return byte.class;
        if (prim.equals("char"))
            return char.class;
        if (prim.equals("short"))
            return short.class;
        if (prim.equals("int"))
            return int.class;
        if (prim.equals("long"))
            return long.class;
        if (prim.equals("double"))
            return double.class;
        if (prim.equals("float"))
            return float.class;
        if (prim.equals("void"))
            return void.class;
        return Class.forName(prim, true, cl);
    } // primToTYPE


    /**
     * Entries keep document order; no matching children give an empty array.
     */
    private static String[] readStrArray(Element parent, String tag) {
        ArrayList<String> l = new ArrayList<String>();
        Iterator<Element> e = XMLUtils.getChildNodeList(parent, tag).iterator();
        while (e.hasNext()) {
            Element el = e.next();
            l.add(XMLUtils.getChildText(el));
        }
        return l.toArray(new String[0]);
    } // readStrArray

    /**
     * Each param element is expected to contain a DynObject child; holders come back in document
     * order.
     */
    private static DynObject[] readDynObjArray(Element parent, String tag) throws DynExecEx {
        ArrayList<DynObject> l = new ArrayList<DynObject>();
        Iterator<Element> e = XMLUtils.getChildNodeList(parent, tag).iterator();
        while (e.hasNext()) {
            Element el = e.next();
            Element dynObjEl = XMLUtils.findChildElement(el, DynObject.DYNOBJECT_TAG);
            l.add(DynObject.readDynObject(dynObjEl));
        }
        return l.toArray(new DynObject[0]);
    } // readDynObjArray


    public void reconstitute(TestExec testExec) throws DynExecEx {
        reconstitute(testExec, false);
    }

    /**
     * Unless ignoreCache is set, a call already made is left alone. Arguments are reconstituted
     * first so their values exist before this call uses them, and the result holder is
     * reconstituted only when it holds a value.
     */
    public void reconstitute(TestExec testExec, boolean ignoreCache) throws DynExecEx {
        if (callMade && !ignoreCache) {
            return;
        }
        makeAllChildCalls(testExec, ignoreCache);
        // If the DynObject has a property reference, call will be made only on demand
        // Using the execute and not doInvoke as SimpleObj relies on the call being made otherwise it
        // returns a null result. NB.
        DynObject targetObject = getTargetObject();
        if(targetObject == null || !targetObject.isPropForValue()) {
            execute(testExec);
        }
        if (result != null && result.getValue() != null) {
            result.reconstitute(testExec, ignoreCache);
        }
        reconstituted = true;
    }
    public boolean isReconstituted() {
        return reconstituted;
    }

    /**
     * For each index, a missing holder or a primitive declared type gets a fresh holder built from
     * the declared type, replacing any existing one for primitives. Holders with no value that are
     * neither interface nor void are marked null, and each goes through setParameter, so
     * compatibility checks and change events apply.
     */
    public static void initializeParameters(CallCtorCommon call) throws DynExecEx {
        for (int i = 0; i < call.getNumParameters(); i++) {
            Class<?> aClass = call.getActualParameterType(i);
            DynObject param = call.getParameter(i);

            if (param == null || aClass.isPrimitive()) {
                param = DynObject.makeDynObjectFrom(aClass, null, false, null, null);
            }
            if (!param.isInterface() && !param.isVoid() && param.getValue() == null) {
                param.setNull(true);
            }
            call.setParameter(i, param);
        }
    }

    /**
     * Only ComplexObj arguments are checked; other holders count as made, and a call with no
     * arguments gives true.
     */
    public boolean areChildCallsMade() {
        for (int i = 0; i < params.length; i++) {
            DynObject param = params[i];
            if (param instanceof ComplexObj) {
                ComplexObj co = (ComplexObj) param;
                if (!co.areAllCallsMade()) {
                    return false;
                }
            }
        }
        return true;
    }

    public void makeAllChildCalls(TestExec testExec) throws DynExecEx {
        makeAllChildCalls(testExec, false);
    }

    public void makeAllChildCalls(TestExec ts, boolean ignoreCache) throws DynExecEx {
        /*
        * for each param, we want to reconstitute each one
        * before using it.
        */
        for (int i = 0; i < params.length; i++) {
            // Every slot must be non-null here.
            DynObject param = params[i];
            param.reconstitute(ts, ignoreCache);
        }
    }

    /**
     * Requires an exact match of name and declared types among the public methods of aClass; any
     * lookup failure counts as incompatible.
     */
    public boolean isCompatibleWith(Class<?> aClass) {
        try {
            Method m = aClass.getMethod(getMethodName(), actParamClasses);
            return m != null;
        } catch (Throwable nsm) {
        }
        return false;
    }

    /**
     * creates the alternate connection for the assertion, if one is set
     *
     * @param step
     * @param stepConnections
     */
    void createConnection(String step, Collection<StepConnection> stepConnections) {
        // An alternate connection to assertThenNode is added only when both the regex and the
        // target step are non-empty; its label is the same localized text stepReferenceChanged
        // looks for.
        if (!StrUtil.isEmpty(assertRegEx) && !StrUtil.isEmpty(assertThenNode)) {
            StepConnection.alternate(step, assertThenNode, ModuleCore.resources.get("autogen.dynexec.Call.str.28"), ModuleCore.resources.get("autogen.dynexec.Call.str.29", assertRegEx), this, stepConnections);
        }
    }

    /**
     * updates target step, if the given connection is alternate connection of this call
     *
     * @param connection
     * @param newTargetStep
     * @return true if changed
     */

    public boolean stepReferenceChanged(StepConnection connection, String newTargetStep) {
        // Matching is by connection type and label text alone.
        if (connection.getType() == StepConnectionType.ALTERNATE && ModuleCore.resources.get("autogen.dynexec.Call.str.28").equals(connection.toString())) {
            assertThenNode = newTargetStep;
            return true;
        }
        return false;
    }

    public void stepNameChanged(String oldName, String newName) {
        // oldName must be non-null; renaming any other step leaves the target unchanged.
        if (oldName.equals(assertThenNode)) {
            assertThenNode = newName;
        }

    }

    public boolean isClassNotFound() {
        return classNotFound;
    }

    public void setClassNotFound(boolean classNotFound) {
        this.classNotFound = classNotFound;
    }

    /**
     * Collects every stored type name into a set, so duplicates appear once and in no fixed order,
     * and lists those the environment class loader cannot load, joined by ", ". That loader may
     * differ from the one readCall used. Example: missing a.B and c.D give "a.B, c.D" or the
     * reverse.
     */
    private String getClassNamesNotFound() {
        Set<String> classNames = new HashSet<String>();
        classNames.addAll(Arrays.asList(exClassNames));
        classNames.addAll(Arrays.asList(paramClassNames));
        classNames.add(returnClassName);
        classNames.addAll(Arrays.asList(actParamClassNames));

        StringBuilder stringBuilder = new StringBuilder();
        for (String className : classNames) {
            try {
                Class.forName(className, true,  Environment.getClassLoader());
            } catch (ClassNotFoundException ignore) {
                stringBuilder.append(className).append(", ");
            }
        }
        if(stringBuilder.length() > 0) {
            // delete trailing comma and space
            int length = stringBuilder.length();
            stringBuilder.delete(length -2, length);
        }
        return stringBuilder.toString();
    }
}
