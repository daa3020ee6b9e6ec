/*
 * Supplies test data rows from a JDBC query. Each getRecord call returns one row as a map from
 * column label to string value, plus a "<name>_RowNum" counter. Settings come from XML or from a
 * parameter list through initialize, and checkValid rejects an empty driver, connect string or
 * SQL. The connection is opened lazily and kept open; openResultSet runs the query and refills
 * titles, and getNextRecord walks the cursor, rerunning the query when it runs out unless an
 * at-end setting exists. The shared cursor state (conn, stmt, rs, titles) is guarded by
 * synchronizing on the instance.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

@com.obvelor.lisa.annotations.DataSet(
nameKey = "com.obvelor.lisa.test.JDBCDataSet.name", 
descriptionKey = "com.obvelor.lisa.test.JDBCDataSet.description",
moduleKey = "com.obvelor.lisa.core.ModuleCore",
category = "knowndatasets",
controller = "com.obvelor.lisa.editor.DataSetController",
editor = "com.obvelor.lisa.editor.DefaultDataSetEditor")
public class JDBCDataSet extends DataSetImpl implements Serializable {
    private static final Logger logger = Logger.getLogger(JDBCDataSet.class);

    @NonNls public static final String DRIVER = "driver";

    @NonNls public static final String CONNECT = "connect";

    @NonNls public static final String USER_ID = "userid";

    @NonNls public static final String PASSWORD = "password";

    /**
     * Passed together with PASSWORD to findEncryptedChildGetItsText when the password is read from
     * XML.
     */
    @NonNls public static final String PASSWORD_ENC = "password_enc";

    @NonNls public static final String SQL = "sql";

    /**
     * driver class
     */
    private String driver;

    /**
     * database url
     */
    private String connect;

    /**
     * user id for login
     */
    private String userid;

    /**
     * password for login
     */
    private String password;

    /**
     * SQL to query
     */
    private String sql;


    /**
     * jdbc connection
     */
    private transient Connection conn = null;

    /**
     * jdbc statement
     */
    private transient Statement stmt = null;

    /**
     * jdbc result set
     */
    private transient ResultSet rs = null;


    /**
     * Counts the rows handed out since the connection was opened. It is reset only in
     * openConnection, so it keeps counting when the query is rerun on the same connection.
     */
    private int nextRow = 0;

    /**
     * column titles of the result set
     */
    private Vector<String> titles;

    private static final long serialVersionUID = 9072302776779310251L;

    public JDBCDataSet() throws java.rmi.RemoteException {
    }

    /**
     * @return name of data set type
     */
    public String getTypeName() {
        return ModuleLegacy.resources.get("test.jdbcds.typeNameMsg");
    }

    /**
     * Get the parameters for this type of dataset.
     */
    public synchronized ParameterList getParameters() throws java.rmi.RemoteException {
        ParameterList p = super.getParameters();
        // A null setting shows as an empty string in the parameter list.
        p.addParameter(new Parameter(ModuleLegacy.resources.get("test.jdbcds.driverparam"), DRIVER, driver == null ? "" : driver, java.sql.Driver.class));
        p.addParameter(new Parameter(ModuleLegacy.resources.get("test.jdbcds.connectparam"), CONNECT, connect == null ? "" : connect, java.sql.Connection.class));
        p.addParameter(new Parameter(ModuleLegacy.resources.get("test.jdbcds.userparam"), USER_ID, userid == null ? "" : userid, String.class));
        p.addParameter(new Parameter(ModuleLegacy.resources.get("test.jdbcds.sqlparam"), SQL, sql == null ? "" : sql, StringBuffer.class));
        Parameter p1 = new Parameter(ModuleLegacy.resources.get("test.jdbcds.pwdparam"), PASSWORD, password == null ? "" : password, javax.crypto.Cipher.class);
        // Unlike the other four parameters, the password is marked as encrypted.
        p1.setEncrypted(true);
        p.addParameter(p1);
        return p;
    }

    public synchronized void setDriver(String driver) {
        this.driver = driver;
    }

    public synchronized void setConnect(String connect) {
        this.connect = connect;
    }

    public synchronized void setSQL(String sql) {
        this.sql = sql;
    }

    public synchronized String getUserid() {
        return userid;
    }

    public synchronized void setUserid(String userid) {
        this.userid = userid;
    }

    public synchronized String getPassword() {
        return password;
    }

    public synchronized void setPassword(String password) {
        this.password = password;
    }

    /**
     * Load the driver and connect, with the settings parsed against the test state.
     */
    private synchronized void openConnection(Map<Serializable, Serializable> testState) throws TestRunException {
        String[] errArgs = null;
        try {
            String driver = this.driver;
            String userid = this.userid;
            String password = this.password;
            String connect = this.connect;

            // Built before substitution, so error messages show the raw driver and connect values
            // rather than the substituted ones.
            errArgs = new String[]{driver, connect};

            // Properties are substituted only when the state is non-empty; an empty userid or
            // password is left as it is.
            if (testState != null && testState.size() > 0) {
                driver = TestExec.parseInState(driver, testState);
                if (!StrUtil.isEmpty(userid))
                    userid = TestExec.parseInState(userid, testState);
                if (!StrUtil.isEmpty(password))
                    password = TestExec.parseInState(password, testState);
                connect = TestExec.parseInState(connect, testState);
            }

            ClassLoader cl = Environment.getClassLoader();

            // The driver is loaded through the environment's class loader and instantiated
            // directly, and then connect is called on that instance rather than going through
            // DriverManager.
            Class<?> d = cl.loadClass(driver);
            java.sql.Driver drv = (java.sql.Driver) d.newInstance();

            Properties props = new Properties();
            if (userid != null && userid.length() > 0) props.put("user", userid);
            // An empty user id is left out, but any non-null password is sent, even an empty one.
            if (password != null) props.put("password", password);

            conn = drv.connect(connect, props);

            // A new connection restarts the row counter at zero.
            nextRow = 0;
        } catch (IllegalAccessException iae) {
            throw new TestRunException(ModuleLegacy.resources.get("test.jdbcds.driverprop", errArgs), iae);
        } catch (ClassNotFoundException ex) {
            throw new TestRunException(ModuleLegacy.resources.get("test.jdbcds.driverprop", errArgs), ex);
        } catch (InstantiationException e) {
            throw new TestRunException(ModuleLegacy.resources.get("test.jdbcds.driverprop", errArgs), e);
        } catch (SQLException ex) {
            throw new TestRunException(ModuleLegacy.resources.get("test.jdbcds.connectprop", errArgs), ex);
        }
    }

    /**
     * Close the statement and reset the result set and titles.
     */
    private synchronized void cleanup() {
        // Errors while closing are swallowed. The finally block still drops rs and stmt and leaves
        // titles empty but non-null, which openResultSet needs when it appends the column labels.
        try {
            if (stmt != null) {
                // Only for SQL Server, detected through the connection metadata, is the statement
                // cancelled before it is closed.
                if (isSQLServer())
                    stmt.cancel();
                stmt.close();
            }
        } catch (Exception ex) {
        } finally {
            rs = null;
            stmt = null;
            if (titles != null)
                titles.removeAllElements();
            else
                titles = new Vector<String>();
        }
    }

    private boolean isSQLServer() {
        try {
            if (conn == null)
                return false;
            DatabaseMetaData md = conn.getMetaData();
            // The product name is matched without regard to case. No connection, or a metadata
            // error, counts as not SQL Server.
            return md != null && md.getDatabaseProductName().toUpperCase().contains("MICROSOFT SQL SERVER");
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Run the query and collect the column titles.
     */
    private synchronized void openResultSet(Map<Serializable, Serializable> testState) throws TestRunException {
        // Discards any earlier statement and clears titles, so the labels aren't appended twice
        // when the query is rerun.
        cleanup();

        ResultSetMetaData md;
        try {
            // Connects on first use; later calls reuse the open connection.
            if (conn == null)
                openConnection(testState);

            stmt = conn.createStatement();

            // The SQL is substituted against the state on every run, so a rerun picks up the
            // current property values.
            String tmpSql = TestExec.parseInState(sql, testState);
            rs = stmt.executeQuery(tmpSql);

            md = rs.getMetaData();
            int nCols = md.getColumnCount();

            // JDBC columns are 1-based, so columns 1..nCols fill titles at indexes 0..nCols-1;
            // getNextRecord reads column i+1 for title i.
            for (int i = 1; i < nCols + 1; i++) {
                titles.addElement(md.getColumnLabel(i));
            }
        } catch (TestRunException e) {
            throw e;
        } catch (SQLException ex) {
            throw new TestRunException(ModuleLegacy.resources.get("test.jdbcds.queryprob"), ex);
        } catch (Exception ex) {
            throw new TestRunException(ModuleLegacy.resources.get("test.jdbcds.ex"), ex);
        }
        md = null;
    }

    public synchronized Map<String, ?> getRecord(Map<Serializable, Serializable> testState) throws java.rmi.RemoteException, TestRunException {
        // Random mode delegates to getRandomRecord; otherwise rows come back in query order.
        if (isRandom()) {
            return getRandomRecord(testState);
        }
        return getNextRecord(testState);
    }

    protected Map<String, ?> getNextRecord(Map<Serializable, Serializable> testState) throws TestRunException, java.rmi.RemoteException {
        try {
            try {
                // The settings are checked again on every call, and a TestDefException is rethrown
                // as a TestRunException.
                checkValid(testState);
            } catch (TestDefException e) {
                logger.warn("DataFile Data set '" + name + "' is invalid.");
                throw new TestRunException(e.getMessage(), e);
            }
            // A cancelled data set returns null instead of a row.
            if (isCanceled()) {
                return null;
            }

            // A null state becomes an empty map, so the cell values can still be parsed.
            if (testState == null)
                testState = Collections.emptyMap();
            // A throwaway TestExec holds a copy of the state, used only to substitute properties
            // into each cell value.
            TestExec testExec = new TestExec(
                    new TestCase(),
                    ModuleCore.resources.get("autogen.dynexec.dtodatasets.XLSDTODataSet.str.4"),
                    null, -1, -1);
            testExec.setStateValues(testState, false, false);

            Map<String, String> newState = new HashMap<String, String>();

            boolean haveARow = false;

            if (rs == null)
                openResultSet(testState);

            // When the cursor is exhausted, an at-end setting makes the method return null.
            // Otherwise the query is rerun and its first row is read, so the data set wraps
            // around. For example, a 3-row query returns rows 1, 2 and 3, then row 1 again with
            // RowNum 4.
            haveARow = rs.next();
            if (!haveARow) {
                if (getAtend() != null)
                    return null;
                openResultSet(testState);
                haveARow = rs.next();
            }
            // Having no row even after a rerun means the query returns nothing, which is an error
            // rather than an end.
            if (!haveARow)
                throw new TestRunException(ModuleCore.resources.get("autogen.test.JDBCDataSet.str.1", sql), null);

            for (int i = 0; i < titles.size(); i++) {
                String t = titles.elementAt(i);
                String c = rs.getString(i + 1);
                // SQL NULL becomes an empty string before it is parsed.
                if (c == null) {
                    c = "";
                }
                c = testExec.parseInState(c);
                // A value that still holds an unresolved property after parsing is kept as it is,
                // and the fact is only logged.
                if (TestExec.hasState(c))
                    logger.warn("Couldn't find value in current test state parsing LISA property, data set=" + getName() + ", row=" + rs.getRow() + ", column=" + t + ", value=" + c);
                newState.put(t, c);
            }
            // RowNum is 1-based: the first row returned gets 1.
            newState.put(getName() + "_RowNum", String.valueOf(nextRow + 1));
            nextRow++;
            return newState;
        } catch (TestRunException ex) {
            throw ex;
        } catch (SQLException ex) {
            throw new TestRunException(ModuleLegacy.resources.get("test.jdbcds.fetchprop"), ex);
        } catch (Exception ex) {
            throw new TestRunException(ModuleLegacy.resources.get("test.jdbcds.genprob"), ex);
        }
    }

    public synchronized void destroy() throws java.rmi.RemoteException {
        cleanup();
        // The connection is closed only here, not in cleanup, so it survives query reruns. A
        // failed close is logged and doesn't stop super.destroy.
        if (conn != null) {
            try {
                conn.close();
                conn = null;
            } catch (SQLException e) {
                logger.warn("Couldn't close database connection.  This could lead to a resource leak: " + e.getMessage(), e);
            }
        }

        super.destroy();
    }

    public synchronized void initialize(Element dataset, Map<String, ?> tcProps) throws TestDefException {
        // The name is read first so that any failure below can be reported against this data set.
        String name = dataset.getAttribute("name");
        try {
            setDriver(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, DRIVER)));
            setConnect(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, CONNECT)));
            setUserid(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, USER_ID)));
            setPassword(XMLUtils.findEncryptedChildGetItsText(dataset, PASSWORD_ENC, PASSWORD));
            setSQL(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, SQL)));
            // Any failure here, including a TestDefException from checkValid, is rewrapped with
            // the generic read-error message.
            checkValid(tcProps);
        } catch (Exception ex) {
            throw new TestDefException(name, ModuleLegacy.resources.get("test.jdbcds.badread"), ex);
        }
    }

    public synchronized void initialize(ParameterList pl, TestExec ts) throws TestDefException {
        try {
            // The values are substituted once, at initialisation, from the current test state.
            setDriver(ts.parseInState(pl.getParameterValue(DRIVER)));
            setConnect(ts.parseInState(pl.getParameterValue(CONNECT)));
            setUserid(ts.parseInState(pl.getParameterValue(USER_ID)));
            setPassword(ts.parseInState(pl.getParameterValue(PASSWORD)));
            setSQL(ts.parseInState(pl.getParameterValue(SQL)));
            checkValid(ts.getAllState());
        } catch (TestDefException e) {
            throw e;
        } catch (Exception ex) {
            throw new TestDefException(name, ModuleLegacy.resources.get("test.jdbcds.badread"), ex);
        }
    }

    /**
     * The driver, connect string and SQL must each be non-empty after substituting the test case
     * properties, and they are checked in that order, so the first empty one throws. The user id
     * and password may be empty.
     */
    private synchronized void checkValid(Map<?, ?> testState) throws TestDefException {
        String dsName = StrUtil.safeString(name);
        String sDriver = TestExec.parseInState(driver, getTestCaseProps());
        String sConnect = TestExec.parseInState(connect, getTestCaseProps());
        String sSQL = TestExec.parseInState(sql, getTestCaseProps());

        if (StrUtil.isEmpty(sDriver)) {
            logger.warn("For the JDBC data set " + dsName + ", the Driver Class field is empty.");
            throw new TestDefException(name, ModuleCore.resources.get("autogen.test.JDBCDataSet.str.2", dsName), null);
        }
        if (StrUtil.isEmpty(sConnect)) {
            logger.warn("For the JDBC data set " + dsName + ", the Connect String field is empty.");
            throw new TestDefException(name, ModuleCore.resources.get("autogen.test.JDBCDataSet.str.3", dsName), null);
        }
        if (StrUtil.isEmpty(sSQL)) {
            logger.warn("For the JDBC data set " + dsName + ", the SQL Query field is empty.");
            throw new TestDefException(name, ModuleCore.resources.get("autogen.test.JDBCDataSet.str.4", dsName), null);
        }
    }

    public synchronized void validateData(Map<Serializable, Serializable> testState) throws java.rmi.RemoteException, TestRunException {
        try {
            checkValid(testState);
        } catch (TestDefException e2) {
            logger.warn("DataFile Data set '" + name + "' is invalid.");
            throw new TestRunException(e2.getMessage(), e2);
        }
        try {

            // Opens a result set only if none is open, and reads one row to show that the query
            // yields data.
            if (rs == null)
                openResultSet(testState);

            boolean haveARow = rs.next();
            if (!haveARow) {
                throw new TestRunException(ModuleCore.resources.get("autogen.test.JDBCDataSet.str.1", sql), null);
            }
        } catch (SQLException ex) {
            throw new TestRunException(ModuleLegacy.resources.get("test.jdbcds.fetchprop"), ex);
        } finally {
            // Runs on success and on failure alike. Because conn and rs are cleared, a later
            // getRecord reconnects, reruns the query and restarts the row count at 1.
            destroy();
        }
    }
}
