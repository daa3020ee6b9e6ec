package com.obvelor.lisa.remoteproxy.client;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.common.RemoteProxyCheckedException;
import com.obvelor.lisa.remoteproxy.common.RemoteProxyException;
import com.obvelor.lisa.remoteproxy.ejb.LISARemoteObjectManagerEJB;
import com.obvelor.lisa.remoteproxy.ejb.LISARemoteObjectManagerHome;
import com.obvelor.lisa.remoteproxy.rmi.LISARemoteObjectManagerRMI;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.Component;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Some helper functions that simplify working with remote objects.
 * <p/>
 * Note that this class has two sets of functions, one is for EJBs and the other
 * is for RMI.
 */
public class RemoteObjectManagerClientHelper {
    /**
     * Logger for objects of this class.
     */
    private static final Log logger = LogFactory.getLog("com.obvelor.lisa.remoteproxy.client.RemoteObjectManagerClientHelper");

    /**
     * This is the key prefix for properties that are intended to be hidden from
     * the GUI. This lets a variable or property cache the remote object manager
     * obtained from an EJB.
     */
    public static final String LISA_EJB_REMOTE_OBJECT_MANAGER_PROPERTY_KEY = "lisa.hidden.ejbRemoteObjectManager";

    /**
     * This is the key prefix for properties that are intended to be hidden from
     * the GUI. This lets a variable or property cache the remote object manager
     * obtained from RMI.
     */
    public static final String LISA_RMI_REMOTE_OBJECT_MANAGER_PROPERTY_KEY = "lisa.hidden.rmiRemoteObjectManager";

    /**
     * Creates a remote object using the given script. It reports errors as a
     * GUI dialog box.
     * <p/>
     * You can get the remoteObjectManager using the other functions in this
     * helper class.
     *
     * @param remoteObjectManager LISARemoteObjectManagerEJB
     * @param script              String script
     * @param component           Component parent GUI component or that can be used to position dialog boxes,
     *                            may be null
     * @param title               String name of the container or some kind of user visible name,
     *                            may be null
     * @return Object result of running the script
     */
    public static Object createObjectFromScriptFromUI(LISARemoteObjectManagerEJB remoteObjectManager,
                                                      String script,
                                                      Component component,
                                                      String title) {
        // Check arguments.
        if (remoteObjectManager == null) {
            // The null check comes before any remote call so a missing manager fails at once
            // instead of inside the catch below.
            throw new NullPointerException(ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.str.0"));
        }

        // Create the object using the script remotely.
        Object object = null;
        // Any failure, including RemoteException, is logged, shown as a dialog and turned into a
        // null result.
        try {
            object = remoteObjectManager.createObjectFromScript(script);
        } catch (Exception e) {
            logger.error("Couldn't create object from script.", e);
            LisaGuiPanel.errorMsg(component,
                    title,
                    ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.str.1"),
                    e);
            return null;
        }

        // Check whether it's a dynamic proxy that has to be initialized with
        // the remote object manager client interface.
        if (object instanceof RemoteObjectInvocationHandler) {
            // Only dynamic proxies need a client; any other result is returned unchanged.
            RemoteObjectInvocationHandler remoteObject = (RemoteObjectInvocationHandler) object;
            RemoteObjectManagerEJBClient remoteObjectClient = new RemoteObjectManagerEJBClient(remoteObjectManager);
            // The client wraps the same manager that created the object, so later calls on the
            // proxy go back to that manager.
            remoteObject.setRemoteObjectClient(remoteObjectClient);
        }

        return object;
    }

    /**
     * Creates a remote object using the given script.
     *
     * @param remoteObjectManager LISARemoteObjectManagerEJB
     * @param script              String script
     * @return Object result of running the script
     */
    public static Object createObjectFromScript(LISARemoteObjectManagerEJB remoteObjectManager,
                                                String script)
            throws RemoteException, RemoteProxyCheckedException {
        // Check arguments.
        if (remoteObjectManager == null) {
            throw new NullPointerException(ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.str.0"));
        }

        // Create the object using the script remotely.
        Object object = remoteObjectManager.createObjectFromScript(script);

        // Check whether it's a dynamic proxy that has to be initialized with
        // the remote object manager client interface.
        if (object instanceof RemoteObjectInvocationHandler) {
            RemoteObjectInvocationHandler remoteObject = (RemoteObjectInvocationHandler) object;
            RemoteObjectManagerEJBClient remoteObjectClient = new RemoteObjectManagerEJBClient(remoteObjectManager);
            remoteObject.setRemoteObjectClient(remoteObjectClient);
        }

        return object;
    }

    /**
     * Creates a remote object using the given type name. It reports errors as a
     * GUI dialog box.
     * <p/>
     * You can get the remoteObjectManager using the other functions in this
     * helper class.
     *
     * @param remoteObjectManager LISARemoteObjectManagerEJB
     * @param typeName            String type name
     * @param component           Component parent GUI component or that can be used to position dialog boxes,
     *                            may be null
     * @param title               String name of the container or some kind of user visible name,
     *                            may be null
     * @return RemoteObjectInvocationHandler proxy for the remote object
     */
    public static RemoteObjectInvocationHandler
    createObjectFromTypeNameFromUI(LISARemoteObjectManagerEJB remoteObjectManager,
                                   String typeName,
                                   Component component,
                                   String title) {
        // Check arguments.
        if (remoteObjectManager == null) {
            throw new NullPointerException(ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.str.0"));
        }

        // Create the object using the type name remotely.
        RemoteObjectInvocationHandler result = null;
        try {
            // Failures are shown with the type name filled into the message.
            result = remoteObjectManager.createObjectFromTypeName(typeName);
        } catch (Exception e) {
            logger.error("Couldn't create object from type name, typeName=" + typeName, e);
            LisaGuiPanel.errorMsg(component,
                    title,
                    ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.str.2", new String[]{typeName}),
                    e);
            return null;
        }

        // Initialize it with an EJB remote object manager client.
        RemoteObjectManagerEJBClient remoteObjectClient = new RemoteObjectManagerEJBClient(remoteObjectManager);
        // The returned handler is always given an EJB client before it is handed back.
        result.setRemoteObjectClient(remoteObjectClient);
        return result;
    }

    /**
     * Creates a remote object using the given type name.
     *
     * @param remoteObjectManager LISARemoteObjectManagerEJB
     * @param typeName            String type name
     * @return RemoteObjectInvocationHandler proxy for the remote object
     */
    public static RemoteObjectInvocationHandler
    createObjectFromTypeName(LISARemoteObjectManagerEJB remoteObjectManager,
                             String typeName) throws RemoteException, RemoteProxyCheckedException {
        // Check arguments.
        if (remoteObjectManager == null) {
            throw new NullPointerException(ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.str.0"));
        }

        // Create the object using the type name remotely.
        RemoteObjectInvocationHandler result = remoteObjectManager.createObjectFromTypeName(typeName);

        // Initialize it with an EJB remote object manager client.
        RemoteObjectManagerEJBClient remoteObjectClient = new RemoteObjectManagerEJBClient(remoteObjectManager);
        // The returned handler is always given an EJB client before it is handed back; remote
        // failures propagate to the caller.
        result.setRemoteObjectClient(remoteObjectClient);
        return result;
    }

    /**
     * Creates a remote proxy for an EJB local interface.
     *
     * @param remoteObjectManager LISARemoteObjectManagerEJB
     * @param jndiName            String
     * @return RemoteObjectInvocationHandler proxy for EJB local interface
     */
    public static RemoteObjectInvocationHandler
    createEJBLocalHomeObject(LISARemoteObjectManagerEJB remoteObjectManager,
                             String jndiName) throws RemoteException, RemoteProxyCheckedException {
        // Check for valid arguments.
        if (remoteObjectManager == null) {
            throw new NullPointerException(ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.str.0"));
        }

        // Generate the script that creates a local home object.
        String script = generateCreateEJBLocalHomeScript(jndiName);

        // Create the object and initialize the remote object invocation handler
        // with the appropriate remote object client.
        RemoteObjectInvocationHandler result =
                (RemoteObjectInvocationHandler) remoteObjectManager.createObjectFromScript(script);
        // The proxy needs a client bound to this same manager before any call on it can reach the
        // remote object.
        initializeRemoteObjectInvocationHandler(remoteObjectManager, result);
        return result;
    }

    /**
     * Creates a remote proxy for the EJB local home object with the given JNDI
     * name returns the proxy. It reports errors as a GUI dialog box.
     *
     * @param remoteObjectManager LISARemoteObjectManagerEJB
     * @param jndiName            String JNDI name of the local EJB object
     * @param component           Component parent GUI component or that can be used to position dialog boxes,
     *                            may be null
     * @param title               String name of the container or some kind of user visible name,
     *                            may be null
     * @return RemoteObjectInvocationHandler remote object invocation handler
     *         that implements the home interface for the given JNDI name if
     *         successful, null if not
     */
    public static RemoteObjectInvocationHandler
    createEJBLocalHomeObjectFromUI(LISARemoteObjectManagerEJB remoteObjectManager,
                                   String jndiName,
                                   Component component,
                                   String title) {
        // Check for valid arguments.
        if (remoteObjectManager == null) {
            throw new NullPointerException(ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.str.0"));
        }

        // Generate the script that creates a local home object.
        RemoteObjectInvocationHandler result = null;
        try {
            String script = generateCreateEJBLocalHomeScript(jndiName);

            // Create the object and initialize the remote object invocation handler
            // with the appropriate remote object client.
            result =
                    (RemoteObjectInvocationHandler) remoteObjectManager.createObjectFromScript(script);
        } catch (Exception e) {
            logger.error("Couldn't create remote proxy for EJB local interface.", e);
            // Unlike the other UI methods, this one shows no dialog when no component is given;
            // the failure is then only logged.
            if (component != null) {
                if (title == null) {
                    // A default title is used only here, because the dialog is shown only when a
                    // component exists.
                    title = ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.str.3");
                }
                LisaGuiPanel.errorMsg(component,
                        title,
                        ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.str.4"),
                        e);
            }

            return null;
        }
        // Reached only on success, so the handler is never null here.
        initializeRemoteObjectInvocationHandler(remoteObjectManager, result);
        return result;
    }

    /**
     * Generates a script that creates the EJB local home object found at the
     * given JNDI name.
     *
     * @param jndiContextName String
     * @return String
     */
    public static String generateCreateEJBLocalHomeScript(String jndiContextName) {
        // Each statement is on its own line of the generated script; the script ends by returning
        // the local home to the remote object manager.
        StringBuffer buf = new StringBuffer();
        buf.append("import javax.naming.*;").append('\n');
        buf.append("import javax.ejb.*;").append('\n');
        buf.append("import com.obvelor.lisa.remoteproxy.common.*;").append('\n');
        buf.append("InitialContext initialContext = new InitialContext();").append('\n');
        // The JNDI name is pasted into the script source between double quotes without escaping,
        // so it must not itself contain a double quote or backslash.
        buf.append("Object object = initialContext.lookup(\"").append(jndiContextName).append("\");").append('\n');
        // The script checks the type remotely and fails there, so the caller's cast to
        // RemoteObjectInvocationHandler only sees a local home.
        buf.append("if (!(object instanceof EJBLocalHome)) {").append('\n');
        buf.append("throw new IllegalArgumentException(\"Object is not an instance of javax.ejb.EJBLocalHome.\");").append('\n');
        buf.append("}").append('\n');
        buf.append("EJBLocalHome localHome = (EJBLocalHome)object;").append('\n');
        buf.append("return localHome;").append('\n');
        return buf.toString();
    }

    /**
     * Gets the EJB remote object manager for the given LISA test runner.
     * <p/>
     * This will return a cached EJB. If the lookup fails for any reason, then
     * this function will report the error using a GUI dialog box.
     *
     * @param testExec  TestExec may be null.
     * @param context   Context used to look up the EJB
     * @param component Component parent GUI component or that can be used to position dialog boxes,
     *                  may be null
     * @param title     String name of the container or some kind of user visible name,
     *                  may be null
     * @return LISARemoteObjectManagerEJB remote object manager EJB if
     *         successful, null if not
     */
    public static LISARemoteObjectManagerEJB
    getEJBRemoteObjectManagerFromUI(TestExec testExec,
                                    Context context,
                                    Component component,
                                    String title) {
        // Declare the result variable.
        LISARemoteObjectManagerEJB result = null;

        try {
            // The busy cursor is set before the dialog opens and cleared in the finally block on
            // every path, including cancel and errors.
            LisaFrame.getMe().setBusyCursor(true);
            GetRemoteObjectManagerEJBProcessingCallback callback =
                    new GetRemoteObjectManagerEJBProcessingCallback(testExec, context, component, title);

            // Show the processing dialog.
            LisaGuiPanel.doProcessingDialog(title,
                    component,
                    ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.str.16"),
                    callback,
                    true);
            // The callback catches its own lookup errors and shows them, so a failed lookup
            // reaches here as a null result, not an exception.
            result = callback.getRemoteObjectManagerEJB();

        } catch (ProcessingDialogCancelledException e) {
            // Cancellation is expected user action, so it is logged at debug level and shown as
            // information, not as an error.
            logger.debug("Operation was cancelled.", e);
            LisaGuiPanel.infoMsg(component,
                    title,
                    ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.str.17"));
            return null;
        } catch (Throwable t) {
            // Any other failure is logged only, with no dialog, and gives null.
            logger.error("An unexpected exception occurred.", t);
            return null;
        } finally {
            // Runs on every exit so the cursor never stays busy.
            LisaFrame.getMe().setBusyCursor(false);
        }
        return result;
    }

    /**
     * Gets the EJB remote object manager for the given LISA test runner.
     * <p/>
     * This will return a cached EJB by storing the EJB within the given
     * TestExec context.
     *
     * @param testExec TestExec may be null.
     * @param context  Context used to look up the EJB, may be null
     * @return LISARemoteObjectManagerEJB remote object manager EJB, null if
     *         the context is null
     */
    public static LISARemoteObjectManagerEJB
    getEJBRemoteObjectManager(TestExec testExec,
                              Context context)
            throws NamingException, RemoteException, CreateException {
        // If context is null, then return null.
        if (context == null) {
            // A null context gives null without a lookup and without touching the cache.
            return null;
        }

        // Try to get a cached one from the TestExec.
        String key = getEJBKey(context);
        // Without a TestExec there is no cache, so every call does a fresh JNDI lookup and create.
        if (testExec != null) {
            LISARemoteObjectManagerEJB remoteObjectManagerEJB =
                    (LISARemoteObjectManagerEJB) testExec.getStateObject(key);
            if (remoteObjectManagerEJB != null) {
                return remoteObjectManagerEJB;
            }
        }

        // Get the EJB.
        Object object = context.lookup("LISARemoteObjectManagerEJB");
        // The lookup result must go through PortableRemoteObject.narrow before the cast, because
        // an RMI-IIOP stub may not implement the home interface directly.
        LISARemoteObjectManagerHome remoteObjectManagerEJBHome =
                (LISARemoteObjectManagerHome) PortableRemoteObject.narrow(
                        object, LISARemoteObjectManagerHome.class);
        // A new bean is created only on a cache miss; later calls with the same TestExec and
        // context environment reuse it.
        LISARemoteObjectManagerEJB result = remoteObjectManagerEJBHome.create();

        // Cache the result.
        if (testExec != null) {
            // The manager is stored in the TestExec state under a "lisa.hidden." key so it is
            // reused for the rest of the run.
            testExec.setStateValue(key, result, false);
        }

        return result;
    }

    /**
     * Gets the key for the EJB in the TestExec context.
     *
     * @param context Context
     * @return String key
     */
    private static String getEJBKey(Context context) {
        // Get the environment from the initial context.
        Hashtable env = null;
        try {
            // Failure to read the environment has no checked exception to report, so it is
            // rethrown as the unchecked RemoteProxyException.
            env = context.getEnvironment();
        } catch (NamingException e) {
            logger.error("Unable to get environment from JNDI context.", e);
            throw new RemoteProxyException(ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.str.19"), e);
        }

        // Build the key.
        StringBuffer buf = new StringBuffer();
        buf.append(LISA_EJB_REMOTE_OBJECT_MANAGER_PROPERTY_KEY);
        // The key joins the initial context factory, provider URL and security principal, so each
        // server and user gets its own cached manager. A missing entry is appended as the text
        // "null", so two contexts that both lack a principal share a key.
        buf.append(".initialContextFactory=").append(env.get(Context.INITIAL_CONTEXT_FACTORY));
        buf.append(".providerURL=").append(env.get(Context.PROVIDER_URL));
        buf.append(".securityPrincipal=").append(env.get(Context.SECURITY_PRINCIPAL));
        return buf.toString();
    }

    /**
     * Creates a remote object using the given script. It reports errors as a
     * GUI dialog box.
     * <p/>
     * You can get the rmiRemoteObjectManager using the other functions in this
     * helper class.
     *
     * @param rmiRemoteObjectManager LISARemoteObjectManagerRMI
     * @param script                 String script
     * @param component              Component parent GUI component or that can be used to position dialog boxes,
     *                               may be null
     * @param title                  String name of the container or some kind of user visible name,
     *                               may be null
     * @return Object result of running the script
     */
    public static Object createObjectFromScriptFromUI(LISARemoteObjectManagerRMI rmiRemoteObjectManager,
                                                      String script,
                                                      Component component,
                                                      String title) {
        // Check arguments.
        if (rmiRemoteObjectManager == null) {
            // The RMI variants use a fixed message rather than the resource text of the EJB
            // variants.
            throw new NullPointerException("rmiRemoteObjectManager");
        }

        // Create the object using the script remotely.
        Object object = null;
        try {
            object = rmiRemoteObjectManager.createObjectFromScript(script);
        } catch (Exception e) {
            logger.error("Couldn't create object from script.", e);
            LisaGuiPanel.errorMsg(component,
                    title,
                    ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.str.1"),
                    e);
            return null;
        }

        // Check whether it's a dynamic proxy that has to be initialized with
        // the remote object manager client interface.
        if (object instanceof RemoteObjectInvocationHandler) {
            RemoteObjectInvocationHandler remoteObject = (RemoteObjectInvocationHandler) object;
            // The RMI client is paired with the RMI manager that created the object.
            RemoteObjectManagerRMIClient remoteObjectClient = new RemoteObjectManagerRMIClient(rmiRemoteObjectManager);
            remoteObject.setRemoteObjectClient(remoteObjectClient);
        }

        return object;
    }

    /**
     * Creates a remote object using the given script.
     *
     * @param rmiRemoteObjectManager LISARemoteObjectManagerRMI
     * @param script                 String script
     * @return Object result of running the script
     */
    public static Object createObjectFromScript(LISARemoteObjectManagerRMI rmiRemoteObjectManager,
                                                String script)
            throws RemoteException, RemoteProxyCheckedException {
        // Check arguments.
        if (rmiRemoteObjectManager == null) {
            throw new NullPointerException("rmiRemoteObjectManager");
        }

        // Create the object using the script remotely.
        Object object = rmiRemoteObjectManager.createObjectFromScript(script);

        // Check whether it's a dynamic proxy that has to be initialized with
        // the remote object manager client interface.
        if (object instanceof RemoteObjectInvocationHandler) {
            RemoteObjectInvocationHandler remoteObject = (RemoteObjectInvocationHandler) object;
            RemoteObjectManagerRMIClient remoteObjectClient = new RemoteObjectManagerRMIClient(rmiRemoteObjectManager);
            remoteObject.setRemoteObjectClient(remoteObjectClient);
        }

        return object;
    }

    /**
     * Creates a remote object using the given type name. It reports errors as a
     * GUI dialog box.
     * <p/>
     * You can get the rmiRemoteObjectManager using the other functions in this
     * helper class.
     *
     * @param rmiRemoteObjectManager LISARemoteObjectManagerRMI
     * @param typeName               String type name
     * @param component              Component parent GUI component or that can be used to position dialog boxes,
     *                               may be null
     * @param title                  String name of the container or some kind of user visible name,
     *                               may be null
     * @return RemoteObjectInvocationHandler proxy for the remote object
     */
    public static RemoteObjectInvocationHandler
    createObjectFromTypeNameFromUI(LISARemoteObjectManagerRMI rmiRemoteObjectManager,
                                   String typeName,
                                   Component component,
                                   String title) {
        // Check arguments.
        if (rmiRemoteObjectManager == null) {
            throw new NullPointerException("rmiRemoteObjectManager");
        }

        // Create the object using the type name remotely.
        RemoteObjectInvocationHandler result = null;
        try {
            result = rmiRemoteObjectManager.createObjectFromTypeName(typeName);
        } catch (Exception e) {
            logger.error("Couldn't create object from type name, typeName=" + typeName, e);
            LisaGuiPanel.errorMsg(component,
                    title,
                    ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.str.2", new String[]{typeName}),
                    e);
            return null;
        }

        // Initialize it with an RMI remote object manager client.
        RemoteObjectManagerRMIClient remoteObjectClient = new RemoteObjectManagerRMIClient(rmiRemoteObjectManager);
        // The returned handler is always given an RMI client before it is handed back.
        result.setRemoteObjectClient(remoteObjectClient);
        return result;
    }

    /**
     * Creates a remote object using the given type name.
     *
     * @param rmiRemoteObjectManager LISARemoteObjectManagerRMI
     * @param typeName               String type name
     * @return RemoteObjectInvocationHandler proxy for the remote object
     */
    public static RemoteObjectInvocationHandler
    createObjectFromTypeName(LISARemoteObjectManagerRMI rmiRemoteObjectManager,
                             String typeName) throws RemoteException, RemoteProxyCheckedException {
        // Check arguments.
        if (rmiRemoteObjectManager == null) {
            throw new NullPointerException("rmiRemoteObjectManager");
        }

        // Create the object using the type name remotely.
        RemoteObjectInvocationHandler result = rmiRemoteObjectManager.createObjectFromTypeName(typeName);

        // Initialize it with an RMI remote object manager client.
        RemoteObjectManagerRMIClient remoteObjectClient = new RemoteObjectManagerRMIClient(rmiRemoteObjectManager);
        // The returned handler is always given an RMI client before it is handed back; remote
        // failures propagate to the caller.
        result.setRemoteObjectClient(remoteObjectClient);
        return result;
    }

    /**
     * Gets the RMI remote object manager for the given LISA test runner.
     * <p/>
     * This will return a cached RMI object by storing the RMI object within the
     * given TestExec context.
     *
     * @param testExec TestExec may be null.
     * @param rmiURL   String URL used to find the LISARemoteObjectManagerRMI object
     * @return LISARemoteObjectManagerRMI remote object manager RMI object
     */
    public static LISARemoteObjectManagerRMI
    getRMIRemoteObjectManager(TestExec testExec,
                              String rmiURL)
            throws NotBoundException, RemoteException, MalformedURLException {
        // Perform property substitution on the rmiURL if appropriate.
        if (testExec != null) {
            logger.debug("Performing property substitution for RMI URL, URL=" + rmiURL);
            // Substitution runs only when a TestExec is given; without one the URL is used as
            // written and nothing is cached.
            rmiURL = testExec.parseInState(rmiURL);
        }

        // Try to get a cached one from the TestExec.
        String key = getRMIKey(rmiURL);
        if (testExec != null) {
            LISARemoteObjectManagerRMI remoteObjectManagerRMI =
                    (LISARemoteObjectManagerRMI) testExec.getStateObject(key);
            if (remoteObjectManagerRMI != null) {
                return remoteObjectManagerRMI;
            }
        }

        // Get the RMI object.
        logger.debug("Looking up LISARemoteObjectManagerRMI remote object, rmiURL=" + rmiURL);
        // A bound object that is not a LISARemoteObjectManagerRMI makes the cast below throw
        // ClassCastException.
        Object object = Naming.lookup(rmiURL);

        // Cache the result.
        LISARemoteObjectManagerRMI result = (LISARemoteObjectManagerRMI) object;
        if (testExec != null) {
            // The cast result is cached under the resolved URL, so later calls with the same
            // TestExec skip Naming.lookup.
            testExec.setStateValue(key, result, false);
        }

        return result;
    }

    /**
     * Gets the RMI remote object manager for the given LISA test runner.
     * <p/>
     * This will return a cached RMI object by storing the RMI object within the
     * given TestExec context.
     *
     * @param testExec  TestExec may be null.
     * @param rmiURL    String URL used to find the LISARemoteObjectManagerRMI object
     * @param component Component parent GUI component or that can be used to position dialog boxes,
     *                  may be null
     * @param title     String name of the container or some kind of user visible name,
     *                  may be null
     * @return LISARemoteObjectManagerRMI remote object manager RMI object if
     *         successful, null if not
     */
    public static LISARemoteObjectManagerRMI
    getRMIRemoteObjectManagerFromUI(TestExec testExec,
                                    String rmiURL,
                                    Component component,
                                    String title) {
        // Declare the result variable.
        LISARemoteObjectManagerRMI result = null;

        try {
            LisaFrame.getMe().setBusyCursor(true);
            GetRemoteObjectManagerRMIProcessingCallback callback =
                    new GetRemoteObjectManagerRMIProcessingCallback(testExec, rmiURL, component, title);

            // Show the processing dialog.
            LisaGuiPanel.doProcessingDialog(title,
                    component,
                    ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.str.24"),
                    callback,
                    true);
            // As in the EJB case, lookup errors are shown by the callback and arrive here as null.
            result = callback.getRemoteObjectManagerRMI();
        } catch (ProcessingDialogCancelledException e) {
            logger.debug("Operation was cancelled.", e);
            LisaGuiPanel.infoMsg(component,
                    title,
                    ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.str.17"));
            return null;
        } catch (Throwable t) {
            logger.error("An unexpected exception occurred.", t);
            return null;
        } finally {
            // Runs on every exit so the cursor never stays busy.
            LisaFrame.getMe().setBusyCursor(false);
        }
        return result;
    }

    /**
     * Gets the key for the RMI object in the TestExec context.
     *
     * @param rmiURL String URL used to find the LISARemoteObjectManagerRMI object
     * @return String key
     */
    private static String getRMIKey(String rmiURL) {
        StringBuffer buf = new StringBuffer();
        buf.append(LISA_RMI_REMOTE_OBJECT_MANAGER_PROPERTY_KEY);
        buf.append(".rmiURL=").append(rmiURL);
        return buf.toString();
    }

    /**
     * Initializes the remote object invocation handler with the proper remote
     * client.
     *
     * @param remoteObjectManagerEJB      LISARemoteObjectManagerEJB
     * @param remoteObjectInvocationHandler RemoteObjectInvocationHandler
     */
    private static void initializeRemoteObjectInvocationHandler(LISARemoteObjectManagerEJB remoteObjectManagerEJB,
                                                                RemoteObjectInvocationHandler remoteObjectInvocationHandler) {
        // Shared by the local home methods so each proxy they return is bound to the manager that
        // created it.
        RemoteObjectManagerEJBClient remoteObjectEJBClient =
                new RemoteObjectManagerEJBClient(remoteObjectManagerEJB);
        remoteObjectInvocationHandler.setRemoteObjectClient(remoteObjectEJBClient);
    }

    /**
     * Calls the given method on the remote EJB object.
     *
     * @param remoteObjectManagerEJB LISARemoteObjectManagerEJB
     * @param methodName             String
     * @param parameterTypes         Class[]
     * @param args                   Object[]
     * @param component              Component
     * @param title                  String
     * @param message                String
     * @return Object result of running the method, maybe null, also,
     *         some methods don't return anything and this will be null as
     *         well
     */
    public static Object invokeMethodFromUI(LISARemoteObjectManagerEJB remoteObjectManagerEJB,
                                            String methodName,
                                            Class[] parameterTypes,
                                            Object[] args,
                                            Component component,
                                            String title,
                                            String message) {
        // The cast to Object selects the private overload; without it this call would resolve to
        // this same method and recurse.
        return invokeMethodFromUI((Object) remoteObjectManagerEJB,
                methodName, parameterTypes, args, component, title, message);
    }

    /**
     * Calls the given method on the remote RMI object.
     *
     * @param rmiRemoteObjectManagerRMI LISARemoteObjectManagerRMI
     * @param methodName                String
     * @param parameterTypes            Class[]
     * @param args                      Object[]
     * @param component                 Component
     * @param title                     String
     * @param message                   String
     * @return Object result of running the method, maybe null, also,
     *         some methods don't return anything and this will be null as
     *         well
     */
    public static Object invokeMethodFromUI(LISARemoteObjectManagerRMI rmiRemoteObjectManagerRMI,
                                            String methodName,
                                            Class[] parameterTypes,
                                            Object[] args,
                                            Component component,
                                            String title,
                                            String message) {
        // The cast to Object selects the private overload; without it this call would resolve to
        // this same method and recurse.
        return invokeMethodFromUI((Object) rmiRemoteObjectManagerRMI,
                methodName, parameterTypes, args, component, title, message);
    }

    /**
     * Calls the given method on the given object.
     *
     * @param targetObject           Object target object with the given method
     * @param methodName             String
     * @param parameterTypes         Class[]
     * @param args                   Object[]
     * @param component              Component
     * @param title                  String
     * @param message                String
     * @return Object result of running the method, maybe null, also,
     *         some methods don't return anything and this will be null as
     *         well
     */
    private static Object invokeMethodFromUI(Object targetObject,
                                             String methodName,
                                             Class[] parameterTypes,
                                             Object[] args,
                                             Component component,
                                             String title,
                                             String message) {
        // Declare the return variable.
        Object returnValue = null;

        // Errors in the invoked method are shown by the callback, so a failed call also gives null
        // here, the same as a method that returns nothing.
        try {
            LisaFrame.getMe().setBusyCursor(true);
            InvokeMethodProcessingCallback callback =
                    new InvokeMethodProcessingCallback(targetObject, methodName, parameterTypes, args, component, title);
            // Unlike the lookups, this call passes false as the last argument and does not catch
            // ProcessingDialogCancelledException separately; any such exception falls into the
            // general catch and gives null.
            LisaGuiPanel.doProcessingDialog(title,
                    component,
                    message,
                    callback,
                    false);
            returnValue = callback.getReturnValue();
        } catch (Throwable t) {
            logger.error("An unexpected exception occurred.", t);
            return null;
        } finally {
            // Runs on every exit so the cursor never stays busy.
            LisaFrame.getMe().setBusyCursor(false);
        }
        return returnValue;
    }

    /**
     * This processing callback gets an EJB remote object manager.
     */
    private static class GetRemoteObjectManagerEJBProcessingCallback implements ProcessingCallback {
        /**
         * This callback has its own logger; the RMI and invoke callbacks use the logger of the
         * outer class.
         */
        private static final Log logger = LogFactory.getLog("com.obvelor.lisa.remoteproxy.client.GetRemoteObjectManagerEJBProcessingCallback");

        /**
         * Test runner for the current operation, may be null
         */
        private TestExec testExec;

        /**
         * Context used to locate the remoteObjectManagerEJB
         */
        private Context context;

        /**
         * Component that is used for positioning messages and dialogs, may be
         * null
         */
        private Component component;

        /**
         * Name of the component that is easier to recognize by the GUI user,
         * may be null
         */
        private String title;

        /**
         * Remote object manager EJB created by this callback
         */
        private LISARemoteObjectManagerEJB remoteObjectManagerEJB;

        /**
         * Creates the callback with the lookup context and the GUI settings
         * used to report errors.
         */
        public GetRemoteObjectManagerEJBProcessingCallback(TestExec testExec, Context context, Component component, String title) {
            this.testExec = testExec;
            this.context = context;
            this.component = component;
            this.title = title;
        }

        /**
         * Gets the LISARemoteObjectManagerEJB. This function is used to
         * implement the doCallback(Object) function.
         */
        public void doCallback(Object o) throws Throwable {
            try {
                // On any failure the field stays null, which getRemoteObjectManagerEJB reports to
                // the caller as failure.
                remoteObjectManagerEJB = getEJBRemoteObjectManager(testExec, context);
            } catch (NamingException e) {
                // The message names the fixed JNDI name used by getEJBRemoteObjectManager.
                logger.debug("Lookup of the remote object manager EJB failed using JNDI name 'LISARemoteObjectManagerEJB'.", e);
                LisaGuiPanel.errorMsg(component,
                        title,
                        ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.GetRemoteObjectManagerEJBProcessingCallback.str.0"),
                        e);
            } catch (CreateException e) {
                logger.debug("Couldn't create the remote object manager EJB object.", e);
                LisaGuiPanel.errorMsg(component,
                        title,
                        ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.GetRemoteObjectManagerEJBProcessingCallback.str.1"),
                        e);
            } catch (RemoteException e) {
                logger.debug("An unexpected exception occurred in the remote object manager EJB.", e);
                LisaGuiPanel.errorMsg(component,
                        title,
                        ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.GetRemoteObjectManagerEJBProcessingCallback.str.2"),
                        e);
            } catch (Throwable t) {
                // Catches everything so no exception reaches the processing dialog; the error is
                // shown here instead.
                logger.error("An unexpected exception occurred.", t);
                LisaGuiPanel.errorMsg(component,
                        title,
                        ModuleCore.resources.get("autogen.dynexec.DynExecNode.str.14"),
                        t);
            }
        }

        /**
         * Gets the LISARemoteObjectManagerEJB that was created during the
         * execution of the processing dialog. This will return null if anything
         * went wrong.
         *
         * @return LISARemoteObjectManagerEJB remote object manager EJB if
         *         successful, null if not
         */
        public LISARemoteObjectManagerEJB getRemoteObjectManagerEJB() {
            return remoteObjectManagerEJB;
        }
    }

    /**
     * This processing callback gets an RMI remote object manager.
     */
    private static class GetRemoteObjectManagerRMIProcessingCallback implements ProcessingCallback {

        /**
         * Test runner for the current operation, may be null
         */
        private TestExec testExec;

        /**
         * URL used to find the remote object manager
         */
        private String rmiURL;

        /**
         * Component that is used for positioning messages and dialogs, may be
         * null
         */
        private Component component;

        /**
         * Name of the component that is easier to recognize by the GUI user,
         * may be null
         */
        private String title;

        /**
         * Remote object manager RMI created by this callback
         */
        private LISARemoteObjectManagerRMI remoteObjectManagerRMI;

        /**
         * Creates the callback with the lookup URL and the GUI settings used
         * to report errors.
         */
        public GetRemoteObjectManagerRMIProcessingCallback(TestExec testExec, String rmiURL, Component component, String title) {
            this.testExec = testExec;
            this.rmiURL = rmiURL;
            this.component = component;
            this.title = title;
        }

        /**
         * Gets the LISARemoteObjectManagerRMI. This function is used to
         * implement the doCallback(Object) function.
         */
        public void doCallback(Object o) throws Throwable {
            try {
                // On any failure the field stays null, which getRemoteObjectManagerRMI reports to
                // the caller as failure.
                remoteObjectManagerRMI = getRMIRemoteObjectManager(testExec, rmiURL);
            } catch (NotBoundException e) {
                logger.error("Lookup of the remote object manager RMI object failed -- please check that the RMI object is bound.", e);
                LisaGuiPanel.errorMsg(component,
                        title,
                        ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.GetRemoteObjectManagerRMIProcessingCallback.str.0"),
                        e);
            } catch (RemoteException e) {
                logger.error("An unexpected exception occurred in the remote object manager RMI object.", e);
                LisaGuiPanel.errorMsg(component,
                        title,
                        ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.GetRemoteObjectManagerRMIProcessingCallback.str.1"),
                        e);
            } catch (MalformedURLException e) {
                logger.error("An invalid URL was used to lookup the remote object manager RMI object.", e);
                LisaGuiPanel.errorMsg(component,
                        title,
                        ModuleCore.resources.get("autogen.remoteproxy.client.RemoteObjectManagerClientHelper.GetRemoteObjectManagerRMIProcessingCallback.str.2"),
                        e);
            } catch (Throwable t) {
                // Catches everything so no exception reaches the processing dialog; the error is
                // shown here instead.
                logger.error("An unexpected exception occurred.", t);
                LisaGuiPanel.errorMsg(component,
                        title,
                        ModuleCore.resources.get("autogen.dynexec.DynExecNode.str.14"),
                        t);
            }
        }

        /**
         * Gets the LISARemoteObjectManagerRMI that was created during the
         * execution of the processing dialog. This will return null if anything
         * went wrong.
         *
         * @return LISARemoteObjectManagerRMI remote object manager RMI if
         *         successful, null if not
         */
        public LISARemoteObjectManagerRMI getRemoteObjectManagerRMI() {
            return remoteObjectManagerRMI;
        }
    }

    /**
     * This processing callback invokes a method on an object.
     */
    private static class InvokeMethodProcessingCallback implements ProcessingCallback {
        /**
         * Object on which the method is to be invoked
         */
        private Object targetObject;

        /**
         * Name of the method to be invoked
         */
        private String methodName;

        /**
         * Parameter types to be passed to the method
         */
        private Class[] parameterTypes;

        /**
         * Arguments to pass to the method
         */
        private Object[] args;

        /**
         * Result of the invocation
         */
        private Object returnValue;

        /**
         * Component that is used for positioning messages and dialogs, may be
         * null
         */
        private Component component;

        /**
         * Name of the component that is easier to recognize by the GUI user,
         * may be null
         */
        private String title;

        /**
         * Creates the callback with the method to invoke and the GUI settings
         * used to report errors.
         */
        public InvokeMethodProcessingCallback(Object targetObject, String methodName, Class[] parameterTypes, Object[] args, Component component, String title) {
            this.targetObject = targetObject;
            this.methodName = methodName;
            this.parameterTypes = parameterTypes;
            this.args = args;
            this.component = component;
            this.title = title;
        }

        /**
         * Invokes the method on the target object and stores its return value.
         * This function is used to implement the doCallback(Object) function.
         */
        public void doCallback(Object o) throws Throwable {
            try {
                // getMethod finds only public methods, looked up on the runtime class of the
                // target with the exact parameter types given.
                Method method = targetObject.getClass().getMethod(methodName, parameterTypes);
                // A null args array is accepted for a method with no parameters; an exception
                // thrown by the method itself arrives wrapped in InvocationTargetException.
                returnValue = method.invoke(targetObject, args);
            } catch (Throwable t) {
                // Every failure is shown in a dialog and leaves returnValue null.
                logger.error("An unexpected exception occurred.", t);
                LisaGuiPanel.errorMsg(component,
                        title,
                        ModuleCore.resources.get("autogen.dynexec.DynExecNode.str.14"),
                        t);
            }
        }

        /**
         * Gets the return value of the method invocation.
         *
         * @return Object
         */
        public Object getReturnValue() {
            // Null both when the method returns nothing and when the call failed.
            return returnValue;
        }
    }

    /**
     * Private constructor, this is a utility class.
     */
    private RemoteObjectManagerClientHelper() {
    }
}
