/*
 * Shows a component's logged messages in a table above a read-only XML viewer that is tied to the
 * message column. For agent-based test runs, display first takes the logger and level columns out
 * of the table view. It then loads the messages, using an empty list when the component has none.
 */
package com.obvelor.lisaint.ui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.PathfinderSupport;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.TableSourcePanelSync;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.util.Collections;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Display the log messages recorded for a component.
 * 
 */
public class LogMessagesPanel extends JPanel {

    /**
     * Kept as a field so that display can remove columns from its view.
     */
    private ITKOJTable table;
    private LogMessageTableModel model;

    /**
     * Construct.
     */
    public LogMessagesPanel() {
	this.setLayout(new BorderLayout());

	ClientUtils.LisaTitlePanel titleComp = ClientUtils.getTitlePanel(ModuleCore.resources
		.get("autogen.lisaint.ui.CompInfoPanel.str.1"));

	add(titleComp, BorderLayout.NORTH);

	NetBeansEditorPanel longMsg = new NetBeansEditorPanel(EditorType.XML);
	longMsg.setEditable(false);
	JPanel sourceHolder = new JPanel(new BorderLayout());
	sourceHolder.add(ClientUtils.makeTitleLabel(ModuleCore.resources.get("autogen.lisaint.ui.LogMessagesPanel.str.0")),
		BorderLayout.NORTH);
	sourceHolder.add(longMsg, BorderLayout.CENTER);
	model = new LogMessageTableModel();
	table = new ITKOJTable(model);
	// Linking on MSG_COL ties the viewer to the message column rather than to the first column.
	new TableSourcePanelSync(table, LogMessageTableModel.MSG_COL, longMsg);

	JScrollPane jc = new JScrollPane(table);
	JSplitPane jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jc, sourceHolder);
	jsp.setDividerLocation(200);
	add(jsp, BorderLayout.CENTER);

    }

    /**
     * Display the log messages of the component. For agent based runs the
     * logger and level columns are hidden.
     * 
     * @param comp
     *            the comp to show log messages for
     * @param ts
     *            the test execution, may be null
     */
    public void display(CompInfo comp, TestExec ts) {
	if (ts != null && PathfinderSupport.isPathfinderAgentBased(ts)) {
	    // Level is removed before logger. If column 0 were removed first, level would shift to
	    // view index 0 and the LEVEL_COL check would no longer find it.
	    if(table.getColumnModel().getColumnCount() > LogMessageTableModel.LEVEL_COL && table.getColumnModel().getColumn(LogMessageTableModel.LEVEL_COL) != null) {
		// The header check makes repeated calls harmless. Once a column is gone, that view index
		// holds a different header, so nothing more is removed. Only the view loses columns, and
		// the model keeps all three.
		if(table.getColumnModel().getColumn(LogMessageTableModel.LEVEL_COL).getHeaderValue().equals(LogMessageTableModel.COL_NAMES[LogMessageTableModel.LEVEL_COL])) {
		    table.getColumnModel().removeColumn(table.getColumnModel().getColumn(LogMessageTableModel.LEVEL_COL));
		}
	    }
	    if(table.getColumnModel().getColumnCount() > LogMessageTableModel.LOGGER_COL && table.getColumnModel().getColumn(LogMessageTableModel.LOGGER_COL) != null) {
		if(table.getColumnModel().getColumn(LogMessageTableModel.LOGGER_COL).getHeaderValue().equals(LogMessageTableModel.COL_NAMES[LogMessageTableModel.LOGGER_COL])) {
		    table.getColumnModel().removeColumn(table.getColumnModel().getColumn(LogMessageTableModel.LOGGER_COL));
		}
	    }
	}
	// A null list becomes an empty one, so getRowCount never calls size on null.
	if (comp.getLoggedMessages() == null) {
	    model.setLogMessages(Collections.emptyList());
	} else {
	    model.setLogMessages(comp.getLoggedMessages());
	}
    }
}
