/*
 * Summarizes a component's distinct SQL statements. A table of them sits on top; below it are a
 * text area showing the selected row's column-1 text and a pie chart of time per statement.
 * display sets the title to the total SQL time, may hide two table columns for agent-based runs,
 * and loads the model. It then redraws the pie from the same model list, so table and chart show
 * the same statements in the same order.
 */
package com.obvelor.lisaint.ui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.PathfinderSupport;
import com.obvelor.lisaint.UniqueSql;
import com.obvelor.util.swing.TableSourcePanelSync;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

/** Panel that summarizes using a {@link CompInfo}'s SQL information */
public class SQLSummaryPanel extends JPanel {

	private ClientUtils.LisaTitlePanel titleComp;
	private PerfPieChart sqlsToCompTime = new PerfPieChart(ModuleCore.resources.get("autogen.lisaint.ui.SQLSummaryPanel.str.0"));
	private UniqueSQLTableModel model;
	private ITKOJTable table;

	private JSplitPane main;
	private JSplitPane bottom;

	
	public SQLSummaryPanel() {
		setLayout(new BorderLayout());		
		this.titleComp = ClientUtils.getTitlePanel(ModuleCore.resources.get("autogen.lisaint.ui.SQLSummaryPanel.str.1"));
		add(titleComp, BorderLayout.NORTH);
		
		JTextArea longMsg = new JTextArea();
		longMsg.setEditable(false);
		longMsg.setLineWrap(true);
		JPanel sourceHolder = new JPanel(new BorderLayout());
		sourceHolder.add(ClientUtils.makeTitleLabel(ModuleCore.resources.get("autogen.lisaint.ui.SQLSummaryPanel.str.2")), BorderLayout.NORTH);
		sourceHolder.add(new JScrollPane(longMsg, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
		
		model = new UniqueSQLTableModel();
		table = new ITKOJTable(model);
		// Links the table to longMsg using column 1; no reference to the link object is kept here.
		new TableSourcePanelSync(table, 1, longMsg);
				
		JScrollPane jc = new JScrollPane(table);
		
		bottom = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sourceHolder, sqlsToCompTime);
		bottom.setDividerLocation(300);
		
		main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jc, bottom);
		main.setDividerLocation(-1); // negative resets to the preferred sizes
		add(main, BorderLayout.CENTER);
	}
	
	public void display(CompInfo comp, TestExec ts) {
		// The total SQL time goes through formatSeconds, so 2500 ms appears as 2.5 in the locale's
		// number format.
		this.titleComp.setTitle(ModuleCore.resources.get("autogen.lisaint.ui.SQLSummaryPanel.str.3", TransStatusInfo.formatSeconds(comp.getTotalSqlExecTimeMs())));
		if(ts != null) if(PathfinderSupport.isPathfinderAgentBased(ts)) {
			// Column 6 is removed before column 5 so that index 5 still names the intended column.
			// Each removal checks the header text, so a later call, after the columns are gone,
			// removes nothing. Only the view's columns are removed; the model still has them.
			if(this.table.getColumnModel().getColumnCount() > 6 && this.table.getColumnModel().getColumn(6) != null && this.table.getColumnModel().getColumn(6).getHeaderValue().equals(UniqueSQLTableModel.COL_NAMES[6])){		
				this.table.getColumnModel().removeColumn(table.getColumnModel().getColumn(6));		
			}
			if(this.table.getColumnModel().getColumnCount() > 5 && this.table.getColumnModel().getColumn(5) != null && this.table.getColumnModel().getColumn(5).getHeaderValue().equals(UniqueSQLTableModel.COL_NAMES[5])) {
				this.table.getColumnModel().removeColumn(table.getColumnModel().getColumn(5));	
			}
		}
		// A null map becomes an empty list, which gives a pie holding only the remainder slice.
		if(comp.getUniqueSqls() == null) model.setUniqueSQLs(Collections.EMPTY_LIST);
		else model.setUniqueSQLs(new ArrayList(comp.getUniqueSqls().values()));
		updatePie(comp);
	}
	
	/**
	 * Builds one slice per unique statement in model order, plus a final slice for the rest of the
	 * build time. Example: statements of 30 and 20 ms, with build time 100 ms and total SQL time
	 * 50 ms, give slices 30, 20 and 50.
	 */
	private void updatePie(CompInfo comp) {
		List sqls = model.getUniqueSQLs();
		String [] ids = new String[sqls.size() + 1]; // the + 1 is for "other"
		double [] values = new double[sqls.size() + 1];
		for (int i = 0; i < sqls.size(); i++) {
			UniqueSql sql = (UniqueSql)sqls.get(i);
			ids[i] = sql.getId();
			values[i] = sql.getTotalExecMillis();
		}
		ids[ids.length - 1] = ModuleCore.resources.get("autogen.lisaint.ui.SQLSummaryPanel.str.4");
		// The remainder is build time minus the component's total SQL time, not minus the sum of
		// the slices above.
		values[ids.length - 1] = comp.getBuildTime() - comp.getTotalSqlExecTimeMs();

		sqlsToCompTime.display(ids, values,  -1);
	}
		
}
