/*
 * Runs one SQL statement or stored-procedure call over JDBC as a test step and publishes its
 * result to the running test. initialize reads the step's XML into the connection fields and a
 * parameter model, and writeSubXML writes the same tags back. At run time execute calls
 * executeSQL, which gets a connection from getConnection (a kept-open one from test state, a JNDI
 * DataSource, a pool or a driver). It then binds parameters in makeGenericCall or
 * makeStoredProcCall, records the row count or cached rows as the last response and closes the
 * connection unless it is kept open outside a pool. A kept-open connection lives in test state
 * under getConnectKey until destroy closes it; _rowCount carries the count from the call methods
 * back to executeSQL.
 */
package com.obvelor.lisa.jdbc;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.JdbcConnectionPool;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Step(
    nameKey = "com.obvelor.lisa.jdbc.JDBCNode.name",
    descriptionKey = "com.obvelor.lisa.jdbc.JDBCNode.description",
    moduleKey = "com.obvelor.lisa.core.ModuleCore",
    category = {"JCAPS", "Oracle", "Sonic", "TIBCO", "otherTransNodes", "webMethods"},
    controller = "com.obvelor.lisa.jdbc.JDBCNodeController",
    editor = "com.obvelor.lisa.jdbc.JDBCNodeEditor",
    iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jdbcNode",
    iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jdbcNode.lg"
)
public class JDBCNode extends TestNode
{
  @NonNls
  public static final String  copyrightNotice  = "Copyright 2013 Example Vendor. All rights reserved";

  // Display name of the step type, looked up once from the legacy module's resources.
  protected static final String TYPE_NAME = ModuleLegacy.resources.get("jdbc.node.typeNameMsg", new String[0]);

  protected static Log cat = LogFactory.getLog(JDBCNode.class.getName());

  // status variables on disk

  @NonNls
  public static final String DRIVER                     = "driver";
  @NonNls
  public static final String DATASOURCECONNECT          = "dataSourceConnect";
  @NonNls
  public static final String CONNECT                    = "connect";
  @NonNls
  public static final String JNDIFACTORY                = "jndiFactory";
  @NonNls
  public static final String JNDISERVERURL              = "jndiServerURL";
  @NonNls
  public static final String JNDIDATASOURCENAME         = "jndiDataSourceName";
  @NonNls
  public static final String USER                       = "user";
  @NonNls
  public static final String PASSWORD                   = "password";
  @NonNls
  public static final String PASSWORD_ENC               = "password_enc";
  @NonNls
  public static final String SQL                        = "sql";
  @NonNls
  public static final String MAX_ROWS                   = "maxRows";
  @NonNls
  public static final String KEEP_OPEN                  = "keepOpen";
  @NonNls
  public static final String USE_POOL                   = "usePool";
  @NonNls
  public static final String RESULT_SET                 = "resultSet";
  @NonNls
  public static final String ONSQLERROR                 = "onSQLError";

  public static final String JNDIFACTORY_KEY      = "lisa.prefill.jdbc.jndiFactories";
  public static final String JNDISERVERURL_KEY    = "lisa.prefill.jdbc.jndiServerURLs";
  public static final String JDBCDRIVER_KEY       = "lisa.prefill.jdbc.jdbcDrivers";
  public static final String JDBCCONNECT_KEY      = "lisa.prefill.jdbc.jdbcConnectionURLs";
  public static final String JDBCPARAM_VALUE_KEY  = "lisa.prefill.jdbc.paramValue";

  @NonNls
  public static final String JDBCPARAM_TAG_NAME         = "jdbcParam";
  @NonNls
  public static final String JDBCPARAM_TAG_IS_STORED_PROC = "IsStoredProc";
  @NonNls
  public static final String JDBCPARAM_TAG_INDEX        = "index";
  @NonNls
  public static final String JDBCPARAM_TAG_TYPE         = "type";
  @NonNls
  public static final String JDBCPARAM_TAG_MODE         = "mode";
  @NonNls
  public static final String JDBCPARAM_TAG_VALUE        = "value";

  // Prefix for test-state keys that hold kept-open connections, e.g. the class name followed by a
  // dot and then the parsed connect string.
  public static final String PREFIX = JDBCNode.class.getName() + '.';

  // -----------------------------------------------------------

  private String  driver;
  private boolean dataSourceConnect = false;
  private String  connect;
  private String  jndiFactory;
  private String  jndiServerURL;
  private String  jndiDataSourceName;
  private String  user;
  private String  password;
  private String  sql;
  // Row limit handed to JDBCResultSetCache when rows are cached; -1 is the value until initialize
  // reads MAX_ROWS.
  private int     maxRows           = -1;
  private boolean keepOpen;
  private boolean useConnectionPool;
  private boolean resultSet;
  private String  onSQLError;
  // Parameter model built by initialize or set through setParamModel; executeSQL and both call
  // methods dereference it, so it must be set before the step runs.
  private JDBCNodeParamModel model = null;

  public JDBCNodeParamModel getParamModel() {
    return model;
  }

  public void setParamModel(JDBCNodeParamModel model) {
    this.model = model;
  }

  public String getTypeName()
  {
    return TYPE_NAME;
  }

  public String getDriver()
  {
    return driver;
  }
  public void setDriver(String d)
  {
    driver = d;
  }

  public String getConnect()
  {
    return connect;
  }
  public void setConnect(String c)
  {
    connect = c;
  }

  public boolean isDataSourceConnect()
  {
    return dataSourceConnect;
  }
  public void setDataSourceConnect(boolean b)
  {
    dataSourceConnect = b;
  }

  public String getJndiFactory()
  {
    return jndiFactory;
  }
  public void setJndiFactory(String s)
  {
    jndiFactory = s;
  }

  public String getJndiServerURL()
  {
    return jndiServerURL;
  }
  public void setJndiServerURL(String s)
  {
    jndiServerURL = s;
  }

  public String getJndiDataSourceName()
  {
    return jndiDataSourceName;
  }
  public void setJndiDataSourceName(String s)
  {
    jndiDataSourceName = s;
  }

  public String getUser()
  {
    return user;
  }
  public void setUser(String u)
  {
    user = u;
  }

  public String getPassword()
  {
    return password;
  }
  public void setPassword(String p)
  {
    password = p;
  }

  public String getSql()
  {
    return sql;
  }
  public void setSql(String s)
  {
    sql = s;
  }

  public int getMaxRows()
  {
    return maxRows;
  }
  public void setMaxRows(int mr)
  {
    maxRows = mr;
  }

  public boolean isKeepOpen()
  {
    return keepOpen;
  }
  public void setKeepOpen(boolean b)
  {
    keepOpen = b;
  }

  public boolean isResultSet()
  {
    return resultSet;
  }
  public void setResultSet(boolean b)
  {
    resultSet = b;
  }

  public String getOnSQLError()
  {
    return onSQLError;
  }
  public void setOnSQLError(String s)
  {
    onSQLError = s;
  }

  // -------------------------------------------------

  /**
   * Override the base class to catch SQL exceptions in particular: these
   * honor the onSQLError setting, any other exception aborts.
   */
  public void execute(TestExec ts) throws TestRunException
  {
    try {
      executeSQL(ts);
    } catch (SQLException sqle) { // this is 'applicationlevel' exception
      // The exception becomes the step's last response before the failure event fires, so whatever
      // handles the event can inspect it.
      ts.setLastResponse(sqle);
      // SQL errors use the configured onSQLError action instead of the fixed "abort" used below
      // for every other exception.
      raiseNodeFailedEvent(ts, getOnSQLError(), getName(), sqle.toString(), null);
    } catch (Exception ex) {
      ts.setLastResponse(ex);
      raiseNodeFailedEvent(ts, "abort", getName(), ModuleLegacy.resources.get("jdbc.node.badexec", new String[0]), ex);
    }
  }

  // Row count of the most recent statement, written by makeGenericCall or makeStoredProcCall and
  // read back by executeSQL; it is not reset per run.
  private int _rowCount = -1;
  /**
   * Returns the most recent connection, or null if it was closed.
   * It is assumed that ts.state is not null
   */
  @SuppressWarnings("deprecation")
  public Connection executeSQL(TestExec ts) throws Exception, SQLException {

    // The target event carries the raw connect setting, before any property substitution.
    ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, getName(), getConnect());
    Connection c = getConnection(ts);

    JDBCResultSetCache rsc = null;

    int rowCount = -1;

    String sql = getSql();
    if (sql != null) {
      // Properties in the SQL are substituted from test state first, so an empty result after
      // parsing means no call is made below.
      sql = ts.parseInState(sql);
    }
    boolean makeCall = sql != null && sql.length() != 0;

    // such as: select * from aTable;
    // or:      delete * from atable where j=4
    // raise the sql before returning
    ts.raiseEvent(TestEvent.EVENT_REQUEST, ts.getCurrentNodeName(), sql);

    long s = System.currentTimeMillis();
    if (makeCall) {

      try {
        // The stored-procedure path needs both the model flag and the text "call " in the
        // lowercased SQL, e.g. "{call addOrder(?, ?)}"; a flagged model with "select * from t"
        // still goes through makeGenericCall.
        if (model.isStoredProcedure() && sql != null && sql.toLowerCase().contains("call ")) {
          rsc = makeStoredProcCall(c, sql, ts);
        }
        else {
          rsc = makeGenericCall(c, sql, ts);
        }
      } catch (Exception e) {
        // On failure the connection is closed and forgotten unless it is a kept-open, non-pooled
        // one, so the next run opens a fresh connection; the exception is then rethrown for
        // execute to classify.
        if (!isKeepOpen()  ||  useConnectionPool) {
          try {
            c.close();
          } catch (SQLException closeEx) {
            cat.warn("Failed to close connection! " + this, closeEx);
          }
          ts.removeState(getConnectKey(ts));
        }
        throw e;
      }
    }
    // When no call was made, this picks up whatever _rowCount already holds: -1 before this node
    // has run any statement.
    rowCount = _rowCount;
    // at least 1 ms
    long exec = Math.max(1, System.currentTimeMillis() - s);

    // Pooled connections are always closed here so they return to the pool; a null is then
    // returned to the caller, matching the "closed" case of the contract above.
    if (!isKeepOpen()  ||  useConnectionPool) {
      // If using connection pool, we *must* close the connection!
      c.close();
      c = null;
      ts.removeState(getConnectKey(ts));
    }

    // Warnings come from the result cache, which is only created for result-set queries, so update
    // statements raise no warning event here.
    if (rsc != null  &&  rsc.getWarnings() != null) {
      SQLWarning w = rsc.getWarnings();
      ts.raiseEvent(TestEvent.EVENT_WARNING, getName(), w.toString());
    }

    ts.raiseEvent(TestEvent.EVENT_EXECTIME, getName(), String.valueOf(exec), false, quiet);

    // Queries that ran with resultSet set publish the cached rows; everything else, including a
    // skipped call, publishes the row count as an Integer.
    if (makeCall && isResultSet()) {
      ts.setLastResponse(rsc);
    } else {
      ts.setLastResponse(new Integer(rowCount));
    }
    // The last response is serialized to XML so the node-response event carries a text form of it.
    String sv = XMLObjectSerialization.safeObjectToXML(ts.getLastResponse());
    ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, getName(), sv, false);

    return c;
  }

  /**
   * @param c {@link Connection}
   * @param sql {@link String}
   * @param ts {@link TestExec}
   * @return {@link JDBCResultSetCache}
   * @throws Exception
   * @throws SQLException
   */
  private JDBCResultSetCache makeGenericCall(Connection c, String sql, TestExec ts) throws Exception, SQLException {
    // rsc stays null on the update path, which executeSQL relies on when it chooses between rows
    // and row count.
    JDBCResultSetCache rsc = null;
    PreparedStatement st = null;
    try {
      st = c.prepareStatement(sql);
      for( Iterator<JDBCNodeParam> iter = model.getJDBCNodeParams().iterator(); iter.hasNext();) {
        JDBCNodeParam paramEntry = iter.next();
        int index = paramEntry.getIndex();
        JDBCType type = paramEntry.getType();
        // A parameter's value is first tried as the name of a state object; a hit is bound as that
        // object, otherwise the text is property-parsed and bound as a string through the
        // parameter's JDBCType.
        Object value = ts.getStateObject(paramEntry.getValue());

        if (value == null) { // not a state Object - parse
          String strValue = ts.parseInState(paramEntry.getValue());
          type.setParameter(st, index, strValue);
        }
        else { // use as is
          type.setParameter(st, index, value);
        }
      }
      // The choice between executeQuery and executeUpdate comes from the resultSet setting alone,
      // not from the SQL text.
      if (isResultSet()) {
        if (cat.isDebugEnabled()) {
          cat.debug("Executing query: " + sql);
        }
        ResultSet rs = st.executeQuery();
        rsc = new JDBCResultSetCache(rs, maxRows);
        _rowCount = rsc.getRowCount();
      }
      else {
        if (cat.isDebugEnabled()) {
          cat.debug("Executing update: " + sql);
        }
        _rowCount = st.executeUpdate();
      }
    } finally {
      // Closing in finally releases the statement even when binding or execution throws; the
      // connection itself is left to executeSQL.
      if (st != null) {
        st.close();
      }
    }
    return rsc;
  }

  /**
   * @param c {@link Connection}
   * @param sql {@link String}
   * @param ts {@link TestExec}
   * @return {@link JDBCResultSetCache}
   * @throws Exception
   * @throws SQLException
   */
  private JDBCResultSetCache makeStoredProcCall(Connection c, String sql, TestExec ts) throws Exception, SQLException {
    JDBCResultSetCache rsc = null;
    CallableStatement st = null;
    try {
      st = c.prepareCall(sql);
      for( Iterator<JDBCNodeParam> iter = model.getJDBCNodeParams().iterator(); iter.hasNext();) {
        JDBCNodeParam paramEntry = iter.next();
        int index = paramEntry.getIndex();
        JDBCType type = paramEntry.getType();
        JDBCMode mode = paramEntry.getMode();
        // Only IN and INOUT parameters get a value bound; every parameter, OUT included, is then
        // passed to its mode's setParameterMode with its index and type.
        if (JDBCMode.IN.equals(mode) || JDBCMode.INOUT.equals(mode)) {
          Object value = ts.getStateObject(paramEntry.getValue());

          if (value == null) { // not a state Object - parse
            String strValue = ts.parseInState(paramEntry.getValue());
            type.setParameter(st, index, strValue);
          }
          else { // use as is
            type.setParameter(st, index, value);
          }
        }
        mode.setParameterMode(st, index, type);
      }

      if (isResultSet()) {
        if (cat.isDebugEnabled()) {
          cat.debug("Executing query: " + sql);
        }
        ResultSet rs = st.executeQuery();
        rsc = new JDBCResultSetCache(rs, maxRows);
        _rowCount = rsc.getRowCount();
      }
      else {
        if (cat.isDebugEnabled()) {
          cat.debug("Executing update: " + sql);
        }
        _rowCount = st.executeUpdate();
      }
      // store OUT/INOUT values into the properties named as {{name}}
      for( Iterator<JDBCNodeParam> iter = model.getJDBCNodeParams().iterator(); iter.hasNext();) {
        JDBCNodeParam paramEntry = iter.next();
        int index = paramEntry.getIndex();
        JDBCMode mode = paramEntry.getMode();
        String value = paramEntry.getValue();
        if (JDBCMode.OUT.equals(mode) || JDBCMode.INOUT.equals(mode)) {
          String trimmedName = value.trim();
          // An OUT or INOUT value written as "{{total}}" names the property "total" that receives
          // the returned object; the length check rejects the empty "{{}}", and values not in this
          // form are skipped.
          if (trimmedName.startsWith("{{") && trimmedName.endsWith("}}") && trimmedName.length() > 4) {
            String propertyName = trimmedName.substring(2, trimmedName.length() - 2);
            // A null result from the call is stored as the literal text "<<NULL>>" rather than as
            // a null state value.
            if (st.getObject(index) == null) {
              ts.setStateValue(propertyName, "<<NULL>>");
            }
            else {
              ts.setStateValue(propertyName, st.getObject(index));
            }
          }
        }
      }
    } finally {
      if (st != null) {
        st.close();
      }
    }
    return rsc;
  }

  /**
   * State key under which a kept-open connection is stored.
   */
  private String getConnectKey(TestExec ts) {
    return PREFIX + ts.parseInState(connect);
  }

  /**
   * Using the current execution state, retrieve the JDBC connection object.
   * This could mean getting an already-made connection, if possible.
   */
  protected Connection getConnection(TestExec ts) throws Exception, SQLException {
    
    // A connection already stored under this key is reused as is, with its old warnings cleared so
    // any warning reported later belongs to this run.
    String key = getConnectKey(ts);

    Connection c = (Connection) ts.getStateObject(key);
    if (c != null) {
      c.clearWarnings();
      return c;
    }

    String parsedUser = ts.parseInState(user);
    String parsedPasswd = ts.parseInState(password);

    if (dataSourceConnect) {
      Context ctx = null;
      // With no server URL the default InitialContext is used and the factory, URL and credential
      // settings are ignored.
      if (jndiServerURL == null || jndiServerURL.length() == 0) {
        ctx = new InitialContext();
      }
      else {
        Properties p = new Properties();

        p.put(Context.INITIAL_CONTEXT_FACTORY, ts.parseInState(jndiFactory));
        p.put(Context.PROVIDER_URL, ts.parseInState(jndiServerURL));

        // Credentials go into the JNDI environment only when a user is set; a null password is
        // then sent as an empty string.
        if (user != null  &&  user.length() > 0) {
          p.put(Context.SECURITY_PRINCIPAL, parsedUser);
          p.put(Context.SECURITY_CREDENTIALS, (password == null ? "" : parsedPasswd));
        }

        ctx = new InitialContext(p);
      }

      DataSource ds = (DataSource) ctx.lookup(jndiDataSourceName);
      c = ds.getConnection();
    } else {
      // Loading DriverManager runs its initialization before the driver class is loaded through
      // the environment's class loader and instantiated directly.
      Class.forName("java.sql.DriverManager");
      ClassLoader cl = Environment.getClassLoader();
      String parsedDriverClass = ts.parseInState(driver);
      Class d = cl.loadClass(parsedDriverClass);
      Driver drv = (Driver)d.newInstance();
      Properties props = new Properties();

      if (user != null  &&  user.length() > 0) {
        props.put("user", parsedUser);
      }

      // An empty password is still sent; only a null one is left out of the connection properties.
      if (password != null) {
        props.put("password", parsedPasswd);
      }

      String parsedUrl = ts.parseInState(connect);
      if (useConnectionPool) {
        // The pool gets the parsed driver, URL, user and password directly; the props built above
        // are only used by the plain driver path.
        c = JdbcConnectionPool.getPooledConnection(parsedDriverClass, parsedUrl, parsedUser, parsedPasswd);
      }
      else {
        c = drv.connect(parsedUrl, props);
      }
    }

    // A JDBC driver returns null from connect when it does not accept the URL, so a null here
    // becomes a step failure with a readable message.
    if (c == null) {
      throw new LisaException(ModuleLegacy.resources.get("jdbc.node.nullconnobj", new String[0]), null);
    }

    // Only a kept-open, non-pooled connection is stored for reuse, the same condition under which
    // executeSQL and destroy skip or perform closing.
    if (!useConnectionPool  &&  keepOpen) {
      ts.setStateValue(key, c); // not for pool, since it must always be closed
    }

    return c;
  }

  /** This overrides the base class
   */
  public void destroy(TestExec ts) {
    super.destroy(ts);   // call super first
    // if there is no connection, we are done...
    if (keepOpen  &&  !useConnectionPool) {
      String key = getConnectKey(ts);
      Connection c = (Connection) ts.getStateObject(key);
      if (c != null) {
        try {
          c.close();
          cat.debug("Closed database connection on destroy " + this);
        } catch (SQLException e) {
          cat.warn("Failed to close connection! " + this, e);
        }
      }
    }
  }

  /** for debugging
   */
  public String toString()
  {
    return ModuleCore.resources.get("autogen.jdbc.JDBCNode.str.13", new String[]{name, type, connect, sql});
  }

  // -------------------------------------------------------------------
  // BUILDING
  // -------------------------------------------------------------------

  public void initialize(TestCase test, Element node) throws TestDefException
  {
    try {

      String s = XMLUtils.findChildGetItsText(node, DRIVER);
      if (s == null) {
        // The driver tag is required even for a data-source step, which never uses the driver.
        throw new TestDefException(name, ModuleLegacy.resources.get("jdbc.node.musthave", new String[0]) + ' ' + DRIVER, null);
      }
      setDriver(s);

      s = XMLUtils.findChildGetItsText(node, DATASOURCECONNECT);
      if (s == null) {
        setDataSourceConnect(false);
      }
      else {
        setDataSourceConnect(TestExec.convertStateBoolean(s, false));
      }

      setConnect(XMLUtils.findChildGetItsText(node, CONNECT)); // may be null if datasource and not set

      // A connect string may only be missing or empty when the step connects through a JNDI data
      // source.
      if (!isDataSourceConnect()  &&  (getConnect() == null  ||  getConnect().length() == 0)) {
        throw new TestDefException(name, ModuleLegacy.resources.get("jdbc.node.musthave", new String[0]) + ' ' + CONNECT, null);
      }

      setJndiFactory(XMLUtils.findChildGetItsText(node, JNDIFACTORY));
      setJndiServerURL(XMLUtils.findChildGetItsText(node, JNDISERVERURL));
      setJndiDataSourceName(XMLUtils.findChildGetItsText(node, JNDIDATASOURCENAME));
      setUser(XMLUtils.findChildGetItsText(node, USER));
      setPassword(XMLUtils.findEncryptedChildGetItsText(node, PASSWORD_ENC, PASSWORD));

      s = XMLUtils.findChildGetItsText(node, ONSQLERROR);
      if (s == null) {
        throw new TestDefException(name, ModuleLegacy.resources.get("jdbc.node.musthave", new String[0]) + ' ' + ONSQLERROR, null);
      }
      setOnSQLError(s);
      // A missing or non-numeric maxRows tag makes the Integer constructor throw, which the catch
      // below turns into a build failure.
      setMaxRows((new Integer(XMLUtils.findChildGetItsText(node, MAX_ROWS))).intValue());

      // actual SQL
      s = XMLUtils.findChildGetItsText(node, SQL);
      if (s == null) {
        s = "";
      }
      setSql(s);

      // convert booleans last (they have defaults)
      s = XMLUtils.findChildGetItsText(node, KEEP_OPEN);
      if (s == null) {
        setKeepOpen(false);
      }
      else {
        setKeepOpen(TestExec.convertStateBoolean(s, false));
      }

      s = XMLUtils.findChildGetItsText(node, USE_POOL);
      if (s == null) {
        setUseConnectionPool(false);
      }
      else {
        setUseConnectionPool(TestExec.convertStateBoolean(s, false));
      }

      s = XMLUtils.findChildGetItsText(node, RESULT_SET);
      if (s == null) {
        // resultSet defaults to true when its tag is missing, while keepOpen and usePool default
        // to false.
        setResultSet(true);
      }
      else {
        setResultSet(TestExec.convertStateBoolean(s, true));
      }

      // read in model:
      this.model = getJdbcParamModel(node);
    }
    catch (TestDefException def) {
      // Definition errors raised above pass through unchanged; any other exception is wrapped as a
      // generic build failure naming this node.
      throw def; // don't wrap this one
    }
    catch (Exception ex) {
      throw new TestDefException(name, ModuleLegacy.resources.get("jdbc.node.badbuild", new String[0]), ex);
    }
  }

  /**
   * Returns the node params model; an empty stored-procedure model if no params exist
   * @param node {@link Element}
   * @return {@link JDBCNodeParamModel}
   */
  protected JDBCNodeParamModel getJdbcParamModel(Element node) {

    JDBCNodeParamModel model = null;
    // getElementsByTagName searches all descendants, so jdbcParam elements are found at any depth
    // below the step element.
    NodeList nl = node.getElementsByTagName(JDBCPARAM_TAG_NAME);
    if (nl != null && nl.getLength() > 0) {
      JDBCNodeParams paramModel = new JDBCNodeParams();
      // NodeList.item returns null past the end, which ends this loop after the last element.
      for (int i = 0; ;++i) {
        Node n = nl.item(i);
        if (n == null) break;
        if (n.getNodeType() != Node.ELEMENT_NODE) continue;
        Element e = (Element) n;
        // grab the attributes
        int index = Integer.parseInt((e.getAttribute(JDBCPARAM_TAG_INDEX)));
        String type = e.getAttribute(JDBCPARAM_TAG_TYPE);
        String mode = e.getAttribute(JDBCPARAM_TAG_MODE);
        String value = e.getAttribute(JDBCPARAM_TAG_VALUE);
        if (value == null) {
          value = "";
        }
        paramModel.add(new JDBCNodeParam(index, JDBCType.valueOf(type), JDBCMode.valueOf(mode), value));
      }
      String isStoredProcStr = XMLUtils.findChildGetItsText(node, JDBCPARAM_TAG_IS_STORED_PROC);
      // Boolean.valueOf gives false for a missing IsStoredProc tag and true only for "true" in any
      // letter case.
      Boolean isStoredProcedure = Boolean.valueOf(isStoredProcStr);
      model = new JDBCNodeParamModel(paramModel, isStoredProcedure);
    }
    else {
      // With no params the model is marked as a stored procedure, so a saved step with an empty
      // parameter list and IsStoredProc false reloads with the flag true.
      model = new JDBCNodeParamModel(new JDBCNodeParams(), true);
    }
    return model;
  }

  public void writeSubXML(PrintWriter pw)
  {
    cat.debug("writeSubXML(pw) - model:" + getParamModel());
    JDBCNodeParamModel model = getParamModel();
    // A missing model is written as no parameters and a false stored-procedure flag.
    JDBCNodeParams params = model == null ? null : model.getJDBCNodeParams();
    boolean isProc = model == null ? false : model.isStoredProcedure();
    writeSubXML(pw, getDriver(), isDataSourceConnect(), getJndiFactory(), getJndiServerURL(),
                getJndiDataSourceName(), getConnect(), getUser(), getPassword(), getOnSQLError(), isResultSet(),
                getMaxRows(), isKeepOpen(), isUseConnectionPool(), getSql(), params, isProc);
  }

  /**
   * A static way to write out a node's data to XML
   * without needing an initialized node.
   **/
  public static void writeSubXML(PrintWriter ps, String driver, boolean isDataSourceConnect, String jndiFactory, String serverUrl, String datasourceName, String regularConnect,
                  String user, String password, String onSqlError, boolean isResultSet, int maxRows, boolean isKeepOpen, boolean isUseConnPool,
                  String sql, JDBCNodeParams params, boolean isStoredProc) {

    cat.debug("writeSubXML(...) - isStoredProc=" + isStoredProc);
    XMLUtils.streamTagAndChild(ps, DRIVER, driver);
    XMLUtils.streamTagAndChild(ps, DATASOURCECONNECT, String.valueOf(isDataSourceConnect));
    XMLUtils.streamTagAndChild(ps, JNDIFACTORY, jndiFactory);
    XMLUtils.streamTagAndChild(ps, JNDISERVERURL, serverUrl);
    XMLUtils.streamTagAndChild(ps, JNDIDATASOURCENAME, datasourceName);
    XMLUtils.streamTagAndChild(ps, CONNECT, regularConnect);
    XMLUtils.streamTagAndChild(ps, USER, user);
    // The password is written through the encrypted form under PASSWORD_ENC, which initialize
    // reads back with findEncryptedChildGetItsText.
    XMLUtils.streamTagAndEncryptedChild(ps, PASSWORD_ENC, PASSWORD, password);
    XMLUtils.streamTagAndChild(ps, ONSQLERROR, onSqlError);
    XMLUtils.streamTagAndChild(ps, RESULT_SET, String.valueOf(isResultSet));
    XMLUtils.streamTagAndChild(ps, MAX_ROWS, String.valueOf(maxRows));
    XMLUtils.streamTagAndChild(ps, KEEP_OPEN, String.valueOf(isKeepOpen));
    XMLUtils.streamTagAndChild(ps, USE_POOL, String.valueOf(isUseConnPool));
    XMLUtils.streamTagAndChild(ps, SQL, sql);
    JDBCNode.writeJdbcNodeParam(ps, params);
    // The stored-procedure flag is written after the parameter elements, as a child tag that
    // getJdbcParamModel reads only when at least one parameter exists.
    XMLUtils.streamTagAndChild(ps, JDBCPARAM_TAG_IS_STORED_PROC, String.valueOf(isStoredProc));
  }

  public static void writeJdbcNodeParam(PrintWriter ps, JDBCNodeParams params) {

    // A null parameter set writes no jdbcParam elements at all.
    if (params != null) {

      for( Iterator<JDBCNodeParam> iter = params.iterator(); iter.hasNext();) {
        JDBCNodeParam paramEntry = iter.next();
        // Each parameter becomes an empty jdbcParam element whose index, type, mode and value
        // attributes are the ones getJdbcParamModel parses.
        Map<String, String> attribs = new HashMap<>();
        attribs.put(JDBCPARAM_TAG_INDEX, String.valueOf(paramEntry.getIndex()));
        attribs.put(JDBCPARAM_TAG_TYPE, paramEntry.getType().toString());
        attribs.put(JDBCPARAM_TAG_MODE, paramEntry.getMode().toString());
        attribs.put(JDBCPARAM_TAG_VALUE, paramEntry.getValue());
        XMLUtils.streamOpenTag(ps, JDBCPARAM_TAG_NAME, attribs);
        XMLUtils.streamCloseTag(ps, JDBCPARAM_TAG_NAME);
      }
    }
  }

  public void setUseConnectionPool(boolean b) {
    this.useConnectionPool = b;
  }

  public boolean isUseConnectionPool() {
    return useConnectionPool;
  }

  @Override
  public void exportAssets(AssetContext assetContext, TestExec testExec) {
    // Create a new JDBC Connection object and save
    JDBCDriverConnectionAsset jdbcConnAsset = new JDBCDriverConnectionAsset();
    // The asset takes its runtime scope from its own default before the connection fields are
    // filled in.
    AssetInfo info = new AssetInfo();
    info.setRuntimeScope(jdbcConnAsset.getDefaultRuntimeScope());
    jdbcConnAsset.setInfo(info);
    // Only the driver-mode settings are exported, each evaluated against the current test state;
    // the JNDI settings are not carried into the asset.
    jdbcConnAsset.setJdbcDriver(AssetUtils.evaluateValue(testExec, getDriver()));
    jdbcConnAsset.setConnectString(AssetUtils.evaluateValue(testExec, getConnect()));
    jdbcConnAsset.setDbUsername(AssetUtils.evaluateValue(testExec, getUser()));
    jdbcConnAsset.setDbPassword(AssetUtils.evaluateValue(testExec, getPassword()));
    jdbcConnAsset.setUseConnPool(isUseConnectionPool());

    savePortableAsset(assetContext, jdbcConnAsset);
  }
}
