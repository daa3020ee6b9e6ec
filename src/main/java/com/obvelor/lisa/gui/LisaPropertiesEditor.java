/*
 * Edits a properties file in a Swing panel. The constructor reads the file text from disk into
 * lastSave, builds an editable XML editor with a title bar and a status label, then shows that
 * text. The static current slot tracks the one live editor, and closePanel clears it. Menu actions
 * call save, revert and closePanel. Save and revert both re-read the file afterwards, so lastSave
 * stays the baseline that hasChanged compares the editor against. Save As first lets the user pick
 * a new path, which later saves, reverts and menu labels then use.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LisaPropertiesEditor
  extends LisaGuiPanel
{
  private static final long serialVersionUID = 0L;
  protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.LisaPropertiesEditor");
  private static String title = ModuleLegacy.resources.get("lpe.title", new String[0]);
  private NetBeansEditorPanel editor;
  private JLabel fileSavedAs;
  private String path;
  /**
   * File text as last read from disk: the baseline for hasChanged and the text that display and
   * revert put into the editor.
   */
  private String lastSave;
  private static final String saveHelp = ModuleLegacy.resources.get("lpe.savehelp", new String[0]);
  
  /**
   * Builds the panel only when no editor is current, so a second instance made while one is open
   * stays empty and is not registered. A load failure is logged and leaves current unset.
   */
  public LisaPropertiesEditor()
  {
    try
    {
      if (current == null)
      {
        getLisaProps();
        setup();
        display();
        requestFocus();
        current = this;
      }
    }
    catch (Exception ex)
    {
      cat.fatal(ModuleLegacy.resources.get("gui.lisapropsed.loadprob", new String[0]), ex);
    }
  }
  
  /**
   * Set by the constructor once loading succeeds and cleared by closePanel, so
   * getCurrentLisaPropertiesEditor returns null while no editor is open.
   */
  private static LisaPropertiesEditor current = null;
  
  public static LisaPropertiesEditor getCurrentLisaPropertiesEditor()
  {
    return current;
  }
  
  public String getAppName()
  {
    return title;
  }
  
  public String getContextHelpPage()
  {
    return ModuleLegacy.resources.get("gui.help.props.editor.page", new String[0]);
  }
  
  public String getHelpString()
  {
    return ModuleLegacy.resources.get("gui.help.props.editor", new String[0]);
  }
  
  /**
   * Save and Close labels get the current path appended when one is known. Open stays disabled
   * here.
   */
  public void setupFileMenu(JMenuItem open, JMenuItem save, JMenuItem saveAs, JMenuItem close, JMenuItem closeAll)
  {
    open.setEnabled(false);
    String saveMsg = ModuleLegacy.resources.get("lpe.menu.save", new String[0]);
    if (this.path != null) {
      saveMsg = saveMsg + this.path;
    }
    save.setText(saveMsg);
    save.setEnabled(true);
    save.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        LisaPropertiesEditor.this.save(false);
      }
    });
    saveAs.setEnabled(true);
    saveAs.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        LisaPropertiesEditor.this.save(true);
      }
    });
    close.setEnabled(true);
    String closeMsg = ModuleLegacy.resources.get("lpe.menu.close", new String[0]);
    if (this.path != null) {
      closeMsg = closeMsg + this.path;
    }
    close.setText(closeMsg);
    close.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        LisaPropertiesEditor.this.closePanel(false);
      }
    });
    closeAll.setEnabled(true);
  }
  
  public void add2CommandsMenu(JMenu commandsMenu)
  {
    JMenuItem mi = new JMenuItem(ModuleLegacy.resources.get("lpe.menu.revert", new String[0]));
    mi.setEnabled(true);
    commandsMenu.add(mi);
    mi.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        LisaPropertiesEditor.this.revert();
      }
    });
  }
  
  private void setup()
  {
    setLayout(new BorderLayout());
    setBorder(new EtchedBorder());
    
    JPanel tp = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("lmp.propseditor.tab", new String[0]));
    add(tp, "North");
    
    JPanel holder = new JPanel(new BorderLayout());
    this.editor = new NetBeansEditorPanel(EditorType.XML);
    this.editor.setEditable(true);
    holder.add(this.editor, "Center");
    add(holder, "Center");
    
    JPanel bt = new JPanel(new BorderLayout());
    bt.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
    this.fileSavedAs = new JLabel("");
    bt.add(this.fileSavedAs, "Center");
    add(bt, "South");
    
    String f = ModuleLegacy.resources.get("gui.lisapropsed.na", new String[0]);
    this.fileSavedAs.setText(ModuleLegacy.resources.get("lpe.savedas.appened", new String[] { f }));
  }
  
  /**
   * Defaults the path to lisa.properties under the home directory only when none is set, so after
   * Save As this re-reads the chosen file instead. Errors are logged and rethrown to the caller.
   */
  private void getLisaProps()
    throws Exception
  {
    try
    {
      if (this.path == null) {
        this.path = Environment.getLisaHomeFile("lisa.properties");
      }
      this.lastSave = StreamHelp.readFileIntoString(this.path);
    }
    catch (Exception ex)
    {
      cat.error(ModuleLegacy.resources.get("gui.lisapropsed.loadprob", new String[0]), ex);
      throw ex;
    }
  }
  
  /**
   * Discards edits by reloading the file at the current path and moving the caret to the start. A
   * failure is only logged, and the editor keeps its text.
   */
  private void revert()
  {
    try
    {
      getLisaProps();
      this.editor.setText(this.lastSave);
      this.editor.setCaretPosition(0);
      this.fileSavedAs.setText(ModuleLegacy.resources.get("lpe.savedas.appened", new String[] { this.path }));
      
      cat.info(ModuleLegacy.resources.get("gui.lisapropsed.reverted", new String[0]));
    }
    catch (Exception e)
    {
      cat.error(ModuleLegacy.resources.get("gui.lisapropsed.revertprob", new String[0]), e);
    }
  }
  
  /**
   * Runs from the constructor after setup, which must come first so that editor exists.
   */
  private void display()
  {
    if (hasChanged()) {
      this.editor.setText(this.lastSave);
    }
    this.editor.setCaretPosition(0);
  }
  
  private String isEditorValid()
  {
    return null;
  }
  
  /**
   * With as true the user picks a path first, and cancelling returns false without writing. After
   * writing, the file is read back so lastSave matches the saved text and hasChanged turns false.
   * Errors are logged when no manager is set and shown in a dialog otherwise; both cases return
   * false.
   */
  public boolean save(boolean as)
  {
    String msg = isEditorValid();
    if (msg != null)
    {
      msg = msg + "  " + ModuleLegacy.resources.get("lpe.saveanyway.ask", new String[0]);
      if (!LisaGuiPanel.askYesNo(this, title, msg)) {
        return false;
      }
    }
    try
    {
      if ((as) && (!getDocFile(ModuleLegacy.resources.get("lpe.saveDocDialog.title", new String[0]), saveHelp, false))) {
        return false;
      }
      writeFile();
      getLisaProps();
      this.fileSavedAs.setText(ModuleLegacy.resources.get("lpe.savedas.appened", new String[] { this.path }));
      cat.info(ModuleLegacy.resources.get("gui.lisapropsed.saved2", new String[0]) + " " + this.path);
      return true;
    }
    catch (Exception ex)
    {
      msg = ModuleLegacy.resources.get("lpe.saveprob.errorex", new String[0]) + " " + ex.getMessage();
      if (manager == null) {
        cat.error(msg, ex);
      } else {
        LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("lpe.title", new String[0]), msg);
      }
    }
    return false;
  }
  
  /**
   * The dialog is pre-filled with the current path. The path changes only when the user confirms a
   * non-empty name; an empty entry shows an error and keeps the old path.
   */
  public boolean getDocFile(String title, String help, boolean open)
  {
    String tempFile = null;
    OpenDocumentDialog dlg = new OpenDocumentDialog(LisaFrame.getMe(), title, new String[] { ModuleLegacy.resources.get("lpe.lisapropsdocprompt.l", new String[0]) }, new String[] { this.path }, true, help, open);
    SwingMisc.showDialogBox(dlg);
    if (!dlg.isOkToContinue()) {
      return false;
    }
    String[] files = dlg.getFileLocations();
    tempFile = files[0];
    if ((tempFile == null) || (tempFile.length() == 0))
    {
      LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("lpe.title", new String[0]), ModuleLegacy.resources.get("lpe.musthavename.error", new String[0]));
      
      return false;
    }
    this.path = tempFile;
    return true;
  }
  
  /**
   * Leading and trailing whitespace is ignored on both sides, so adding only trailing blank lines
   * is not a change. A null lastSave always counts as changed.
   */
  public boolean hasChanged()
  {
    String newDoc = this.editor.getText();
    String oldDoc = this.lastSave;
    newDoc = newDoc.trim();
    if (oldDoc != null) {
      oldDoc = oldDoc.trim();
    }
    return !newDoc.equals(oldDoc);
  }
  
  /**
   * Returns false to keep the panel open. With mustClose set, dismissing the dialog still closes
   * the panel, while a failed save keeps it open either way.
   */
  public boolean closePanel(boolean mustClose)
  {
    if (hasChanged()) {
      // Yes/No/Cancel is offered, or only Yes/No when closing is forced; No falls through and
      // discards edits.
      switch (JOptionPane.showConfirmDialog(this, ModuleLegacy.resources.get("lpe.savechanges.askync", new String[0]), title, !mustClose ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION))
      {
      case JOptionPane.YES_OPTION: 
        if (!save(false)) {
          return false;
        }
        break;
      case JOptionPane.CLOSED_OPTION: 
        if (mustClose) {
          break;
        }
        return false;
      case JOptionPane.CANCEL_OPTION: 
        return false;
      }
    }
    // Clearing current lets a later constructor call build a fresh editor.
    current = null;
    destroy();
    return true;
  }
  
  private void writeFile()
    throws Exception
  {
    StreamHelp.writeFileOfString(this.path, this.editor.getText());
  }
}
