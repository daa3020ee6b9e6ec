/*
 * Shows a result that is a ResultSetCache as a table and, in editor mode, lets the user turn a
 * selected cell into a filter or an assertion on the current test node. setResult stores the cache
 * and builds a ResultSetPanel around it, and display then places that panel with the edit buttons
 * below it. Each button handler reads the selected cell or cells, prompts for the missing values,
 * adds a new FilterController or assert controller to the node, pushes an event and refreshes the
 * showing editor. saveToFile writes the node's raw response to a file the user picks.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.DefaultAssertController;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.resultset.AssertResultSetValue;
import com.obvelor.lisa.resultset.ResultSetCache;
import com.obvelor.lisa.resultset.ResultSetFindValueGetValueFilter;
import com.obvelor.lisa.resultset.ResultSetPanel;
import com.obvelor.lisa.resultset.ResultSetValueFilter;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

public class ViewResultSetCache extends ViewResultsPanel {

	
	 // shows the results of a node in a dialog
	  public static void doDialog(final Component owner, TestCaseInfo tc, TestNodeInfo node, boolean modal) {
	    final JDialog dlg = ITKODialog.makeDialog(owner);
	    dlg.setSize(640, 480);
	    dlg.setTitle(ModuleLegacy.resources.get("gui.vjdbc.title", new String[0]));
	    JPanel p = new JPanel(new BorderLayout());
	    final ViewResultMasterPanel mp = new ViewResultMasterPanel(false, true);
	    mp.setNodeInfo(tc, node);
	    p.add(mp, BorderLayout.CENTER);
	    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	    final JButton ok = new JButton(ModuleLegacy.resources.get("gui.vjdbc.closeB", new String[0]));
	    buttons.add(ok);
	    ok.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { dlg.dispose(); }});
	    p.add(buttons, BorderLayout.SOUTH);
	    dlg.setContentPane(p);
	    p.setPreferredSize(new Dimension(400, 200));
	    ITKODialog.assignEnterEscButtons(p, ok, ok);
	    SwingMisc.showDialogBox(dlg, modal);
	  }

	
	  
  /**
   * Created only in editor mode; it stays null otherwise, and display checks it before re-adding.
   */
  JPanel editButtons = null;
  /**
   * Set together with rsc by setResult, or both cleared; a null rsp makes display show the
   * nothing-to-show message and makes the generator actions return early.
   */
  ResultSetPanel rsp = null;
  ResultSetCache rsc = null;
  ViewResultMasterPanel mp = null;

  public ViewResultSetCache(ViewResultMasterPanel mp) {
    super(mp);
    this.mp = mp;
    // Called after the field initializers have run, so the edit buttons built here are not reset
    // to null by this class's own "= null" initializers.
    setup();
  }

  protected void setup() {
    setLayout(new BorderLayout());
    // Editor mode comes from the master panel handed to the base constructor; in view-only mode no
    // edit buttons exist.
    if (getViewResultMasterPanel().isEditorMode()) {
      editButtons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
      JButton genRSFVGV = ButtonManager.makeIconButton(
          ModuleLegacy.resources.get("rset.findvgetvfilter.genvalue4valuefilter", new String[0]), 
          ModuleLegacy.resources.getIcon("icon.filtervalue4value", new Object[0]),
          new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              genFilterValue4Value();
            }
      });
      editButtons.add(genRSFVGV);
      
      JButton genPPS = ButtonManager.makeIconButton(
                          ModuleLegacy.resources.get("gui.vjdbc.genvaluefilter", new String[0]), 
                          ModuleLegacy.resources.getIcon("icon.direction-arrows", new Object[0]),
                          new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                              genFilterColRow();
                            }
      });
      editButtons.add(genPPS);

      
      JButton genCR = ButtonManager.makeIconButton( 
                          ModuleLegacy.resources.get("gui.vjdbc.gencellvaluefilter", new String[0]), 
                          ModuleLegacy.resources.getIcon("icon.merge-left", new Object[0]),
                          new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                              genCheckResultValue();
                            }
      });
      editButtons.add(genCR);
      
      add(editButtons, BorderLayout.SOUTH);
    }
  }
  
  
  public void setResult(Object result) {
    // Any other result type clears both fields so that a later display shows the "not a result
    // set" message instead of a stale table.
    if (!(result instanceof ResultSetCache)) {
    	rsp = null;
    	rsc = null;
      setNothingToShowMsg(ModuleLegacy.resources.get("gui.vjdbc.notaresset", new String[0]));
      return;
    }
    rsc = (ResultSetCache)result;
    rsp = new ResultSetPanel(rsc);

  }
  public void display() {
    if (rsp == null)showNothingDoing(this);
    else {
      // removeAll also drops the edit button bar, which is why it is added back below when
      // present.
      removeAll();
      add(rsp, BorderLayout.CENTER);
      if (editButtons != null) add(editButtons, BorderLayout.SOUTH);
      SwingMisc.repaintContainer(this);
    }
  }
  
  private void genFilterColRow() {
	  TestCaseInfo tc = mp.getTc();
	    TestNodeInfo node = mp.getNode();
	    // Needs a bound test case and node to attach the filter to, and a table to read the
	    // selection from.
	    if (tc == null || node == null || rsp == null) return;
	    JTable t = rsp.getTable();
	    int rows = t.getSelectedRowCount();
	    int cols = t.getSelectedColumnCount();
	    // Only a single cell is accepted; selecting, say, two rows in one column gives rows = 2
	    // and shows the one-cell message.
	    if (rows > 1 || cols > 1){
	    	
	    	LisaGuiPanel.infoMsg(null, ModuleLegacy.resources.get("gui.vjdbc.titlePropertykey", new String[0]),
	    	          ModuleLegacy.resources.get("gui.vjdbc.selectonecell", new String[0]));
	    	
	    	return;
	    }
	    int row = t.getSelectedRow();
	    int col = t.getSelectedColumn();
	    // -1 means no row or no column is selected at all.
	    if (row == -1 || col == -1) {
	      LisaGuiPanel.infoMsg(this, ModuleLegacy.resources.get("gui.vjdbc.jdbcressettitleMsg", new String[0]),
	          ModuleLegacy.resources.get("gui.vjdbc.selectcell", new String[0]));
	      return;
	    }
	    String prop = LisaGuiPanel.getTextField(this, ModuleLegacy.resources.get("gui.vjdbc.enterpropkey", new String[0]), ModuleLegacy.resources.get("gui.vjdbc.enterpropkey", new String[0]));
	    // A null key means the prompt was cancelled, so no filter is created.
	    if (prop == null) return;
	    // The table column is 0-based; selecting column 2 stores "3" as the column parameter,
	    // while the row index (for example 0) is stored as selected.
	    col++;	// JDBC works from 1
	    ParameterList pl = new ParameterList();
	    pl.addParameter(new Parameter(ResultSetValueFilter.COL_PARAM_DESC, ResultSetValueFilter.COL_PARAM, String.valueOf(col), Integer.class));
	    pl.addParameter(new Parameter(ResultSetValueFilter.ROW_PARAM_DESC, ResultSetValueFilter.ROW_PARAM, String.valueOf(row), Integer.class));
	    pl.addParameter(new Parameter(ResultSetValueFilter.PROP_PARAM_DESC, "prop", prop, 	TestExec.PROPERTY_PARAM_TYPE));
	    FilterController fi = new FilterController("com.obvelor.lisa.resultset.ResultSetValueFilter", pl);
	    fi.setEditorTarget(tc, node);
	    // The new filter is appended to the node's filter list; the pushed event and the refresh
	    // of the showing editor keep the editor view in step with the model.
	    node.filters.add(fi);
	    node.evMgr.pushEvent("Filter");
	    if (TestCaseEditor.getShowingInstance()!= null)TestCaseEditor.getShowingInstance().getModelEditor().refresh();

  }
  
  
  private void genFilterValue4Value() {
	  TestCaseInfo tc = mp.getTc();
	    TestNodeInfo node = mp.getNode();
	    if (tc == null || node == null || rsp == null) return;
	    JTable t = rsp.getTable();
	    int[] rows = t.getSelectedRows();
	    int[] cols = t.getSelectedColumns();
	    // Rejects a selection spanning more than one row or fewer than two columns; the selected
	    // columns supply the choices for both the search and the value column.
	    if (rows == null || rows.length > 1 || cols == null || cols.length < 2) {
	      LisaGuiPanel.infoMsg(this, ModuleLegacy.resources.get("rset.findvgetvfilter.titleMsg", new String[0]),
	          ModuleLegacy.resources.get("rset.findvgetvfilter.needtoselect", new String[0]));    
	      return;
	    }
	    
	    String[] cNames = new String[cols.length];
	    for(int i =0;i<cols.length;i++){
	    	cNames[i] = t.getColumnName(cols[i]);
	    }
	   
	    // Returns null when the dialog is cancelled; otherwise holds search column name, value
	    // column name, the search column's cell in the selected row, and the property key.
	    String[] values = doValue4ValueDialog(this,cNames, t, rows[0]);
		if(values ==null) return;
		
		String exCol = values[0];
		String getCol = values[1];
		String expression = values[2];
		String prop = values[3];
		
	 
	    // The key can still be null when the second prompt inside doValue4ValueDialog was
	    // cancelled after an empty key field.
	    if (prop == null) return;
	    ParameterList pl = new ParameterList();
	    // Unlike genFilterColRow, this filter is configured with column names rather than
	    // positions, and the expression is the cell text found at the selected row.
	    pl.addParameter(new Parameter(ResultSetFindValueGetValueFilter.COL_PARAM_DESC, ResultSetFindValueGetValueFilter.COL_PARAM, exCol, String.class));
	    pl.addParameter(new Parameter(ResultSetFindValueGetValueFilter.GETCOL_PARAM_DESC, ResultSetFindValueGetValueFilter.GETCOL_PARAM, getCol, String.class));
	    pl.addParameter(new Parameter(ResultSetFindValueGetValueFilter.EXPRESSION_PARAM_DESC, ResultSetFindValueGetValueFilter.EXPRESSION_PARAM, expression, String.class));
	    pl.addParameter(new Parameter(ResultSetFindValueGetValueFilter.PROP_PARAM_DESC, "prop", prop, 	TestExec.PROPERTY_PARAM_TYPE));
	    FilterController fi = new FilterController("com.obvelor.lisa.resultset.ResultSetFindValueGetValueFilter", pl);
	    fi.setEditorTarget(tc, node);
	    node.filters.add(fi);
	    node.evMgr.pushEvent("Filter");
	    if (TestCaseEditor.getShowingInstance()!= null)TestCaseEditor.getShowingInstance().getModelEditor().refresh();

	  
	
}
  
  private void genCheckResultValue() {
    TestCaseInfo tc = mp.getTc();
    TestNodeInfo node = mp.getNode();
    if (tc == null || node == null || rsp == null) return; 
    // The user first picks the node that execution continues to when the assertion fires;
    // cancelling or picking no node aborts before the selection is checked.
    NodeListDropdown nld = new NodeListDropdown(ModuleLegacy.resources.get("gui.vjdbc.selectnode", new String[0]));
    nld.setList(tc.getNodes());
    boolean ok = LisaGuiPanel.makeSimpleDialog
    (this, ModuleLegacy.resources.get("gui.vjdbc.genjdbcrsvalue", new String[0]), 
     null, nld, null, true);
    TestNodeInfo tni = nld.getCurrentNode();
    if (!ok || tni == null) return;
    JTable t = rsp.getTable();
    int row = t.getSelectedRow();
    int col = t.getSelectedColumn();
    // Incremented before the check, so an unselected column (-1) becomes 0, which is why the test
    // is col < 1 rather than -1.
    col++;	// JDBC works from 1
    if (row == -1 || col < 1) {
    	LisaGuiPanel.infoMsg(this, ModuleLegacy.resources.get("gui.vjdbc.jdbcressettitleMsg", new String[0]),
    	          ModuleLegacy.resources.get("gui.vjdbc.selectcell", new String[0]));
    	return;
    }
    AssertControllerBase ri = new DefaultAssertController();
    ri.setEditorTarget(node.getTestCaseInfo(), node);
  	  ri.setType("com.obvelor.lisa.resultset.AssertResultSetValue");
  	  // setAssertTrue(false) is passed explicitly on the DefaultAssertController before the
  	  // parameters are set.
  	  ri.setAssertTrue(false);
  	  // generateName yields a base name that createUniqueName adjusts so it does not clash with
  	  // names already on the node.
  	  ri.setName(ri.createUniqueName(ri.generateName()));
  	  ParameterList pl = new ParameterList();
	    pl.addParameter(new Parameter(AssertResultSetValue.COLUMN_DESC, "column", String.valueOf(col)));
	    // The expected value comes from the cache, not the table, using the table row and the
	    // 1-based column.
	    pl.addParameter(new Parameter(AssertResultSetValue.REGEX_DESC, "regEx", rsc.getValue(row, col)));
	    ri.setCustomParameters(pl);
  	  // Links the assertion to the node chosen in the dropdown via its display name.
  	  ri.setThen(tni.getDisplayName());
      node.results.add(ri);
      node.evMgr.pushEvent("CheckResult");
      if (TestCaseEditor.getShowingInstance()!= null)TestCaseEditor.getShowingInstance().getModelEditor().refresh();
  }
  
  
  /**
   * Static, so the last chosen path is shared by every instance; it holds the chosen file's
   * absolute path.
   */
  private static String lastDir = ".";
  public void saveToFile() {
    try {
      TestCaseInfo tc = mp.getTc();
      TestNodeInfo node = mp.getNode();
      if (tc == null || node == null) return; 
      // Saves the node's raw response via toString, independent of what setResult stored.
      String res = node.getRet().toString();
      File f = ITKODialog.getAFile(ModuleLegacy.resources.get("gui.vjdbc.savejdbcres", new String[0]), true, this, true);
      if (f == null) return;
      lastDir = f.getAbsolutePath();
      StreamHelp.writeFileOfString(lastDir, res);
    } catch (Exception ex) {
      LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("gui.vjdbc.jdbcressettitleMsg", new String[0]),
          ModuleLegacy.resources.get("gui.vjdbc.badsave", new String[0])+ " "+ex.toString(), ex);
    }
  }
  
  
  private String[] doValue4ValueDialog(Component owner ,String[] cols, JTable t, int row) {
	  String[] values = new String[4];
	    JComboBox search = new JComboBox(cols);
	    JComboBox getCol = new JComboBox(cols);
	    JTextField prop = new JTextField();
	    JPanel propHold = new JPanel(new BorderLayout(0,0));
	    propHold.add(prop, BorderLayout.NORTH);

	    // Three parallel one-column grids of three rows each: labels, inputs and spacer labels, so
	    // row n of each grid lines up.
	    JPanel pa = new JPanel(new GridLayout(3,1,0,0));
	    JPanel pb = new JPanel(new GridLayout(3,1,0,0));
	    JPanel pc = new JPanel(new GridLayout(3,1,0,0));
	    
	    pa.add(new JLabel("    "+ResultSetFindValueGetValueFilter.COL_PARAM_DESC+" ", JLabel.LEFT));
	    pb.add(search);
	    pc.add(new JLabel("      ", JLabel.LEFT));
	    
	    pa.add(new JLabel("    "+ResultSetFindValueGetValueFilter.GETCOL_PARAM_DESC+" ", JLabel.LEFT));
	    pb.add(getCol);
	    pc.add(new JLabel("      ", JLabel.LEFT));
	    
	    pa.add(new JLabel("    "+ModuleLegacy.resources.get("rset.findvgetvfilter.enterpropkey", new String[0])+" ", JLabel.LEFT));
	    pb.add(propHold);
	    pc.add(new JLabel("      ", JLabel.LEFT));
	    
	    
	    boolean process = LisaGuiPanel.makeSimpleDialog(owner, ModuleLegacy.resources.get("rset.findvgetvfilter.titleMsg", new String[0]),
	        pa, pb, pc, true);
  	   
	    if (process) {
	        String p = prop.getText();
	        // An empty key field triggers one more prompt; that prompt can return null, which the
	        // caller treats as cancel.
	        if (StrUtil.isEmpty(p)) p = LisaGuiPanel.getTextField(this, ModuleLegacy.resources.get("rset.findvgetvfilter.titleMsg", new String[0]), ModuleLegacy.resources.get("rset.findvgetvfilter.enterpropkey", new String[0]));
	        values[0] = (String)search.getSelectedItem();
	        values[1] = (String)getCol.getSelectedItem();
	        // Looks up the view column whose identifier matches the chosen search column, then
	        // reads that cell in the selected row as the expression.
	        values[2] = (String)t.getValueAt(row,t.getColumnModel().getColumnIndex(search.getSelectedItem()));
	        values[3] = p;
	        return values;
	      }else return null;
}
  

  
}
