/*
 * Manages EclipseLink JPA access for the VSE, reporting and dradis persistence units, each through
 * a lazily built JpaUtil instance whose EntityManagerFactory sits in a static cache keyed by unit
 * name. The constructor gathers the unit's properties from the environment and builds or reuses
 * the factory. It then applies the cache time-to-live and, when schema validation is on, checks
 * that every mapped table exists before running the numbered reporting schema migrations.
 * Instances hand out shared, per-thread, isolated and read-only EntityManagers, and the read-only
 * one starts a periodic cache flush. XStream converters map ParameterList and Parameter objects to
 * and from the compact XML kept in database columns, with a second reader for the older format.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.dradis.DbActivation;
import com.obvelor.lisa.dradis.DbDradisCache;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.remote.persist.SchemaPersister;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;
import com.obvelor.lisa.utils.db.DatabaseDialectProvider;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.Persistence;
import javax.persistence.Query;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Logger;
import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.descriptors.invalidation.TimeToLiveCacheInvalidationPolicy;
import org.eclipse.persistence.internal.databaseaccess.Platform;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.sessions.UnitOfWorkImpl;
import org.eclipse.persistence.jpa.JpaEntityManager;
import org.eclipse.persistence.sessions.IdentityMapAccessor;
import org.eclipse.persistence.sessions.server.ServerSession;

/**
 * Instances come only from the static getters or reinitializeConfiguration, which call the
 * protected constructor; each instance holds one unit name, its prepared properties and its own
 * shared and read-only EntityManagers, while factories, schema-check flags and cache settings are
 * static and shared by all instances.
 */
public class JpaUtil {
    /**
     * Resolved at class load because the static block and both converters need the argument type
     * class and its XML marshalling from it.
     */
    private static final VSEHelper VSE_HELPER =
        ModuleUtils.getModuleHelper(VSEHelper.class);

    private static Logger LOGGER = Logger.getLogger("com.obvelor.lisa.utils.JpaUtil");

    /**
     * Looked up in initProps after prefix stripping, so for the reporting unit the environment key
     * rpt.eclipselink.validateschema ends up under this name and switches validation on for that
     * unit only.
     */
    @NonNls
    public static final String PROP_VALIDATE_SCHEMA = "eclipselink.validateschema";

    // Reporting schema migrations run until the stored version reaches this value
    public static final int REPORTING_SCHEMA_VERSION = 9;

    /**
     * Key of the HST_SCHEMA_METADATA row whose METADATA_VALUE holds the reporting schema version
     * as a decimal string, such as "9".
     */
    @NonNls
    public static final String REPORT_SCHEMA_VERSION_KEY = "VERSION";

    /**
     * One factory per persistence unit name, shared by every JpaUtil for that unit; getFactory
     * fills it, and only reinitializeConfiguration empties it after closing each factory.
     */
    private static Map<String, EntityManagerFactory> factories = new HashMap<String, EntityManagerFactory>();

    /**
     * Writes and reads the current "pl2" format, configured in the static block with the three
     * custom converters.
     */
    private static XStream xstream = new XStream();
    /**
     * Used only to read the older "pl" format; paramListToDB always writes with the main instance,
     * so rows are upgraded to pl2 whenever they are stored again.
     */
    private static XStream xstreamBackwardCompat = new XStream();

    /**
     * Environment key of the VSE unit's password; the password_enc key is passed alongside it to
     * Environment.loadEncryptedProp by the constructor.
     */
    @NonNls
    public static final String VSE_JDBC_PASSWWORD_PROP = "eclipselink.jdbc.password";
    @NonNls
    public static final String VSE_JDBC_PASSWWORD_PROP_ENCRYPT = "eclipselink.jdbc.password_enc";

    /**
     * Reporting password keys carry the same rpt. prefix as the other reporting properties.
     */
    @NonNls
    public static final String RPT_JDBC_PASSWWORD_PROP = "rpt.eclipselink.jdbc.password";
    @NonNls
    public static final String RPT_JDBC_PASSWWORD_PROP_ENCRYPT = "rpt.eclipselink.jdbc.password_enc";

    /**
     * These are the same keys as the VSE password keys, so the dradis and VSE units load the same
     * password.
     */
    @NonNls
    public static final String DRADISCACHE_JDBC_PASSWWORD_PROP = "eclipselink.jdbc.password";
    @NonNls
    public static final String DRADISCACHE_JDBC_PASSWWORD_PROP_ENCRYPT = "eclipselink.jdbc.password_enc";

    /**
     * Root element alias of the current format; paramListFromDB picks the reader by whether the
     * stored XML starts with "<pl2".
     */
    @NonNls
    private static final String PARAM_LIST_ALIAS_2 = "pl2";
    @NonNls
    private static final String PARAM_LIST_ALIAS_2_TAG = "<" + PARAM_LIST_ALIAS_2;

    @NonNls
    private static final String PARAMETER_ALIAS = "p";

    @NonNls
    private static final String ARGUMENT_TYPE_ALIAS = "arg";


    // Caching timeout handling
    //------------------------------------------
    private static final long DEFAULT_CACHE_TIMEOUT_MILLIS = 10000; // 10 seconds
    /**
     * Read once at class load and replaced only by setCacheTimeoutMillis; the 10-second default is
     * passed as the fallback argument to StrUtil.safeLongValue.
     */
    private static long cacheTimeoutMillis =
            StrUtil.safeLongValue(Environment.getProperty("lisa.eclipselink.cache.timeout.ms"), DEFAULT_CACHE_TIMEOUT_MILLIS);
    /**
     * Stays false until setCacheTimeoutMillis is first called; while false,
     * updateCacheExpirationPolicy leaves the descriptors' own cache policies as the persistence
     * unit set them.
     */
    private static volatile boolean cacheExpirationChanged = false;
    /**
     * Static, so only the first getReadOnlyEm call on any instance registers the flush pulse, and
     * that pulse flushes the caches of the instance that registered it.
     */
    private static boolean isCacheFlushPulseStarted = false;
    /**
     * Set by migrateReportingSchema when the stored version is 0 and read by migration step 7 to
     * decide whether the screenshot columns are added.
     */
    private static boolean newDatabase = false;

    // Schema/Table fields
    //------------------------------------------
    public static final int DEFAULT_ID_STRING_LEN = 50;
    /**
     * Used by the migrations as the VARCHAR length of PAR_SUB_NAME and SCREENSHOT_FORMAT.
     */
    public static final int DEFAULT_STRING_LEN = 255;
    /**
     * MakeClobString doubles this to 4096 random characters so its result exceeds any string
     * column of this length.
     */
    public static final int MAX_STR_LEN = 2048;
    public static final int DEFAULT_CLOB_LEN = Integer.MAX_VALUE;
    public static final int DEFAULT_BLOB_LEN = Integer.MAX_VALUE;


    // Persistence Unit and Property Prefixes/Names
    //------------------------------------------------

    @NonNls
    public static final String VSE_PERSIST_UNIT = "itko";
    @NonNls
    public static final String VSE_METRICS_PERSIST_UNIT = "itko-vse-metrics";
    @NonNls
    public static final String RPT_PERSIST_UNIT = "itko-reporting";
    /**
     * The dradis prefix below is the same string, so the VSE and dradis units both collect every
     * environment key starting with "eclipselink"; reporting keys start with "rpt." and are not
     * picked up by either.
     */
    @NonNls
    public static final String VSE_PROP_PREFIX = "eclipselink";
    @NonNls
    public static final String RPT_PROP_PREFIX = "rpt.eclipselink";

    @NonNls
    public static final String DRADISCACHE_PERSIST_UNIT = "itko-dradis";
    @NonNls
    public static final String DRADISCACHE_PROP_PREFIX = "eclipselink";

    /**
     * Lazily created, one per unit, guarded by the class lock of the static getters;
     * reinitializeConfiguration replaces all three.
     */
    private static JpaUtil vseRef;
    private static JpaUtil rptRef;
    private static JpaUtil dradisRef;

    /**
     * Table type and column label passed to and read from DatabaseMetaData.getTables in
     * allTablesExist.
     */
    @NonNls
    private static final String TABLE = "TABLE";
    @NonNls
    private static final String TABLE_NAME = "TABLE_NAME";

    //------------------------------------------------
    private EntityManager em = null;
    private EntityManager readOnlyEm = null;
    /**
     * Unit properties with prefixes stripped, plus the password and target database; only the
     * first instance per unit hands them to a new factory, and later instances of the same unit
     * reuse that factory whatever their own properties hold.
     */
    private Map<String, String> initProps = new HashMap<String, String>();
    private String unit;

    private static volatile boolean loadedTestData = false;

    /**
     * Records per unit that allTablesExist has run, so isValidateSchema returns false for later
     * instances of that unit until reinitializeConfiguration clears the map.
     */
    private static Map<String, Boolean> schemaChecked = new HashMap<String, Boolean>();

    // entity classes that stay writable in the read-only EntityManager
    private static final List<Class<? extends Serializable>> READ_WRITE_ENTITIES =
        Arrays.<Class<? extends Serializable>>asList();

    static {
        // Aliases keep stored XML short: ParameterList becomes pl2, Parameter p and the argument
        // type class arg, while the converters decide which fields appear. The type permission at
        // the end lets both instances deserialize only classes whose names match the package
        // wildcard.
        xstream.alias(PARAM_LIST_ALIAS_2, ParameterList.class);
        xstream.alias(PARAMETER_ALIAS, Parameter.class);
        xstream.alias(ARGUMENT_TYPE_ALIAS, VSE_HELPER.getArgumentTypeClass());
        xstream.registerConverter(new ParameterListConverter());
        xstream.registerConverter(new ParameterConverter());
        xstream.registerConverter(new ArgumentTypeConverter());
        xstream.allowTypesByWildcard(new String[] { "com.obvelor.**" });

        // reader for the older "pl" format
        xstreamBackwardCompat.alias("pl", ParameterList.class);
        // The older format stores list terms as repeated child elements with no wrapper and
        // parameter fields as attributes, so rows written before pl2 still load.
        xstreamBackwardCompat.addImplicitCollection(ParameterList.class, "terms");
        xstreamBackwardCompat.alias(PARAMETER_ALIAS, Parameter.class);
        xstreamBackwardCompat.useAttributeFor(ParameterList.class, "dupesAllowed");
        xstreamBackwardCompat.useAttributeFor(Parameter.class, "single");
        xstreamBackwardCompat.useAttributeFor(Parameter.class, "key");
        xstreamBackwardCompat.useAttributeFor(Parameter.class, "value");
        xstreamBackwardCompat.useAttributeFor(Parameter.class, "name");
        xstreamBackwardCompat.useAttributeFor(Parameter.class, "type");
        xstreamBackwardCompat.useAttributeFor(Parameter.class, "value");
        xstreamBackwardCompat.useAttributeFor(Parameter.class, "encrypted");
        xstreamBackwardCompat.useAttributeFor(Parameter.class, "enableValidation");
        xstreamBackwardCompat.allowTypesByWildcard(new String[] { "com.obvelor.**" });
    }

    /**
     * Closes every cached factory, logging rather than propagating each close failure so the rest
     * still close, then rebuilds the three instances. Clearing schemaChecked first makes each new
     * constructor validate and migrate again when validation is enabled for its unit.
     */
    public static synchronized void reinitializeConfiguration() {
        // we need to unconfigure things
        schemaChecked.clear();
        // destroy factories
        for (EntityManagerFactory em : factories.values()) {
            try {
                em.close();
            } catch (Throwable t) {
                LOGGER.warn("Error cleaning up JPA EntityManagerFactory: " + t.getMessage(), t);
            }
        }
        // remove references to old JpaUtil instances, configuration will be auto-re-referenced to new factories
        factories.clear();
        // recreate the JpaUtil instances
        vseRef = new JpaUtil(VSE_PERSIST_UNIT, VSE_PROP_PREFIX, null, VSE_JDBC_PASSWWORD_PROP, VSE_JDBC_PASSWWORD_PROP_ENCRYPT);
        // Passing "rpt." as stripPrefix turns every reporting key into a plain eclipselink key
        // before it reaches the factory.
        rptRef = new JpaUtil(RPT_PERSIST_UNIT, RPT_PROP_PREFIX, "rpt.", RPT_JDBC_PASSWWORD_PROP, RPT_JDBC_PASSWWORD_PROP_ENCRYPT);
        dradisRef = new JpaUtil(DRADISCACHE_PERSIST_UNIT, DRADISCACHE_PROP_PREFIX, null, DRADISCACHE_JDBC_PASSWWORD_PROP, DRADISCACHE_JDBC_PASSWWORD_PROP_ENCRYPT);
    }

    /**
     * If the constructor throws, vseRef stays null and the next call tries to build the instance
     * again.
     */
    public static synchronized JpaUtil getVSEUtil() {
        if (vseRef == null) {
            vseRef = new JpaUtil(VSE_PERSIST_UNIT, VSE_PROP_PREFIX, null, VSE_JDBC_PASSWWORD_PROP, VSE_JDBC_PASSWWORD_PROP_ENCRYPT);
        }
        return vseRef;
    }

    /**
     * Same lazy pattern for the reporting unit; building it may run table validation and schema
     * migration.
     */
    public static synchronized JpaUtil getReportUtil() {
        if (rptRef == null) {
            rptRef = new JpaUtil(RPT_PERSIST_UNIT, RPT_PROP_PREFIX, "rpt.", RPT_JDBC_PASSWWORD_PROP, RPT_JDBC_PASSWWORD_PROP_ENCRYPT);
        }
        return rptRef;
    }

    /**
     * Same lazy pattern for the dradis unit, which shares its property prefix and password keys
     * with the VSE unit.
     */
    public static synchronized JpaUtil getDradisUtil() {
        if (dradisRef == null) {
            dradisRef = new JpaUtil(DRADISCACHE_PERSIST_UNIT, DRADISCACHE_PROP_PREFIX, null, DRADISCACHE_JDBC_PASSWWORD_PROP, DRADISCACHE_JDBC_PASSWWORD_PROP_ENCRYPT);
        }
        return dradisRef;

    }

    /**
     * Result is the 10-character prefix plus 2098 random letters and digits, 2108 characters in
     * all, which is longer than MAX_STR_LEN.
     */
    public static String MakeDefaultString() {
        return MakeRandomString("default - ", 2098);
    }

    /**
     * The 6-character prefix plus 2098 random characters gives 2104 characters.
     */
    public static String MakeMessageString() {
        return MakeRandomString("msg - ", 2098);
    }

    /**
     * The 7-character prefix plus 2 × 2048 = 4096 random characters gives 4103 characters.
     */
    public static String MakeClobString() {
        // longer than any string column, so only a CLOB holds it
        return MakeRandomString("clob - ", JpaUtil.MAX_STR_LEN * 2);
    }

    /**
     * Letters and digits only, drawn by commons-lang RandomStringUtils.
     */
    public static String MakeRandomString(int length) {
        return RandomStringUtils.randomAlphanumeric(length);
    }

    public static String MakeRandomString(String prefix, int length) {
        return prefix + MakeRandomString(length);
    }

    // This method drop all the left overs of a long string down to the safe length.
    public static String MakeSafeLength(String s, int maxLength) {
        // Null and strings of at most maxLength come back as passed; for example ("abcdef", 4)
        // gives "abcd", and ("abc", 4) gives "abc".
        if (s != null && s.length() > maxLength) {
            return new String(s.substring(0, maxLength));
        }
        return s;
    }

    /**
     * Builds the instance for one unit: prepare properties, create or reuse the factory, set cache
     * expiry, then validate and migrate. Any configuration failure becomes a RuntimeException, and
     * a validation failure throws after alerting the user, so a getter that hits either keeps its
     * reference null.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SC", justification = "Yeah we start a thread the first time the ctor is called. Sue me.")
    protected JpaUtil(String unit, String propPrefix, String stripPrefix, String passwdProp, String encryptPasswdProp) {

        LOGGER.debug("lisa.net.externalIP=" + Environment.getProperty("lisa.net.externalIP"));

        try {
            Map<String, String> props = Environment.propsStartingWith(propPrefix);
            String overrideKey = null;
            // Keys come from propsStartingWith(propPrefix) but each value is re-read from
            // Environment.getProperty. With stripPrefix "rpt.", key rpt.eclipselink.jdbc.url is
            // stored as eclipselink.jdbc.url; stripping cuts by length only and relies on every
            // key starting with stripPrefix, which holds because each propPrefix passed with it
            // begins with that text.
            for (String key : props.keySet()) {
                String value = Environment.getProperty(key);
                overrideKey = key;
                // strip off faked out prefix if given
                if ((stripPrefix != null) && (stripPrefix.length() > 0))
                    overrideKey = key.substring(stripPrefix.length());
                initProps.put(overrideKey, value);
                LOGGER.debug("jpautil init/unit=" + unit +
                             " key: " + overrideKey +
                             " value: " + value);
            }

            // Load password from property file encrypted with OUR key, not eclipselinks
            String passwd = Environment.loadEncryptedProp(passwdProp, encryptPasswdProp, "");
            // Placed after the prefix loop, so this value replaces any same-named key copied from
            // the environment.
            initProps.put("javax.persistence.jdbc.password", passwd);

            // defaults for platform
            // If no target database is configured, derive it from the unit
            if (!initProps.containsKey("eclipselink.target-database")) {
                // The VSE and VSE-metrics units get the VSE platform, dradis the dradis platform,
                // and every other unit, reporting included, the reporting platform; an explicit
                // eclipselink.target-database setting skips all of this.
                String derivedDialectClassname = (VSE_PERSIST_UNIT.equals(unit) || VSE_METRICS_PERSIST_UNIT.equals(unit))
                        ? DatabaseDialectProvider.getVseEclipselinkPlatform()
                        : (DRADISCACHE_PERSIST_UNIT.equals(unit))
                        ? DatabaseDialectProvider.getDradisCacheEclipselinkPlatform()
                        : DatabaseDialectProvider.getReportingEclipselinkPlatform();
                initProps.put("eclipselink.target-database", derivedDialectClassname);
            }

            this.unit = unit;
            // The factory must exist before updateCacheExpirationPolicy, which reaches it through
            // getFactory().
            getFactory(unit, initProps);

            updateCacheExpirationPolicy();
        } catch (Exception e) {
            LOGGER.error("Could not configure database persistence for unit: " + unit, e);
            throw new RuntimeException(e);
        }

        // Validation runs at most once per unit between reinitializations; a missing table aborts
        // construction with the localized message, and only a complete schema goes on to
        // migration.
        if (isValidateSchema()) {
            if (!allTablesExist()) {
                @NonNls String message = ModuleCore.resources.get("autogen.utils.JpaUtil.str.59");

                bangTheUserOverTheHead(message);
                throw new RuntimeException(message);
            } else {
                // The class lock serialises migrations across instances of different units, on top
                // of the instance lock that migrateReportingSchema takes.
                synchronized (JpaUtil.class) {
                    migrateSchema();
                }
            }
        }
    }

    /**
     * The alert always goes to the error log, then to a GUI dialog when the app id is 0 and to
     * standard error otherwise.
     */
    private void bangTheUserOverTheHead(String message) {
        LOGGER.error("==== #################################### ====");
        LOGGER.error(message);
        LOGGER.error("==== #################################### ====");
        if (Environment.getAppId() == 0) {
            LisaGuiPanel.errorMsg(null, ModuleCore.resources.get("autogen.utils.JpaUtil.str.60"), message);
        } else {
            System.err.println(message);
        }
    }

    public Map<String, String> getInitProps() {
        return initProps;
    }

    public boolean isValidateSchema() {
        // The property converts to false when absent. Example: validateschema "true", app id 2 and
        // a unit not yet checked give true; once allTablesExist has run for the unit, the result
        // is false whatever the property says. App id 3 forces validation on but still honours the
        // checked flag.
        boolean validateSchema = TestExec.convertStateBoolean(initProps.get(PROP_VALIDATE_SCHEMA), false);

        // app id 3 always validates the schema
        if (Environment.getAppId() == 3) {
            validateSchema = true;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Validate schema for " + unit + ": " + validateSchema);
        }
        Boolean alreadyChecked = schemaChecked.get(unit);
        if (alreadyChecked == null) {
            alreadyChecked = false;
        }

        return validateSchema && !alreadyChecked;
    }

    /**
     * Asks for the reporting connection info whatever unit this instance serves.
     */
    public String[] getDBConnectInfo() {
        return ConnectionPoolManager.getInstance().getDbConnectInfo("reporting");
    }

    /**
     * Compares the mapped table names with the tables in the database metadata. A null or closed
     * connection counts as success and any exception as failure; either way the finally block
     * marks the unit checked and rolls back and closes the temporary EntityManager.
     */
    private synchronized boolean allTablesExist() {
        EntityManager localEm = null;
        Connection conn = null;
        try {
            localEm = getFactory(unit, initProps).createEntityManager();
            localEm.getTransaction().begin();

            ConnectionPoolManager cpm = ConnectionPoolManager.getInstance();
            // The VSE and dradis units use their own data sources; every other unit, the metrics
            // unit included, uses the reporting data source.
            conn = VSE_PERSIST_UNIT.equals(unit)
                                                                ? cpm.getVseDataSource().getConnection()
                                                                : DRADISCACHE_PERSIST_UNIT.equals(unit)
                                                                         ? cpm.getDradisCacheDataSource().getConnection()
                                                                         : cpm.getReportingDataSource().getConnection();

            try {
                if ((conn == null) || (conn.isClosed())) {
                    LOGGER.debug("Can't get a connection from eclipselink so we are not validating tables");
                    return true;
                }

                // The platform from the EntityManager's session picks the SQL Server, MySQL, DB2
                // and Oracle branches below.
                Platform platform = ((JpaEntityManager)localEm).getActiveSession().getDatasourcePlatform();

                if (platform.isSQLServer()) {
                    try {
                        Statement s = conn.createStatement();
                        // Disable the SVSE_TRANSACTIONS0 index on SQL Server
                        s.execute("ALTER INDEX [SVSE_TRANSACTIONS0] ON [SVSE_TRANSACTIONS] DISABLE");
                        s.close();
                    } catch (SQLException se) {
                        LOGGER.debug("Could not disable index??", se);
                    }
                }

                Set<String> ourTables = new HashSet<String>();
                // Table names come from every class descriptor in the server session, uppercased
                // by filterOutOldVseTables and without the SVSE tables it drops.
                EntityManagerImpl emi = (EntityManagerImpl)localEm.getDelegate();
                ServerSession session = emi.getServerSession();

                Map<Class, ClassDescriptor> descriptors = session.getDescriptors();
                for (ClassDescriptor cd : descriptors.values()) {
                    ourTables.addAll(filterOutOldVseTables(cd.getTableNames()));
                }

                if (platform.isMySQL()) {
                    // compare table names case-insensitively on MySQL
                    Set<String> tmpTable = new HashSet<String>(ourTables);
                    ourTables.clear();
                    for (String s : tmpTable) {
                        ourTables.add(s.toUpperCase());
                    }
                }

                DatabaseMetaData dmd = conn.getMetaData();

                Set<String> allTables = new HashSet<String>();
                // Lists only objects of type TABLE in every catalog and schema the connection can
                // see; on MySQL the names are uppercased to match ourTables, on other platforms
                // they are compared exactly as the driver returns them.
                ResultSet rs = dmd.getTables(null, null, null, new String[]{TABLE});
                while (rs.next()) {
                    String tableName = rs.getString(TABLE_NAME);
                    if (platform.isMySQL()) {
                        tableName = tableName.toUpperCase();
                    }
                    allTables.add(tableName);
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Our tables: " + ourTables);
                    LOGGER.debug("All tables: " + allTables);
                }

                // Every missing table raises its own alert before the result is returned, so the
                // user sees the whole list; DB2 and Oracle platforms add one more message after
                // it.
                boolean haveAlltables = true;
                for (String ourTable : ourTables) {
                    if (!allTables.contains(ourTable)) {
                        bangTheUserOverTheHead(ModuleCore.resources.get("autogen.utils.JpaUtil.str.64", ourTable));
                        haveAlltables = false;
                    }
                }

                if (!haveAlltables) {
                    if (platform.isDB2()) {
                        bangTheUserOverTheHead(ModuleCore.resources.get("autogen.utils.JpaUtil.str.65"));
                    }

                    if (platform.isOracle()) {
                        bangTheUserOverTheHead(ModuleCore.resources.get("autogen.utils.JpaUtil.str.66"));
                    }
                }

                return haveAlltables;
            } finally {
                // The connection closes here, before the outer finally rolls back and closes the
                // EntityManager.
                if (conn != null)
                    conn.close();
            }
        } catch (Exception e) {
            LOGGER.error("Exception raised checking table existence: " + e.getMessage(), e);
            // Any failure while checking counts as missing tables, so the constructor then throws.
            return false;
        } finally {
            schemaChecked.put(unit, Boolean.TRUE);

            if (localEm != null) {
                if (localEm.getTransaction().isActive()) {
                    localEm.getTransaction().rollback();
                }
                localEm.close();
            }
        }
    }

    /**
     * Uppercases each name and drops the listed SVSE tables, so they need not exist for validation
     * to pass; for example svse_requests is dropped and HST_STEP_RUN is kept as it is. Duplicates
     * collapse in the returned set.
     */
    private Collection<? extends String> filterOutOldVseTables(Vector<String> tableNames) {
        String[] tables =
            new String[]{"SVSE_CHILD_TXNS", "SVSE_CONVERSATIONS", "SVSE_CONV_TXN_QUITTERS", "SVSE_CONV_TXN_RESETTERS",
                         "SVSE_REQUESTS", "SVSE_RESPONSES", "SVSE_SNAPSHOTS", "SVSE_SPECIFIC_TXNS", "SVSE_STATELESS_TXNS",
                         "SVSE_TRAFFIC", "SVSE_TRAFFIC_SVSE_TRANSACTIONS", "SVSE_TRANSACTIONS"};
        List<String> filteredTables = Arrays.asList(tables);

        Set<String> ret = new HashSet<String>();
        for (String s : tableNames) {
            s = s.toUpperCase();
            if (!filteredTables.contains(s)) {
                ret.add(s);
            }
        }
        return ret;
    }

    /**
     * Only the reporting unit has a migration path here; every other unit returns without touching
     * its schema.
     */
    private void migrateSchema() {
        if (VSE_PERSIST_UNIT.equals(unit)) {
            // the VSE schema is not migrated here
        }

        if (RPT_PERSIST_UNIT.equals(unit)) {
            migrateReportingSchema();
        }
    }

    // get all schema data out for the purposes of storing stuff in a single place

    private Map<String, String> getReportingSchemaProps(Connection c) throws SQLException {
        // Reads every key/value row of HST_SCHEMA_METADATA into a map, where a repeated key keeps
        // the last row read. Close errors are logged, while errors from the query itself propagate
        // to the caller.
        Map<String, String> props = new HashMap<String, String>();
        Statement st = null;
        ResultSet rs = null;
        try {
            st = c.createStatement();
            rs = st.executeQuery("SELECT METADATA_KEY, METADATA_VALUE FROM HST_SCHEMA_METADATA");
            while (rs.next()) {
                String key = rs.getString(1);
                String value = rs.getString(2);
                props.put(key, value);
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e1) {
                    LOGGER.error(e1.getMessage(), e1);
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e2) {
                    LOGGER.error(e2.getMessage(), e2);
                }
            }
        }
        LOGGER.info("Reports schema version " + props);
        return props;
    }

    /**
     * Changes the value of an existing key only; for a key with no row it updates nothing, which
     * is why setReportingSchemaVersion checks first and inserts in that case.
     */
    private void updateReportingSchemaProp(Connection c, String key, String value) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = c.prepareStatement("update HST_SCHEMA_METADATA set METADATA_VALUE = ? where METADATA_KEY = ?");
            ps.setString(1, value);
            ps.setString(2, key);
            ps.executeUpdate();
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e2) {
                    LOGGER.error(e2.getMessage(), e2);
                }
            }
        }
    }

    /**
     * Adds a new key row; setReportingSchemaVersion calls it only when no VERSION row was read.
     */
    private void insertReportingSchemaProp(Connection c, String key, String value) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = c.prepareStatement("insert into HST_SCHEMA_METADATA (METADATA_KEY, METADATA_VALUE) values (?, ?)");
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e2) {
                    LOGGER.error(e2.getMessage(), e2);
                }
            }
        }
    }

    /**
     * Example: with no VERSION row, (c, 9) inserts "9"; with a row holding "5", the same call
     * updates it to "9".
     */
    private void setReportingSchemaVersion(Connection c, int v) throws SQLException {
        Map<String, String> schemaProps = getReportingSchemaProps(c);
        String versionInDb = schemaProps.get(REPORT_SCHEMA_VERSION_KEY);
        if (versionInDb == null)
            insertReportingSchemaProp(c, REPORT_SCHEMA_VERSION_KEY, Integer.toString(v));
        else
            updateReportingSchemaProp(c, REPORT_SCHEMA_VERSION_KEY, Integer.toString(v));
    }

    /**
     * A missing row gives 0, and an unparseable value logs a warning and also gives 0, so every
     * migration step runs again from the start.
     */
    private int getReportingSchemaVersion(Connection c) throws SQLException {
        Map<String, String> schemaProps = getReportingSchemaProps(c);
        String v = schemaProps.get(REPORT_SCHEMA_VERSION_KEY);
        int version = 0; // 0 is the version prior to migrations
        if (null != v) {
            try {
                version = Integer.parseInt(v);
            } catch (NumberFormatException nfe) {
                LOGGER.warn("unable to parse reporting schema version: " + v);
            }
        }
        return version;
    }

    /**
     * Works on the JDBC connection EclipseLink holds for the unit of work: beginEarlyTransaction
     * makes the unit of work acquire it now, so getAccessor().getConnection() returns the live
     * connection and the DDL commits with the EntityManager's transaction. Example: stored version
     * 5 runs steps 5, 6, 7 and 8, ends with currentVer 9 and stores 9; stored version 9 runs
     * nothing and writes nothing.
     */
    private synchronized void migrateReportingSchema() {
        EntityManager em = null;
        Connection c = null;
        boolean updateSchemaVersion = false;
        try {
            em = getFactory().createEntityManager();
            em.getTransaction().begin();

            UnitOfWorkImpl unitOfWork =
                (UnitOfWorkImpl)(((JpaEntityManager)em.getDelegate()).getActiveSession());

            Platform platform = ((JpaEntityManager)em).getActiveSession().getDatasourcePlatform();

            unitOfWork.beginEarlyTransaction();

            // This connection stays owned by the EclipseLink accessor; every migration step below
            // runs on it.
            c = unitOfWork.getAccessor().getConnection();

            int currentVer = getReportingSchemaVersion(c);

            if (currentVer == 0) {
                newDatabase = true;
            }

            // Step n moves the schema from version n to n + 1, so a new step needs its own case in
            // doMigrateReportingSchema and a higher REPORTING_SCHEMA_VERSION. Each step logs its
            // SQL errors and returns, so the loop still advances and the new version is stored
            // when a statement fails.
            for (; currentVer < REPORTING_SCHEMA_VERSION; currentVer++) {
                updateSchemaVersion = true;
                doMigrateReportingSchema(c, platform, currentVer);
            }

            if (updateSchemaVersion) {
                setReportingSchemaVersion(c, currentVer);
            }

            em.getTransaction().commit();
        } catch (SQLException sqle) {
            if (em != null) {
                if (em.getTransaction() != null) {
                    em.getTransaction().rollback();
                }
            }
            LOGGER.error("Error upgrading reporting schema", sqle);
        } finally {
            // c belongs to the EclipseLink accessor, which keeps it for its pool: not closed here
            if (em != null) {
                if (em.isOpen()) {
                    em.close();
                }
            }
        }
    }


    /**
     * Step 0 indexes; each statement runs on its own, so one that fails is logged and the others
     * still run.
     */
    private static String[] rptSchema0Sqls =
        new String[]{"CREATE INDEX HST_STP_TRGT_IX on HST_STEP_RUN(TARGET)",
                     "CREATE INDEX HST_STP_TYPE_IX on HST_STEP_RUN(TYPE_NAME)",
                     "CREATE INDEX HST_STP_CYC_IX on HST_STEP_RUN(CYCLE_RUN_ID)",
                     "CREATE INDEX HST_STP_CYC_STP_ID_IX on HST_STEP_RUN(STEP_RUN_ID, CYCLE_RUN_ID)",
                     "CREATE INDEX HST_STP_NAME_IX on HST_STEP_RUN(STEP_NAME)",

                     "CREATE INDEX HST_STE_USR_IX on HST_SUITE_RUN(USER_NAME)",
                     "CREATE INDEX HST_STE_STRT_IX on HST_SUITE_RUN(START_TIME)",
                     "CREATE INDEX HST_STE_HOST_IX on HST_SUITE_RUN(HOST)",
                     "CREATE INDEX HST_STE_END_IX on HST_SUITE_RUN(END_TIME)",

                     "CREATE INDEX HST_TST_MDL_IX on HST_TEST_RUN(MODEL_NAME)",
                     "CREATE INDEX HST_TST_STRT_IX on HST_TEST_RUN(START_TIME)",
                     "CREATE INDEX HST_TST_END_IX on HST_TEST_RUN(END_TIME)",
                     "CREATE INDEX HST_TST_HOST_IX on HST_TEST_RUN(HOST)",
                     "CREATE INDEX HST_TST_USER_IX on HST_TEST_RUN(USER_NAME)",
                     "CREATE INDEX HST_TST_STE_IX on HST_TEST_RUN(SUITE_UNIQUE_ID)",

                     "CREATE INDEX HST_CYC_STRT_IX on HST_CYCLE_RUN(START_TIME)",
                     "CREATE INDEX HST_CYC_END_IX on HST_CYCLE_RUN(END_TIME)",
                     "CREATE INDEX HST_CYC_STG_UNIQ_IX on HST_CYCLE_RUN(STAGING_UNIQUE)",
                     "CREATE INDEX HST_CYC_MDL_UNIQ_IX on HST_CYCLE_RUN(MODEL_UNIQUE)",

                     "CREATE INDEX HST_EVT_STEP_IX on HST_EVENT_INFO(STEP_RUN_ID)",

                     "CREATE INDEX HST_MTRC_ALRT_STG_IX on HST_METRIC_ALERT(STAGING_ID)",
                     "CREATE INDEX HST_MTRC_INFO_STG_IX on HST_METRIC_INFO(STAGING_ID)",
                     "CREATE INDEX HST_MTRC_INFO_SHRT_IX on HST_METRIC_INFO(SHORT_DESC)",
                     "CREATE INDEX HST_MTRC_VAL_STG_IX on HST_METRIC_VALUE(STAGING_ID)",
                     "CREATE INDEX HST_MTRC_VAL_TIME_IX on HST_METRIC_VALUE(TIME_STAMP)",

                     "CREATE INDEX HST_STPMSG_TYPE_IX on HST_STEP_MESSAGE(TYPE)",
                     "CREATE INDEX HST_CYCMSG_TYPE_IX on HST_CYCLE_MESSAGE(TYPE)",
                     "CREATE INDEX HST_STEMSG_TYPE_IX on HST_SUITE_MESSAGE(TYPE)",

                     "CREATE INDEX HST_PROP_TESTRUNID_IX on HST_PROPERTY_INFO(TEST_TEST_RUN_ID)",
                     "CREATE INDEX HST_PROP_NAME_IX on HST_PROPERTY_INFO(PROP_NAME)",
                     "CREATE INDEX HST_PROP_TYPE_IX on HST_PROPERTY_INFO(PTYPE)",
                     "CREATE INDEX HST_PROP_STEP_IX on HST_PROPERTY_INFO(STEP_STEP_RUN_ID, PTYPE)",

                     "CREATE INDEX HST_FLTR_HOST_IX on HST_FILTER(HOST)",
                     "CREATE INDEX HST_FLTR_CRTD_IX on HST_FILTER(CREATED_BY)",
                     "CREATE INDEX HST_FLTR_ACTV_IX on HST_FILTER(IS_ACTIVE)",

                     "CREATE INDEX HST_PERF_STG_UNIQ_IX on HST_PERF_SUMMARY(STAGING_UNIQUE)"
        };

    /**
     * Step 3 indexes on the message, HTTP performance and cycle tables.
     */
    private static String[] rptSchema3Sqls =
        new String[]{"CREATE INDEX HST_CYCLE_MESSAGE_IX on HST_CYCLE_MESSAGE(CYCLE_CYCLE_RUN_ID)",
                     "CREATE INDEX HST_CYCLE_RUN_IX ON HST_CYCLE_RUN(STAGING_UNIQUE, CYCLE_RUN_ID)",
                     "CREATE INDEX HST_HTTP_PERF_STP_RUN_IX ON HST_HTTP_PERF(STEP_STEP_RUN_ID)",
                     "CREATE INDEX HST_STEP_MSG_STP_RUN_IX ON HST_STEP_MESSAGE(STEP_STEP_RUN_ID)",
                     "CREATE INDEX HST_STE_MSG_STE_ID_IX ON HST_SUITE_MESSAGE(SUITE_SUITE_RUN_ID)"
        };

    /**
     * Step 4 indexes on TEST_RUN_ID columns.
     */
    private static String[] rptSchema4Sqls =
        new String[]{"CREATE INDEX HST_HTTP_PERF_TST_RUN_IX ON HST_HTTP_PERF(TEST_RUN_ID)",
                     "CREATE INDEX HST_CYC_MSG_TST_RUN_IX ON HST_CYCLE_MESSAGE(TEST_RUN_ID)",
                     "CREATE INDEX HST_EVT_TST_RUN_IX ON HST_EVENT_INFO(TEST_RUN_ID)",
                     "CREATE INDEX HST_STEP_MSG_TST_RUN_IX ON HST_STEP_MESSAGE(TEST_RUN_ID)"
        };

    /**
     * Steps 6 and 8 each add one index.
     */
    private static String[] rptSchema6Sqls =
        new String[]{"CREATE INDEX PM_TIMESTAMP on LISA_PERSISTENT_MAP(TIME_STAMP)"
        };

    private static String[] rptSchema8Sqls =
        new String[]{"CREATE INDEX HST_STP_TR_ID_IX on HST_STEP_RUN(TEST_RUN_ID)"
        };


    /**
     * Runs the single step that leaves schemaVersion; values above 8 fall to default and change
     * nothing.
     */
    private void doMigrateReportingSchema(Connection c, Platform platform, int schemaVersion) {
        switch (schemaVersion) {
            case 0:
                executeSqlStatements(c, rptSchema0Sqls);
                break;
            case 1:
                migrateCycleColumn(c, platform, schemaVersion);
                break;
            case 2:
                migrateParSubNameColumn(c, platform, schemaVersion);
                break;
            case 3:
                executeSqlStatements(c, rptSchema3Sqls);
                break;
            case 4:
                executeSqlStatements(c, rptSchema4Sqls);
                break;
            case 5:
                migratePerfSummaryColumnChanges(c, platform);
                break;
            case 6:
                executeSqlStatements(c, rptSchema6Sqls);
                break;
            case 7:
                // Runs only when migration in this process did not start from version 0. The
                // binary column type comes from SchemaPersister, using the dialect name returned
                // by getDialect.
                if (!newDatabase) {
                    String[] statements =
                        new String[]{"ALTER TABLE HST_STEP_RUN ADD SCREENSHOT_FORMAT " + getStringDDL(platform, DEFAULT_STRING_LEN),
                                     "ALTER TABLE HST_STEP_RUN ADD SCREENSHOT " + SchemaPersister.getBinaryDDL(getDialect(platform))};
                    executeSqlStatements(c, statements);
                }
                break;
            case 8:
                executeSqlStatements(c, rptSchema8Sqls);
                break;
            default:
                // nothing
        }

    }

    /**
     * Runs the statements in array order on one connection; executeSqlStatement catches
     * SQLException, so a failing statement doesn't stop the rest.
     */
    private void executeSqlStatements(Connection c, String[] sqlStatements) {
        for (int i = 0; i < sqlStatements.length; i++) {
            executeSqlStatement(c, sqlStatements[i]);
        }
    }

    /**
     * Logs the SQL at debug only once it succeeds; a failure is logged at error with the statement
     * text and not rethrown.
     */
    private void executeSqlStatement(Connection c, String sqlStatement) {
        try {
            c.createStatement().execute(sqlStatement);
            LOGGER.debug(sqlStatement);
        } catch (SQLException sqle) {
            LOGGER.error("Error updating reporting schema: " + sqlStatement, sqle);
        }
    }

    /**
     * Probes for PAR_SUB_NAME with a count query: if it runs, the column exists and nothing
     * changes; if it throws, the column is added as VARCHAR(255), or VARCHAR2(255) on Oracle.
     * Errors from the ALTER are logged, not thrown.
     */
    private void migrateParSubNameColumn(Connection c, Platform platform, int version) {
        Statement st = null;
        ResultSet rs = null;
        boolean parSubName = false;
        String sql;

        // sql to check
        sql = "SELECT COUNT(*) FROM HST_STEP_RUN WHERE PAR_SUB_NAME IS NULL";
        try {
            rs = c.createStatement().executeQuery(sql);
            parSubName = true;
            LOGGER.info("Database schema version " + version + " is correct");
        } catch (SQLException sqle) {
            // column missing, migration needed
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqle) {
                    // ignore
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqle) {
                    // ignore
                }
            }
        }

        if (!parSubName) { // we need to do an upgrade
            try {
                sql = "ALTER TABLE HST_STEP_RUN ADD PAR_SUB_NAME " + getStringDDL(platform, DEFAULT_STRING_LEN);
                st = c.createStatement();
                st.execute(sql);
                st.close();
                LOGGER.info("Database schema version " + version + " adding HST_STEP_RUN.PAR_SUB_NAME column");
            } catch (SQLException sqle) {
                LOGGER.error("Error updating to schema version " + version, sqle);
            } finally {
                if (st != null) {
                    try {
                        st.close();
                    } catch (SQLException sqle) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Probes for CYCLE_NUM; if the probe fails, adds the column with the platform's number type,
     * copies the values from CYCLE, commits, then drops CYCLE. A failure at any of these steps
     * logs and skips the steps after it.
     */
    private void migrateCycleColumn(Connection c, Platform platform, int version) {
        Statement st = null;
        ResultSet rs = null;
        boolean cycleNum = false;
        String sql;

        // sql to check
        sql = "SELECT COUNT(*) FROM HST_CYCLE_RUN WHERE CYCLE_NUM = 0";
        try {
            rs = c.createStatement().executeQuery(sql);
            cycleNum = true;
            LOGGER.info("Database schema version " + version + " is correct");
        } catch (SQLException sqle) {
            // column missing, migration needed
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqle) {
                    // ignore
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqle) {
                    // ignore
                }
            }
        }

        if (!cycleNum) { // we need to do an upgrade
            try {


                // add new column
                sql = "ALTER TABLE HST_CYCLE_RUN ADD CYCLE_NUM " + getNumberDDL(platform);
                st = c.createStatement();
                st.execute(sql);
                st.close();
                LOGGER.info("Database schema version " + version + " adding CYCLE_NUM column");

                // copy old column contents to new column
                if (!platform.isDerby())
                    sql = "UPDATE HST_CYCLE_RUN SET CYCLE_NUM = CYCLE";
                else
                    sql = "UPDATE HST_CYCLE_RUN SET CYCLE_NUM = \"CYCLE\""; // Derby needs CYCLE quoted
                st = c.createStatement();
                st.execute(sql);
                // Commits the copied values on the shared connection before CYCLE is dropped.
                c.commit();
                st.close();
                LOGGER.info("Database schema version " + version + " copy from CYCLE column to CYCLE_NUM column");

                // drop old column
                if (!platform.isDerby())
                    sql = "ALTER TABLE HST_CYCLE_RUN DROP COLUMN CYCLE";
                else
                    sql = "ALTER TABLE HST_CYCLE_RUN DROP COLUMN \"CYCLE\""; // Derby needs CYCLE quoted

                st = c.createStatement();
                st.execute(sql);
                st.close();
                LOGGER.info("Database schema version " + version + " dropping CYCLE column");

            } catch (SQLException sqle) {
                LOGGER.error("Error updating to schema version " + version, sqle);
            } finally {
                if (st != null) {
                    try {
                        st.close();
                    } catch (SQLException sqle) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Drops PERCENTILE_10 and PERCENTILE_25, warning when either drop fails, then adds each of six
     * columns that a probe query cannot read.
     */
    private void migratePerfSummaryColumnChanges(Connection c, Platform platform) {

        String sql;

        try {
            sql = "ALTER TABLE HST_PERF_SUMMARY DROP COLUMN PERCENTILE_10";
            c.createStatement().executeUpdate(sql);
        } catch (SQLException sqle) {
            LOGGER.warn("The \"PERCENTILE_10\" column may have already been dropped.");
        }
        try {
            sql = "ALTER TABLE HST_PERF_SUMMARY DROP COLUMN PERCENTILE_25";
            c.createStatement().executeUpdate(sql);
        } catch (SQLException sqle) {
            LOGGER.warn("The \"PERCENTILE_25\" column may have already been dropped.");
        }

        List<String> testStatements = new ArrayList<String>();
        // WHERE 1=2 returns no rows, so a probe only fails when its column is absent.
        testStatements.add("SELECT PERCENTILE_92 FROM HST_PERF_SUMMARY WHERE 1=2");
        testStatements.add("SELECT PERCENTILE_95 FROM HST_PERF_SUMMARY WHERE 1=2");
        testStatements.add("SELECT PERCENTILE_97 FROM HST_PERF_SUMMARY WHERE 1=2");
        testStatements.add("SELECT PERCENTILE_99 FROM HST_PERF_SUMMARY WHERE 1=2");
        testStatements.add("SELECT MARGIN_ERR_92 FROM HST_PERF_SUMMARY WHERE 1=2");
        testStatements.add("SELECT MARGIN_ERR_97 FROM HST_PERF_SUMMARY WHERE 1=2");


        // The five platform lists must keep the order of testStatements, since the index of a
        // failed probe picks the ALTER at the same index; for example a failing MARGIN_ERR_92
        // probe at index 4 runs the fifth statement of the platform's list.
        List<String> rawAddDerbyStatements = new ArrayList<String>();
        rawAddDerbyStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN PERCENTILE_92 FLOAT");
        rawAddDerbyStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN PERCENTILE_95 FLOAT");
        rawAddDerbyStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN PERCENTILE_97 FLOAT");
        rawAddDerbyStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN PERCENTILE_99 FLOAT");
        rawAddDerbyStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN MARGIN_ERR_92 FLOAT");
        rawAddDerbyStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN MARGIN_ERR_97 FLOAT");

        List<String> rawAddOracleStatements = new ArrayList<String>();
        rawAddOracleStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD (PERCENTILE_92 NUMBER(19,4))");
        rawAddOracleStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD (PERCENTILE_95 NUMBER(19,4))");
        rawAddOracleStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD (PERCENTILE_97 NUMBER(19,4))");
        rawAddOracleStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD (PERCENTILE_99 NUMBER(19,4))");
        rawAddOracleStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD (MARGIN_ERR_92 NUMBER(19,4))");
        rawAddOracleStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD (MARGIN_ERR_97 NUMBER(19,4))");

        List<String> rawAddMySqlStatements = new ArrayList<String>();
        rawAddMySqlStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN PERCENTILE_92 DOUBLE");
        rawAddMySqlStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN PERCENTILE_95 DOUBLE");
        rawAddMySqlStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN PERCENTILE_97 DOUBLE");
        rawAddMySqlStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN PERCENTILE_99 DOUBLE");
        rawAddMySqlStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN MARGIN_ERR_92 DOUBLE");
        rawAddMySqlStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN MARGIN_ERR_97 DOUBLE");

        List<String> rawAddSqlServerStatements = new ArrayList<String>();
        rawAddSqlServerStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD PERCENTILE_92 FLOAT(32)");
        rawAddSqlServerStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD PERCENTILE_95 FLOAT(32)");
        rawAddSqlServerStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD PERCENTILE_97 FLOAT(32)");
        rawAddSqlServerStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD PERCENTILE_99 FLOAT(32)");
        rawAddSqlServerStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD MARGIN_ERR_92 FLOAT(32)");
        rawAddSqlServerStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD MARGIN_ERR_97 FLOAT(32)");

        List<String> rawAddDb2Statements = new ArrayList<String>();
        rawAddDb2Statements.add("ALTER TABLE HST_PERF_SUMMARY ADD PERCENTILE_92 FLOAT");
        rawAddDb2Statements.add("ALTER TABLE HST_PERF_SUMMARY ADD PERCENTILE_95 FLOAT");
        rawAddDb2Statements.add("ALTER TABLE HST_PERF_SUMMARY ADD PERCENTILE_97 FLOAT");
        rawAddDb2Statements.add("ALTER TABLE HST_PERF_SUMMARY ADD PERCENTILE_99 FLOAT");
        rawAddDb2Statements.add("ALTER TABLE HST_PERF_SUMMARY ADD MARGIN_ERR_92 FLOAT");
        rawAddDb2Statements.add("ALTER TABLE HST_PERF_SUMMARY ADD MARGIN_ERR_97 FLOAT");

        // Each platform check is separate, so a platform that matches none of them, such as
        // PostgreSQL, adds nothing, while Oracle and Oracle9 share one list.
        for(int i=0; i<testStatements.size(); i++) {
            try {
                c.createStatement().execute(testStatements.get(i));
            } catch (SQLException sqle) {
                // not found error..add it!
                if (platform.isDB2())               { executeSqlStatement(c, rawAddDb2Statements.get(i)); }
                if (platform.isDerby())             { executeSqlStatement(c, rawAddDerbyStatements.get(i)); }
                if (platform.isMySQL())             { executeSqlStatement(c, rawAddMySqlStatements.get(i)); }
                if (platform.isOracle() || platform.isOracle9()) { executeSqlStatement(c, rawAddOracleStatements.get(i)); }
                if (platform.isSQLServer())         { executeSqlStatement(c, rawAddSqlServerStatements.get(i)); }
            }

        }

    }

    /**
     * migrations - do any needed schema migrations, saving in pref the level of schema.
     * Each step adds missing columns; errors are logged.
     */
    private void migrateVSESchema() {
        int schemaVersion = LisaPrefs.getInt("VSE_SCHEMA_VERSION", 0);
        int originalVersion = schemaVersion;
        EntityManager em = null;
        Connection c = null;
        try {
            if (schemaVersion < 1) {
                try {
                    if (em == null)
                        em = getFactory().createEntityManager();

                    c = ConnectionPoolManager.getInstance().getVseDataSource().getConnection();
                    Platform platform = ((JpaEntityManager)em).getActiveSession().getDatasourcePlatform();

                    verifyColumn(c,
                            "SVSE_TRANSACTIONS",
                            "ENABLED",
                            getBooleanDDL(platform),
                            "update SVSE_TRANSACTIONS set ENABLED=1");
                    schemaVersion = 1;

                    c.close();

                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }

            if (schemaVersion < 2) {
                try {
                    if (em == null)
                        em = getFactory().createEntityManager();

                    Platform platform = ((JpaEntityManager)em).getActiveSession().getDatasourcePlatform();

                    c = ConnectionPoolManager.getInstance().getVseDataSource().getConnection();

                    verifyColumn(c, "SVSE_REQUESTS", "MATCH_SCRIPT", getCLOBDDL(platform, 4096), null);
                    verifyColumn(c, "SVSE_TRANSACTIONS", "ALLOW_DUP_SPECIFICS", getBooleanDDL(platform), null);
                    verifyColumn(c, "SVSE_TRAFFIC", "SERVICE_IMAGE_VERSION", getStringDDL(platform, 8), null);
                    verifyColumn(c, "SVSE_SNAPSHOTS", "SIZE_IN_BYTES", getNumberDDL(platform), null);
                    verifyColumn(c, "SVSE_TRANSACTIONS", "DECLINES_BEING_CURRENT", getBooleanDDL(platform), null);
                    schemaVersion = 2;

                    c.close();
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }

            if (schemaVersion < 3) {
                try {
                    if (em == null)
                        em = getFactory().createEntityManager();

                    c = ConnectionPoolManager.getInstance().getVseDataSource().getConnection();
                    Platform platform = ((JpaEntityManager)em).getActiveSession().getDatasourcePlatform();

                    verifyColumn(c, "SVSE_CONVERSATIONS", "CONVERSATION_NAME", getStringDDL(platform, DEFAULT_STRING_LEN), null);
                    verifyColumn(c, "SVSE_REQUESTS", "DISABLE_MATCH_SCRIPT", getBooleanDDL(platform), null);
                    schemaVersion = 3;

                    c.close();
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }

            if (originalVersion != schemaVersion) {
                LisaPrefs.setPersistentPref("VSE_SCHEMA_VERSION", new Integer(schemaVersion));
                LisaPrefs.savePersistentPrefs(true);
            }
        } finally {
            try {
                if (c != null)
                    c.close();
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
            }

            if (em != null) {
                if (em.isOpen()) {
                    em.close();
                }
            }
        }
    }

    /**
     * Dialect name passed to SchemaPersister.getBinaryDDL; the checks run in this order and return
     * at the first match, with "unknown" when none matches.
     */
    private final String getDialect(Platform platform) {
        if (platform.isDerby()) {
            return "derby";
        }

        if (platform.isOracle()) {
            return "oracle";
        }

        if (platform.isSQLServer()) {
            return "sqlserver";
        }

        if (platform.isPostgreSQL()) {
            return "postgres";
        }

        if (platform.isMySQL()) {
            return "mysql";
        }

        if (platform.isDB2()) {
            return "db2";
        }

        return "unknown";
    }

    /**
     * For example Oracle with size 255 gives VARCHAR2(255), and every other platform gives
     * VARCHAR(255).
     */
    private final String getStringDDL(Platform platform, int size) {
        String type = platform.isOracle() ? "VARCHAR2" : "VARCHAR";
        return type + "(" + size + ")";
    }

    /**
     * Oracle gets NUMBER, Derby NUMERIC, and every other platform INTEGER.
     */
    private final String getNumberDDL(Platform platform) {
        return platform.isOracle() ? "NUMBER" :
                      (platform.isDB2() ? "INTEGER" : (platform.isDerby() ? "NUMERIC" : "INTEGER"));
    }

    @NonNls
    private final String getCLOBDDL(Platform platform, int size) {
        String type = "CLOB";

        if (platform.isSQLServer() || platform.isMySQL())
            type = "TEXT";

        if (size > 0 && !platform.isOracle()) {
            // no length is added for Oracle
            type += "(" + size + ")";
        }

        return type;
    }

    @NonNls
    private final String getBooleanDDL(Platform platform) {
        String type = "smallint";
        if (platform.isOracle()) {
            type = "number";
        } else if (platform.isSQLServer()) {
            type = "int";
        } else if (platform.isMySQL()) {
            type = "int";
        }
        return type;
    }

    private final void verifyColumn(Connection cnxn, String table, String column, String type, String update)
            throws Exception {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            DatabaseMetaData metaData = cnxn.getMetaData();

            rs = metaData.getColumns(null, null, table, column);
            if (!rs.next()) {
                LOGGER.info("Upgrading VSE schema for " + table + "." + column + "...");
                stmt = cnxn.createStatement();
                String sql = "ALTER TABLE " + table + " add " + column + " " + type;
                LOGGER.info("About to exec sql: '" + sql + "'");
                stmt.executeUpdate(sql);
                if (update != null) {
                    LOGGER.info("About to exec sql: '" + update + "'");
                    stmt.executeUpdate(update);
                }
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqle) {
                    LOGGER.error("Error closing a result set.", sqle);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException sqle) {
                    LOGGER.error("Error closing a statement.", sqle);
                }
            }
        }
    }


    public static long getCacheTimeoutMillis() {
        return cacheTimeoutMillis;
    }

    /**
     * Negative values throw, while zero is accepted. The new value goes to the reporting and VSE
     * instances that already exist, and instances made later apply it in their constructor. For
     * example, 30000 gives every descriptor of both factories a 30-second time-to-live.
     */
    public static void setCacheTimeoutMillis(long cacheTimeoutMillis) {
        if (cacheTimeoutMillis < 0) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.utils.JpaUtil.str.93"));
        }

        JpaUtil.cacheTimeoutMillis = cacheTimeoutMillis;

        if (!cacheExpirationChanged) {
            // first change sets the flag
            cacheExpirationChanged = true;
        }
        // Set the new millis in the cache policy of the instances already made; later ones set it
        // when they are made
        if (rptRef != null) rptRef.updateCacheExpirationPolicy();
        if (vseRef != null) vseRef.updateCacheExpirationPolicy();
    }

    @SuppressWarnings({"unchecked"})
    private void updateCacheExpirationPolicy() {
        if (cacheExpirationChanged) {
            EntityManager em = getFactory().createEntityManager();
            EntityManagerImpl emi = (EntityManagerImpl)em.getDelegate();
            Map<Class, ClassDescriptor> descriptors = emi.getSession().getDescriptors();

            for (ClassDescriptor cd : descriptors.values()) {
                cd.setCacheInvalidationPolicy(new TimeToLiveCacheInvalidationPolicy(cacheTimeoutMillis));
            }
        }
        LOGGER.debug("Eclipselink cache invalidation millis set to " + cacheTimeoutMillis);
    }

    /**
     * One EntityManager per instance, shared by all callers, made on first use and made again once
     * it has been closed.
     */
    public synchronized EntityManager getEm() {
        if ((em == null) || !em.isOpen()) {
            em = getFactory().createEntityManager();
        }
        return em;
    }

    private static ThreadLocal<EntityManager> emRef = new ThreadLocal<EntityManager>();

    /**
     * One EntityManager per calling thread, created on first use and kept in the static
     * ThreadLocal.
     */
    public synchronized EntityManager getThreadEm() {
        EntityManager em = emRef.get();
        if (em == null) {
            em = getFactory().createEntityManager();
            emRef.set(em);
        }
        return em;
    }

    /**
     * A new EntityManager on each call, which the caller owns and must close.
     */
    public synchronized EntityManager getIsolatedEm() {
        return getFactory().createEntityManager();        
    }

    /**
     * Begins the JPA transaction, then has the unit of work open the database transaction at once
     * instead of at flush, so the connection is held from this point on.
     */
    public void beginEarlyTransaction(EntityManager em) {
        em.getTransaction().begin();
        EntityManagerImpl emi = (EntityManagerImpl)em.getDelegate();
        emi.getUnitOfWork().beginEarlyTransaction();
    }

    /**
     * Built once, and again whenever it has been closed: every mapped class not in
     * READ_WRITE_ENTITIES, which is empty so every class, is registered read-only in its unit of
     * work. The class name check requires EclipseLink's implementation because the casts below
     * depend on it.
     */
    public synchronized EntityManager getReadOnlyEm() {
        if ((readOnlyEm == null) || !readOnlyEm.isOpen()) {
            readOnlyEm = getFactory().createEntityManager();
            if (!readOnlyEm.getClass().getName().equals("org.eclipse.persistence.internal.jpa.EntityManagerImpl")) {
                throw new IllegalStateException(ModuleCore.resources.get("autogen.utils.JpaUtil.str.94"));
            }
            EntityManagerImpl emi = (EntityManagerImpl)readOnlyEm.getDelegate();
            Map<Class, ClassDescriptor> descriptors = emi.getSession().getDescriptors();

            for (ClassDescriptor cd : descriptors.values()) {
                if (!READ_WRITE_ENTITIES.contains(cd.getJavaClass())) {
                    emi.getUnitOfWork().addReadOnlyClass(cd.getJavaClass());
                }
            }
        }


        // The pulse period is the timeout in whole seconds: the 10000 ms default gives 10, and 999
        // ms or less gives 0.
        if (!isCacheFlushPulseStarted) {
            Pulse.addObject(
                    new PulseCallback() {
                        @SuppressWarnings({"synthetic-access"})
                        public void pulse() {
                            LOGGER.debug("Pulse cache flush");
                            flushAllCaches();
                        }
                    },
                    // convert to seconds
                    ((int)cacheTimeoutMillis / 1000));
            isCacheFlushPulseStarted = true;
        }

        return readOnlyEm;
    }

    /**
     * Clears only cached query results, leaving the identity maps alone, through the session of
     * the shared EntityManager.
     */
    public synchronized void flushQueryCaches() {
        EntityManager em = getEm();
        EntityManagerImpl emi = (EntityManagerImpl)em.getDelegate();
        IdentityMapAccessor ima = emi.getSession().getIdentityMapAccessor();
        ima.clearQueryCache();
        LOGGER.debug("Flushed the query caches");
    }

    /**
     * A throwaway EntityManager reaches the session, every identity map and the query cache are
     * reset, and it is then cleared and closed; the pulse registered in getReadOnlyEm calls this.
     */
    public synchronized void flushAllCaches() {
        // Flushes the identity maps as well as the query caches.
        EntityManager em = getIsolatedEm();
        EntityManagerImpl emi = (EntityManagerImpl)em.getDelegate();
        IdentityMapAccessor ima = emi.getSession().getIdentityMapAccessor();

        ima.initializeAllIdentityMaps();
        ima.clearQueryCache();
        em.clear();
        em.close();
        
        LOGGER.debug("Flushed all caches");
    }

    /**
     * Static and synchronized on the class, so two instances of one unit can't build two
     * factories; initProps matter only on the first call for a unit.
     */
    private static synchronized EntityManagerFactory getFactory(String unit, Map<String, String> initProps) {
        EntityManagerFactory factory = factories.get(unit);
        if (factory == null) {
            factory = Persistence.createEntityManagerFactory(unit, initProps);
            factories.put(unit, factory);
        }
        return factory;
    }

    public synchronized EntityManagerFactory getFactory() {
        return getFactory(unit, initProps);
    }

    /**
     * Null and empty lists are stored as null; any other list is written as pl2 XML.
     */
    public String paramListToDB(ParameterList pl) {
        if ((pl == null) || (pl.size() == 0)) return null;
        return xstream.toXML(pl);
    }

    /**
     * Null or empty text gives a new empty list, so an empty list goes to the database as null and
     * comes back empty. Text starting with "<pl2" uses the current reader, and anything else goes
     * to the older "pl" reader.
     */
    public ParameterList paramListFromDB(String xml) {
        if (StrUtil.isEmpty(xml))
            return new ParameterList();

        if (xml.startsWith(PARAM_LIST_ALIAS_2_TAG)) {
            return (ParameterList)xstream.fromXML(xml);
        } else {
            return (ParameterList)xstreamBackwardCompat.fromXML(xml);
        }
    }

    /**
     * Returns the shared configured instance itself, so changes made to it affect every later
     * conversion.
     */
    public XStream getXStream() {
        return xstream;
    }

    /**
     * Reports whether the unit of work behind the EntityManager holds uncommitted changes; the
     * delegate must be EclipseLink's EntityManagerImpl.
     */
    public boolean hasChanges(EntityManager em) {
        EntityManagerImpl emi = (EntityManagerImpl)em.getDelegate();
        return emi.getUnitOfWork().hasChanges();
    }

    public void dumpRegisteredObjects(EntityManager em) {
        EntityManagerImpl emi = (EntityManagerImpl)em.getDelegate();
        emi.getUnitOfWork().printRegisteredObjects();
    }

    /**
     * Acts only when the feature matrix allows reporting and the app id is 0, 2 or 3. A daemon
     * thread at lowest priority builds the reporting instance and its shared EntityManager, so
     * factory creation, validation and migration run off the caller's thread; errors are logged,
     * and the load time is logged at debug.
     */
    public static void startReportingPersistenceFramework() {
        if (FeatureMatrix.canDoReporting()) {
            int appId = Environment.getAppId();
            if ((appId == 0) || (appId == 3) ||
                (appId == 2)) {
                Thread jpaInit = new Thread(
                        new Runnable() {
                            @SuppressWarnings({"synthetic-access"})
                            public void run() {
                                long t1 = System.currentTimeMillis();
                                try {
                                    JpaUtil.getReportUtil().getEm();
                                } catch (Throwable t) {
                                    LOGGER.error("Error creating EntityManager", t);
                                }
                                long t2 = System.currentTimeMillis();
                                LOGGER.debug("EclipseLink reporting JPA Load Time (ms): " + (t2 - t1));
                            }
                        }
                );
                jpaInit.setName("JPA reporting init reporting thread");
                jpaInit.setDaemon(true);
                jpaInit.setPriority(Thread.MIN_PRIORITY);
                jpaInit.start();
            }
        }

    }
    /**
     * Reads every DbActivation row through the dradis unit whatever unit this instance serves,
     * returning a copy of the result list, or null if NoResultException is thrown. The
     * EntityManager is closed unless it is the dradis unit's shared one.
     */
    public List<DbActivation> getAllActivations() {
        List<DbActivation> activations = null;
        EntityManager em =  JpaUtil.getDradisUtil().getIsolatedEm();
        Query query = em.createQuery("SELECT OBJECT(a) FROM DbActivation a");
        try {
            activations = new ArrayList<DbActivation>(query.getResultList());
            LOGGER.debug("Get all activations query executed successfully");
        } catch (NoResultException e) {
            LOGGER.debug("Error executing get all activations query", e);
        } finally {
            if (em != JpaUtil.getDradisUtil().getEm()) {
                em.close();
            }
        }
        return activations;
    }
    /**
     * Stores one activation with merge in its own dradis EntityManager and transaction; if begin,
     * merge or commit throws, a still-active transaction is rolled back and the EntityManager
     * closed before the exception propagates.
     */
    public void addActivation(Date expireTime, String signature) {

        EntityManager entityManager =  JpaUtil.getDradisUtil().getIsolatedEm();
        try {
            EntityTransaction entityTransaction = entityManager.getTransaction();
            try {
                entityTransaction.begin();
                DbActivation activation = new DbActivation();
                activation.setExpireTime(expireTime);
                activation.setSignature(signature);
                entityManager.merge(activation);
                entityTransaction.commit();
            } finally {
                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
            }
        } finally {
            entityManager.close();
        }
    }
    
    /**
     * Same pattern as getAllActivations for DbDradisCache rows: a copied list, or null on
     * NoResultException.
     */
    public List<DbDradisCache> getAllDradisCacheRows() {
        List<DbDradisCache> rows = null;
        EntityManager em =  JpaUtil.getDradisUtil().getIsolatedEm();
        Query query = em.createQuery("SELECT OBJECT(a) FROM DbDradisCache a");
        try {
            rows = new ArrayList<DbDradisCache>(query.getResultList());
            LOGGER.debug("Get all dradis cache objects query executed successfully");
        } catch (NoResultException e) {
            LOGGER.debug("Error executing get all activations query", e);
        } finally {
            if (em != JpaUtil.getDradisUtil().getEm()) {
                em.close();
            }
        }
        return rows;
    }
    
    /**
     * Same pattern as addActivation: one merge in its own transaction, rolled back if still active
     * and always closed.
     */
    public void addObjectToDradisCache(String data) {

        EntityManager entityManager =  JpaUtil.getDradisUtil().getIsolatedEm();
        try {
            EntityTransaction entityTransaction = entityManager.getTransaction();
            try {
                entityTransaction.begin();
                DbDradisCache dbdc = new DbDradisCache();
                dbdc.setData(data);
                entityManager.merge(dbdc);
                entityTransaction.commit();
            } finally {
                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
            }
        } finally {
            entityManager.close();
        }
   }

    /**
     * Writes attributes only for non-default settings, dupesAllowed="false" when duplicates are
     * barred and the merge delimiter when one is set, then one p child per term, converted by
     * ParameterConverter.
     */
    static class ParameterListConverter implements Converter {
        private static final String DUPES_ALLOWED = "dupesAllowed";
        private static final String MERGE_DUPES_DELIMITER = "mergeDupesDelimiter";
        private static final String P = "p";
        private static final String FALSE = "false";

        public boolean canConvert(Class aClass) {
            return ParameterList.class == aClass;
        }

        @SuppressWarnings({"unchecked"})
        public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
            ParameterList pl = (ParameterList)value;
            if (!pl.isDupesAllowed()) {
                writer.addAttribute(DUPES_ALLOWED, FALSE);
            }
            if (pl.getMergeDupesDelimiter() != null) {
                writer.addAttribute(MERGE_DUPES_DELIMITER, pl.getMergeDupesDelimiter());
            }
            Enumeration e = pl.terms();
            while (e.hasMoreElements()) {
                writer.startNode(P);
                context.convertAnother(e.nextElement());
                writer.endNode();
            }
        }

        /**
         * Duplicates stay allowed while loading so every stored p child is added, and the stored
         * flag is applied afterwards, where an absent attribute means allowed. Example: two p
         * children with key a and no dupesAllowed attribute give two parameters with duplicates
         * allowed. Children named other than p are skipped.
         */
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            ParameterList pl = new ParameterList();

            // allow duplicates before any parameters are added
            pl.setAllowDupes(true);
            String dupesAllowed = reader.getAttribute(DUPES_ALLOWED);

            String mergeDupesDelimiter = reader.getAttribute(MERGE_DUPES_DELIMITER);
            if (mergeDupesDelimiter != null) {
                pl.setMergeDupesDelimiter(mergeDupesDelimiter);
            }

            while (reader.hasMoreChildren()) {
                reader.moveDown();
                if (P.equals(reader.getNodeName())) {
                    Parameter param = (Parameter)context.convertAnother(pl, Parameter.class);
                    pl.addParameter(param);
                }
                reader.moveUp();
            }
            pl.setAllowDupes(!FALSE.equals(dupesAllowed));
            return pl;
        }
    }

    /**
     * Hands all marshalling of the argument type class to VSE_HELPER, which defines both the class
     * and its XML form.
     */
    static class ArgumentTypeConverter implements Converter, AugumentTypeConverterConstants {

        public boolean canConvert(Class aClass) {
            return VSE_HELPER.getArgumentTypeClass() == aClass;
        }

        public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
          VSE_HELPER.marshal(value, writer, context);
        }

        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
          return VSE_HELPER.unmarshal(reader, context);
        }
    }

    /**
     * Writes single, encrypted and enableValidation only when true and key and value only when
     * non-null; a type becomes an argtype child handled by ArgumentTypeConverter, or a type child
     * whose text is the object serialised by subx.
     */
    static class ParameterConverter implements Converter {
        private static final String SINGLE = "single";
        private static final String ENCRYPTED = "encrypted";
        private static final String ENABLE_VALIDATION = "enableValidation";
        private static final String KEY = "key";
        private static final String VALUE = "value";
        private static final String ARGTYPE = "argtype";
        private static final String TYPE = "type";
        private static final String TRUE = "true";
        /**
         * Has none of the aliases or converters of the main instance, so objects inside type
         * elements use default XStream XML.
         */
        private static final XStream subx = new XStream();

        @SuppressWarnings({"unchecked"})
        public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
            Parameter parameter = (Parameter)value;
            if (parameter.isSingle()) {
                writer.addAttribute(SINGLE, TRUE);
            }
            if (parameter.isEncrypted()) {
                writer.addAttribute(ENCRYPTED, TRUE);
            }
            if (parameter.isEnableValidation()) {
                writer.addAttribute(ENABLE_VALIDATION, TRUE);
            }
            if (parameter.getKey() != null) {
                writer.addAttribute(KEY, parameter.getKey());
            }
            if (parameter.getValue() != null) {
                writer.addAttribute(VALUE, parameter.getValue());
            }
            if (parameter.getType() != null) {
                // Needs an exact class match, so a subclass of the argument type class is written
                // as a type element instead.
                if (parameter.getType().getClass().equals(VSE_HELPER.getArgumentTypeClass())) {
                    writer.startNode(ARGTYPE);
                    context.convertAnother(parameter.getType());
                } else {
                    writer.startNode(TYPE);
                    writer.setValue(subx.toXML(parameter.getType()));
                }
                writer.endNode();
            }
        }

        /**
         * Starts from Parameter(null, null) and sets only what is present; a flag attribute counts
         * only when it reads "true" in any letter case. Children other than argtype and type are
         * skipped.
         */
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            Parameter p = new Parameter(null, null);
            String bool = reader.getAttribute(SINGLE);
            if (bool != null && Boolean.parseBoolean(bool)) {
                p.setSingle(true);
            }
            bool = reader.getAttribute(ENCRYPTED);
            if (bool != null && Boolean.parseBoolean(bool)) {
                p.setEncrypted(true);
            }
            bool = reader.getAttribute(ENABLE_VALIDATION);
            if (bool != null && Boolean.parseBoolean(bool)) {
                p.setEnableValidation(true);
            }
            p.setKey(reader.getAttribute(KEY));
            p.setValue(reader.getAttribute(VALUE));

            while (reader.hasMoreChildren()) {
                reader.moveDown();
                if (ARGTYPE.equals(reader.getNodeName())) {
                    Object type = context.convertAnother(p, VSE_HELPER.getArgumentTypeClass());
                    p.setType(type);
                } else if (TYPE.equals(reader.getNodeName())) {
                    // The child's text is a whole XML document, parsed by the separate subx
                    // instance.
                    Object type = subx.fromXML(reader.getValue());
                    p.setType(type);
                }
                reader.moveUp();
            }

            return p;
        }

        public boolean canConvert(Class aClass) {
            return Parameter.class == aClass;
        }

    }

}
