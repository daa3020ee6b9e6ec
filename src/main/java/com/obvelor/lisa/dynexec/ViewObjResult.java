package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.gui.ViewResultsPanel;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * This class is suitable for use as a viewResult for a DynExec object.
 */
public class ViewObjResult extends ViewResultsPanel {

  private ViewResultMasterPanel mp = null;
  private DynObject d = null;
  private DynObjectEditorBase dee = null;
  private Component header = null;
  private Component integratorPane;

  public static void doDialog(Component owner, TestCaseInfo tc, TestNodeInfo node, boolean modal) {
    
    // Dialog size is 640 by 480; the preferred size set on the content pane below does not resize
    // it.
    final JDialog dlg = ITKODialog.makeDialog(owner);
    dlg.setSize(640, 480);
    dlg.setTitle(ModuleLegacy.resources.get("dynexec.viewobjres.title"));
    
    JPanel p = new JPanel(new BorderLayout());
    ViewResultMasterPanel mp = new ViewResultMasterPanel(false, true);
    mp.setNodeInfo(tc, node);
    
    p.add(mp, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton ok =
      new JButton(ModuleLegacy.resources.get("dynexec.viewobjres.closeB"));
    buttons.add(ok);
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dlg.dispose();
      }      
    });
    p.add(buttons, BorderLayout.SOUTH);
    dlg.setContentPane(p);
    p.setPreferredSize(new Dimension(400, 200));
    // Enter and Escape both press the close button.
    ITKODialog.assignEnterEscButtons(p, ok, ok);
    
    SwingMisc.showDialogBox(dlg, modal);
  }
  
  /**
   * Construct an object results viewer
   * @param mp parent view setup panel
   */
  public ViewObjResult(ViewResultMasterPanel mp) {
    super(mp);
    this.mp = mp;
    setup();
  }

  /**
   * Initial setup of display before actual value of object is known
   */
  protected void setup() {
    setLayout(new BorderLayout());
    header = makeHeader();
    integratorPane = makeIntegratorPanel();
  }

  /**
   * This is the magic point where we turn the object back into a DynObject and build the editor
   * @param o the object that should actually be a DynObject() given the way LISA works now.    
   */
  public void setResult(Object o) {
    // A non-DynObject is wrapped; a null result fails here on getClass.
    if (o instanceof DynObject)
      this.d = (DynObject)o;
    else
      d = DynObject.makeDynObjectFrom(o.getClass(), o, mp.getNode(), this);
    // The editor is only built here; display must be called to show it.
    dee = d.getSwingEditor(false);
    dee.setObject(mp.getNode(), d);
  }

  /**
   * Make a modest info header area
   * @return made JComponent
   */
  private Component makeHeader() {
    JPanel p = new JPanel(new BorderLayout());
    p.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("dynexec.viewobjres.infohdrT")));
    JLabel l = new JLabel(ModuleLegacy.resources.get("dynexec.viewobjres.mayexecL"));
    p.add(l, BorderLayout.CENTER);
    return p;
  }
  

  /**
   * Display the editor (and maybe integrator panel) associated with this editor
   */
  public void display() {
    // Before setResult has run there is no editor, so a placeholder is shown.
    if (dee == null)
      showNothingDoing(this);
    else {
      // Clears earlier content so repeated calls do not stack components.
      removeAll();
      add(header, BorderLayout.NORTH);
      // always add an integrator editor panel if we don't have one already
      boolean show = updateIntegratorPanel(integratorPane);
      // no integration anymore
      show = false;
      if (show) { 
        JTabbedPane tabs = new JTabbedPane(SwingConstants.BOTTOM);
        
        tabs.addTab(ModuleCore.resources.get("autogen.dynexec.ViewObjResult.str.0"), dee);
        tabs.addTab(ModuleLegacy.resources.get("pathf.title"), integratorPane); 
        add(tabs, BorderLayout.CENTER);        
      }
      else
        add(dee, BorderLayout.CENTER);      
      SwingMisc.repaintContainer(this);
    }
  }
  
    
}
