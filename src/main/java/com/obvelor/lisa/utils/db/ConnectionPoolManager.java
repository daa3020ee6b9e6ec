/*
 * Builds per-name connection pool settings from lisadb.pool.<name>.<prop> environment properties
 * and hands out DataSources and URLs for a fixed set of subsystem pool names. The singleton's
 * constructor parses all pool properties once, and rewrites local Derby URLs toward the test
 * registry host. Pooled c3p0 DataSources are created lazily on the first getDataSource call for a
 * name and cached in poolsByName. Each data source accessor goes through ensurePool and returns a
 * fresh LisaWrappedDataSource around the shared pool. URL accessors only read the parsed
 * properties and never create a pool, and getDbConnectInfo exposes the raw settings, decrypting
 * password_enc when no plain password is given.
 */
package com.obvelor.lisa.utils.db;

import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.AESCrypto;
import com.mchange.v2.c3p0.DataSources;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Single spot for Lisa to acquire DataSource and URL references.
 * Centralize the config control of that.
 */
public class ConnectionPoolManager {

    /**
     * Subsystem pool names are read once when the class loads. An unset property leaves the name
     * null, and passing null to getDataSource fails in the ConcurrentHashMap lookup with a
     * NullPointerException.
     */
    private static final String BROKER_POOL_NAME = Environment.getProperty("lisadb.broker.poolName");
    private static final String REPORTING_POOL_NAME = Environment.getProperty("lisadb.reporting.poolName");
    private static final String ACL_POOL_NAME = Environment.getProperty("lisadb.acl.poolName");
    /**
     * Reads the VSE pool name; when none is configured, the VSE and reporting accessors resolve to
     * the same pool and share one DataSource.
     */
    private static final String VSE_POOL_NAME = Environment.getProperty("lisadb.vse.poolName", REPORTING_POOL_NAME);
    private static final String SCHED_POOL_NAME = Environment.getProperty("lisadb.scheduler.poolName");
    private static final String DRADIS_POOL_NAME = Environment.getProperty("lisadb.dradis.poolName");
    private static final String DRADISCACHE_POOL_NAME = Environment.getProperty("lisadb.dradiscache.poolName");

    private static Log logger = LogFactory.getLog("com.obvelor.lisa.utils.db.ConnectionPoolManager");

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static ConnectionPoolManager INSTANCE;

    /**
     * Parsed settings per pool name. They are filled only in the constructor and read afterwards
     * without locking.
     */
    private Map<String, Properties> poolProps = new HashMap<String, Properties>();
    /**
     * Pooled DataSources already built, keyed by pool name. Entries are written only inside the
     * synchronized ensurePool.
     */
    private Map<String, DataSource> poolsByName = new ConcurrentHashMap<String, DataSource>();

    private ConnectionPoolManager() {
        // Discover the pools from the props and resolve URLs, setup props
        Map<String, String> envPoolProps = Environment.propsStartingWith("lisadb.pool");

        for (Map.Entry<String, String> e : envPoolProps.entrySet()) {
            // For the key lisadb.pool.common.url this leaves common.url, so poolName is common and
            // actualPoolProp is url. Only the first dot splits, so lisadb.pool.common.a.b gives
            // the prop a.b. A key with no dot after the pool name makes indexOf return -1, and
            // substring then throws.
            String key = e.getKey().substring("lisadb.pool.".length());
            String poolName = key.substring(0, key.indexOf("."));
            String actualPoolProp = key.substring(poolName.length() + 1);
            // Values are trimmed so stray whitespace in the configuration does not end up in URLs,
            // user names or passwords.
            String value = e.getValue().trim();

            if (actualPoolProp.equals("url")) {
                // URLs are resolved only here, so the registry state at the first getInstance call
                // decides the stored URL for the rest of the process.
                try {
                    value = resolveDbUrl(value);
                } catch (RemoteException re) {
                    logger.error("Something is wrong with our connection", re);
                    // A registry failure aborts construction, so getInstance throws and INSTANCE
                    // stays null; the next call tries again.
                    throw new RuntimeException(re);
                }
            }

            if (!poolProps.containsKey(poolName)) {
                poolProps.put(poolName, new Properties());
            }

            poolProps.get(poolName).put(actualPoolProp, value);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Preflight pools " + poolProps.keySet());
        }
    }

    /**
     * Only Derby URLs on localhost are rewritten, and only when a remote registry on another host
     * exists, so a client reaches the registry host's database.
     */
    private static String resolveDbUrl(String url) throws RemoteException {
        if (!url.startsWith("jdbc:derby://localhost")) {
            return url;
        }
        TestRegistry tr = Environment.getTestRegistry();
        if (tr == null) {
            // no registry - nowhere to go for a local to remote translation
            return url;
        }
        if (tr.isLocal()) {
            return url;
        }

        String regHost = tr.getServiceName().getHost();
        // a registry on this host (whatever its name resolves to) is reached on localhost, where
        // its internal database listens
        if (NetConstants.isThisHost(regHost)) {
            return url;
        }
        return "jdbc:derby://" + regHost + "" + url.substring("jdbc:derby://localhost".length()) + "";

    }

    // Copy of the pool properties that is safe to put into log output
    private static Properties withoutPasswords(Properties props) {
        if (props == null) {
            return null;
        }
        Properties safe = new Properties();
        safe.putAll(props);
        safe.remove("password");
        safe.remove("password_enc");
        return safe;
    }

    /**
     * Synchronized so that two threads asking for the same new name build only one c3p0 pool;
     * later calls return at the containsKey check. The name must have properties parsed by the
     * constructor. Otherwise props is null, and the first getProperty throws a
     * NullPointerException that no catch here handles.
     */
    private synchronized void ensurePool(String poolName) {
        if (poolsByName.containsKey(poolName)) {
            return;
        }

        Properties props = poolProps.get(poolName);
        try {
            String user = props.getProperty("user");
            String pass = props.getProperty("password");
            // A plain password wins over password_enc. A decryption failure is only logged and
            // leaves pass null, so the check below throws IllegalStateException naming the pool.
            if (pass == null && props.containsKey("password_enc")) {

                try {
                    pass = AESCrypto.decrypt(props.getProperty("password_enc"));
                } catch (Exception e) {
                    logger.error("Could not decrypt password for pool " + poolName, e);
                }
            }
            String url = props.getProperty("url");

            if (user == null || pass == null || url == null) {
                throw new IllegalStateException(
                                                ModuleCore.resources.get("autogen.utils.db.ConnectionPoolManager.str.4", new Object[] {
                                                                poolName, withoutPasswords(props) }));
            }
            DataSource ds_unpooled = DataSources.unpooledDataSource(url, user, pass);
            // The remaining properties, including driverClass and any password_enc, go to c3p0 as
            // pool settings, with name set to the pool name. The credentials and URL already live
            // in the unpooled source.
            Properties customProps = new Properties();
            customProps.putAll(props);
            customProps.remove("user");
            customProps.remove("password");
            customProps.remove("url");
            customProps.put("name", poolName);
            String driverClass = props.getProperty("driverClass");
            if (driverClass != null) {
                // Loading the driver class lets it register with DriverManager before c3p0 opens
                // connections through the unpooled source.
                Class.forName(driverClass);
            }
            DataSource ds_pooled = DataSources.pooledDataSource(ds_unpooled, customProps);
            logger.info("Created pool named " + poolName);

            // Stored only after the pool is fully built, so a failure leaves no entry and the next
            // call tries again.
            poolsByName.put(poolName, ds_pooled);

        } catch (SQLException e) {
            // SQL and class-loading failures are logged without passwords and rethrown unchecked,
            // so getDataSource declares no checked exceptions.
            logger.error("Could not create pooled data source " + poolName + " with props " + withoutPasswords(props), e);
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            logger.error("Could not create pooled data source " + poolName + " with props " + withoutPasswords(props), e);
            throw new RuntimeException(e);
        }
    }

    public DataSource getDataSource(String poolName) {
        ensurePool(poolName);
        DataSource ds = poolsByName.get(poolName);
        if (logger.isDebugEnabled()) {
            logger.debug("getDataSource for pool name " + poolName + " returning " + ds);
        }
        // Each call returns a new wrapper, but all wrappers for a name share the one pooled
        // DataSource.
        return new LisaWrappedDataSource(ds);
    }

    /**
     * The first call parses all pool properties, and construction errors propagate to the caller.
     */
    public static synchronized ConnectionPoolManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ConnectionPoolManager();
        }
        return INSTANCE;
    }

    public DataSource getAclDataSource() {
        return getDataSource(ACL_POOL_NAME);
    }

    public DataSource getSchedulerDataSource() {
        return getDataSource(SCHED_POOL_NAME);
    }

    public DataSource getVseDataSource() {
        return getDataSource(VSE_POOL_NAME);
    }

    public DataSource getReportingDataSource() {
        return getDataSource(REPORTING_POOL_NAME);
    }

    public DataSource getBrokerDataSource() {
        return getDataSource(BROKER_POOL_NAME);
    }

    public DataSource getDradisDataSource() {
        return getDataSource(DRADIS_POOL_NAME);
    }

    public DataSource getDradisCacheDataSource() {
        return getDataSource(DRADISCACHE_POOL_NAME);
    }

    private String getUrl(String poolName) {
        // Returns the URL as resolved by the constructor, without creating the pool. An unknown
        // name gives a NullPointerException.
        String url = poolProps.get(poolName).getProperty("url");
        if (logger.isDebugEnabled()) {
            logger.debug("getUrl for pool name " + poolName + " returning " + url);
        }
        return url;
    }

    public String getAclUrl() {
        return getUrl(ACL_POOL_NAME);
    }

    public String getSchedulerUrl() {
        return getUrl(SCHED_POOL_NAME);
    }

    public String getReportingUrl() {
        return getUrl(REPORTING_POOL_NAME);
    }

    public String getVseUrl() {
        return getUrl(VSE_POOL_NAME);
    }

    public String getDradisUrl() {
        return getUrl(DRADIS_POOL_NAME);
    }

    public String getDradisCacheUrl() {
        return getUrl(DRADISCACHE_POOL_NAME);
    }

    /**
     * Return the driver, url, user and password for a given db spec
     * @param subsystem example values are acl, reporting, and scheduler
     * @return an array of size 4 with the contents of driver, url, user and password
     */
    public String[] getDbConnectInfo(String subsystem) {
        // Any slot is null when that setting is not configured.
        String[] val = new String[4];
        // The pool name is looked up fresh from lisadb.<subsystem>.poolName, not taken from the
        // constants above. So vse gets no reporting fallback here, and a subsystem without that
        // property leaves props null, which makes getProperty throw.
        String poolname = Environment.getProperty("lisadb." + subsystem + ".poolName");
        Properties props = poolProps.get(poolname);
        val[0] = props.getProperty("driverClass");
        val[1] = props.getProperty("url");
        val[2] = props.getProperty("user");
        String pass = props.getProperty("password");
        // A decryption failure is logged and leaves the password slot null instead of throwing.
        if (pass == null && props.containsKey("password_enc")) {
            try {
                pass = AESCrypto.decrypt(props.getProperty("password_enc"));
            } catch (Exception e) {
                logger.error("Could not decrypt password for reporting pool", e);
            }
        }
        val[3] = pass;

        return val;
    }

}
