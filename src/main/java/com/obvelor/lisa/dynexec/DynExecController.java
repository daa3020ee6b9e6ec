/*
 * Editor controller for a step that keeps a class name, a property key, an error-target step name,
 * an optional DynObject of calls and a set of remote-object settings, all as attributes on itself.
 * migrate copies a DynExecNode into those attributes, initNewOne seeds defaults for a step that
 * has no className yet, and writeSubXML streams them back out as XML. The rename and connection
 * callbacks keep onExNode and the DynObject's step references in line with the other steps. Remote
 * settings are written only when isRemoteObject is true, and then only those of the chosen
 * container type: the RMI URL, or the app-server and JNDI fields.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.FullTypeExplain;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.remoteproxy.client.RemoteObjectContainerType;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.lisa.test.StepNameChangeListener;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collection;

import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * a controller of a DynExec node for the editor
 * 
 */
public class DynExecController extends TestNodeInfo implements StepNameChangeListener {

    /**
     * Fully qualified class name, kept as a constant so it can also name the logger below.
     */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.dynexec.DynExecController";

    /**
     * Logger keyed by CLASS; the debug checks in migrate and initNewOne use it.
     */
    protected static Log cat = LogFactory.getLog(CLASS);

    /**
     * name of this editor
     */
    public static final String NAME = ModuleLegacy.resources.get("dynexec.deed.title"); //$NON-NLS-1$

    public static final String LAST_KEY = "last_key";

    /**
     * After construction this is the controller itself, so ni.getAttribute and the inherited
     * getAttribute read the same attribute store.
     */
    private TestNodeInfo ni; // the node info

    /**
     * ctor
     */
    public DynExecController() {
        ni = this;
    }

    /**
     * get the small icon for trees
     */
    @Override
    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.javaNode");
    }

    /**
     * get the large icon for the body panel
     */
    @Override
    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.javaNode.lg");
    }

    /**
     * migrate from a node to a controller
     */
    @Override
    public void migrate(Object tn) {
        // The cast sits outside the try, so an argument that is not a DynExecNode throws
        // ClassCastException before any attribute is written.
        DynExecNode n = (DynExecNode) tn;
        try {
            ni.putAttribute("className", StrUtil.safeString(n.getClassName()));
            ni.putAttribute("propKey", StrUtil.safeString(n.getPropKey()));
            ni.putAttribute("onExNode", StrUtil.safeString(n.getOnError()));

            // Set the remote object fields
            ni.putAttribute("isRemoteObject", n.isRemoteObject());
            // A node with no container type is treated as EJB, the same default that initNewOne
            // and setContainerType use.
            RemoteObjectContainerType remoteContainerType = n.getContainerType();
            if (remoteContainerType == null) {
                remoteContainerType = RemoteObjectContainerType.EJB;
            }
            ni.putAttribute("remoteContainerType", remoteContainerType.toString());
            String rmiURL = n.getRMIURL();
            // A null RMI URL is replaced by the fixed default below, so remoteRMIURL is always set
            // after a migrate that reaches this point.
            if (rmiURL == null) {
                rmiURL = "rmi://localhost:1099/LISARemoteObjectManager"; //$NON-NLS-1$
            }
            ni.putAttribute("remoteRMIURL", StrUtil.safeString(rmiURL));
            ni.putAttribute("appServerType", StrUtil.safeString(n.getAppServerType()));
            ni.putAttribute("appServerHost", StrUtil.safeString(n.getAppServerHost()));
            ni.putAttribute("appServerPort", StrUtil.safeString(n.getAppServerPort()));
            ni.putAttribute("remoteEJBJNDIFactory", StrUtil.safeString(n.getJndiFactory()));
            ni.putAttribute("remoteEJBJNDIServerUrl", StrUtil.safeString(n.getJNDIServerURL()));
            ni.putAttribute("remoteEJBJNDIPkgPrefixes", StrUtil.safeString(n.getJNDIPkgPrefixes()));
            ni.putAttribute("remoteEJBUsername", StrUtil.safeString(n.getUsername()));
            ni.putAttribute("remoteEJBPassword", StrUtil.safeString(n.getPassword()));

            // The object stream is read against the test case's executor; it is read last so a
            // DynExecEx here leaves only objStream unset.
            DynObject d = n.getObjectStream(ni.getTestCaseInfo().getTestExec());
            ni.putAttribute("objStream", d);
        } catch (DynExecEx ex) {
            // Attributes stored before the failure stay in place; only the steps after the throw
            // are skipped, and the node name goes into the log message.
            cat.error(ModuleLegacy.resources.get("dynexec.deed.badmigrateMsg") + " " + n.getName(), ex); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (Exception ex) {
            // For any other exception the stack trace is also printed to standard error when debug
            // logging is on, then it is logged with the same message.
            if (cat.isDebugEnabled()) {
                ex.printStackTrace();
            }

            String errmsg = ModuleLegacy.resources.get("dynexec.deed.badmigrateMsg") + " " + n.getName(); //$NON-NLS-1$ //$NON-NLS-2$
            cat.error(errmsg, ex);
        }
    }

    /**
     * if brand new, then we're expected to generate the proper fields.
     * 
     */
    @Override
    public void initNewOne() {
        // A null className marks a brand-new step, while an existing step, even one with an empty
        // className, is left untouched.
        if (ni.getAttribute("className") == null) {
            if (cat.isDebugEnabled()) {
                cat.debug("This DynExecNode step didn't have a classname key....");
            }

            // A new step gets an invocation assertion before its own fields are filled in.
            AssertControllerBase.addInvocationAssert(ni);

            ni.putAttribute("className", ""); //$NON-NLS-1$ //$NON-NLS-2$
            ni.putAttribute("propKey", ""); //$NON-NLS-1$ //$NON-NLS-2$
            // onExNode defaults to the name of the test case's abort node, or to an empty string
            // when findAbortNode returns null.
            TestNodeInfo abend = ni.getTestCaseInfo().findAbortNode();
            ni.putAttribute("onExNode", abend == null ? "" : abend.getName()); //$NON-NLS-1$

            // A new step starts as local with an EJB container type; the other remote fields stay
            // unset, so their getters return null until set.
            ni.putAttribute("isRemoteObject", Boolean.FALSE);
            ni.putAttribute("remoteContainerType", RemoteObjectContainerType.EJB.toString());
        }
    }

    /**
     * add other connections
     */
    @Override
    public void gatherOtherConnections(Collection<StepConnection> stepConnections) {
        if (ni == null) {
            return;
        }
        // Reports the on-error link from this step to onExNode, then lets the DynObject add the
        // links its calls hold.
        String onException = (String) ni.getAttribute("onExNode");
        StepConnection.onError(getName(), onException, this, stepConnections);

        DynObject d = (DynObject) ni.getAttribute("objStream");
        if (d != null) {
            d.gatherStepConnections(getName(), stepConnections);
        }
    }

    /**
     * our OnError loc changed
     */
    @Override
    public void secondaryStepReferenceChanged(StepConnection connection, String newTargetStep) {
        // Only an ON_ERROR connection whose source is this step rewrites onExNode; every other
        // connection, including ON_ERROR links from other steps, goes to the DynObject.
        if ((connection.getType() == StepConnectionType.ON_ERROR) && connection.getSourceStep().equals(getName())) {
            putAttribute("onExNode", newTargetStep);
        } else {
            DynObject d = (DynObject) ni.getAttribute("objStream");
            if (d != null) {
                d.stepReferenceChanged(connection, newTargetStep);
            }
        }
    }

    /**
     * get the favorite filters we provide
     */
    @Override
    public Collection<FullTypeExplain> getFavoriteFilters() {
        // Returns the shared static collection itself, so changes made by a caller affect every
        // user of it.
        return FilterController.javaFavorites;
    }

    /**
     * get additional known check results
     */
    @Override
    public Collection<FullTypeExplain> getFavoriteCheckResults() {
        // Like getFavoriteFilters, this hands out a shared static collection rather than one owned
        // by this controller.
        return AssertControllerBase.otherFavorites;
    }

    /**
     * get help
     */
    @Override
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.dynexecnode");
    }

    /**
     * get the name of this sort of editor
     */
    @Override
    public String getEditorName() {
        return NAME;
    }

    /**
     * write interior xml
     */
    @Override
    public void writeSubXML(PrintWriter ps) {
        // Leading indent for the first child tag.
        ps.print("      ");
        // className and onExNode are streamed as stored, while propKey passes through
        // StrUtil.safeString first.
        XMLUtils.streamTagAndChild(ps, "className", (String) ni.getAttribute("className"));
        XMLUtils.streamTagAndChild(ps, "propKey", StrUtil.safeString(ni.getAttribute("propKey")));
        XMLUtils.streamTagAndChild(ps, "onExNode", (String) ni.getAttribute("onExNode"));
        // The objStream element is written only when a DynObject is present, and its calls are
        // nested inside that tag.
        DynObject d = (DynObject) ni.getAttribute("objStream");
        if (d != null) {
            XMLUtils.streamOpenTag(ps, "objStream");
            d.writeXML(ps);
            XMLUtils.streamCloseTag(ps, "objStream");
        }

        // Write out the remote object fields
        if (isRemoteObject()) {
            // The isRemoteObject tag is emitted only inside this branch, so it appears only when
            // the value is true.
            XMLUtils.streamTagAndChild(ps, "isRemoteObject", String.valueOf(ni.getAttribute("isRemoteObject")));
            RemoteObjectContainerType remoteObjectContainerType = getContainerType();
            XMLUtils.streamTagAndChild(ps, "remoteContainerType", remoteObjectContainerType.toString());
            // RMI writes only its URL; every other container type goes to the EJB branch.
            if (remoteObjectContainerType == RemoteObjectContainerType.RMI) {
                XMLUtils.streamTagAndChild(ps, "remoteRMIURL", getRMIURL());
            } else {
                // EJB
                if (getAppServerType() != null) {
                    XMLUtils.streamTagAndChild(ps, "appServerType", getAppServerType());
                }
                if (getAppServerHost() != null) {
                    XMLUtils.streamTagAndChild(ps, "appServerHost", getAppServerHost());
                }
                if (getAppServerPort() != null) {
                    XMLUtils.streamTagAndChild(ps, "appServerPort", getAppServerPort());
                }
                // Unlike the optional fields around them, the JNDI factory and server URL are
                // written with no null check.
                XMLUtils.streamTagAndChild(ps, "remoteEJBJNDIFactory", getJNDIFactory());
                XMLUtils.streamTagAndChild(ps, "remoteEJBJNDIServerUrl", getJNDIServerURL());
                if (getJNDIPkgPrefixes() != null) {
                    XMLUtils.streamTagAndChild(ps, "remoteEJBJNDIPkgPrefixes", getJNDIPkgPrefixes());
                }
                if (getUsername() != null) {
                    XMLUtils.streamTagAndChild(ps, "remoteEJBUsername", getUsername());
                }
                if (getPassword() != null) {
                    XMLUtils.streamTagAndChild(ps, "remoteEJBPassword", getPassword());
                }
            }
        }
        // Flushed so the caller's writer holds the full output once this returns.
        ps.flush();
    }

    /**
     * deal with a rename to the node
     */
    @Override
    public void stepNameChanged(String oldName, String newName) {
        // Only an exact match of onExNode to the old name is renamed; the DynObject then applies
        // the same rename to its own references.
        String n = StrUtil.safeString(getAttribute("onExNode"));
        if (n.equals(oldName)) {
            putAttribute("onExNode", newName);
        }
        DynObject d = (DynObject) ni.getAttribute("objStream");
        if (d != null) {
            d.stepNameChanged(oldName, newName);
        }
    }

    /**
     * parse a string for embedded getters and return the results in c
     */
    @Override
    public void subFillPropsReferenced(Collection<String> c) {
        cat.debug(" INSIDE subFillPropsReferenced of DynExecController    "); //$NON-NLS-1$
        // Collects getters embedded in propKey, then adds every property the DynObject's calls
        // read into the same collection.
        PropertyUserUtils.fillGettersFromString(c, StrUtil.safeString(ni.getAttribute("propKey")));
        DynObject d = (DynObject) ni.getAttribute("objStream");
        if (d != null) {
            d.fillAllPropertiesReferenced(c);
        }
    }

    /**
     * fill the properties contributed by this
     */
    @Override
    public void subFillPropsSet(Collection<String> c) {
        cat.debug(" INSIDE subFillPropsSet of DynExecController    "); //$NON-NLS-1$
        // Only the DynObject contributes properties set; a step without one adds nothing.
        DynObject d = (DynObject) ni.getAttribute("objStream");
        if (d != null) {
            d.fillAllPropertiesSet(c);
        }
    }

    /*
     *  Public setters and getters for the remotable objects fields. 
     */
    public boolean isRemoteObject() {
        // The attribute may be missing.
        Boolean isRemoteObjectBoolean = (Boolean) getAttribute("isRemoteObject");
        // A missing attribute and Boolean.FALSE both give false, so steps that never set the flag
        // count as local.
        return (isRemoteObjectBoolean != null && isRemoteObjectBoolean.booleanValue()) ? true : false;
    }

    public void setRemoteObject(boolean remoteObject) {
        // Stored as a Boolean, the type the cast in isRemoteObject expects.
        putAttribute("isRemoteObject", Boolean.valueOf(remoteObject));
    }

    public String getJNDIFactory() {
        return (String) getAttribute("remoteEJBJNDIFactory");
    }

    public void setJNDIFactory(String jndiFactory) {
        // Each string setter stores its value through StrUtil.safeString, as migrate does for the
        // same keys.
        putAttribute("remoteEJBJNDIFactory", StrUtil.safeString(jndiFactory));
    }

    public String getRMIURL() {
        return (String) getAttribute("remoteRMIURL");
    }

    public void setRMIURL(String rmiUrl) {
        putAttribute("remoteRMIURL", StrUtil.safeString(rmiUrl));
    }

    public RemoteObjectContainerType getContainerType() {
        // The stored string is turned back into the enum by RemoteObjectContainerType.fromString
        // on every call.
        return RemoteObjectContainerType.fromString((String) getAttribute("remoteContainerType"));
    }

    public void setContainerType(RemoteObjectContainerType remoteObjectContainerType) {
        // A null argument stores EJB, so the attribute always ends up holding an enum name.
        putAttribute("remoteContainerType", remoteObjectContainerType != null ? remoteObjectContainerType.toString() : RemoteObjectContainerType.EJB.toString());
    }

    public String getAppServerType() {
        return (String) getAttribute("appServerType");
    }

    public void setAppServerType(String appServerType) {
        putAttribute("appServerType", StrUtil.safeString(appServerType));
    }

    public String getAppServerHost() {
        return (String) getAttribute("appServerHost");
    }

    public void setAppServerHost(String appServerHost) {
        putAttribute("appServerHost", StrUtil.safeString(appServerHost));
    }

    public String getAppServerPort() {
        return (String) getAttribute("appServerPort");
    }

    public void setAppServerPort(String appServerPort) {
        putAttribute("appServerPort", StrUtil.safeString(appServerPort));
    }

    public String getJNDIServerURL() {
        return (String) getAttribute("remoteEJBJNDIServerUrl");
    }

    public void setJNDIServerURL(String jndiServerURL) {
        putAttribute("remoteEJBJNDIServerUrl", StrUtil.safeString(jndiServerURL));
    }

    public String getJNDIPkgPrefixes() {
        return (String) getAttribute("remoteEJBJNDIPkgPrefixes");
    }

    public void setJNDIPkgPrefixes(String prefixes) {
        putAttribute("remoteEJBJNDIPkgPrefixes", StrUtil.safeString(prefixes));
    }

    public String getUsername() {
        return (String) getAttribute("remoteEJBUsername");
    }

    public void setUsername(String username) {
        putAttribute("remoteEJBUsername", StrUtil.safeString(username));
    }

    public String getPassword() {
        return (String) getAttribute("remoteEJBPassword");
    }

    public void setPassword(String password) {
        putAttribute("remoteEJBPassword", StrUtil.safeString(password));
    }

    public String getClassName() {
        return (String) getAttribute("className");
    }

    @Override
    public String generateName() {
        // Builds the default step name from the class name and the first call's method name, for
        // example "Foo bar" for class Foo whose first call is bar.
        StringBuilder buf = new StringBuilder("");
        try {
            DynObject d = (DynObject) ni.getAttribute("objStream");
            String className = (String) ni.getAttribute("className");

            // With no DynObject, a null call list or an empty one, the superclass's generated name
            // is used instead.
            if (d == null || d.getCalls() == null || d.getCalls().size() <= 0) {
                buf.append(super.generateName());
            } else {
                // get first call
                Call c = d.getCalls().get(0);
                buf.append(className);
                buf.append(" ");
                buf.append(c.getMethodInfo().getName());
            }
        } catch (DynExecEx _dee) {
            buf.append(super.generateName());
        } catch (NoSuchMethodException _nsme) {
            buf.append(super.generateName());
        } catch (ClassNotFoundException _cnfe) {
            buf.append(super.generateName());
        }

        return buf.toString();
    }

}
