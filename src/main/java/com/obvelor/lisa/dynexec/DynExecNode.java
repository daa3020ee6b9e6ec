/*
 * A test step that gets a target object and replays the calls recorded on it. The target is a
 * proxy created in a remote JVM (over RMI or through an EJB container's JNDI), or the object held
 * by a state property, or the stored DynObject alone. initialize reads the settings from the
 * step's XML and rejects a step that has none of these sources; writeSubXML writes the same tags
 * back. Each execute parses the DynObject again from the kept element, makes the target its value,
 * reconstitutes it and sets the last response from the last call made. Any exception raises an
 * error event, becomes the last response and sends the test to the onError step.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.JEEHelper;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.remoteproxy.client.RemoteObjectContainerType;
import com.obvelor.lisa.remoteproxy.client.RemoteObjectManagerClientHelper;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.ejb.LISARemoteObjectManagerEJB;
import com.obvelor.lisa.remoteproxy.rmi.LISARemoteObjectManagerRMI;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.List;

import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Dynamic Java Execution step: builds (or takes from a property, or from a remote JVM) an object
 * and makes the recorded calls on it.  The result of the last call made becomes the step's
 * response; an error sends the test to the error step.
 */
@Step(nameKey = "com.obvelor.lisa.dynexec.DynExecNode.name",
      descriptionKey = "com.obvelor.lisa.dynexec.DynExecNode.description",
      moduleKey = "com.obvelor.lisa.core.ModuleCore",
      category = { "otherTransNodes" },
      controller = "com.obvelor.lisa.dynexec.DynExecController",
      editor = "com.obvelor.lisa.dynexec.DynExecEditor",
      iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.javaNode",
      iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.javaNode.lg")
public class DynExecNode extends TestNode implements StepWithErrorHandler {

    // Used only to log a stored object that can't be written back in writeSubXML.
    private static final Log cat = LogFactory.getLog(DynExecNode.class);

    // These child element names are shared by initialize and writeSubXML, so renaming one stops
    // steps already saved under the old name from reading back.
    @NonNls private static final String CLASSNAME_TAG = "className";
    @NonNls private static final String PROPKEY_TAG = "propKey";
    @NonNls private static final String ONERROR_TAG = "onExNode";
    @NonNls private static final String OBJSTREAM_TAG = "objStream";
    @NonNls private static final String ISREMOTE_TAG = "isRemoteObject";
    @NonNls private static final String CONTAINERTYPE_TAG = "remoteContainerType";
    @NonNls private static final String RMIURL_TAG = "remoteRMIURL";
    @NonNls private static final String APPSERVERTYPE_TAG = "appServerType";
    @NonNls private static final String APPSERVERHOST_TAG = "appServerHost";
    @NonNls private static final String APPSERVERPORT_TAG = "appServerPort";
    @NonNls private static final String JNDIFACTORY_TAG = "remoteEJBJNDIFactory";
    @NonNls private static final String JNDISERVERURL_TAG = "remoteEJBJNDIServerUrl";
    @NonNls private static final String JNDIPKGPREFIXES_TAG = "remoteEJBJNDIPkgPrefixes";
    @NonNls private static final String USERNAME_TAG = "remoteEJBUsername";
    @NonNls private static final String PASSWORD_TAG = "remoteEJBPassword";

    private String className;
    private String propKey;
    // The name of the step to go to after an error. It holds "abort" until initialize runs, and
    // initialize also falls back to it when the tag is absent.
    private String onError = "abort";
    /** the object and its calls as stored; read again for every run */
    private Element objStreamElement;
    // When true, execute asks a remote JVM for the target, and the container settings below apply.
    private boolean remoteObject;
    // Read it through getContainerType, which treats null as EJB.
    private RemoteObjectContainerType containerType;
    // Used only with the RMI container.
    private String rmiURL;
    // These EJB settings are used only when the container isn't RMI. Each may hold properties,
    // which are resolved with parseInState at run time.
    private String appServerType;
    private String appServerHost;
    private String appServerPort;
    private String jndiFactory;
    private String jndiServerURL;
    private String jndiPkgPrefixes;
    private String username;
    private String password;

    public DynExecNode() {
    }

    @Override
    public String getTypeName() {
        return ModuleCore.resources.get("com.obvelor.lisa.dynexec.DynExecNode.name");
    }

    @Override
    public void initialize(TestCase test, Element node) throws TestDefException {
        className = XMLUtils.findChildGetItsText(node, CLASSNAME_TAG);
        propKey = XMLUtils.findChildGetItsText(node, PROPKEY_TAG);
        onError = XMLUtils.findChildGetItsText(node, ONERROR_TAG, "abort");
        Element os = XMLUtils.findChildElement(node, OBJSTREAM_TAG);
        // The objStream tag only wraps the DynObject element. Only that inner element is kept, and
        // it is parsed again on each use.
        objStreamElement = os == null ? null : XMLUtils.findChildElement(os, DynObject.DYNOBJECT_TAG);
        // Boolean.parseBoolean gives true only for "true" in any case; anything else, including
        // the "false" default, is false.
        remoteObject = Boolean.parseBoolean(XMLUtils.findChildGetItsText(node, ISREMOTE_TAG, "false"));
        containerType = RemoteObjectContainerType.fromString(XMLUtils.findChildGetItsText(node, CONTAINERTYPE_TAG));
        rmiURL = XMLUtils.findChildGetItsText(node, RMIURL_TAG);
        appServerType = XMLUtils.findChildGetItsText(node, APPSERVERTYPE_TAG);
        appServerHost = XMLUtils.findChildGetItsText(node, APPSERVERHOST_TAG);
        appServerPort = XMLUtils.findChildGetItsText(node, APPSERVERPORT_TAG);
        jndiFactory = XMLUtils.findChildGetItsText(node, JNDIFACTORY_TAG);
        jndiServerURL = XMLUtils.findChildGetItsText(node, JNDISERVERURL_TAG);
        jndiPkgPrefixes = XMLUtils.findChildGetItsText(node, JNDIPKGPREFIXES_TAG);
        username = XMLUtils.findChildGetItsText(node, USERNAME_TAG);
        password = XMLUtils.findChildGetItsText(node, PASSWORD_TAG);
        // A step needs at least one source of an object. A remote object or a property key is
        // enough without a stored DynObject.
        if (objStreamElement == null && StrUtil.isEmpty(propKey) && !remoteObject) {
            throw new TestDefException(ModuleCore.resources.get("autogen.dynexec.DynExecNode.noobject", new String[] { getName() }), null);
        }
    }

    @Override
    public void writeSubXML(PrintWriter ps) {
        XMLUtils.streamTagAndChild(ps, CLASSNAME_TAG, StrUtil.safeString(className));
        XMLUtils.streamTagAndChild(ps, PROPKEY_TAG, StrUtil.safeString(propKey));
        XMLUtils.streamTagAndChild(ps, ONERROR_TAG, onError);
        if (objStreamElement != null) {
            try {
                // The object is parsed and written out again rather than copied. If it can't be
                // read, the error is logged and the objStream tag is left out, so the step is
                // saved without its object.
                DynObject d = DynObject.readDynObject(objStreamElement);
                XMLUtils.streamOpenTag(ps, OBJSTREAM_TAG);
                d.writeXML(ps);
                XMLUtils.streamCloseTag(ps, OBJSTREAM_TAG);
            } catch (DynExecEx e) {
                cat.error("Unable to write the object of step " + getName() + ": " + e.getMessage(), e);
            }
        }
        // Local steps write no remote settings at all.
        if (remoteObject) {
            XMLUtils.streamTagAndChild(ps, ISREMOTE_TAG, "true");
            XMLUtils.streamTagAndChild(ps, CONTAINERTYPE_TAG, getContainerType().toString());
            // RMI needs only its URL. For EJB, the factory and server URL are always written,
            // while the optional values go through streamIfSet.
            if (getContainerType() == RemoteObjectContainerType.RMI) {
                XMLUtils.streamTagAndChild(ps, RMIURL_TAG, rmiURL);
            } else {
                streamIfSet(ps, APPSERVERTYPE_TAG, appServerType);
                streamIfSet(ps, APPSERVERHOST_TAG, appServerHost);
                streamIfSet(ps, APPSERVERPORT_TAG, appServerPort);
                XMLUtils.streamTagAndChild(ps, JNDIFACTORY_TAG, jndiFactory);
                XMLUtils.streamTagAndChild(ps, JNDISERVERURL_TAG, jndiServerURL);
                streamIfSet(ps, JNDIPKGPREFIXES_TAG, jndiPkgPrefixes);
                streamIfSet(ps, USERNAME_TAG, username);
                streamIfSet(ps, PASSWORD_TAG, password);
            }
        }
    }

    // Only null is skipped; an empty string still produces its tag.
    private static void streamIfSet(PrintWriter ps, String tag, String value) {
        if (value != null) {
            XMLUtils.streamTagAndChild(ps, tag, value);
        }
    }

    /**
     * Reads the stored object with its calls, as new.
     *
     * @param ts the execution (the object is built in its class loader)
     * @return the object, or <code>null</code> when none is stored
     * @throws DynExecEx when the stored object can't be read
     */
    public DynObject getObjectStream(TestExec ts) throws DynExecEx {
        if (objStreamElement == null) {
            return null;
        }
        return DynObject.readDynObject(objStreamElement);
    }

    @Override
    protected void execute(TestExec ts) throws TestRunException {
        try {
            // The stored object is read first, so a read failure lands in the catch below like any
            // run error.
            DynObject d = getObjectStream(ts);
            Object value = null;
            // A remote object takes precedence when a property key is also set.
            if (remoteObject) {
                value = createRemoteProxy(ts);
            } else if (!StrUtil.isEmpty(propKey)) {
                // the object to call is the one held by the property
                value = ts.getStateObject(ts.parseInState(propKey));
                // A missing property and a property holding null both fail. The message shows the
                // key as written, before parsing.
                if (value == null) {
                    throw new DynExecEx(ModuleCore.resources.get("autogen.dynexec.DynExecNode.noprop", new String[] { propKey }), null);
                }
            }
            // With no stored calls, the target itself is the response; for example, a
            // property-only step returns the property's object unchanged.
            if (d == null) {
                if (value == null) {
                    throw new DynExecEx(ModuleCore.resources.get("autogen.dynexec.DynExecNode.noobject", new String[] { getName() }), null);
                }
                ts.setLastResponse(value);
                return;
            }
            // The stored object's value is replaced with the live target so the recorded calls act
            // on it. Otherwise the DynObject keeps whatever value reconstitute gives it.
            if (remoteObject || !StrUtil.isEmpty(propKey)) {
                d.setValue(value);
            }
            d.reconstitute(ts, true);
            // After reconstitute, getResponse reads which calls were made to pick the response.
            ts.setLastResponse(getResponse(d));
        } catch (Exception e) {
            // Catching Exception covers DynExecEx, the remote and JNDI failures of
            // createRemoteProxy, and the failures of the calls themselves.
            String msg = LisaException.exceptionToString(getTypeName(), getName(), DynObject.explainException(e), e, true);
            ts.raiseEvent(TestEvent.EVENT_ERROR, getName(), msg);
            // Storing the exception as the response lets the step named by onError inspect it.
            ts.setLastResponse(e);
            ts.setNextNode(onError);
        }
    }

    /**
     * @return the result of the last call made, else the object itself
     */
    private static Object getResponse(DynObject d) throws DynExecEx {
        // Only a ComplexObj has calls to consider. They are walked from the last one back to the
        // first made.
        if (d instanceof ComplexObj) {
            List<Call> calls = d.getCalls();
            if (calls != null) {
                // For example, with calls A, B and C where C was not made, B decides the response.
                // If B threw, its exception is returned as the value, not thrown.
                for (int i = calls.size() - 1; i >= 0; i--) {
                    Call call = calls.get(i);
                    if (call.isCallMade()) {
                        if (call.didCallThrowEx()) {
                            return call.getCallEx();
                        }
                        DynObject result = call.getResult();
                        // A made call with no result DynObject yields null, not the object.
                        return result == null ? null : result.getValue();
                    }
                }
            }
        }
        // Reached for a simple object, or when no call was made.
        return d.getValue();
    }

    /**
     * Creates the object in the remote JVM (from its class name, or from the script given in its
     * place) and returns the local proxy of it.
     */
    private Object createRemoteProxy(TestExec ts) throws Exception {
        // The class name may hold properties. A "(" in the resolved text marks it as a script
        // instead of a type name, so "com.x.Foo" is created by type while "new Foo(1)" is run as a
        // script.
        String text = ts.parseInState(StrUtil.safeString(className));
        boolean isScript = text.contains("(");
        Object remote;
        if (getContainerType() == RemoteObjectContainerType.RMI) {
            LISARemoteObjectManagerRMI manager = RemoteObjectManagerClientHelper.getRMIRemoteObjectManager(ts, ts.parseInState(rmiURL));
            remote = isScript ? RemoteObjectManagerClientHelper.createObjectFromScript(manager, text)
                    : RemoteObjectManagerClientHelper.createObjectFromTypeName(manager, text);
        } else {
            // EJB: the JNDI context is built from the server type, host, port, factory and URL,
            // each resolved in the test's state.
            JEEHelper jeeHelper = ModuleUtils.getModuleHelper(JEEHelper.class);
            Context context = jeeHelper.getContext(ts, ts.parseInState(appServerType), ts.parseInState(appServerHost),
                    ts.parseInState(appServerPort), ts.parseInState(jndiFactory), ts.parseInState(jndiServerURL));
            // The optional entries are added to the context after it is created, and only when the
            // unresolved setting is non-empty.
            if (!StrUtil.isEmpty(jndiPkgPrefixes)) {
                context.addToEnvironment(Context.URL_PKG_PREFIXES, ts.parseInState(jndiPkgPrefixes));
            }
            if (!StrUtil.isEmpty(username)) {
                context.addToEnvironment(Context.SECURITY_PRINCIPAL, ts.parseInState(username));
            }
            if (!StrUtil.isEmpty(password)) {
                context.addToEnvironment(Context.SECURITY_CREDENTIALS, ts.parseInState(password));
            }
            LISARemoteObjectManagerEJB manager = RemoteObjectManagerClientHelper.getEJBRemoteObjectManager(ts, context);
            remote = isScript ? RemoteObjectManagerClientHelper.createObjectFromScript(manager, text)
                    : RemoteObjectManagerClientHelper.createObjectFromTypeName(manager, text);
        }
        // The manager's result must be an invocation handler; anything else fails with a message
        // naming the resolved text.
        if (!(remote instanceof RemoteObjectInvocationHandler)) {
            throw new DynExecEx(ModuleCore.resources.get("autogen.dynexec.DynExecNode.noremote", new String[] { text }), null);
        }
        // The local Java proxy sends each call through the handler to the object in the remote
        // JVM.
        return ((RemoteObjectInvocationHandler) remote).getJavaProxyObject();
    }

    public String getClassName() {
        return className;
    }

    public String getPropKey() {
        return propKey;
    }

    public String getOnError() {
        return onError;
    }

    public void setOnError(String onError) {
        this.onError = onError;
    }

    public boolean isRemoteObject() {
        return remoteObject;
    }

    public RemoteObjectContainerType getContainerType() {
        // A null type means EJB, so steps saved without the tag connect through JNDI.
        return containerType == null ? RemoteObjectContainerType.EJB : containerType;
    }

    public String getRMIURL() {
        return rmiURL;
    }

    public String getAppServerType() {
        return appServerType;
    }

    public String getAppServerHost() {
        return appServerHost;
    }

    public String getAppServerPort() {
        return appServerPort;
    }

    public String getJndiFactory() {
        return jndiFactory;
    }

    public String getJNDIServerURL() {
        return jndiServerURL;
    }

    public String getJNDIPkgPrefixes() {
        return jndiPkgPrefixes;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
