/*
 * Swing panel for editing an ordered list of HTTP header name/value pairs held in a ParameterList.
 * setup builds a ParametersTableModel over the list and a table whose name column is edited
 * through an editable combo box of known header names. It also builds add, delete, move-up and
 * move-down buttons; each button action changes the model and then calls updateButtons to set
 * which buttons are enabled for the new row count and selection. Choosing Authorization as the
 * name on a row whose value is still unset opens a credentials dialog and fills in a Basic value.
 * display and save move the list to and from an AbstractCustomHTTPHeaderInfo.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.ParametersTableModel;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HTTPHeadersPanel extends JPanel {
  private static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.HTTPHeadersPanel");

  /**
   * Header names offered in the name-column combo box, read from the lisa.gui.http.fieldNames
   * property, with a default of four names joined by '&'.
   */
  public static final ParameterList headerFieldsPL = new ParameterList(Environment.lisaProps.getProperty("lisa.gui.http.fieldNames", "Accept&Accept-Language&User-Agent&Connection"));
  public  static final String[] headerFields;
  @NonNls
  public static final String authHeader = "Authorization";

  static {
    // Authorization is added in code rather than taken from the property, so it is offered
    // whatever the property holds; headerFields is built afterwards so that the array includes it.
    headerFieldsPL.addParameter(new Parameter(authHeader));
    headerFields = headerFieldsPL.getKeyArray();
  }

  /**
   * The list the table edits; save hands this same object to the header info, and setHeaders keeps
   * it and the model pointing at one list.
   */
  ParameterList fields;
  /**
   * Title for the title panel and the credentials dialog; null gives an empty title panel.
   */
  String tit;
  JScrollPane jsp;
  ParametersTableModel pm;
  /**
   * Editable combo box used as the key column's cell editor; its action events drive
   * newTypeSelected.
   */
  JComboBox cb;
  JTable jt;
  JPanel buttons;
  JButton add, del, up, down;

  /**
   * Placeholder value given to new rows; newTypeSelected treats it the same as an empty value.
   */
  @NonNls
  public static final String HEADERVALUE = "HeaderValue";
  /**
   * Placeholder key given to new rows until a real header name is chosen or typed.
   */
  @NonNls
  public static final String HEADERFIELD = "FieldName";

  public HTTPHeadersPanel(String tit) {
    this.tit = tit;
    fields = new ParameterList();
    setup();
  }

  public HTTPHeadersPanel(String tit, ParameterList fields) {
    this.tit = tit;
    this.fields = fields;
    setup();
  }

  /**
   * Points both this panel and the table model at the given list, so later edits and save use that
   * list.
   */
  public void setHeaders(ParameterList fields) {
    this.fields = fields;
    pm.setParameters(fields);
  }

  private void setup() {
    // top
    JPanel titlePanel = ClientUtils.getTitlePanel(tit != null ? tit : "");

    // the table
    pm = new ParametersTableModel(fields);
    pm.setTrimKeys(true);
    pm.setNewKeyValueDefaults(HEADERFIELD, HEADERVALUE);
    jt = new ITKOJTable(pm);
    // Standard JTable client property: an edit in progress is stopped and committed when the table
    // loses focus, so clicking a button does not drop typed text.
    jt.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    StripedTableCellRenderer.installInTable(jt);
    jt.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent event) {
        // Reacts only to this table's own selection model and skips events without a valid first
        // index.
        if (event.getSource() != jt.getSelectionModel() || event.getFirstIndex() < 0) {
          return;
        }
        updateButtons();
      }
    });
    cb = new JComboBox(headerFields);
    cb.setEditable(true);
    cb.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        newTypeSelected();
      }
    });
    // The key column edits through the combo box, so a header name can be picked from headerFields
    // or typed freely.
    TableColumn c = jt.getColumnModel().getColumn(pm.getKeyColId());
    c.setCellEditor(new DefaultCellEditor(cb));
    jsp = new JScrollPane(jt);

    // buttons
    buttons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
    add = ButtonManager.makeIconButton(ModuleLegacy.resources.get("editor.httphdrp.add"), ModuleLegacy.resources.getIcon("icon.plus-light"), new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        pm.addRow(jt, null);
        updateButtons();
      }
    });
    del = ButtonManager.makeIconButton(ModuleLegacy.resources.get("editor.httphdrp.del"), ModuleLegacy.resources.getIcon("icon.trash"), new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        pm.delRow(jt);
        updateButtons();
      }
    });
    // Buttons start out enabled, and updateButtons has not run yet, so an empty list turns off
    // delete, up and down here.
    if (pm.getRowCount() == 0) {
      del.setEnabled(false);
    }
    up = ButtonManager.makeIconButton(ModuleLegacy.resources.get("editor.httphdrp.up"), ModuleLegacy.resources.getIcon("icon.move-up"), new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        pm.moveRowUp(jt);
        updateButtons();
      }
    });
    if (pm.getRowCount() == 0) {
      up.setEnabled(false);
    }
    down = ButtonManager.makeIconButton(ModuleLegacy.resources.get("editor.httphdrp.down"), ModuleLegacy.resources.getIcon("icon.move-down"), new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        pm.moveRowDown(jt);
        updateButtons();
      }
    });
    if (pm.getRowCount() == 0) {
      down.setEnabled(false);
    }
    buttons.add(add);
    buttons.add(up);
    buttons.add(down);
    buttons.add(del);

    setLayout(new BorderLayout());
    add(titlePanel, BorderLayout.NORTH);
    add(jsp, BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);
  }

  /**
   * Sets enablement from row count and selection. With 0 rows only add stays usable; with 1 row
   * only delete is on; otherwise delete is on and up/down follow the selection. Example with 3
   * rows: row 0 selected gives up off and down on, row 2 gives up on and down off, row 1 gives
   * both on.
   */
  private void updateButtons() {
    int count = jt.getRowCount();
    switch (count) {
      case 0: {
        up.setEnabled(false);
        down.setEnabled(false);
        del.setEnabled(false);
        break;
      }
      case 1: {
        up.setEnabled(false);
        down.setEnabled(false);
        del.setEnabled(true);
        break;
      }
      default: {
        del.setEnabled(true);
        int selectedRow = jt.getSelectedRow();
        if (selectedRow == 0) {
          up.setEnabled(false);
          down.setEnabled(true);
        } else if (selectedRow + 1 == jt.getRowCount()) {
          up.setEnabled(true);
          down.setEnabled(false);
        } else {
          up.setEnabled(true);
          down.setEnabled(true);
        }
      }
    }
  }

  /* ------------------------------------------------------------------------------------------------------------------------- */
  /* public methods */
  /* ------------------------------------------------------------------------------------------------------------------------- */

  /**
   * Retrieve the data from the HeaderInfo object. This
   * should sync the panel to the header info.
   * 
   * @param headerInfo
   * Header info to sync with.
   */
  public void display(AbstractCustomHTTPHeaderInfo headerInfo) {
    setHeaders(headerInfo.getHeaders());
  }

  /**
   * Write back the headers.
   * 
   * @param headerInfo
   * Header info to sync with.
   */
  public void save(AbstractCustomHTTPHeaderInfo headerInfo) {
    // Hands back the list set by the constructor or by the last setHeaders or display call.
    headerInfo.setHeaders(fields);
  }

  /**
   * Get a handle to the add button, so you can do what
   * you want with it.
   * 
   * @return A handle to the add button.
   */
  public JButton getAddButton() {
    return (add);
  }

  /**
   * Get a handle to the delete button, so you can do
   * what you want with it.
   * 
   * @return A handle to the delete button.
   */
  public JButton getDelButton() {
    return (del);
  }

  /**
   * Get a handle to the up button, so you can do what
   * you want with it.
   * 
   * @return A handle to the up button.
   */
  public JButton getUpButton() {
    return (up);
  }

  /**
   * Get a handle to the down button, so you can do
   * what you want with it.
   * 
   * @return A handle to the down button.
   */
  public JButton getDownButton() {
    return (down);
  }

  /**
   * Simple accessor.
   * 
   * @return JPanel containing the row/modifier
   * buttons.
   */
  public JPanel getButtonPanel() {
    return (buttons);
  }

  /**
   * Simple accessor.
   * 
   * @return JScrollPane the table sits on.
   */
  public JScrollPane getTablePane() {
    return (jsp);
  }

  /**
   * Simple accessor.
   * 
   * @return JTable used in this panel.
   */
  public JTable getTable() {
    return (jt);
  }

  /**
   * Simple accessor.
   * 
   * @return ParametersTableModel driving the JTable.
   */
  public ParametersTableModel getTableModel() {
    return (pm);
  }

  /* ------------------------------------------------------------------------------------------------------------------------- */
  /* private methods */
  /* ------------------------------------------------------------------------------------------------------------------------- */
  private void newTypeSelected() {
    cat.debug("newTypeSelected()");
    // Runs on combo box actions; the row being edited comes from the model, and with no current
    // row there is nothing to do.
    Parameter p = pm.getCurrentTerm(jt);
    if (p == null) {
      cat.debug("Don't have a current item.");
      return;
    }
    String sel = p.getKey();
    if (sel != null && sel.equals(authHeader)) {
      // special case for auth
      String cv = p.getValue();
      // Only an unset value (null, empty or the HEADERVALUE placeholder) opens the dialog, so an
      // existing credential is not overwritten.
      if (cv == null || cv.length() == 0 || cv.equals(HEADERVALUE)) {
        BasicAuthDialog dlg = new BasicAuthDialog(LisaFrame.getMe(), tit);
        SwingMisc.showDialogBox(dlg);
        if (!dlg.isOkToContinue()) {
          return;
        }
        // Builds an HTTP Basic credential: uid and pwd are joined by ':' and Base64-encoded using
        // the platform default charset. Example: uid "u" and pwd "p" give "u:p", bytes 75 3A 70,
        // encoded as "dTpw", so the value becomes "Basic dTpw".
        String BASIC = "Basic ";
        String s = dlg.getUID() + ":" + dlg.getPWD();
        s = new String(Base64.encodeBase64(s.getBytes()));
        String all = BASIC + s;
        // The current row is looked up again after the modal dialog closes rather than reusing p.
        p = pm.getCurrentTerm(jt);
        if (p == null) {
          // you should never get here...
          cat.error(ModuleLegacy.resources.get("editor.httphdrp.badfindparam"));
          return;
        }
        p.setValue(all);
        // Makes the table show the value just set on the Parameter.
        pm.refresh();
      }
    }
  }

  /* ------------------------------------------------------------------------------------------------------------------------- */
  /* main */
  /* ------------------------------------------------------------------------------------------------------------------------- */

  @NonNls
public static void main(String args[]) {
    // Manual test harness: shows the panel over a two-entry list, plus a button that displays the
    // list's toString so you can check that table edits reach the list.
    JFrame f = new JFrame("ParametersTableModel tester");
    f.setSize(300, 200);
    ParameterList fields = new ParameterList("thiskey=thisdata&thatkey=thatdata");
    f.getContentPane().add(new HTTPHeadersPanel("http headers", fields), BorderLayout.CENTER);

    JButton str = new JButton("toString");
    str.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JOptionPane.showMessageDialog(f, fields.toString());
      }
    });
    f.getContentPane().add(str, BorderLayout.SOUTH);

    f.setVisible(true);
  }
}
