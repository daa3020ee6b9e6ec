/*
 * Swing editor for a JDBC step that gets its database connection from a connection asset picked in
 * a selector, not from typed driver details. The superclass calls setup on init, and display also
 * calls it when the selector has not been built. setup reads the controller's test node and step,
 * publishes the step's parameter model on the node and builds the asset selector. The selector
 * must exist before buildConnectPanel adds it to the layout. display copies the step into the
 * widgets, isEditorValid checks them and save writes them back. doExec runs a temporary copy of
 * the step so the editor can test its settings, and configChanged rebuilds the asset context when
 * the configuration switches.
 */
package com.obvelor.lisa.jdbc;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.RefAsset;
import com.obvelor.lisa.asset.ui.AssetListPanel;
import com.obvelor.lisa.asset.ui.AssetSelector;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.ConfigListener;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.sql.Connection;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Editor class for the JDBCConnAssetNode.
 */
public class JDBCConnAssetNodeEditor extends JDBCNodeEditor implements ConfigListener {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.jdbc.JDBCConnAssetNodeEditor"; // NOI18N

    /**
     * Logger named after the CLASS string rather than the Class object.
     */
    protected static Log cat = LogFactory.getLog(CLASS);
    /**
     * Localized editor title, passed into the validation and save error messages.
     */
    public static final String NAME = ModuleJDBC.resources.get("jdbc.conn.asset.editor.title");

    /**
     * Step being edited; set in setup and written to by save, while doExec only reads its name.
     */
    private JDBCConnAssetNode stepNode;

    /**
     * Asset context of the current project's configuration; configChanged replaces it when the
     * configuration changes.
     */
    private AssetContext context;
    /**
     * Stays null until setup runs; display checks for null to decide whether setup is still
     * needed.
     */
    private AssetSelector<Connection> connSelector;

    /**
     * Construct the panel for entry of how we are to connect to this DB.
     */
    @Override
    protected void buildConnectPanel() {
        conn = new JPanel(new ExpressionLayout("JDBCConnAssetStepEditorCnxn")); // NOI18N
        conn.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("jdbc.editor.conninfoT")));
        conn.removeAll();

        conn.add("connAssetLabel", new JLabel(ModuleJDBC.resources.get("jdbc.conn.asset.editor.conn.asset.col"), JLabel.RIGHT));
        // connSelector is created in setup, so it has to exist before this panel is built.
        conn.add("connAsset", connSelector);

        conn.add("maxLabel", new JLabel(ModuleLegacy.resources.get("jdbc.editor.maxrowsL"), JLabel.RIGHT)); // NOI18N
        conn.add("max", maxRowsTF);
    }

    /**
     * Buid the panel for when and if this exeution node should be performed.
     */
    @Override
    protected JPanel buildExecutionPanel() {
        // controller stuff
        resultSetCB = new JCheckBox(ModuleLegacy.resources.get("jdbc.editor.getsressetCB") + " "); // NOI18N
        onError = new NodeListDropdown(false, true);

        JPanel panel = new JPanel(new ExpressionLayout("JDBCConnAssetStepEditorExec")); // NOI18N
        panel.add("resultSet", resultSetCB); // NOI18N
        panel.add("onErrorLabel", new JLabel(ModuleLegacy.resources.get("jdbc.editor.onexL"), JLabel.RIGHT)); // NOI18N
        panel.add("onError", onError);

        panel.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("jdbc.editor.execinfoT")));

        return panel;
    }

    /**
     * Called on init from the super class.
     */
    @Override
    protected void setup() {
        // ni and tc are inherited fields that display, save and doExec rely on, so they are filled
        // first.
        ni = getController().getTestNode();
        tc = ni.getTestCaseInfo();
        stepNode = ((JDBCConnAssetNodeController) getController()).getStep();

        JDBCNodeParamModel paramModel = stepNode.getParamModel();
        // A step without a parameter model gets an empty one, marked as not a stored procedure, so
        // both attributes below are always set.
        paramModel = paramModel != null ? paramModel : new JDBCNodeParamModel(new JDBCNodeParams(), false);
        ni.putAttribute("jdbcParam", paramModel.getJDBCNodeParams()); // NON-NLS
        ni.putAttribute("IsStoredProc", Boolean.valueOf(paramModel.isStoredProcedure())); // NON-NLS

        ((TestNodeInfo) getController()).getTestCaseInfo().addConfigListener(this);

        // The context is bound to the current project's active configuration, and the selector
        // offers only assets of the Connection type.
        context = AssetListPanel.getConfigAssetContext(LisaFrame.getLisaMainPanel().getCurrentProject());
        connSelector = new AssetSelector<Connection>(context, JDBCDriverConnectionAsset.TYPE);

        // The superclass setup runs last, after every field it may use has been prepared.
        super.setup();
    }

    /**
     * Initialize and load any info we need from our JDBCConnAssetNode
     */
    @Override
    public void display() {
        // Lets display run before init without a null selector.
        if (connSelector == null) {
            setup();
        }
        RefAsset<Connection> connRefAsset = stepNode.getConnRefAsset();
        // A step with no saved asset leaves the selector at its current choice.
        if (connRefAsset != null) {
            connSelector.setSelectedAsset(connRefAsset);
        }

        maxRowsTF.setText(Integer.toString(stepNode.getMaxRows()));
        resultSetCB.setSelected(stepNode.isResultSet());
        onError.setList(tc.getNodes());
        String tmp = stepNode.getOnSQLError();
        // A null or empty on-error target falls back to the node named "fail".
        if (StrUtil.isEmpty(tmp)) {
            tmp = "fail"; // NON-NLS default
        }
        onError.setCurrentNodeName(tmp);
        tmp = stepNode.getSql();
        sqlTF.setText(tmp);
        // Moves the caret to the start so long SQL is shown from its first line.
        if ((tmp != null) && (tmp.length() > 0)) {
            sqlTF.setCaretPosition(0);
        }
        rv.setNodeInfo(tc, ni);
    }

    /**
     * Validate what we've been shown.
     *
     * @return the error or null if we are valid.
     */
    @Override
    public String isEditorValid() {
        // Checks run in order and return the first failing message, with null meaning the editor
        // is valid.
        if (connSelector.getRefAsset() == null) {
            return ModuleJDBC.resources.get("jdbc.conn.asset.editor.needconnassetMsg", NAME); // NON-NLS
        }
        String s = maxRowsTF.getText();
        try {
            // Parsed only to check the text, so "10" passes while "", "ten" or an out-of-range
            // number fails.
            Integer.parseInt(s);
        } catch (Exception ex) {
            // bad input
            return ModuleLegacy.resources.get("jdbc.editor.needrowcountMsg", NAME); // NON-NLS
        }

        if (!onError.isNodeValid()) {
            return ModuleLegacy.resources.get("jdbc.editor.neednodeMsg", NAME); // NON-NLS
        }

        return model.validate();
    }

    /**
     * Save off our data to the {@link #stepNode}.
     */
    @Override
    public void save() {
        try {
            // Stores the node's last response first; ni.getRet() is the result set doExec kept, or
            // null.
            ni.getTestCaseInfo().getTestExec().saveNodeResponse(ni.getName(), ni.getRet());
            stepNode.setConnRefAsset((RefAsset<Connection>)connSelector.getRefAsset());
            // Steps run in order, so if parsing fails here the asset already set stays set and the
            // error is only reported.
            stepNode.setMaxRows(Integer.parseInt(maxRowsTF.getText()));
            stepNode.setResultSet(resultSetCB.isSelected());
            stepNode.setOnSQLError(onError.getCurrentNodeName());
            stepNode.setSql(sqlTF.getText());
            stepNode.setParamModel(model);
        } catch (Exception ex) {
            LisaGuiPanel.errorMsg(this, NAME, ModuleLegacy.resources.get("jdbc.editor.badsaveMsg"), ex); // NON-NLS
        }
    }

    @Override
    protected String doExec(boolean connectOnly) throws Exception {
        JDBCResultSetCache rsc = null;
        // A throwaway node is built from the widget values, so a test run never changes stepNode
        // until save.
        JDBCConnAssetNode n = new JDBCConnAssetNode();
        n.setName(ModuleJDBC.resources.get("jdbc.conn.asset.editor.testnode"));
        n.setConnRefAsset((RefAsset<Connection>)connSelector.getRefAsset());
        // Unparsable text throws NumberFormatException, which leaves the method through its throws
        // clause.
        n.setMaxRows(new Integer(maxRowsTF.getText()));
        n.setOnSQLError(onError.getCurrentNodeName());
        n.setResultSet(resultSetCB.isSelected());
        n.setParamModel(model);

        if (connectOnly) {
            // With connectOnly the SQL is empty, so only the connection is exercised and the
            // affected-rows branch below is skipped.
            n.setSql(""); 
        } else {
            n.setSql(sqlTF.getText()); 
        }

        TestExec ts = tc.getTestExec();
        ts.setStateValue("testCase", tc.name); 
        // The current node is the real step, looked up by name, so the run takes place in that
        // step's context.
        ts.setCurrentNode(ts.getTestCase().getNode(stepNode.getName()));
        n.executeSQL(ts);

        String msg = null;
        // A result set reports its row count, and any warnings replace that message with one that
        // also lists them. For example, 12 rows and no warnings gives the row-count message with
        // 12.
        if ((ts.getLastResponse() != null) && (ts.getLastResponse()instanceof JDBCResultSetCache)) {
            rsc = (JDBCResultSetCache) ts.getLastResponse();
            msg = ModuleLegacy.resources.get("jdbc.editor.gotressetback", Integer.valueOf(rsc.getRowCount())); // NON-NLS
            if (rsc.getWarnings() != null) {
                msg = ModuleLegacy.resources.get("jdbc.editor.gotwarnings", Integer.valueOf(rsc.getRowCount()), rsc.getWarnings().toString()); // NON-NLS
            }
        }
        String sqlSent = n.getSql();
        // A statement that returns an Integer, such as an update touching 3 rows, reports 3
        // affected rows, but only when some SQL was actually sent.
        if (msg == null && ((sqlSent != null) && (sqlSent.length() > 0)) && (ts.getLastResponse() instanceof Integer)) {
            Integer i = (Integer) ts.getLastResponse();
            msg = ModuleLegacy.resources.get("jdbc.editor.callaffected", i); // NON-NLS
        }
        if (msg == null && connectOnly) {
            msg = ModuleLegacy.resources.get("jdbc.editor.worked"); // NON-NLS
        }
        if (msg == null) {
            msg = ModuleLegacy.resources.get("jdbc.editor.testworked"); // NON-NLS
        }
        // rsc stays null when no result set came back, which clears any earlier result on the
        // node.
        ni.setRet(rsc); // save so viewer panel catches this
        return msg;
    }

    @Override
    public void configChanged(Configuration newconfig) {
        // The context is rebuilt for the new configuration and pushed into the selector once that
        // selector exists.
        context = AssetListPanel.getConfigAssetContext(LisaFrame.getLisaMainPanel().getCurrentProject(), newconfig);
        if (connSelector != null) {
            connSelector.assetContextChanged(context);
        }
    }
}
