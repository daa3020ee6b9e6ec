/*
 * Provides a two-column table editor that maps exit codes to the step to run next. The key column
 * edits through a text field whose document refuses any insertion that would not leave a
 * comma-separated integer list. The value column edits through a drop-down that setNodeList fills
 * with node labels, converting between display labels and step names when editing and rendering.
 * Row add, delete and move requests from the branded table go to the shared ParametersTableModel,
 * and setParameters swaps the list behind it.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.ParametersTableModel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class ExitCodeJTablePanel extends JPanel implements BrandedTableHandler {
	private static final long serialVersionUID = 1L;

	private ParameterList params = new ParameterList();

	private ParametersTableModel pm; 
	private BrandedTable table;
	private JTable jt;
	
	private List<TestNodeInfo> nodeList = new LinkedList<TestNodeInfo>();

	
	/** Accepts only a comma separated list of integers (a lone or trailing "-" is allowed while typing). */
	private class ExitCodeDocument extends PlainDocument {
		private static final long serialVersionUID = 1L;

		public ExitCodeDocument() {
			super();
		}
		
		/**
		 * Checks the text as it would read after the insertion and hands the insertion to the
		 * superclass only if that text parses; otherwise it beeps and drops it. For example,
		 * typing "-" after "1," gives "1,-", which is trimmed to "1," and tokenized to "1", so it
		 * is accepted; typing "x" gives "1,x", which is rejected.
		 */
		public void insertString(int offs, String str, 
				AttributeSet a) throws BadLocationException {
			String newDocString = null;
			if (getLength()==0) {
				newDocString = str;
			} else {
				String currentDocString = getText(0, getLength());
				StringBuffer sb = new StringBuffer(currentDocString);
				sb.insert(offs, str);
				newDocString = sb.toString();
			}
			String parseValue = newDocString;
			boolean valueValid = true;
			try {
				// A lone comma, a minus followed by a comma, or an empty entry between commas
				// can't become valid by further typing, so they are rejected at once.
				if (parseValue.equals(",") ||
						parseValue.endsWith("-,") ||
						parseValue.endsWith(",,")) {
					throw new NumberFormatException();
				}
				// A bare "-" may start a negative number; stripping it leaves an empty string,
				// which skips parsing.
				if (parseValue.startsWith("-") && parseValue.length()==1) {
					parseValue = parseValue.substring(1);
				}
				if (parseValue.endsWith(",-")) {
					parseValue = parseValue.substring(0, newDocString.length()-1);
				}
				// StringTokenizer skips empty tokens, so a trailing comma such as "3," is accepted
				// while the next number is typed; each remaining token must pass Integer.parseInt.
				if (parseValue.length()>0) {
					StringTokenizer st = new StringTokenizer(parseValue, ",");
					while (st.hasMoreTokens()) {
						String token = st.nextToken();
						Integer.parseInt(token);
					}
				}
			} catch (NumberFormatException e) {
				valueValid = false;
				Toolkit.getDefaultToolkit().beep();
			}
			if (valueValid) {
				super.insertString(offs, str, a);
			}
		}
	}
	
	public ExitCodeJTablePanel() {
		setup();
	}
	
	/**
	 * Replaces both the list that setCurrentParameter searches and the model's data; the first
	 * column is resized only when there are rows.
	 */
	public void setParameters(ParameterList parameters) {
		this.params = parameters;
		pm.setParameters(parameters);
		if (parameters.size()>0)
			SwingMisc.resizeTableColumnWidth(table.getTable(), 0, true);
	}
	
	/**
	 * setup calls this with false, so add, delete and move stay off until a caller enables them.
	 */
	public void setPopupCommandsEnabled(boolean enable) {
		table.getAddAction().setEnabled(enable);
		table.getDelAction().setEnabled(enable);
		table.getUpAction().setEnabled(enable);
		table.getDownAction().setEnabled(enable);
	}
	
	/**
	 * Relies on setup having installed a DefaultCellEditor wrapping a JComboBox on the value
	 * column, or the casts fail. Items are cleared first so repeated calls don't duplicate labels.
	 */
	public void setNodeList(List<TestNodeInfo> nodes) {
		this.nodeList = nodes;
		
        TableColumn valueCol = jt.getColumnModel().getColumn(pm.getValueColId()); 
        DefaultCellEditor dce = (DefaultCellEditor)valueCol.getCellEditor();
        JComboBox cb = (JComboBox)dce.getComponent();
        
        cb.removeAllItems();
        Iterator<TestNodeInfo> tii = this.nodeList.iterator();
        while (tii.hasNext()) {
        	TestNodeInfo tni = tii.next(); 
			cb.addItem(tni.toString());
		}
        
	}

	private void setup() {
		pm = new ParametersTableModel(params);
		pm.setColumnNames(ModuleLegacy.resources.get("editor.cmde.exitCodes", new String[0]), ModuleLegacy.resources.get("editor.cmde.nextStep", new String[0]));
		table = new BrandedTable(this, pm, true, null);
		setPopupCommandsEnabled(false);
		jt = table.getTable();
		
		JTextField keyEditor = new JTextField();
		keyEditor.setEditable(true);
		keyEditor.setDocument(new ExitCodeDocument());
		TableColumn keyCol = jt.getColumnModel().getColumn(pm.getKeyColId());
		keyCol.setCellEditor(new DefaultCellEditor(keyEditor));

		final JComboBox cb = new JComboBox();
		cb.setEditable(false);
        TableColumn valueCol = jt.getColumnModel().getColumn(pm.getValueColId()); 
        // The combo shows display labels while the model stores step names: this editor maps the
        // chosen label back to a step name when editing stops, and the renderer below maps stored
        // names to labels.
        valueCol.setCellEditor(new DefaultCellEditor(cb)
        {
			private static final long serialVersionUID = 1L;

			public Object getCellEditorValue()
        	{
				return TestNodeInfo.getStepNameForDisplayLabel((String)super.getCellEditorValue());
        	}
        });
        valueCol.setCellRenderer(new ITKOJTable.DefaultTableCellRenderer()
        {
			private static final long serialVersionUID = 1L;
			
            public String getText()
            {
            	return TestNodeInfo.getDisplayLabelForStepName(super.getText()); 
            }
        });
        
        // Rows are made tall enough for the combo plus the row margin so the editor isn't clipped.
        int h = jt.getRowMargin();
        h += (int)cb.getPreferredSize().getHeight();
        jt.setRowHeight(h);

		if (params.size()>0)
			SwingMisc.resizeTableColumnWidth(table.getTable(), 0, true);

		setLayout(new BorderLayout());
		add(table, BorderLayout.CENTER);
	}
	
	public BrandedTable getBrandedTable() {
		return table;
	}
	
	public JTable getTable() {
		return jt;
	}
	
	public ParametersTableModel getTableModel() {
		return pm;
	}

	/**
	 * New rows default to exit code 0 with next step "end"; like the other row handlers, this
	 * ignores the passed table and uses this panel's table.
	 */
	public void addRow(JTable currentOfTable) {
		pm.addRow(jt, new Parameter("0", "end"));
	}

	public void delRow(JTable currentOfTable) {
		pm.delRow(jt);
	}

	public void moveRowUp(JTable currentOfTable) {
		pm.moveRowUp(jt);
	}

	public void moveRowDown(JTable currentOfTable) {
		pm.moveRowDown(jt);
	}

	public void dblClick(JTable onTable, int row, int col) { // noop
	}

	
	public Parameter getCurrentParameter() {
		return getTableModel().getCurrentTerm(jt);
	}
	

	/**
	 * With duplicate keys the last match wins, because pos is overwritten on each match. If no key
	 * matches, the selection is left unchanged.
	 */
	public void setCurrentParameter(Parameter p) {
		int pos = -1;
		String[] keys = params.getKeyArray();
		for (int i = 0; i < keys.length; i++) {
			String k = keys[i];
			if (k.equals(p.getKey()))
				pos = i;
		}
		if (pos==-1)
			return;
		jt.getSelectionModel().setSelectionInterval(pos, pos);
	}

}
