package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.stats.jmx.JMXAccessProxy;
import com.obvelor.lisa.test.TestExec;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a class that hides as many of the classloading, MBeans and JMX
 * bindings and the like as possible.
 */
public class MBeanSupport {

    private static Log log = LogFactory.getLog("com.obvelor.lisa.coordinator.MBeanSupport");

    // the default domain we bind our MBeans
    // to, can be overridden on a per bind basis.
    private static final @NonNls String DEFAULT_DOMAIN = "itko";

    // the agent connection, a proxy around the JMXAgent
    private static JMXAgentConnection agent;

    private static boolean enableJMX = false;

    /**
     * @return true if JMX support is turned on
     */
    public static boolean isJMXEnabled() {
        return enableJMX;
    }

    /**
     * Set the flag, start JMX most likely.
     * <p>
     * @param serverName
     */
    public static void enableJMX(String serverName) {
        // the flag is set first so that create runs; it is cleared again if setup fails.
        enableJMX = true;
        enableJMX = create(serverName);
    }

    /**
     * create the JMX support (JMXAgent and impls)
     * <p>
     * @param serverName
     * @return true if successful
     */
    private static boolean create(String serverName) {

        // do we want to run this at all?
        if (!enableJMX) return false;

        // just don't restart
        if (agent != null) return true;

        // The caller's context loader is put back in finally, whether setup succeeds or fails.
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        try {

            // this call constructs whatever CL needs to be used to run
            // MBeans stuff
            ClassLoader loader = buildClassLoader();

            // the CL is also needed while the agent and the MBeans are set up
            Thread.currentThread().setContextClassLoader(loader);

            // create the JMXAgent, the owner of the MBeanServer,
            // through the passed CL
            Class clazz = loader.loadClass("com.obvelor.lisa.coordinator.JMXAgent");
            Object jmxo = clazz.newInstance();

            // wrap in proxy class so that if our JMX lib has
            // a different signature we can hopefully get it to work.
            agent = (JMXAgentConnection) JMXAccessProxy.makeAgentProxy(jmxo, loader);

            // this guy starts the MBeanServer and is the actual 
            // real thing the impls talk to
            agent.startMBeanServer(serverName);

            // bind the default JMX impls from here
            initMBeans();

        } catch (Throwable ex) {
            log.info("JMX Agent will not be available, likely due to class path issues.", ex);
            log.debug("Exception...", ex);
            return false;

        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }

        return true;
    }

    /**
     * Binds the object in the default domain under the given name.
     * @param name
     * @param obj
     */
    public static void bindJMXObject(String name, Object obj) {
        Hashtable ht = new Hashtable();
        ht.put("name", name);
        bindJMXObject(DEFAULT_DOMAIN, ht, obj);
    }

    /**
     * Binds the object in the default domain.
     * @param params
     * @param obj
     */
    public static void bindJMXObject(Hashtable params, Object obj) {
        bindJMXObject(DEFAULT_DOMAIN, params, obj);
    }

    /**
     * Binds the object through the agent, if JMX support is on.
     * <p>
     * @param domain
     * @param params
     * @param obj
     */
    public static void bindJMXObject(String domain, Hashtable params, Object obj) {

        // -- jmx support off
        if (!isJMXEnabled()) return;

        agent.bindJMXObject(domain, params, obj);
    }

    /**
     * the default bindings.
     */
    private static void initMBeans() {
        AboutInfoMBean about = new AboutInfo();
        bindJMXObject("about", about);
    }

    private static ClassLoader buildClassLoader() {
        return MBeanSupport.class.getClassLoader();
    }

    /**
     * Take a semi-colon or colon delimited list and
     * make a usable URL for it.
     * <p>
     * @param more
     * @param list
     */
    private static void addToList(String more, List list) {

        // Both ';' and ':' split entries, so a Windows drive path such as C:\lib splits into two
        // tokens.
        StringTokenizer st = new StringTokenizer(more, ";:", false);	//$NONNLS-1$
        while (st.hasMoreTokens()) {

            // allow lisa.properties expansion
            String it = TestExec.lookupLisaPropsValue(st.nextToken());
            try {

                File f = new File(it);
                if (!f.exists()) {
                    log.info("JMX support library " + it + " does not exist.");	//$NONNLS-1$ $NONNLS-2$
                    // Entries for files that do not exist are logged and skipped, not added.
                    continue;
                }

                list.add(f.toURI().toURL());

            } catch (Exception ex) {
                log.info("Invalid class path entry: " + it);	//$NONNLS-1$
            }

        } // while()
    }
}
