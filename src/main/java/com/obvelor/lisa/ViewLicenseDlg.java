/*
 * Dialog that shows the JVM system properties in a read-only, key-sorted table on a single tab,
 * with a memory status row and a close button below it. showLicenseDlg builds it against the main
 * frame and hands it to SwingMisc for display. The constructor runs setup, which assembles the
 * content pane and calls getPropsPanel to fill the table.
 */
package com.obvelor.lisa;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.MemoryStatusPanel;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.NonHTMLTableCellRenderer;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class ViewLicenseDlg extends JDialog {
  public static void showLicenseDlg() {
    ViewLicenseDlg dlg = new ViewLicenseDlg(LisaFrame.getMe());
    SwingMisc.showDialogBox(LisaFrame.getMe(), dlg, false);
  }

  /**
   * Holds the table panel built by getPropsPanel; it is reassigned each time that method runs.
   */
  private ParametersJTablePanel panel = null;

  /**
   * Constr.
   *
   * @param owner owner
   */
  public ViewLicenseDlg(Frame owner) {
    super(owner, ModuleLegacy.resources.get("gui.vlicdlg.title", new String[0]));
    setup();
  }

  private void setup() {
    JPanel p = new JPanel(new BorderLayout());

    JTabbedPane jt = new JTabbedPane();
    jt.add(ModuleLegacy.resources.get("gui.vlicdlg.sysprops", new String[0]), getPropsPanel());
    p.add(jt, BorderLayout.CENTER);

    JPanel bottom = new JPanel(new BorderLayout(10, 10));
    // Empty left and right insets of 40 pixels keep the memory row and the button away from the
    // dialog edges.
    bottom.setBorder(BorderFactory.createEmptyBorder(0, 40, 0, 40));

    GridPanel gp = new GridPanel();
    gp.add(ModuleLegacy.resources.get("memorystatus.key.label", new String[0]), MemoryStatusPanel.getInstance());
    bottom.add(gp.getPanel(), BorderLayout.NORTH);

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
    JButton b = new JButton(ModuleLegacy.resources.get("gui.vlicdlg.closeB", new String[0]));
    b.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ViewLicenseDlg.this.dispose();
      }
    });
    buttons.add(b);
    bottom.add(buttons, BorderLayout.SOUTH);

    p.add(bottom, BorderLayout.SOUTH);

    setContentPane(p);

    // The close button serves as both the Enter and the Escape button, so either key disposes the
    // dialog.
    ITKODialog.assignEnterEscButtons(p, b, b);

    SwingMisc.repaintContainer(this);
  }

  /**
   * Copies every entry of System.getProperties into a ParameterList when the dialog is built, so
   * later property changes do not appear, and sorts the entries by key. The table is made
   * read-only, and URL encoding and decoding are turned off so values appear as stored. The column
   * named by the resource lookup gets the non-HTML renderer, and the rows get stripes.
   */
  private JPanel getPropsPanel() {
    Properties props = System.getProperties();
    ParameterList pl = new ParameterList();
    Enumeration e = props.keys();
    Parameter pm = null;
    String k = null;
    String v = null;
    while (e.hasMoreElements()) {
      k = (String)e.nextElement();
      v = (String)props.getProperty(k);
      pm = new Parameter(k, v);
      pl.addParameter(pm);
    }
    pl.sortOnKeys();
    panel = new ParametersJTablePanel(pl, false);
    panel.getTableModel().setEditable(false);
    panel.getTableModel().setUrlEncodeDecode(false);
    ArrayList cols = new ArrayList();
    cols.add(ModuleCore.resources.get("autogen.util.license.License.str.30", new String[0]));
    NonHTMLTableCellRenderer.installInTable(panel.getTable(), cols);
    StripedTableCellRenderer.installInTable(panel.getTable());
    JPanel p = new JPanel(new BorderLayout());
    JScrollPane jsp = new JScrollPane(panel.getTable());
    p.add(jsp, BorderLayout.CENTER);
    return p;
  }

}
