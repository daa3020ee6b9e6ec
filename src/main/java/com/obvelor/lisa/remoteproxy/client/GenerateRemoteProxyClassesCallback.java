package com.obvelor.lisa.remoteproxy.client;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.common.RemoteProxyException;
import com.obvelor.lisa.resourcemanager.ResourceManagerCompanionEditor;
import com.obvelor.util.swing.panels.ProcessingCallback;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p/>
 * A <code>ProcessingCallback</code> to generate the Java Proxy classes.
 */
public class GenerateRemoteProxyClassesCallback implements ProcessingCallback {
    /**
     * Runs invocationHandler.getJavaProxyObject() inside a processing dialog and keeps the result
     * for the caller.
     */
    private static final Log logger =
            LogFactory.getLog("com.obvelor.lisa.remoteproxy.client.GenerateRemoteProxyClassesCallback");

    private RemoteObjectInvocationHandler invocationHandler;

    private Object javaProxyObject;

    /**
     * <p/>
     * Create an instance of the GenerateRemoteProxyClassesCallback with the passed in remote object. The callback
     * will generate the Java proxy class for the passed in class.
     *
     * @param invHandler a <code>RemoteObjectInvocationHandler</code> for a remote object to create a Java proxy object
     *                   for.
     */
    public GenerateRemoteProxyClassesCallback(RemoteObjectInvocationHandler invHandler) {
        invocationHandler = invHandler;
    }

    /**
     * @see com.obvelor.util.swing.panels.ProcessingCallback#doCallback(java.lang.Object)
     */
    public void doCallback(Object arg) throws Throwable {
        // The argument is ignored; the result is kept so it can be read after the dialog has
        // closed.
        javaProxyObject = invocationHandler.getJavaProxyObject();
    }

    /**
     * <p/>
     * Get the a Java Proxy object for the remote object.
     *
     * @return An <code>Object</code> that represents the remote object. This object is a created Java Proxy class that
     *         proxies for the remote object.
     */
    public Object getJavaProxyObject() {
        // Stays null until doCallback has run.
        return javaProxyObject;
    }

    /**
     * <p/>
     * Generate the Java Proxy object for the passed in <code>RemoteObjectInvocationHandler</code>. Displays
     * a modal dialog to the user that they have to wait for the Java Proxy object creation.
     *
     * @param invHandler the populated <code>RemoteObjectInvocationHandler</code>
     * @param title      the dialog title
     * @param testCaseInfo the current test case info where the resource manager comanion will be added
     * @return The Java Proxy object.
     */
    public static Object getJavaProxyObjectFromUI(RemoteObjectInvocationHandler invHandler, String title,TestCaseInfo testCaseInfo) {
        // Checked first, so a null test case fails before any dialog is shown.
        if (testCaseInfo== null){
            throw new NullPointerException(ModuleCore.resources.get("autogen.remoteproxy.client.GenerateRemoteProxyClassesCallback.str.0"));
        }
        GenerateRemoteProxyClassesCallback callback = new GenerateRemoteProxyClassesCallback(invHandler);

        try {

            // Generate the Java Proxy object for the remote object.
            LisaGuiPanel.doProcessingDialog(title, LisaFrame.getMe(), ModuleCore.resources.get("autogen.remoteproxy.client.GenerateRemoteProxyClassesCallback.str.1"),
                                            callback, false);
        } catch (Throwable t) {
            // Any failure in the dialog, including one thrown by the callback, is logged and
            // rethrown as a RemoteProxyException.
            logger.error("An unexpected exception occurred during remote proxy generation.", t);
            // Throw an exception because the remote proxy could not be generated.
            throw new RemoteProxyException(ModuleCore.resources.get("autogen.remoteproxy.client.GenerateRemoteProxyClassesCallback.str.2"), t);
        }
        // The resource manager companion is added only when the test case has none yet, so
        // repeated calls add at most one.
        if (ResourceManagerCompanionEditor.getResourceManagerCompanion(testCaseInfo)==null){
            ResourceManagerCompanionEditor.addResourceManagerCompanion(testCaseInfo);
        }
        return callback.getJavaProxyObject();
    }
}
