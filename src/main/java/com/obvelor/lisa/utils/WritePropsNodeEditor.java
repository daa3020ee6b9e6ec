/*
 * Swing editor for a step that writes key/value properties to a file, with its file name, charset,
 * byte-order-mark flag, delimiter and line ending. The controls are built once, on the first
 * display call, which then copies the step's fields into them; save copies them back and
 * isEditorValid checks them first. Properties are shown transposed: each parameter is one column,
 * row 0 holds its key and row 1 its value, and RowHeader paints the two row labels beside them.
 * Choosing a charset calls crossVerify, which allows the BOM checkbox only for charsets with a
 * known BOM.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.editor.CEProperty;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.CharsetComboBox;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WritePropsNodeEditor extends CustomEditor {
  @NonNls
  public static final String CLASS = "com.obvelor.lisa.utils.WritePropsNodeEditor";
  protected static Log cat = LogFactory.getLog(CLASS);

  public static final String NAME = WritePropsNodeController.NAME;

  // our test node controller
  private WritePropsNodeController controller;

  /**
   * Stays null until setup runs, so display uses it to tell whether the controls have been built
   * yet.
   */
  private PrefillCombo fileTF;
  private CharsetComboBox encoding;
  private JCheckBox includeBOM;
  private JTextField delimiter;
  private JComboBox<WritePropsNode.LineEnd> lineEnd;
  /**
   * One instance serves as the inner table's model, the BrandedTable's model and its button
   * handler, so add, delete and move buttons edit the same list the table shows.
   */
  private ParametersModel parameters;

  private void setup() {
    // The controller must be set before createTable runs, because the cell editors there are built
    // from its test case info.
    controller = (WritePropsNodeController) getController().getTestNode();
    fileTF = new PrefillCombo(ClientUtils.FW_LARGE, getClass().getName() + ".file", null, null, LisaPrefs.getLisaPrefsObj(), false, this);
    encoding = new CharsetComboBox(false, StreamHelp.PREFERRED_INVERSE_BOMS);
    includeBOM = new JCheckBox(ModuleCore.resources.get("step.WritePropsNode.include.bom"));
    delimiter = new JTextField(1);
    lineEnd = new JComboBox<>(WritePropsNode.LineEnd.values());
    // The model must exist before createTable, which builds the table on it.
    parameters = new ParametersModel();

    includeBOM.setToolTipText(ModuleCore.resources.get("step.WritePropsNode.include.bom.tip"));
    ITKOJTable inner = createTable();
    BrandedTable outer = new BrandedTable(parameters, parameters, false, ModuleCore.resources.get("autogen.utils.WritePropsNodeEditor.str.1"), true);
    outer.setTable(inner);
    // Column-centric because each parameter is a column rather than a row.
    outer.setColumnCentric(true);
    outer.render(true);
    outer.getButtonPanel().removeFind();
    // Must come after setTable and render: the RowHeader constructor casts the table's grandparent
    // to JScrollPane, which only holds once the table has been placed in the scroll pane.
    new RowHeader(inner);
    
    JButton dotDotDot = new JButton("...");
    dotDotDot.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        doDotDotDot();
      }
    });

    setLayout(new ExpressionLayout("WritePropsNodeEditor"));
    add("fileLabel", new LisaLabel(ModuleCore.resources.get("autogen.utils.WritePropsNodeEditor.str.2")));
    add("fileName", fileTF.getComponent());
    add("dotDotDot", dotDotDot);
    add("encLabel", new LisaLabel(ModuleCore.resources.get("step.WritePropsNode.encoding")));
    add("encoding", encoding);
    add("includeBOM", includeBOM);
    add("delimLabel", new LisaLabel(ModuleCore.resources.get("step.WritePropsNode.delimiter")));
    add("delimiter", delimiter);
    add("lineEndLabel", new LisaLabel(ModuleCore.resources.get("step.WritePropsNode.line.end")));
    add("lineEnd", lineEnd);
    add("properties", outer);

    // Fires on every charset change so the BOM checkbox follows the chosen encoding.
    encoding.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        crossVerify();
      }
    });
  }

  /**
   * Row 0 is drawn with the standard header renderer and edited with headerEditor; every row-1
   * cell uses valueEditor, so keys look like column headings.
   */
  private ITKOJTable createTable() {
    final TableCellRenderer headerRenderer = new JTableHeader().getDefaultRenderer();
    final TableCellEditor headerEditor = CEProperty.createTableCellEditor(controller.getTestCaseInfo(), false, true, false);
    final TableCellEditor valueEditor = CEProperty.createTableCellEditor(controller.getTestCaseInfo(), true, true, false);

    ITKOJTable table = new ITKOJTable(parameters) {
      public void tableChanged(TableModelEvent event) {
        super.tableChanged(event);
        // A structure change from the model arrives as an UPDATE for all columns and resizes every
        // column; a single-cell update from setValueAt resizes only that column.
        switch (event.getType()) {
          case TableModelEvent.UPDATE:
            ITKOJTable me = this;
            if (event.getColumn() == TableModelEvent.ALL_COLUMNS) {
              SwingMisc.autoResize(me, true);
            } else {
              SwingMisc.resizeTableColumnWidth(me, event.getColumn(), true, true);
            }
        }
      }

      public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        // Key cells skip the default renderer so they look like header cells, still showing their
        // selected and focused state.
        if (row == 0) {
          Object value = getValueAt(row, column);
          boolean focused = hasFocus();
          boolean selected = isCellSelected(row, column);
          return headerRenderer.getTableCellRendererComponent(this, value, selected, focused, row, column);
        }
        return super.prepareRenderer(renderer, row, column);
      }

      public TableCellRenderer getCellRenderer(int row, int column) {
        return row == 0 ? headerRenderer : super.getCellRenderer(row, column);
      }

      public TableCellEditor getCellEditor(int row, int column) {
        return row == 0 ? headerEditor : valueEditor;
      }
    };

    // No real header is needed because the keys sit in row 0; only column selection is allowed
    // because the delete and move actions act on selected columns.
    table.setTableHeader(null);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    table.setRowSelectionAllowed(false);
    table.setColumnSelectionAllowed(true);

    Dimension pref = table.getPreferredScrollableViewportSize();
    // The viewport is three row heights tall, whatever the width.
    pref.height = table.getRowHeight() * 3;
    table.setPreferredScrollableViewportSize(pref);

    return table;
  }

  private void doDotDotDot() {
    String dir = LisaBrowseForStreamButton.browseFilesystem(false, NAME, fileTF.getText(), SimpleFileFilter.allFilesFilter, fileTF.getComponent());
    // A null result leaves the file field unchanged.
    if (dir == null) {
      return;
    }

    fileTF.setText(dir);
  }

  /**
   * Loads every control from the step; crossVerify runs last so a BOM flag loaded from the step is
   * cleared when its encoding has no known BOM.
   */
  public void display() {
    if (fileTF == null) {
      setup();
    }

    WritePropsNode n = controller.getStep();

    fileTF.setText(n.getFile());
    encoding.setSelectedItem(StreamHelp.getCharset(n.getEncoding()));
    includeBOM.setSelected(n.isIncludeBOM());
    delimiter.setText(n.getDelim());
    lineEnd.setSelectedItem(n.getLineEnd());
    parameters.setParameters(n.getProperties());

    crossVerify();
  }

  /**
   * Returns null when the settings are acceptable, else the first message found: empty file name,
   * then no parameter columns, then a step property with an empty value, e.g. a property keyed
   * Host with an empty value yields the message with Host filled in.
   */
  public String isEditorValid() {
    if (StrUtil.isEmpty(fileTF.getText())) { return ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.17"); }

    if (parameters.getColumnCount() < 1) { return ModuleCore.resources.get("autogen.utils.WritePropsNodeEditor.str.3"); }

    WritePropsNode n = controller.getStep();

    ParameterList pl = n.getProperties();
    for (int i = 0; i < pl.size(); i++) {
      Parameter p = pl.get(i);
      if (StrUtil.isEmpty(p.getValue())) { return ModuleCore.resources.get("autogen.utils.WritePropsNodeEditor.str.4", new String[] { p.getKey() }); }
    }

    return null;
  }

  public void save() {
    WritePropsNode n = controller.getStep();
    n.setFile(fileTF.getText());
    // The encoding is stored by charset name and read back in display through
    // StreamHelp.getCharset.
    n.setEncoding(((Charset) encoding.getSelectedItem()).name());
    n.setIncludeBOM(includeBOM.isSelected());
    // The delimiter is trimmed, so " , " is stored as ",".
    n.setDelim(delimiter.getText().trim());
    n.setLineEnd((WritePropsNode.LineEnd) lineEnd.getSelectedItem());
    n.setProperties(parameters.getParameters());
    fileTF.saveCurrentEntry();
  }

  /**
   * The default and auto charsets are mapped by identity to DEFAULT_CHARSET_IMPL before asking
   * whether a BOM is known; without a known BOM the box is unticked and disabled, otherwise it
   * keeps the user's choice and is enabled.
   */
  private void crossVerify() {
    String name = ((Charset) encoding.getSelectedItem()).name();
    Charset charset = StreamHelp.getCharset(name);
    if (StreamHelp.DEFAULT_CHARSET == charset || StreamHelp.AUTO_CHARSET == charset) {
      charset = StreamHelp.DEFAULT_CHARSET_IMPL;
    }
    boolean canBOM = StreamHelp.hasKnownBOM(charset.name());
    includeBOM.setSelected(includeBOM.isSelected() && canBOM);
    includeBOM.setEnabled(canBOM);
  }

  public String toString() {
    return ModuleCore.resources.get("autogen.utils.WritePropsNodeEditor.str.5", new Object[] { controller.getStep() });
  }

  /** VERTICALLY Table Model for the parameters */

  private static final class ParametersModel extends AbstractTableModel implements BrandedTableHandler {
    /**
     * Column index n of the table is element n of this list.
     */
    private List<Parameter> parameters = new ArrayList<Parameter>();

    ParametersModel() {
    }

    /**
     * Builds a new ParameterList holding the same Parameter objects, in column order.
     */
    ParameterList getParameters() {
      ParameterList result = new ParameterList();
      for (Parameter parameter : parameters) {
        result.addParameter(parameter);
      }
      return result;
    }

    void setParameters(ParameterList parameterList) {
      parameters.clear();
      for (Parameter parameter : parameterList) {
        parameters.add(parameter);
      }

      // A structure change makes the JTable rebuild its columns for the new parameter count.
      fireTableStructureChanged();
    }

    // TableModel implementation

    public int getRowCount() {
      // Always two rows: key and value.
      return 2;
    }

    public int getColumnCount() {
      return parameters.size();
    }

    public String getColumnName(int column) {
      // Names stay empty because the table shows no header.
      return "";
    }

    public Class<?> getColumnClass(int column) {
      return String.class;
    }

    public Object getValueAt(int row, int column) {
      Parameter parameter = parameters.get(column);
      switch (row) {
        case 0:
          return parameter.getKey();
        case 1:
          return parameter.getValue();
      }
      return null;
    }

    public boolean isCellEditable(int row, int column) {
      return true;
    }

    /**
     * Null or empty text is ignored, so neither a key nor a value can be blanked from the table
     * and the cell keeps its old text; a successful edit fires a cell update that resizes that
     * column.
     */
    public void setValueAt(Object o, int row, int column) {
      String text = (String) o;
      if (StrUtil.isEmpty(text)) { return; }

      Parameter parameter = parameters.get(column);
      switch (row) {
        case 0:
          parameter.setKey(text);
          break;
        case 1:
          parameter.setValue(text);
          break;
      }

      fireTableCellUpdated(row, column);
    }

    // BrandedTableHandler implementation

    public void addRow(final JTable currentOfTable) {
      // Appends a parameter, which shows up as a new rightmost column.
      parameters.add(new Parameter(createUniqueName(), ModuleCore.resources.get("autogen.util.license.License.str.30")));
      fireTableStructureChanged();
    }

    /**
     * Uses the base name from resources if it is free, otherwise the first free numeric suffix: if
     * base B and B1 both exist, the result is B2.
     */
    private String createUniqueName() {
      String name = ModuleCore.resources.get("autogen.util.license.License.str.29");
      if (hasParameter(name)) {
        int suffix = 1;
        while (hasParameter(name + suffix)) {
          suffix++;
        }
        name = name + suffix;
      }
      return name;
    }

    /**
     * Exact, case-sensitive comparison of keys.
     */
    private boolean hasParameter(final String name) {
      for (Parameter parameter : parameters) {
        if (parameter.getKey().equals(name)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Selected view columns are mapped to model indices and removed from the last selection
     * backwards, so earlier removals don't shift the ones still to do; with columns 1 and 3
     * selected, 3 is removed before 1.
     */
    public void delRow(final JTable currentOfTable) {
      int[] selected = currentOfTable.getSelectedColumns();
      if (selected != null && selected.length > 0) {
        for (int loop = (selected.length - 1); loop >= 0; loop--) {
          int index = currentOfTable.convertColumnIndexToModel(selected[loop]);
          if (index >= 0) {
            parameters.remove(index);
          }
        }
        fireTableStructureChanged();
      }
    }

    public void moveRowUp(final JTable currentOfTable) {
      int selected = currentOfTable.getSelectedColumn();
      // The leftmost column cannot move left; the check uses the view index before it is mapped to
      // the model.
      if (selected > 0) {
        selected = currentOfTable.convertColumnIndexToModel(selected);
        final int next = selected - 1;
        Collections.swap(parameters, selected, next);
        fireTableStructureChanged();

        // The structure change rebuilds the columns, so the selection is set again later on the
        // event thread to keep the moved column selected.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            currentOfTable.setColumnSelectionInterval(next, next);
          }
        });
      }
    }

    public void moveRowDown(final JTable currentOfTable) {
      int selected = currentOfTable.getSelectedColumn();
      // The last column cannot move right, and nothing moves when no column is selected (index
      // -1).
      if (selected >= 0 && selected < parameters.size() - 1) {
        selected = currentOfTable.convertColumnIndexToModel(selected);
        final int next = selected + 1;
        Collections.swap(parameters, selected, next);
        fireTableStructureChanged();

        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            currentOfTable.setColumnSelectionInterval(next, next);
          }
        });
      }
    }

    public void dblClick(JTable onTable, int row, int col) {
      // do nothing - don't care about double clicks
    }
  }

  /** Row header support class. */

  private static final String[] ROW_HEADERS = new String[] {
      ModuleCore.resources.get("step.WritePropsNode.header"),
      ModuleCore.resources.get("step.WritePropsNode.value")
  };

  /**
   * Row header for the scroll pane that draws the labels for the two rows with a header renderer,
   * so they match the key cells.
   */
  private static final class RowHeader extends JComponent {
    private JTable table;
    private TableCellRenderer renderer;

    RowHeader(JTable table) {
      this.table = table;
      ((JScrollPane) table.getParent().getParent()).setRowHeaderView(this);
      renderer = new JTableHeader().getDefaultRenderer();
      // Any model change can alter the table's size, so the header re-lays itself out and
      // repaints.
      table.getModel().addTableModelListener(new TableModelListener() {
        public void tableChanged(TableModelEvent event) {
          revalidate();
          repaint();
        }
      });
    }

    /**
     * As wide as the widest label and as tall as the table's preferred height.
     */
    public Dimension getPreferredSize() {
      int width = 0;
      int height = table.getPreferredSize().height;
      for (String value : ROW_HEADERS) {
        Component stamp = renderer.getTableCellRendererComponent(table, value, false, false, 0, 0);
        width = StrictMath.max(width, stamp.getPreferredSize().width);
      }
      return new Dimension(width, height);
    }

    /**
     * Paints only rows from the first one reaching the clip top down to the lower of the clip
     * bottom and rby, the rows' bottom edge worked out from the table's standard row height.
     */
    protected void paintComponent(Graphics g) {
      Rectangle clip = g.getClipBounds();
      int w = getWidth();
      int rby = table.getRowHeight() * table.getModel().getRowCount();
      int cby = clip.y + clip.height;
      int by = StrictMath.min(cby, rby);
      int row = 0;
      for (int y = 0; y < by;) {
        int rh = table.getRowHeight(row);
        if (y + rh >= clip.y) {
          String text = ROW_HEADERS[row];
          Component stamp = renderer.getTableCellRendererComponent(table, text, false, false, row, 0);
          // Labels get the LisaLabel font and colour and are aligned right, next to the table.
          if (stamp instanceof JLabel) {
            LisaLabel.updateFontAndColor((JLabel) stamp);
            ((JLabel) stamp).setHorizontalAlignment(JLabel.RIGHT);
          }
          // The renderer component is briefly added as a child, sized to the row and painted at
          // that row's y offset; the offset is undone afterwards so later rows start from the top
          // again.
          g.translate(0, y);
          add(stamp);
          stamp.setBounds(0, 0, w, rh);
          stamp.paint(g);
          remove(stamp);
          g.translate(0, -y);
        }
        y += rh;
        row++;
      }

      // clear out stuff below the last row
      if (rby < cby) {
        // The area below the last row is painted with the panel background when the clip reaches
        // past the rows.
        g.setColor(UIManager.getColor("Panel.background"));
        g.fillRect(clip.x, rby, clip.width, clip.height - (cby - rby));
      }
    }
  }
}
