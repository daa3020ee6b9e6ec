/*
 * Shows a component's logged SQL statements in a table above a read-only SQL view. The view lists
 * the result-set rows of the selected statement. display loads the statements into the table
 * model. A selection listener on the table turns the selected row's logged result sets into text
 * through the model's buildRes. The listener uses the selected row index directly as an index into
 * the model's list, so table rows and list entries must stay in the same order.
 */
package com.obvelor.lisaint.ui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.LoggedSql;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.PopoutTextView;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** Panel that displays SQL information for a {@link CompInfo} */
public class SQLInfoPanel extends JPanel  {

	private SQLTableModel model;
	private ITKOJTable table;
	private NetBeansEditorPanel results;
	
	
	public SQLInfoPanel() {
		setLayout(new BorderLayout());
		{
			ClientUtils.LisaTitlePanel titleComp = ClientUtils.getTitlePanel(ModuleCore.resources.get("autogen.lisaint.ui.CompInfoPanel.str.3"));
			add(titleComp, BorderLayout.NORTH);
		}
		{
			this.results = new NetBeansEditorPanel(EditorType.SQL);
			results.setEditable(false);		
			JPanel resultsHolder = new JPanel(new BorderLayout());
			resultsHolder.add(ClientUtils.makeTitleLabel(ModuleCore.resources.get("autogen.lisaint.ui.SQLInfoPanel.str.0")), BorderLayout.NORTH);
			resultsHolder.add(results, BorderLayout.CENTER);

			this.model = new SQLTableModel();
			this.table = new ITKOJTable(model);
			SwingMisc.resizeTableColumnWidth(table, 0, true, true);
			SwingMisc.resizeTableColumnToFit(table, 1, SQLTableModel.COL_NAMES[1]);
			SwingMisc.resizeTableColumnToFit(table, 2, SQLTableModel.COL_NAMES[2]);
			// Attaches a popout viewer for long cell text to the table.
			PopoutTextView.addPopoutTextViewerJTable(LisaFrame.getMe(), ModuleLegacy.resources.get("etm.extendedDataView.title"), table, true, false, LisaPrefs.getLisaPrefsObj(), true, 80);
			table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// While the selection is still adjusting, the text is cleared and the handler
					// returns early; the final event then fills it.
					if(e.getValueIsAdjusting()) {
						results.setText("");
						return;
					}
					int index = table.getSelectedRow();
					if(index == -1) {
						results.setText("");
					} else {
						// The list is only read when it has entries, so get(index) is never called
						// on an empty list.
						if(model != null && model.getSQLs() != null && model.getSQLs().size() > 0) {
							results.setText(StrUtil.safeString(model.buildRes((LoggedSql)model.getSQLs().get(index))));
						}
					}
					// Scrolls the text view back to the top after each selection change.
					results.setCaretPosition(0);
				}
			});
			
			JScrollPane jc = new JScrollPane(table);
			JSplitPane jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jc, resultsHolder);
			jsp.setDividerLocation(200);
			add(jsp, BorderLayout.CENTER);
		}		
	}
	
	public void display(CompInfo comp) {
		// The null check is on the unique-SQL map, while the rows come from a copy of the
		// logged-SQL list that is handed to the model.
		if (comp.getUniqueSqls() == null) model.setSQLs(Collections.EMPTY_LIST);
		else model.setSQLs(new ArrayList(comp.getLoggedSqls()));
	}
		
}
