/*
 * Connection asset that stores a JDBC driver class name, connect string, user name, password and a
 * pooling flag, and opens, checks and closes java.sql.Connection instances from them. readFromXml
 * and writeToXml persist the fields, with the password going through the XMLUtils encrypted
 * helpers. evaluate replaces test-state expressions in the four strings before use. createInstance
 * loads the driver class through the Environment class loader and connects with it directly.
 * closeInstance commits when auto-commit is off and then closes. When pooling is on,
 * getRuntimePolicy returns a shared policy that never reuses instances and caps their number from
 * an environment property.
 */
package com.obvelor.lisa.jdbc;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.Prefixable;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.asset.RuntimePolicy;
import com.obvelor.lisa.asset.RuntimePolicyAdapter;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.env.EnvProperties;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Registers the asset with its XML tag, its type and the resource keys for its category, type,
 * class and description labels.
 */
@AssetClass(
        tag = JDBCDriverConnectionAsset.TAG,
        type = JDBCDriverConnectionAsset.TYPE,
        categoryI18N = "com.obvelor.lisa.jdbc.ModuleJDBC#jdbc.connection.asset.category",
        typeI18N = "com.obvelor.lisa.jdbc.ModuleJDBC#jdbc.driver.connection.asset.type",
        classI18N = "com.obvelor.lisa.jdbc.ModuleJDBC#jdbc.driver.connection.asset.class",
        descriptionI18N = "com.obvelor.lisa.jdbc.ModuleJDBC#jdbc.driver.connection.asset.description"
        )
public class JDBCDriverConnectionAsset implements RuntimeAsset<Connection>, Prefixable{
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor Ltd.  All rights reserved";

    public static final String TAG = "JDBC_DriverConnectionAsset"; // NON-NLS

    /**
     * Matches the Connection class name; the step editor uses this value to filter its asset
     * selector.
     */
    public static final String TYPE = "java.sql.Connection"; // NON-NLS

    private static Log logger = LogFactory.getLog(JDBCDriverConnectionAsset.class);

    /**
     * Child element names for the persisted fields; the password is passed with both password_enc
     * and password names to the encrypted read and write helpers.
     */
    private static final String JDBC_DRIVER_TAG = "driver"; // NON-NLS

    private static final String CONNECT_STRING_TAG = "connect"; // NON-NLS

    private static final String DB_USERNAME_TAG = "user"; // NON-NLS

    private static final String DB_PASSWORD_TAG = "password"; // NON-NLS

    private static final String DB_PWD_ENC_TAG = "password_enc"; // NON-NLS

    private static final String USE_CONN_POOL_TAG = "usePool"; // NON-NLS

    /**
     * Keys of the Properties handed to Driver.connect.
     */
    private static final String CONN_PROP_USER = "user"; // NON-NLS

    private static final String CONN_PROP_PWD = "password"; // NON-NLS

    /**
     * Resource-supplied separator placed between driver and connect string in generated names.
     */
    private static final String GEN_NAME_DELIMITER = ModuleJDBC.resources
            .get("jdbc.conn.asset.generate.name.delimiter");

    private static final String TOSTRING_DELIMITER = ModuleJDBC.resources
            .get("jdbc.conn.asset.to.string.delimiter");

    /**
     * Strings start empty, but the setters accept null, so equals and hashCode check for null.
     */
    private String jdbcDriver = ""; // NON-NLS

    private String connectString = ""; // NON-NLS

    private String dbUsername = ""; // NON-NLS

    private String dbPassword = ""; // NON-NLS

    /**
     * Defaults to true for new instances, though readFromXml sets it to false when the element is
     * missing.
     */
    private boolean useConnPool = true;

    private AssetInfo info;

    public JDBCDriverConnectionAsset() {
    }

    public String getJdbcDriver() {
        return jdbcDriver;
    }

    public void setJdbcDriver(String jdbcDriver) {
        this.jdbcDriver = jdbcDriver;
    }

    public String getConnectString() { 
        return connectString;
    }

    public void setConnectString(String connectString) {
        this.connectString = connectString;
    }

    public String getDbUsername() {
        return dbUsername;
    }

    public void setDbUsername(String dbUsername) {
        this.dbUsername = dbUsername;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public boolean getUseConnPool() {
        return useConnPool;
    }

    public void setUseConnPool(boolean useConnPool) {
        this.useConnPool = useConnPool;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public AssetInfo getInfo() {
        return info;
    }

    @Override
    public void setInfo(AssetInfo info) {
        this.info = info;
    }

    @Override
    public Asset<Connection> deepClone() {
        JDBCDriverConnectionAsset clone = new JDBCDriverConnectionAsset();
        // The same AssetInfo reference is assigned to the clone, while the other fields are
        // immutable strings and a boolean.
        clone.setInfo(this.getInfo());
        clone.setJdbcDriver(this.getJdbcDriver());
        clone.setConnectString(this.getConnectString());
        clone.setDbUsername(this.getDbUsername());
        clone.setDbPassword(this.getDbPassword());
        clone.setUseConnPool(this.getUseConnPool());
        return clone;
    }

    @Override
    public String generateName(AssetContext context) {
        // Joins the driver class name, the delimiter and the connect string, ignoring the context.
        return jdbcDriver + GEN_NAME_DELIMITER + connectString;
    }

    @Override
    public void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException {
    }

    @Override
    public void evaluate(AssetContext context, TestExec testExec, @Nullable ProgressCallback progress)
            throws LisaException {
        // Overwrites each field with its expanded value, so the expressions are gone from this
        // object after evaluation.
        jdbcDriver = testExec.parseInState(jdbcDriver);
        connectString = testExec.parseInState(connectString);
        dbUsername = testExec.parseInState(dbUsername);
        dbPassword = testExec.parseInState(dbPassword);
    }

    @Override
    public Connection createInstance(AssetContext context, @Nullable ProgressCallback progress) throws LisaException {
        Connection retConnection = null;
        try {
            // make sure DriverManager is loaded first
            Class.forName("java.sql.DriverManager"); // NON-NLS
            
            // find and initialize the right driver
            ClassLoader classLoader = Environment.getClassLoader();
            // The driver is loaded through the environment class loader and instantiated directly,
            // so it does not need to be registered with DriverManager.
            Class<?> driverClass = classLoader.loadClass(jdbcDriver);
            Driver drv = (Driver) driverClass.newInstance();
            
            Properties props = new Properties();
            // Only a non-empty user name or password is sent to the driver.
            if (!StrUtil.isEmpty(dbUsername)) {
                props.put(CONN_PROP_USER, dbUsername);
            }
            if (!StrUtil.isEmpty(dbPassword)) {
                props.put(CONN_PROP_PWD, dbPassword);
            }
            // By the JDBC Driver contract, connect returns null when the driver does not accept
            // the URL, and that null is returned unchanged.
            retConnection = drv.connect(connectString, props);
            logger.info("JDBC connection created by asset."); // NON-NLS
            return retConnection;
        } catch (ClassNotFoundException | IllegalAccessException 
                | InstantiationException | SQLException e) {
            // Loading, instantiation and connection failures are all wrapped with their original
            // message.
            throw new LisaException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isInstanceOpen(AssetContext context, Connection instance, @Nullable ProgressCallback progress)
            throws LisaException {
        try {
            return !instance.isClosed();
        } catch (SQLException e) {
            throw new LisaException(e.getMessage(), e);
        }
    }

    @Override
    public void closeInstance(AssetContext context, Connection instance, @Nullable ProgressCallback progress)
            throws LisaException {
        try {
            // Commits pending work before closing when auto-commit is off, so changes made in a
            // transaction are not left to the driver's close behaviour.
            if (!instance.getAutoCommit()) {
                instance.commit(); 
            }
            
            instance.close();
            logger.info("JDBC connection closed by asset"); // NON-NLS
        } catch (SQLException e) {
            throw new LisaException(e.getMessage(), e);
        }
    }

    /**
     * JDBCDriverConnectionAsset specific implementation. Checks that
     * java.sql.Connection can be loaded through
     * {@link Environment#getClassLoader()}
     * 
     * @param context current {@link AssetContext}
     */
    @Override
    public void verifyEnvironment(AssetContext context, @Nullable ProgressCallback progress)
            throws LisaException {
        try {
            // Loads and initializes Connection through the environment class loader, and any
            // failure becomes a LisaException.
            Class.forName("java.sql.Connection", true, Environment.getClassLoader());
        } catch (Exception e) {
            throw new LisaException(e.getMessage(), e);
        }
    }

    @Override
    public RuntimeScope getDefaultRuntimeScope() {
        return RuntimeScope.STAGED;
    }

    @Override
    public RuntimePolicy getRuntimePolicy() {
        // Pooling on returns the shared PooledRuntimePolicy, and pooling off returns null.
        return useConnPool ? PooledRuntimePolicy.getPolicy() : null;
    }

    @Override
    public void readFromXml(AssetContext context, Element element) throws LisaException {
        jdbcDriver = XMLUtils.findChildGetItsText(element, JDBC_DRIVER_TAG, ""); // NON-NLS
        connectString = XMLUtils.findChildGetItsText(element, CONNECT_STRING_TAG, ""); // NON-NLS
        dbUsername = XMLUtils.findChildGetItsText(element, DB_USERNAME_TAG, ""); // NON-NLS
        dbPassword = XMLUtils.findEncryptedChildGetItsText(element, DB_PWD_ENC_TAG, DB_PASSWORD_TAG);
        String val = XMLUtils.findChildGetItsText(element, USE_CONN_POOL_TAG); // NON-NLS
        // A missing usePool element gives false; otherwise the text is converted with false as the
        // fallback.
        useConnPool = (val != null) && TestExec.convertStateBoolean(val, false);
    }

    @Override
    public void writeToXml(AssetContext context, PrintWriter pw) {
        XMLUtils.streamTagAndChild(pw, JDBC_DRIVER_TAG, jdbcDriver);
        XMLUtils.streamTagAndChild(pw, CONNECT_STRING_TAG, connectString);
        XMLUtils.streamTagAndChild(pw, DB_USERNAME_TAG, dbUsername);
        XMLUtils.streamTagAndEncryptedChild(pw, DB_PWD_ENC_TAG, DB_PASSWORD_TAG, dbPassword);
        // Writes the flag as "true" or "false", which readFromXml converts back.
        XMLUtils.streamTagAndChild(pw, USE_CONN_POOL_TAG, String.valueOf(useConnPool));
    }

    @Override
    public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
        // The editor and the viewer use the same plugin class, with the flag set to true for the
        // read-only viewer.
        return new JDBCDriverConnectionAssetEditorPlugin(this, false);
    }

    @Override
    public PayloadViewerPlugin getViewerPlugin(AssetContext context) {
        return new JDBCDriverConnectionAssetEditorPlugin(this, true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || (getClass() != o.getClass())) {
            return false;
        }

        JDBCDriverConnectionAsset obj = (JDBCDriverConnectionAsset) o;
        // Compares each of the four strings with null allowed on either side, plus the pooling
        // flag, so two assets with the same settings are equal.
        return (jdbcDriver == null ? obj.getJdbcDriver() == null : jdbcDriver.equals(obj.getJdbcDriver()))
                && (connectString == null ? obj.getConnectString() == null : connectString.equals(obj
                        .getConnectString()))
                && (dbUsername == null ? obj.getDbUsername() == null : dbUsername.equals(obj.getDbUsername()))
                && (dbPassword == null ? obj.getDbPassword() == null : dbPassword.equals(obj.getDbPassword()))
                && useConnPool == obj.getUseConnPool();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Covers the same five fields as equals, with 1231 and 1237 matching Boolean.hashCode for
        // the flag.
        result = prime * result + ((connectString == null) ? 0 : connectString.hashCode());
        result = prime * result + ((dbPassword == null) ? 0 : dbPassword.hashCode());
        result = prime * result + ((dbUsername == null) ? 0 : dbUsername.hashCode());
        result = prime * result + ((jdbcDriver == null) ? 0 : jdbcDriver.hashCode());
        result = prime * result + (useConnPool ? 1231 : 1237);
        return result;
    }

    @Override
    public String toString() {
        String encPassword;
        try {
            // The encrypted form goes into the string instead of the raw password, and a fixed
            // placeholder is used if encryption throws.
            encPassword = AESCrypto.encrypt(dbPassword);
        } catch(Exception e) {
            encPassword = "Unencryptable";
        }
        StringBuffer sb = new StringBuffer();
        sb.append(jdbcDriver).
           append(TOSTRING_DELIMITER).
           append(connectString).append(TOSTRING_DELIMITER).
           append(dbUsername).
           append(TOSTRING_DELIMITER).
           append(encPassword).
           append(TOSTRING_DELIMITER).
           append(String.valueOf(useConnPool));
        return sb.toString();
    }

    /**
     * Stateless singleton used for every pooled asset.
     */
    public static class PooledRuntimePolicy extends
            RuntimePolicyAdapter {

        private static PooledRuntimePolicy currPolicy = new PooledRuntimePolicy();

        private PooledRuntimePolicy() {
        }

        public static PooledRuntimePolicy getPolicy() {
            return currPolicy;
        }
        
        @Override
        public <C> boolean canReuseInstance(AssetContext context,
                Asset<? extends C> asset, RuntimeScope runtimeScope,
                C instance, int activeCount, AssetNode currentNode,
                @Nullable AssetNode newParent) {
            // Returns false in every case, so an existing connection is never reused and each
            // request gets a new instance, up to the maximum below.
            return false;
        }
        
        @Override
        public int getMaximumInstances(AssetContext context, Asset<?> asset, 
                RuntimeScope runtimeScope) {
            int maxInst = 5; //default
            // Reads lisa.jdbc.asset.pool.size with "5" as the default, so "10" allows ten
            // instances. A blank value keeps 5, and non-numeric text makes Integer.parseInt throw
            // NumberFormatException.
            String poolSize = EnvProperties.getProperty("lisa.jdbc.asset.pool.size", "5").trim();
            if (!StrUtil.isEmpty(poolSize)) {
                maxInst = Integer.parseInt(poolSize);
            }
            return maxInst;
        }
    }

    @Override
    public String getPrefix(AssetContext context) {
        // Fixed prefix returned for every context.
        return "jdbc.driver.connection";
    }
}
