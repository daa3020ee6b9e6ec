/*
 * Keeps a JDBC step's settings as named attributes on the controller itself and turns them into
 * the step's XML form. Attributes are seeded by initNewOne or copied over from an old JDBCNode by
 * migrate, and writeSubXML later reads the same keys back and passes them to JDBCNode.writeSubXML.
 * The "onSQLError" attribute holds the target step for SQL errors, so the connection and rename
 * callbacks keep it in step with the test's other steps. A step name is also derived from the SQL
 * text through getOperation and generateName.
 */
package com.obvelor.lisa.jdbc;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.FullTypeExplain;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.StringTokenizer;

import javax.swing.Icon;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Controller class for <code>JDBCNode</code>
 *
 * @see com.obvelor.lisa.jdbc.JDBCNode
 */
public class JDBCNodeController extends StepDelegateController<JDBCNode> {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.jdbc.JDBCNodeController";

    /**
     * Named by CLASS, so log output for this controller is filed under that class name.
     */
    protected static Log cat = LogFactory.getLog(CLASS);

    /** Short name string */
    public static final String NAME = ModuleLegacy.resources.get("jdbc.editor.title");

    /** The default name that we use to name the step in the tree. */
    public static final String DEFAULT_STEP_NAME = ModuleCore.resources.get("com.obvelor.lisa.jdbc.JDBCNode.defaultName");

    @NonNls
    public static final String CHANGED_IN_JDBCMANAGER = "JDBCNodeManagerChange";

    /**
     * This controller viewed as a TestNodeInfo; every attribute read and write below goes through
     * it.
     */
    private TestNodeInfo ni;

    {
        // An instance initializer, so ni is set before any constructor body or overridden method
        // runs.
        ni = this;
    }

    @Override
    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.jdbcNode");
    }

    @Override
    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.jdbcNode.lg");
    }

    @Override
    public JDBCNode createImpl() {
        return new JDBCNode();
    }

    /** Migrates old test nodes into new ones */
    @Override
	public void migrate(Object tn) {
        // Copies each old field under the same key that initNewOne seeds and writeSubXML reads. If
        // an exception is thrown, it is logged with the node's name, and the attributes written
        // before the failure stay in place.
        JDBCNode n = (JDBCNode) tn;
        super.migrate(n);
        try {
            safePut(ni, "driver", n.getDriver());
            ni.putAttribute("dataSourceConnect", Boolean.valueOf(n.isDataSourceConnect()));
            safePut(ni, "jndiFactory", n.getJndiFactory());
            safePut(ni, "jndiServerURL", n.getJndiServerURL());
            safePut(ni, "jndiDataSourceName", n.getJndiDataSourceName());
            safePut(ni, "connect", n.getConnect());
            safePut(ni, "user", n.getUser());
            safePut(ni, "password", n.getPassword());
            safePut(ni, "onSQLError", n.getOnSQLError());
            ni.putAttribute("keepOpen", Boolean.valueOf(n.isKeepOpen()));
            ni.putAttribute("usePool", Boolean.valueOf(n.isUseConnectionPool()));
            ni.putAttribute("resultSet", Boolean.valueOf(n.isResultSet()));
            ni.putAttribute("maxRows", Integer.valueOf(n.getMaxRows()));
            safePut(ni, "sql", n.getSql());
            ni.putAttribute("jdbcParam", n.getParamModel().getJDBCNodeParams());
            ni.putAttribute("IsStoredProc", Boolean.valueOf(n.getParamModel().isStoredProcedure()));
        } catch(Exception ex) {
            cat.error(ModuleLegacy.resources.get("jdbc.editor.badmigrateMsg") + " " + n.getName(), ex);
        }
    }

    /**
     * Stores null strings as "", so later readers that cast to String get an empty value rather
     * than a missing one.
     */
    private static void safePut(TestNodeInfo ni, String k, String v) {
        if(v == null) ni.putAttribute(k, "");
        else ni.putAttribute(k, v);
    }

    @Override
	public void initNewOne() {
        super.initNewOne();
        // "driver" acts as the marker for an unset step: only when it is absent are all defaults
        // written, and a step that already has it keeps every value.
        if(ni.getAttribute("driver") == null) {
            if(cat.isDebugEnabled()) cat.debug("This step is empty....");

            ni.putAttribute("driver", "");

            ni.putAttribute("dataSourceConnect", Boolean.FALSE);
            ni.putAttribute("jndiFactory", "");
            ni.putAttribute("jndiServerURL", "");
            ni.putAttribute("jndiDataSourceName", "");
            ni.putAttribute("connect", "");
            ni.putAttribute("user", "");
            ni.putAttribute("password", "");

            // Defaults are to abort on an SQL error, use the pool, return a result set and allow
            // unlimited rows (-1).
            ni.putAttribute("onSQLError", "abort");
            ni.putAttribute("keepOpen", Boolean.FALSE);
            ni.putAttribute("usePool", Boolean.TRUE);
            ni.putAttribute("maxRows", Integer.valueOf(-1));
            ni.putAttribute("resultSet", Boolean.TRUE);
            ni.putAttribute("sql", "");
            ni.putAttribute("jdbcParam", new JDBCNodeParams());
            ni.putAttribute("IsStoredProc", Boolean.valueOf(false));
        }
        // A leftover return value of any type other than JDBCResultSetCache is dropped.
        if((ni.getRet() != null) && !(ni.getRet() instanceof JDBCResultSetCache)) {
            ni.setRet(null);
        }
    }

    /** Collects the outgoing connections of this step */
    @Override
    public void gatherOtherConnections(Collection<StepConnection> stepConnections) {
        if(ni == null) return;
        /* About sql error */
        String onSQLError = (String) ni.getAttribute("onSQLError");
        // The step name or "abort" stored in onSQLError is handed to StepConnection.onError, which
        // decides what connection, if any, to add to the collection.
        StepConnection.onError(getName(), onSQLError, ModuleCore.resources.get("autogen.jdbc.JDBCNodeController.str.1"), this, stepConnections); //$NON-NLS-1$
    }

    @Override
    public void secondaryStepReferenceChanged(StepConnection connection, String newTargetStep){
        // Only an on-error connection that starts at this step retargets onSQLError.
        if(connection.getType()==StepConnectionType.ON_ERROR){
            if(connection.getSourceStep().equals(getName())) {
                putAttribute("onSQLError",newTargetStep);
            }
        }
    }

    @Override
    public void stepNameChanged(String oldName, String newName){
        String n = StrUtil.safeString(getAttribute("onSQLError"));
        // If the renamed step was the SQL-error target, the stored name follows the rename.
        if(n.equals(oldName)){
            putAttribute("onSQLError",newName);
        }
    }

    @Override
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.jdbcnode");
    }

    /** Get the name for this kind of editor */
    @Override
    public  String getEditorName() { return NAME; }

    /** Takes the first part of sql and extracts the intersting part
     * @param sqlText
     * @return the first command in sqlText
     */
    public static String getOperation(String sqlText) {
        StringBuilder buf = new StringBuilder();
        // Tokens split on whitespace only, and the original case is kept. Unlisted commands such
        // as "call" produce "". Every result that is not empty starts with a space.
        if(StrUtil.isEmpty(sqlText)) return buf.toString();
        StringTokenizer tok = new StringTokenizer(sqlText);
        if(tok.hasMoreTokens()) {
            String command = tok.nextToken();
            if(command.equalsIgnoreCase(("select"))
                    || (command.equalsIgnoreCase("delete")) || (command.equalsIgnoreCase("perform"))) {
                /*we get first entity enumerated after the FROM keyword
                    *here purpose is detecting first word for naming step
                    */
                buf.append(" ").append(command);
                if(tok.hasMoreTokens()) {
                    String token = null;
                    // Skips ahead to FROM and keeps the token after it. For "select * from emp
                    // where x=1", the result is " select emp". If FROM is absent or comes last,
                    // only the command is kept: "delete emp" gives " delete".
                    do {
                        token = tok.nextToken();
                    } while(!token.equalsIgnoreCase("from") && tok.hasMoreTokens());
                    if(tok.hasMoreTokens()) buf.append(" ").append(tok.nextToken());
                }
            } else if(command.equalsIgnoreCase("update")) {
                buf.append(" ").append(command);
                // The table follows the command directly: "UPDATE emp SET a=1" gives " UPDATE
                // emp".
                if(tok.hasMoreTokens()) buf.append(" ").append(tok.nextToken());
            } else if(command.equalsIgnoreCase("insert")) {
                buf.append(" ").append(command);
                if(tok.hasMoreTokens()) {
                    String token = null;
                    do {
                        // Same scan as above, but for INTO: "insert into emp values" gives "
                        // insert emp".
                        token = tok.nextToken();
                    } while(!token.equalsIgnoreCase("into") && tok.hasMoreTokens());
                    if(tok.hasMoreTokens()) buf.append(" ").append(tok.nextToken());
                }
            } else if(command.equalsIgnoreCase("create")) {
                buf.append(" ").append(command);
                if(!tok.hasMoreTokens()) return buf.toString();
                String token = null;
                do {
                    // Only functions are named. For "create or replace function foo(a int)", the
                    // loop stops at "function", and the result is " create function foo(a",
                    // because parentheses are not delimiters.
                    token = tok.nextToken();
                } while(!token.equalsIgnoreCase("function") && tok.hasMoreTokens());
                if(tok.hasMoreTokens()) { // picks the "function" keyword
                    buf.append(" ").append(token);
                    if(tok.hasMoreTokens()) { //picks the function name
                        buf.append(" ").append(tok.nextToken());
                    }
                }
            }
        }
        return buf.toString();
    }

    @Override
    public String generateName() {
        Object sql = ni.getAttribute("sql");
        String sqlText = sql != null ? String.valueOf(sql) : "";
        // Because getOperation's result already begins with a space, the name gets two spaces. For
        // "select * from emp", it is DEFAULT_STEP_NAME + "  select emp". Empty SQL gives the
        // default name alone.
        StringBuilder buf = new StringBuilder(DEFAULT_STEP_NAME);
        sqlText = getOperation(sqlText);
        if(!StringUtils.isEmpty(sqlText)) {
            buf.append(" ").append(sqlText);
        }
        return buf.toString();
    }

    @Override
    public boolean isGeneratedName(String name) {
        // Compares against the name derived from the current SQL, so once the SQL changes, an
        // older derived name passes only if the superclass accepts it.
        return super.isGeneratedName(name) || generateName().equals(name);
    }

    @Override
    public Collection<FullTypeExplain> getFavoriteFilters() {
        // Returns the shared static collection itself, so callers all see the same instance.
        return FilterController.jdbcFavorites;
    }

    @Override
    public Collection<FullTypeExplain> getFavoriteCheckResults() {
        return AssertControllerBase.jdbcFavorites;
    }

    @Override
	public void writeSubXML(PrintWriter ps) {
        String driver = (String) ni.getAttribute("driver");

        // Calling toString here needs dataSourceConnect, resultSet, maxRows and keepOpen to be
        // present, which initNewOne and migrate both ensure. Unparsable values fall back to false,
        // or to -1 for maxRows.
        boolean jndiConnect = StrUtil.safeBooleanValue(ni.getAttribute("dataSourceConnect").toString(), false);
        String jndiFactory = (String) ni.getAttribute("jndiFactory");
        String jndiServerUrl = (String) ni.getAttribute("jndiServerURL");
        String jndiDSName = (String) ni.getAttribute("jndiDataSourceName");

        String regConnect = (String) ni.getAttribute("connect");
        String user = (String) ni.getAttribute("user");
        String password = (String) ni.getAttribute("password");

        String onError = (String) ni.getAttribute("onSQLError");
        boolean isRS = StrUtil.safeBooleanValue(ni.getAttribute("resultSet").toString(), false);
        int maxRows = StrUtil.safeIntValue(ni.getAttribute("maxRows").toString(), -1);
        boolean keepOpen = StrUtil.safeBooleanValue(ni.getAttribute("keepOpen").toString(), false);
        Object usePool = ni.getAttribute("usePool");
        // A missing usePool is read as false, unlike the true that initNewOne seeds.
        boolean useConnPool = usePool == null ? false : Boolean.parseBoolean(usePool.toString());
        String sql = (String) ni.getAttribute("sql");

        JDBCNodeParams params = (JDBCNodeParams) ni.getAttribute("jdbcParam");
        boolean isStoredProcedure = StrUtil.safeBooleanValue(StrUtil.safeString(ni.getAttribute("IsStoredProc")), false);

        // The arguments are positional, so their order must match JDBCNode.writeSubXML's parameter
        // list.
        JDBCNode.writeSubXML(ps, driver, jndiConnect, jndiFactory, jndiServerUrl, jndiDSName, regConnect, user, password, onError, isRS, maxRows, keepOpen, useConnPool, sql, params, isStoredProcedure);
    }

}
