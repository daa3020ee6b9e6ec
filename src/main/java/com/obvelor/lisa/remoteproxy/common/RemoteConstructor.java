/*
 * A Ctor whose execution creates an object in a remote JVM and yields a local Java proxy to it. A
 * RemoteObjectAvailableCall built from a reflection Constructor describes the target, and one
 * parameter slot is kept per constructor argument. execute reconstitutes those parameters and
 * builds the argument array. It then finds the remote client through the
 * RemoteObjectInvocationHandler of the class proxy held by the owning ComplexObj, sends a
 * RemoteObjectExecuteCall, and stores the returned proxy as both the instance and the ComplexObj's
 * value. setForObj must therefore be given a ComplexObj holding such a class proxy before execute
 * runs. Instances are written and read as XML through one shared, statically configured XStream.
 */
package com.obvelor.lisa.remoteproxy.common;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.Ctor;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.InvocationEx;
import com.obvelor.lisa.dynexec.Utilities;
import com.obvelor.lisa.remoteproxy.client.IRemoteObjectManagerClient;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.javadoc.MethodDoc;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;

import org.w3c.dom.Element;

/**
 * A Ctor whose instances create the Java object that is a remote
 * proxy to another Java object.
 *
 */
public class RemoteConstructor extends Ctor {

    /**
     * The XML fragment element for this class
     */
    @NonNls
    public static final String REMOTE_CONSTRUCTOR_ELEMENT_NAME = "remoteConstructor";

    /**
     * Appended after each XML fragment that writeXML emits.
     */
    private static final String LINE_SEPARATOR =
        System.getProperty("line.separator");

    private static final long serialVersionUID = 2950194309033010078L;

    /**
     * Holds the method name and parameter type names; equals and hashCode depend on this field
     * alone.
     */
    private RemoteObjectAvailableCall constructorCall;

    /**
     * One slot per constructor parameter, sized from constructorCall; a slot stays null until
     * setParameter fills it.
     */
    private DynObject[] parameters;

    /**
     * The version of LISA for this class
     */
    private int version = 1;

    /**
     * This transient object is the proxy to an interface in a remote JVM.
     */
    private transient Object javaProxyObject;

    /**
     * Shared by writeXML and readXML; it is configured once in the static block below, before any
     * instance exists.
     */
    private static XStream xStream = new XStream();

    // ////////////////////////////////////////
    // setup the behavior of the class
    // ////////////////////////////////////////

    static {
        XStream.setupDefaultSecurity(xStream);
        // After the default security setup, only types under com.obvelor packages are permitted
        // when reading.
        xStream.allowTypesByWildcard(new String[] {"com.obvelor.**"});
        xStream.setMode(XStream.XPATH_RELATIVE_REFERENCES);
        // The alias names the root element remoteConstructor, which is the child element that
        // readXML searches for.
        xStream.alias(REMOTE_CONSTRUCTOR_ELEMENT_NAME, RemoteConstructor.class);
    }

    // ////////////////////////////////////////
    // constructors
    // ////////////////////////////////////////

    /**
     * @param constructor the reflection Constructor of the remote object's
     * type.
     */
    public RemoteConstructor(Constructor constructor) {
        constructorCall = new RemoteObjectAvailableCall(constructor);
        constructorCall.setConstructor(true);
        parameters = new DynObject[constructorCall.getNumParameters()];
    }

    @Override
    public Class getReturnClass() {
        // For a Constructor the call's method name is the declaring class name, so this loads the
        // matching remote proxy interface; getForClass and getForClassName derive from it and
        // throw the same way when it is missing.
        Class remoteProxyInterface =
            RemoteObjectInvocationHandler.loadRemoteProxyInterface(
                    constructorCall.getMethodName(),
                    Environment.getClassLoader());
        
        if (remoteProxyInterface == null) {
            throw new RemoteProxyException(
                    ModuleCore.resources.get("autogen.remoteproxy.common.RemoteConstructor.str.1"));
        }
        
        return remoteProxyInterface;
    }

    @Override
    public Class getForClass() {
        return getReturnClass();
    }

    @Override
    public String getForClassName() {
        return getForClass().getName();
    }

    @Override
    public int getNumParameters() {
        return constructorCall.getNumParameters();
    }

    @Override
    public Class getActualParameterType(int index) {
        return constructorCall.getActualParameterType(index);
    }

    @Override
    public Class getParameterType(int index) {
        return constructorCall.getParameterType(index);
    }

    @Override
    public Constructor getReflectCtor() throws NoSuchMethodException {
        // Always throws rather than returning a reflection Constructor.
        throw new RemoteProxyException(
                ModuleCore.resources.get("autogen.remoteproxy.common.RemoteConstructor.str.2"));
    }

    @Override
    public String getNiceParamType(int argn) {
        // Uses the boxed parameter type, so an int parameter is shown as "class
        // java.lang.Integer".
        return getParameterType(argn).toString();
    }

    @Override
    public String getNiceParamName(int argn) {
        // Index 0 gives "param0".
        return "param" + argn + "";
    }

    @Override
    public MethodDoc getMethodInfo() {
        return null;
    }

    @Override
    public DynObject getParameter(int iter) {
        return parameters[iter];
    }

    @Override
    public void setParameter(int iter, DynObject val) throws DynExecEx {
        try {
            // Checks against the boxed parameter type, so an Integer value fits an int parameter;
            // a null value passes unchecked and clears the slot.
            if ((val != null) && !Utilities.areClassesCompatible(getParameterType(iter), val.getValueClass())) {
                throw new DynExecEx(ModuleLegacy.resources.get(
                        "dynexec.ctor.notcompat", new String[]{val.getValueClass().getName(), getParameterType(iter).getName()}), null);
            }
            parameters[iter] = val;
        } catch (DynExecEx dex) {
            // Compatibility failures pass through unchanged; any other error, such as an
            // out-of-range index, is wrapped with an explanation.
            throw dex;
        } catch (Throwable ex) {
            throw new DynExecEx(DynObject.explainException(ex), ex);
        }
    }

    @Override
    public String toDisplayString() {
        StringBuffer buf = new StringBuffer();
        String constructorName = getReturnClass().getName();
        // Strips the package: "com.example.Foo" becomes "Foo".
        if (constructorName.indexOf('.') > -1) {
            constructorName = constructorName.substring(constructorName.lastIndexOf('.') + 1);
        }
        buf.append(constructorName).append("(");

        String[] actualParameterTypeNames = constructorCall.getActualParameterTypeNames();
        for (int i = 0; i < actualParameterTypeNames.length; i++) {
            // Complex parameter types are shown as their remote proxy interface names and others
            // verbatim, giving for example "Foo(int, com.example.Bar)".
            if (RemoteObjectUtils.isComplexType(actualParameterTypeNames[i])) {
                Class remoteProxyInterface = RemoteObjectInvocationHandler.loadRemoteProxyInterface(actualParameterTypeNames[i], Environment.getClassLoader());
                buf.append(remoteProxyInterface.getName());
            } else {
                buf.append(actualParameterTypeNames[i]);
            }
            if (i + 1 < actualParameterTypeNames.length) {
                buf.append(", ");
            }
        }

        buf.append(")");

        return buf.toString();
    }

    /**
     * This method creates a RemoteObjectExecuteCall in order to prepare to
     * execute the constructor call on a remote object.
     *
     * @return a new RemoteObjectExecuteCall which is an executable form of a
     *         RemoteObjectAvailableCall.
     */
    public RemoteObjectExecuteCall makeRemoteObjectExecutableCall() throws DynExecEx {
        return constructorCall.makeExecutableCall();
    }

    /**
     * Execute the remote constructor represented by this RemoteConstructor.
     */
    @Override
    public void execute(TestExec testExec) throws DynExecEx {
        // A constructor that has already run is not run again; readXML clears this flag, so a
        // reloaded constructor runs again.
        if (isCallMade()) {
            return;

        }
        // perform actions on parameters first due to dependence between them and
        // this
        for (int i = 0; i < parameters.length; i++) {
            // Parameters are reconstituted before the argument array is built from them in the
            // private execute.
            DynObject param = parameters[i];
            param.reconstitute(testExec);
        }

        Object javaProxyObject = execute(true, testExec);

        setInstance(javaProxyObject);

        // With an owner present, its value is replaced by the new instance proxy; otherwise a
        // ComplexObj is made to wrap it. setForObj then checks that this value is a remote proxy.
        ComplexObj complexObj = getForObj();
        if (complexObj != null) {
            complexObj.setValue(javaProxyObject);
        } else {
            complexObj = (ComplexObj) DynObject.makeDynObjectFrom(javaProxyObject.getClass(), javaProxyObject);
        }
        setForObj(complexObj);
    }

    @Override
    public Object getConception() {
        return getInstance();
    }

    public Object getInstance() {
        return javaProxyObject;
    }

    public void setInstance(Object javaProxyObject) {
        this.javaProxyObject = javaProxyObject;
    }

    @Override
    public void setEventSink(GenericEventSink sink) {
    }

    /**
     * With doInvoke false, this only builds the argument array and returns null. With doInvoke
     * true, it sends the remote call and returns the new instance's proxy, marking the call as
     * made.
     */
    private Object execute(boolean doInvoke, TestExec testExec) throws DynExecEx {
        Object newInstanceJavaProxyObject = null;

        Object[] arguments;
    	
        // create object array from parameters
        try {
            // Arguments are built against the actual, possibly primitive, parameter types.
            arguments = Call.makeObjectArray(testExec, constructorCall.getActualParameterTypes(), parameters, doInvoke);
            
        } catch (Throwable t) {
            // have not reached call stage yet
            throw new DynExecEx(ModuleLegacy.resources.get(
                    "dynexec.ctor.badbuildparams"), t);
        }

        if (doInvoke) {
            // Find an existing RemoteObject client to the remoteTarget
            ComplexObj complexObj = getForObj();
            // The owner supplies the class proxy whose handler carries the remote client; without
            // an owner there is no route to the remote JVM.
            if (complexObj == null) {
                throw new DynExecEx(ModuleCore.resources.get(
                        "autogen.remoteproxy.common.RemoteConstructor.str.5"), null);
            }

            // This should be the invocation handler for the Class java proxy
            // of the remote Java interface.
            Object classJavaProxyObject = complexObj.getValue();
            // setForObj has already checked that a non-null owner value is a proxy with this
            // handler type, which the cast relies on.
            RemoteObjectInvocationHandler invocationHandler =
                (RemoteObjectInvocationHandler) Proxy.getInvocationHandler(classJavaProxyObject);
            IRemoteObjectManagerClient remoteObjectManagerClient =
                invocationHandler.getRemoteObjectClient();

            if (remoteObjectManagerClient == null) {
                throw new DynExecEx(ModuleCore.resources.get(
                        "autogen.remoteproxy.common.RemoteConstructor.str.6"), null);
            }

            // make the remote call
            RemoteObjectExecuteCall call = constructorCall.makeExecutableCall();
            call.setArgs(arguments);
            RemoteObjectExecuteCall callResult;
            
            try {
                callResult =
                    remoteObjectManagerClient.executeRemoteProxyCall(call,
                            invocationHandler);
            } catch (Exception e) {
                // The failure is recorded through setCallEx and also thrown, both with the same
                // message.
                setCallEx(new InvocationEx(
                        ModuleCore.resources.get("autogen.remoteproxy.common.RemoteConstructor.str.7"), e));
                throw new DynExecEx(
                        ModuleCore.resources.get("autogen.remoteproxy.common.RemoteConstructor.str.7"), e);
            }

            // Remote-side failures come back inside the result rather than as a thrown exception.
            if (callResult.getThrowable() != null) {
                setCallEx(new InvocationEx(
                        ModuleCore.resources.get("autogen.remoteproxy.common.RemoteConstructor.str.8"), callResult.getThrowable()));
                throw new DynExecEx(ModuleCore.resources.get(
                        "autogen.remoteproxy.common.RemoteConstructor.str.8"), callResult.getThrowable());
            }

            // A call that creates nothing counts as a failure.
            if (callResult.getReturnValue() == null) {
                setCallEx(new InvocationEx(ModuleCore.resources.get(
                        "autogen.remoteproxy.common.RemoteConstructor.str.9"), null));
                throw new DynExecEx(ModuleCore.resources.get(
                        "autogen.remoteproxy.common.RemoteConstructor.str.9"), null);
            }

            // The result carries the new object's invocation handler rather than a proxy. getValue
            // below yields the proxy, after the handler is given the class proxy's client so later
            // calls reach the same remote manager.
            RemoteObjectInvocationHandler newObjectInvocationHandler =
                (RemoteObjectInvocationHandler) callResult.getReturnValue();

            // the new instance reuses the remote object client of the class proxy
            newObjectInvocationHandler.setRemoteObjectClient(invocationHandler.getRemoteObjectClient());
            newInstanceJavaProxyObject = newObjectInvocationHandler.getValue();

            // Clearing callEx removes any error left by an earlier failed attempt.
            setIsCallMade(true);
            setCallEx(null);

        }

        return newInstanceJavaProxyObject;
    }

    /**
     * Write the RemoteConstructor in XML format.
     */
    @Override
    public void writeXML(PrintWriter printWriter) {
        // The whole constructor, including its call description and parameters, becomes XML under
        // the remoteConstructor root element; the transient proxy instance is left out.
        String xml = xStream.toXML(this);
        
        printWriter.write(xml);
        printWriter.write(LINE_SEPARATOR);
    }

    /**
     * Set the owning complex object; its value must be null or a Java proxy
     * handled by a RemoteObjectInvocationHandler.
     *
     * @param complexObj the owning complex object
     */
    @Override
    public void setForObj(ComplexObj complexObj) {
        // The superclass records the owner first, so it stays set even when the check below
        // throws.
        super.setForObj(complexObj);

        Object javaProxyObject;
        
        try {
            // A DynExecEx from reading the value is rethrown as an unchecked RemoteProxyException.
            javaProxyObject = complexObj.getValue();
        } catch (DynExecEx e) {
            throw new RemoteProxyException(e);
        }
        
        // A null value is accepted, since nothing has been created yet.
        if (javaProxyObject == null) {
            return;
        }

        boolean isRemoteInvocationHandler =
            (Proxy.isProxyClass(javaProxyObject.getClass()) && 
             (Proxy.getInvocationHandler(javaProxyObject) instanceof RemoteObjectInvocationHandler));
        
        if (!isRemoteInvocationHandler) {
            throw new RemoteProxyException(
                    ModuleCore.resources.get("autogen.remoteproxy.common.RemoteConstructor.str.10"));
        }
    }

    /**
     * Construct the object from the element in the XML file
     *
     * @param element xml DOM element to get XStream XML object from
     * @param parentComplexObj Parent Complex Object
     * @return the reconstituted RemoteConstructor object, or null if the
     *         element has no remoteConstructor child
     */
    public static RemoteConstructor readXML(Element element,
            ComplexObj parentComplexObj) throws DynExecEx {

        // Returns null when the element has no remoteConstructor child, so callers can try other
        // formats.
        Element remoteConstructorElement =
            XMLUtils.findChildElement(element, REMOTE_CONSTRUCTOR_ELEMENT_NAME);
        
        if (remoteConstructorElement == null) {
            return null;
        }

        String elementXML;
        try {
            // The element is turned back into text because XStream parses the fragment from a
            // string.
            elementXML = XMLUtils.toXML(remoteConstructorElement);
        } catch (IOException ioe) {
            throw new DynExecEx(
                    ModuleCore.resources.get("autogen.remoteproxy.common.RemoteConstructor.str.11"), ioe);
        }

        RemoteConstructor remoteConstructor;
        
        try {
            // XStream security was set up in the static block, so only types matching com.obvelor.**
            // can be created here.
            remoteConstructor = (RemoteConstructor) xStream.fromXML(elementXML);
        } catch (Exception e) {
            throw new DynExecEx(
                    ModuleCore.resources.get("autogen.remoteproxy.common.RemoteConstructor.str.12"), e);
        }

        // The proxy instance is not restored from XML, so the owner is rebound and the call marked
        // as not made; the next execute repeats the remote construction.
        remoteConstructor.setForObj(parentComplexObj);
        remoteConstructor.setIsCallMade(false);

        return remoteConstructor;

    }

    /**
     * @return the version of LISA for this class
     */
    public int getVersion() {
        // Fixed at 1 and serialized with each instance.
        return version;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        if (object instanceof RemoteConstructor) {
            RemoteConstructor another = (RemoteConstructor) object;
            return constructorCall.equals(another.constructorCall);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both use only constructorCall.
        return (constructorCall != null) ? constructorCall.hashCode() : 0;
    }

}
