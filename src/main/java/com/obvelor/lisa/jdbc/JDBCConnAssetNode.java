/*
 * JDBC step that takes its database connection from a connection asset instead of its own
 * connection settings. initialize reads the asset reference and the SQL settings from the step
 * XML, and writeSubXML writes the same elements back. At run time executeSQL forces keep-open and
 * no pooling, then runs the inherited execution. getConnection opens a fresh evaluated copy of the
 * asset in the step's asset context. Afterwards executeSQL closes the connection through the asset
 * runtime and then closes the step context.
 */
package com.obvelor.lisa.jdbc;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.RefAsset;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@Step(nameKey = "com.obvelor.lisa.jdbc.JDBCConnAssetNode.name", descriptionKey = "com.obvelor.lisa.jdbc.JDBCConnAssetNode.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = { "JCAPS", "Oracle", "Sonic", "TIBCO", "otherTransNodes",
        "webMethods" }, controller = "com.obvelor.lisa.jdbc.JDBCConnAssetNodeController", editor = "com.obvelor.lisa.jdbc.JDBCConnAssetNodeEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jdbcNode", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jdbcNode.lg")

public class JDBCConnAssetNode extends JDBCNode {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor, Inc. All rights reserved";

    protected static final String TYPE_NAME = ModuleJDBC.resources.get("jdbc.conn.asset.node.typeName");

    public static final String DEFAULT_STEP_NAME = ModuleCore.resources.get("com.obvelor.lisa.jdbc.JDBCNode.defaultName");

    /** The tag for the connection asset */
    public static final String ASSET_CONNECTION_TAG = "assetConnection";
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.jdbc.JDBCConnAssetNode");

    /**
     * Connection in form of a RefAsset
     */
    private RefAsset<Connection> connRefAsset;

    public JDBCConnAssetNode() {
        super();
        // Result-set mode is on by default, and initialize also falls back to true when the
        // resultSet element is missing.
        setResultSet(true);
    }

    protected RefAsset<Connection> getConnRefAsset() {
        return connRefAsset;
    }

    protected void setConnRefAsset(RefAsset<Connection> connRefAsset) {
        this.connRefAsset = connRefAsset;
    }

    @Override
    public void initialize(TestCase test, Element node) throws TestDefException {
        try {
            // The assetConnection element is optional; when it is missing, connRefAsset keeps its
            // previous value, which may be null.
            Element element = XMLUtils.findChildElement(node, ASSET_CONNECTION_TAG);
            if (element != null) {
                AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
                // The cast to RefAsset<Connection> is unchecked because of generic erasure, so a
                // wrongly typed asset would not fail here.
                connRefAsset = (RefAsset<Connection>) context.getAssetClassRegistry().readAssetFromXml(context,
                        element, Connection.class.getName());
            }

            String s = XMLUtils.findChildGetItsText(node, "onSQLError");
            if (s != null) {
                setOnSQLError(s);
            } else {
                // A missing onSQLError element defaults to "abort", the same fallback the
                // controller uses when it reports connections.
                setOnSQLError("abort");
            }
            // new Integer throws on a missing or non-numeric maxRows text; the catch below turns
            // that into a TestDefException, so the whole step fails to load.
            setMaxRows(new Integer(XMLUtils.findChildGetItsText(node, "maxRows")));

            s = XMLUtils.findChildGetItsText(node, "sql");
            if (s == null) {
                // Missing SQL is stored as the empty string, not null.
                s = "";
            }
            setSql(s);

            s = XMLUtils.findChildGetItsText(node, "resultSet");
            if (s == null) {
                setResultSet(true);
            } else {
                // true is passed as the fallback when the text cannot be read as a state boolean.
                setResultSet(TestExec.convertStateBoolean(s, true));
            }

            setParamModel(getJdbcParamModel(node));

        } catch (final Exception ex) {
            // Any failure while loading, including asset parsing, is wrapped together with the
            // step name and a localized message.
            throw new TestDefException(name, ModuleLegacy.resources.get("jdbc.node.badbuild"), ex);
        }

    }

    /**
     * Write the sub XML
     */
    @Override
    public void writeSubXML(final PrintWriter pw) {

        cat.debug("writeSubXML(pw) - model:" + getParamModel());

        JDBCNodeParamModel model = getParamModel();

        final JDBCNodeParams params = model == null ? null : model.getJDBCNodeParams();

        // A null model is written with null params and as not a stored procedure.
        final boolean isStoredProc = model == null ? false : model.isStoredProcedure();

        cat.debug("writeSubXML(...) - isStoredProc=" + isStoredProc);

        // The open and close tags are written even when connRefAsset is null, which leaves an
        // empty element.
        XMLUtils.streamOpenTag(pw, ASSET_CONNECTION_TAG);
        if (connRefAsset != null) {
            AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
            context.getAssetClassRegistry().writeAssetToXml(context, pw, connRefAsset);
        }
        XMLUtils.streamCloseTag(pw, ASSET_CONNECTION_TAG);
        XMLUtils.streamTagAndChild(pw, "onSQLError", getOnSQLError());
        XMLUtils.streamTagAndChild(pw, "resultSet", String.valueOf(isResultSet()));
        XMLUtils.streamTagAndChild(pw, "maxRows", String.valueOf(getMaxRows()));
        XMLUtils.streamTagAndChild(pw, "sql", getSql());
        writeJdbcNodeParam(pw, params);
        XMLUtils.streamTagAndChild(pw, "IsStoredProc", String.valueOf(isStoredProc));

    }

    @Override
    public String generateName() {
        String sqlText = getSql();
        sqlText = sqlText == null ? "" : sqlText;
        // The name is the default step name, a space and the operation that getOperation takes
        // from the SQL; with null or empty SQL, or an empty operation, only the default name is
        // returned.
        sqlText = JDBCNodeController.getOperation(sqlText);

        StringBuilder buf = new StringBuilder(DEFAULT_STEP_NAME);

        if (!StringUtils.isEmpty(sqlText))
            buf.append(" ").append(sqlText);

        return buf.toString();

    }

    @Override
    public Connection executeSQL(TestExec ts) throws Exception, SQLException {
        AssetContext context = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(ts).getStepContext(ts);
        Connection conn = null;
        try {
            // Keep-open and no pooling are set on every run before the inherited execution; the
            // finally block then closes any connection it returned through the asset runtime.
            setKeepOpen(true);
            setUseConnectionPool(false);
            conn = super.executeSQL(ts);
            this.test = ts.getTestCase();
        } finally {
            try {
                if (conn != null) {
                    // close the connection
                    RuntimeAsset<? extends Connection> clone = (RuntimeAsset<? extends Connection>) AssetUtils.cloneAndEvaluateAsset(context, ts, connRefAsset, null);
                    context.getAssetRuntime().closeAsset(context, clone, conn, null);
                    // conn is cleared after closing, so every normal return from this method gives
                    // null.
                    conn = null;
                }
            } finally {
                // The inner finally closes the step context even if closing the connection throws.
                DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(ts).closeStepContext(ts);
            }
        }
        return conn;
    }

    @Override
    public void destroy(TestExec ts) {
        super.destroy(ts);
    }

    @Override
    protected Connection getConnection(TestExec ts) throws Exception {
        Connection conn = null;
        // The running test case is recorded first; the opened connection then belongs to the
        // caller, and executeSQL closes it.
        this.test = ts.getTestCase();
        AssetContext context = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(ts).getStepContext(ts);
        RuntimeAsset<? extends Connection> clone = (RuntimeAsset<? extends Connection>) AssetUtils.cloneAndEvaluateAsset(context, ts, connRefAsset, null);
        conn = context.getAssetRuntime().openAsset(context, clone, null);
        return conn;
    }

}
