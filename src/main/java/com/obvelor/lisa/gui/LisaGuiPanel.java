/*
 * Serves as the abstract base of the application's editor panels and as a static toolkit of
 * dialogs they share. The manager and main panel live in static fields, so a construction with
 * arguments, or a call to init, changes them for all panels. Dirty tracking runs off the event
 * thread: showing or hiding a panel, and while it is shown each focus-owner or active-window
 * change, queues it on one shared daemon thread that calls setDirtyBit. Error, warning and info
 * messages raised while a processing dialog is active are queued and shown after that dialog's
 * task ends.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.exception.InformativeException;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.AutoRefreshObject;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.Utilities;
import com.obvelor.util.swing.ActionManager;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.OnceShowingCallback;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.UserMessage;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The common panel superclass that all GUI panels should subclass.
 */
@SuppressWarnings({ "serial" })
public abstract class LisaGuiPanel extends JPanel implements com.obvelor.lisa.gui.ContextHelpSupport {

  // ----------------------------- Static State ----------------------------------
  protected static Log       cat     = LogFactory.getLog("com.obvelor.lisa.gui.LisaGuiPanel");
  // Shared by all panels; the last constructor given arguments, or init, decides the value every
  // panel sees.
  protected static LisaUIManager   manager = null;
  protected static LisaMainPanel   master  = null;

  protected static Utilities os        = new Utilities();

  // Read by isDirty; while getObject gives null, isDirty answers true.
  private AutoRefreshObject  dirtyFlag = new AutoRefreshObject(0, new RefreshDirtyFlag(this));
  // One checker for the whole class, so all panels share its single background thread, started
  // when the class is initialized.
  private static final DirtyChecker DIRTY_CHECKER = new DirtyChecker();
  private FocusTracker focusTracker = new FocusTracker();
  // Set only through setDirtyBitTo and read by getDirtyBit; isDirty does not consult it.
  private boolean dirtyBit = false;
  // Makes destroy run its teardown at most once.
  private boolean destroyed = false;
  // Keeps detectFileModification from starting a second reload before the event thread has run the
  // reset queued by the first.
  protected boolean isDetectProcessing = false;
  // File timestamp in milliseconds compared by detectFileModification; it starts at 0, so unless
  // setLastModified ran first, the first check against an existing file sees a large gap and
  // reloads.
  protected long lastModifiedTime = 0;

  // Besides building the panel, overwrites the static manager and main panel for every instance.
  public LisaGuiPanel(LisaUIManager mgr, LisaMainPanel m) {
    super();
    manager = mgr;
    master = m;
  }

  public LisaGuiPanel() {
    super();
  }

  public static void init(LisaUIManager mgr, LisaMainPanel m) {
    manager = mgr;
    master = m;
  }

  // ---------------------------- Events ------------------------------------
  public abstract String getAppName();

  /** Get the name of the file being saved in this panel, return null if none */
  public String getFileName() {
    // detectFileModification passes this value to new File, which rejects null, so it needs a real
    // name there.
    return null;
  }

  // Answers from dirtyFlag, and treats a value that is not available yet as dirty.
  public boolean isDirty() {
    Object obj = dirtyFlag.getObject();
    // if the dirty flag isn't ready yet, we need to play it safe (and the
    // real check may be expensive)
    if (obj != null) {
      return ((Boolean) obj).booleanValue();
    }
    if (cat.isDebugEnabled()) {
      cat.debug("Unable to determine if the dirty bit's state, so playing it safe and returning 'true'");
    }
    return true;
  }

  protected abstract boolean hasChanged();

  public abstract boolean closePanel(boolean canClose);

  // Runs the teardown on the event thread, waiting for it when called from another thread; any
  // failure there is ignored, and destroyed is set either way so later calls do nothing.
  protected void destroy() {
    if (!destroyed) {
      if (SwingUtilities.isEventDispatchThread()) {
        doDestroyWork();
      } else {
        try {
          SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
              doDestroyWork();
            }
          });
        } catch (Throwable th) {
          // we did our best, no more
        }
      }
    }
    destroyed = true;
  }

  private void doDestroyWork() {
    // removeAll is deferred to a later event, so it runs after the tab removal and the rest of
    // this method.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        removeAll();
      }
    });
    LisaFrame.getLisaMainPanel().removeAppPaneTab(this);
    LisaFrame.getLisaMainPanel().setCurrentZoomable(null);
    SwingMisc.forceSwingGC(this);
  }

  public boolean isProjectDependent() {
    return false;
  }

  public boolean isRegistryDependent() {
    return false;
  }

  public abstract String getContextHelpPage();

  // default to no menu
  public void add2CommandsMenu(JMenu commandsMenu) {
  }

  // Walks the cause chain and stops at the first FileNotFoundException whose lower-cased message
  // contains the configured text; it then shows a not-writeable error built from a trimmed message
  // and returns true, or returns false when no cause matches.
  public final boolean nicerWriteErrorMsg(Throwable th) {
    Throwable throwable = th;
    while (throwable != null) {
      if ((throwable instanceof FileNotFoundException) && throwable.getMessage().toLowerCase().indexOf(ModuleCore.resources.get("autogen.editor.RunDocEditor.str.7", new String[0])) >= 0) {
        String text = throwable.getMessage();
        int index = text.indexOf(ModuleCore.resources.get("autogen.gui.LisaGuiPanel.str.0", new String[0]));
        // Without the first marker, the cut starts one past the position of the
        // FileNotFoundException: text and ends at a second configured marker; a missing start
        // marker gives -1 + 1 = 0, and a missing end marker keeps the rest of the text.
        if (index < 0) {
          // cut the message around the FileNotFoundException prefix
          int startIndex = text.indexOf("FileNotFoundException:") + 1;
          int endIndex = text.indexOf(ModuleCore.resources.get("autogen.gui.LisaGuiPanel.str.2", new String[0]));
          if (endIndex < 0) {
            endIndex = text.length();
          }
          text = text.substring(startIndex, endIndex);
        } else {
          // With the first marker present, only the text before it is kept.
          text = text.substring(0, index);
        }
        errorMsg(LisaFrame.getInstance(), getAppName(), ModuleLegacy.resources.get("lisa.file.not.writeable.error", new String[] { text }));
        return true;
      }
      throwable = throwable.getCause();
    }
    return false;
  }

  public static void clearOldMenu(JMenu menu) {
    ActionManager.clearMenu(menu);
  }

  public void setupFileMenu(JMenuItem open, JMenuItem save, JMenuItem saveAs, JMenuItem close, JMenuItem closeAll) {
    open.setEnabled(false);
    save.setEnabled(false);
    saveAs.setEnabled(false);
    close.setEnabled(false);
    closeAll.setEnabled(false);
  }

  // Focus tracking is switched before the visibility change and the dirty check is queued after
  // it, so each show or hide updates the listeners and triggers one fresh check.
  @Override
  public void setVisible(boolean visible) {
    this.focusTracker.setEngaged(visible);
    super.setVisible(visible);
    DIRTY_CHECKER.check(this);
  }

  public void setDirtyBit() {
    // default is to do nothing.
  }

  public void setDirtyBitTo(boolean dirtyBit) {
    this.dirtyBit = dirtyBit;
  }

  public boolean getDirtyBit() {
    return this.dirtyBit;
  }

  // Registered for permanentFocusOwner and activeWindow changes only while the panel is visible;
  // each change queues this panel for a dirty check.
  private final class FocusTracker implements PropertyChangeListener {

    void setEngaged(boolean state) {
      KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
      if (state) {
        kfm.addPropertyChangeListener("permanentFocusOwner", this);
        kfm.addPropertyChangeListener("activeWindow", this);
      } else {
        kfm.removePropertyChangeListener("permanentFocusOwner", this);
        kfm.removePropertyChangeListener("activeWindow", this);
      }
    }

    public void propertyChange(final PropertyChangeEvent event) {
      KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
      kfm.getFocusOwner();
      DIRTY_CHECKER.check(LisaGuiPanel.this);
    }

  }

  // Single consumer of an unbounded queue, so setDirtyBit runs on this thread, not the event
  // thread, once per queued entry; a panel queued twice is checked twice.
  private static final class DirtyChecker implements Runnable {

    private LinkedBlockingQueue<LisaGuiPanel> queue = new LinkedBlockingQueue<LisaGuiPanel>();

    DirtyChecker() {
      Thread thread = new Thread(this);
      thread.setName("TestCaseEditor-DirtyChecker");
      // Daemon status lets the JVM exit while this thread waits in take.
      thread.setDaemon(true);
      thread.start();
    }

    void check(final LisaGuiPanel editor) {
      // offer on an unbounded LinkedBlockingQueue does not block, so callers on the event thread
      // return at once.
      queue.offer(editor);
    }

    public void run() {
      boolean running = true;
      while (running) {
        LisaGuiPanel editor = null;
        try {
          editor = queue.take();
        } catch (InterruptedException ie) {
          editor = null;
        }
        if (editor == null) {
          running = false;
          continue;
        }
        editor.setDirtyBit();
      }
    }
  }

  @Override
  public String getHelpString() {
    return ModuleLegacy.resources.get("gui.help.general", new String[0]);
  }

  // default filler menu, when none defined
  public static void addDefaultMenu(JMenu commandsMenu) {
    JMenuItem empty = new JMenuItem(ModuleLegacy.resources.get("lgp.noCommandsAvail.menu", new String[0]));
    empty.setEnabled(false);
    commandsMenu.add(empty);
  }

  public LisaUIManager getManager() {
    return manager;
  }

  // processing dialog
  private static ProcessingDialog pdlg = null;

  // Allows one processing dialog at a time; a null return tells doProcessingDialog that one is
  // already active, so a nested call runs its callback inline.
  private static synchronized ProcessingDialog makeProcessingDialog(Component owner, String title, String msg, boolean canCancel) {
    if (pdlg != null) {
      return null;
    }

    pdlg = ProcessingDialog.makeProcessingDialog(owner, title, msg, ModuleLegacy.resources.get("pdlg.pleaseWait.prog", new String[0]), canCancel);
    return pdlg;
  }

  private static synchronized ProcessingDialog getProcessingDlg() {
    return pdlg;
  }

  // Frees the slot so the next doProcessingDialog can open its own dialog, and makes showMessage
  // display messages at once again.
  private static synchronized void endProcessingDlg() {
    pdlg = null;
  }

  // user messages
  private static List<UserMessage>   userMessages = new LinkedList<UserMessage>();
  // Updated on every doProcessingDialog call, including to null when the call ran inline.
  private static ProcessingDialog lastProcessDialogStarted;

  private static void addUserMessage(UserMessage msg) {
    cat.debug("added a message");
    userMessages.add(msg);
  }

  // Shows each queued message in order and removes it, leaving the list empty.
  private static void displayMsgs() {
    cat.debug("now doing display()");
    for (Iterator<UserMessage> i = userMessages.iterator(); i.hasNext();) {
      UserMessage message = i.next();
      message.show();
      i.remove();
    }
  }

  // Same as the five-argument form with cancelling turned off, plus a debug log of the elapsed
  // milliseconds.
  public static void doProcessingDialog(String title, Component ownerComponent, String message, ProcessingCallback callback) throws Throwable {
    long s = System.currentTimeMillis();
    doProcessingDialog(title, ownerComponent, message, callback, false);
    long e = System.currentTimeMillis();
    if (cat.isDebugEnabled()) {
      cat.debug("Processing of " + message + " took " + (e - s) + " millis.");
    }
  }

  public static ProcessingDialog getLastProcessingDialogStarted() {
    return lastProcessDialogStarted;
  }

  public static void doProcessingDialog(String title, Component ownerComponent, String message, ProcessingCallback callback, boolean canCancel)
    throws Throwable {
    // Sets the shared dialog icon on first use only.
    if (ProcessingDialog.getIcon() == null) {
      ProcessingDialog.setIcon(new ProcessingIcon());
    }
    ProcessingDialog dlg = makeProcessingDialog(ownerComponent, title, message, canCancel);
    lastProcessDialogStarted = dlg;
    if (dlg != null) {
      try {
        // The finally block clears the slot and flushes the queued messages even when the task
        // throws, so messages raised during it still reach the user after the dialog.
        dlg.doTask(callback, null);
      } finally {
        endProcessingDlg();
        displayMsgs();
      }
    } else {
      // Nested case: the callback runs on the caller's thread with no dialog, and its exceptions
      // propagate directly.
      callback.doCallback(null);
    }
  }

  public static synchronized void errorMsg(Component fromComp, String title, String msg) {
    errorMsg(fromComp, title, msg, null);
  }

  // Prefixes the message with an explanation when it contains the first configured text, otherwise
  // when it contains the second; at most one prefix is added.
  public static synchronized void errorMsgFile(Component fromComp, String title, String msg, Throwable tw) {
    if (msg.indexOf(ModuleCore.resources.get("autogen.gui.LisaGuiPanel.str.3", new String[0])) > -1) {
      msg = ModuleLegacy.resources.get("editor.tced.noFileMsg", new String[0]) + " " + msg;
    } else if (msg.indexOf(ModuleCore.resources.get("autogen.gui.LisaGuiPanel.str.4", new String[0])) > -1) {
      msg = ModuleLegacy.resources.get("editor.tced.noFilePermMsg", new String[0]) + " " + msg;
    }
    errorMsg(fromComp, title, msg, tw);
  }

  public static synchronized void errorMsg(Component fromComp, String title, String msg, Throwable tw) {
    showMessage(fromComp, title, msg, UserMessage.ERROR_MSG, tw);
  }

  // An out-of-memory cause replaces the message and drops the throwable; an InformativeException
  // is logged and its own message shown without details. The result is queued while a processing
  // dialog exists, and shown at once otherwise.
  private static void showMessage(Component fromComp, String title, String msg, int type, Throwable tw) {
    if (tw != null && LisaException.isOutOfMemoryCause(tw)) {
      msg = ModuleLegacy.resources.get("gui.outofmem.err", new String[0]);
      tw = null;
    } else if (tw != null && tw instanceof InformativeException) {
      cat.error(tw.getMessage(), tw);
      msg = tw.getMessage();
      tw = null;
    }
    UserMessage um = new UserMessage(fromComp, type, title, msg, tw);
    ProcessingDialog pdlg = getProcessingDlg();
    if (pdlg != null) {
      addUserMessage(um);
    } else {
      um.show();
    }
  }

  public static synchronized void warningMsg(Component fromComp, String title, String msg) {
    showMessage(fromComp, title, msg, UserMessage.WARNING_MSG, null);
  }

  // Unlike errorMsg and warningMsg, only the dialog check holds the class lock, so showing the
  // message does not hold it.
  public static void infoMsg(Component fromComp, String title, String msg) {
    UserMessage um = new UserMessage(fromComp, UserMessage.INFO_MSG, title, msg, null);
    synchronized (LisaGuiPanel.class) {
      ProcessingDialog pdlg = getProcessingDlg();
      if (pdlg != null) {
        addUserMessage(um);
        return;
      }
    }
    um.show();
  }

  // Only a Yes click returns true; closing the dialog counts as No.
  public static boolean askYesNo(Component fromComp, String title, String question) {
    return (JOptionPane.showConfirmDialog(SwingMisc.getOwnerWindow(fromComp), question, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
  }

  public static boolean askYesNoError(Component fromComp, String title, String question) {
    return (JOptionPane.showConfirmDialog(SwingMisc.getOwnerWindow(fromComp), question, title, JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION);
  }

  // returns YES_OPTION, NO_OPTION, or CANCEL_OPTION
  public static int askYesNoClose(Component fromComp, String title, String question) {
    // Closing the window instead yields JOptionPane.CLOSED_OPTION.
    return JOptionPane.showConfirmDialog(SwingMisc.getOwnerWindow(fromComp), question, title, JOptionPane.YES_NO_CANCEL_OPTION);
  }

  // returns the content of the text field or null if cancel
  public static String getTextField(Component fromComp, String title, String prompt) {
    return JOptionPane.showInputDialog(SwingMisc.getOwnerWindow(fromComp), prompt, title, JOptionPane.QUESTION_MESSAGE);
  }

  public static String getTextField(Component fromComp, String title, String prompt, String def) {
    // Opens with def filled in; returns null on cancel.
    return (String) JOptionPane.showInputDialog(SwingMisc.getOwnerWindow(fromComp), prompt, title, JOptionPane.QUESTION_MESSAGE, (Icon) null, (Object[]) null, def);
  }

  /**
   * Show a message dialog exactly one time. User can disable with "don't show again" checkbox.
   */
  public static void doFirstTimeHelpMsgDlg(Component owner, final String prefKey, final String title, final String msg) {
    //check in persistent preferences they don't want to see this
    Boolean doit = (Boolean) LisaPrefs.getPersistentPref(prefKey);
    // A preference that was never set counts as true, so the message keeps appearing until the
    // user ticks the checkbox.
    if (doit == null) {
      doit = Boolean.TRUE;
    }
    if (!doit) {
      return; // they don't want to see yet again
    }

    // create and add onceonly listener
    //   so will only be seen once
    //   also to make it a child window
    OnceShowingCallback.addOnceShowingCallback(owner, new GenericEventSink.Listener() {
      // Runs when the owner is shown, not during this call; ticking the box stores false under
      // prefKey, which suppresses every later call.
      public void eventReceipt(Object event) {
        JCheckBox never = new JCheckBox(ModuleLegacy.resources.get("gui.lguip.donotshowagain", new String[0]));
        JPanel p = new JPanel(new BorderLayout());
        JLabel t = new JLabel(msg);
        p.add(t, BorderLayout.NORTH);
        p.add(never, BorderLayout.SOUTH);
        JOptionPane.showMessageDialog(owner, p, title, JOptionPane.INFORMATION_MESSAGE);
        if (never.isSelected()) {
          LisaPrefs.setPersistentPref(prefKey, Boolean.FALSE);
        }
      }
    });
  }

  /**
   * Ask a Yes/No question with a "don't ask this anymore" checkbox
   */
  public static boolean doFirstTimeAskYesNo(Component owner, String prefKey, String title, String question, boolean defaultResult) {
    //check in persistent preferences they don't want to see this
    Boolean doit = (Boolean) LisaPrefs.getPersistentPref(prefKey);
    // Once suppressed, the question is skipped and defaultResult returned rather than the user's
    // earlier answer, because only the suppression is stored.
    if ((doit != null) && (!doit.booleanValue())) {
      return defaultResult; // they don't want to see yet again
    }

    // show msg
    JCheckBox never = new JCheckBox(ModuleLegacy.resources.get("gui.lguip.donotshowagain", new String[0]));
    JPanel p = new JPanel(new BorderLayout());
    JLabel t = new JLabel(question);
    p.add(t, BorderLayout.NORTH);
    p.add(never, BorderLayout.SOUTH);
    boolean result = (JOptionPane.showConfirmDialog(SwingMisc.getOwnerWindow(owner), p, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);

    // update if checked to not show anymore
    if (never.isSelected()) {
      // The checkbox is stored whether Yes or No was picked.
      LisaPrefs.setPersistentPref(prefKey, Boolean.FALSE);
    }

    return result;
  }
  
  
  // Places the three components in one GridPanel row, with empty labels for null slots, above the
  // OK/Cancel panel; with twoButtons false, Cancel is hidden and OK relabelled. Returns true
  // unless the dialog ended cancelled.
  public static boolean makeSimpleDialog(Component owner, String title, Component left, Component center, Component right, boolean twoButtons) {
    JDialog dlg = ITKODialog.makeDialog(owner);
    dlg.setTitle(title);
    
    GridPanel gp = new GridPanel();
    gp.add(left == null ? new JLabel() : left, center == null ? new JLabel() : center, right == null ? new JLabel() : right);
    
    OkCancelPanel okc = new OkCancelPanel();
    if(!twoButtons) {
      okc.getCancel().setVisible(false);
      okc.getOk().setText(ModuleCore.resources.get("autogen.util.swing.controls.BrowseForStreamButton.str.9", new String[0]));
    }
    okc.setActOnDialog(dlg);
    
    JPanel whole = new JPanel(new BorderLayout());
    whole.add(gp.getPanel(), BorderLayout.CENTER);
    whole.add(okc, BorderLayout.SOUTH);
    
    dlg.setContentPane(whole);
    SwingMisc.showDialogBox(dlg, true);
    
    return !okc.isCanceled();
  }
  /**
   * Variant of makeSimpleDialog that shows the dialog with the given size.
   * 
   * @param owner Parent component
   * @param title Title text
   * @param left Component in west panel
   * @param center Component in center panel
   * @param right Component in east panel
   * @param twoButtons Turn on OK and Cancel. If false only shows OK.
   * @param size The size you want the dialog to look like.
   * @return boolean
   */
  
  public static boolean makeSimpleDialog(Component owner, String title, Component left, Component center, Component right, boolean twoButtons, Dimension size) {
    JDialog dlg = ITKODialog.makeDialog(owner);
    dlg.setTitle(title);
    
    // Here null slots are left out of the BorderLayout rather than padded, and the dialog is shown
    // at the given size.
    JPanel whole = new JPanel(new BorderLayout());
    if(left != null)
      whole.add(left, BorderLayout.WEST);
    if(center != null)
      whole.add(center, BorderLayout.CENTER);
    if(right != null)
      whole.add(right, BorderLayout.EAST);
    
    OkCancelPanel okc = new OkCancelPanel();
    if(!twoButtons) {
      okc.getCancel().setVisible(false);
      okc.getOk().setText(ModuleCore.resources.get("autogen.util.swing.controls.BrowseForStreamButton.str.9", new String[0]));
    }
    okc.setActOnDialog(dlg);
    whole.add(okc, BorderLayout.SOUTH);
    
    dlg.setContentPane(whole);
    SwingMisc.showDialogBox(SwingMisc.getOwnerWindow(owner), dlg, true, size);
    
    return !okc.isCanceled();
  }
  
  // Reloads when the file's timestamp differs from the stored one by more than a second in either
  // direction: with 10000 stored, 10800 is ignored and 12500 reloads. isDetectProcessing blocks
  // re-entry until the event thread runs the queued reset.
  public boolean detectFileModification() {
    long currentModified = new File(this.getFileName()).lastModified();
    boolean reloaded = false;
    if(!this.isDetectProcessing && Math.abs(currentModified - this.lastModifiedTime) > 1000){
      this.isDetectProcessing = true;
      reloaded = reloadEditor();
      // A failed reload still records the new timestamp, so the same change is not reported again;
      // a successful one leaves the stored timestamp unchanged and has the panel revalidated and
      // repainted.
      if ( !reloaded ) {
        this.lastModifiedTime = currentModified;
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            isDetectProcessing = false;
          }
        });
      }else{
        final LisaGuiPanel me = this;
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            me.revalidate();
            me.repaint();
            isDetectProcessing = false;
          }
        });
      }
    }
    return reloaded;
  }
  
  /**
   * Hook for reloading the editor after its file was modified.
   * @return whether the editor was reloaded
   */
  public boolean reloadEditor() {
    //nothing to do
    return true;
  }
  
  /**
   * This method will add a mouse listener to the components in order to regain focus when left clicking
   */
  protected void addComponentsMouseListener() {
    // Add mouselistner to itself to handle focus fallback
    this.addMouseListener(new LisaGuiPanelMouseListener(this));
    // The panel itself gets a listener first, then the recursive walk covers its children.
    addComponentsMouseListener(this);
  }
  /**
   * This method will traverse the UI components of the current panel, and add the required mouse listener.
   * @param comp
   */
  public void addComponentsMouseListener(Container comp){
    Component[] components = (comp).getComponents();
    // Each component gets its own listener instance, and each container with children is walked in
    // turn, so every descendant is covered.
    for(Component component : components){
      component.addMouseListener(new LisaGuiPanelMouseListener(this));
      if(component instanceof Container){
        Component[] child = ((Container)component).getComponents();
        if(child != null && child.length>0)
          this.addComponentsMouseListener((Container)component);
      }
    }
  }
  
  protected void setLastModified(String fileName) {
    try {
      // Records the file's current timestamp; a failure, such as the NullPointerException from a
      // null name, is logged at info and leaves the old value.
      lastModifiedTime = new File ( fileName ).lastModified();
    } catch (Exception e) {
      cat.info("Unable to set lastmodified time for current file", e);
    }
  }

} // LisaGuiPanel
