package com.obvelor.lisa.gui;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.LisaDocument;
import com.obvelor.lisa.acl.ACLManager;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivityNumericLimit;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.MobileCapacityValidatorHelper;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.editor.PropertiesEditor;
import com.obvelor.lisa.editor.RunDocEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.editor.tree.DocoPanel;
import com.obvelor.lisa.gui.menu.MenuUtil;
import com.obvelor.lisa.gui.persona.DefaultPersonaRegistry;
import com.obvelor.lisa.gui.persona.PersonaDefinition;
import com.obvelor.lisa.gui.quickstart.QuickStartPanel;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ui.MARInfoEditor;
import com.obvelor.lisa.repo.NewProjectPanel;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.testing.AuditEditor;
import com.obvelor.lisa.testing.SetupPanel;
import com.obvelor.lisa.testing.StageRegressionRun;
import com.obvelor.lisa.testing.SuiteEditor;
import com.obvelor.lisa.testing.SuiteInfo;
import com.obvelor.lisa.web.BrowserUtilFactory;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.Utilities;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.controls.GutterButton;
import com.obvelor.util.swing.controls.LisaToolBar;
import com.obvelor.util.swing.controls.TrayPanel;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.WrappedPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The main, central LISA panel where most of the action takes place.
 */
public abstract class LisaMainPanelBase extends JPanel implements LisaMainPanel, PulseCallback, PropertyChangeListener {
  protected static Log cat = LogFactory.getLog(LisaMainPanelBase.class);
  private static final long serialVersionUID = 1764624701467053587L;

  /**
   *  Enable helpful hints
   */
  public static final boolean ENABLE_HELPFULHINTS = TestExec.convertStateBoolean(Environment.lisaProps.getProperty("lisa.tm.hh.on"), false);
  /**
   * Enable personas
   */
  public static final boolean ENABLE_PERSONAS = TestExec.convertStateBoolean(Environment.lisaProps.getProperty("lisa.gui.enable.persona"), false);

  /**
   * property name for where the report console is located
   */
  public static final String LISA_REPORT_CONSOLE_BASE_URL = "lisa.portal.reporting.console.base.url";

  /**
   * The monitor that will tell is if we aren't connected to a test registry
   */
  private static TRStatusPulse TRSPulse;
  /**
   * The lisa JFrame
   */
  protected LisaFrame lisaFrame;
  /**
   * The content sensative help
   */
  protected ContextHelpMgr helpManager;

  // main/top level tabs
  protected IControlPanel controlPanel;
  protected boolean toggleMainView;

  // views
  protected JPanel appPanelOnlyView;
  protected JPanel mainPanel;
  protected JButton changeRegistryToolBarButton;

  /**
   * Split the app panel view with a JTree or something else to make it easy to view.
   */
  protected JSplitPane runningTestsViewPane;

  protected boolean zoomed;
  protected boolean holdCurrentZoomableChange;

  protected LisaToolBar toolBar;

  protected JButton startStopTestRunButton = null;
  protected JButton closeTestRunButton = null;
  protected JButton cloudButton = null;
  /**
   * The list of the standard tool bar buttons
   */
  protected ArrayList<Component> tBButtons;
  private String[] tbLabels;

  // extra editor fields
  /**
   * Helpful Hints panel
   */
  protected JSplitPane messFullView;
  /**
   * The JEditorPane the help hints are displayed in.
   */
  protected Component helpHintsView;
  /**
   * Panel that contains messages panel and help hint panel.
   */
  protected JPanel messMainPanel;
  /**
   * Keeps track of where the split pane was last set.
   */
  private int lastSMSplitLoc;
  /**
   * Just the system messages JEditorPane -- this is all we show if not showing helpful hints
   */
  protected Component messOnlyView;

  /**
   * Do we show the helpful hints view.
   */
  private boolean toggleHelpView;
  /**
   * The location of the System Message Zones Helpful Hints split divider.
   */
  protected int smHelpSplitDivLoc;
  /**
   * Last main window size
   */
  protected Dimension lastMainWinSize;

  /**
   * The running tests tab
   */
  private RunningTests runningTestsPanel;
  /**
   * The optimizer tab
   */
  protected JTabbedPane optimizerPanel;
  /**
   * Toolbar button for the 'Stage/Deploy' function.
   */
  protected JButton stageDeployToolBarButton;

  private JButton newTBB, openTBB;
  protected JButton saveTBB;
  private JButton viewRepTBB;
  private JButton toggleRegistryToolBarButton;
  private JButton vseRecorderToolBarButton;
  protected JButton cvsDashboardToolBarButton;
  protected JButton pathfinderConsoleToolBarButton;
  private JButton serverConsoleToolBarButton;
  /**
   * Store a weak reference to the last test run listener. This enables
   * the JButton.removeActionListener call to work more often.
   */
  private Reference<ActionListener> lastTestRunListenerRef;
  protected Zoomable currJPanelForZoom;
  protected JTextPane messages;
  private Object trLock = new Object();
  protected TrayPanel trayPanel;
  protected TrayPanel bottomTrayPanel;
  protected JPanel westGutter;
  protected JPanel southGutter;
  protected GutterButton projectButton;
  protected Project currentProject;

  /**
   * Constructor.
   */
  public LisaMainPanelBase(LisaFrame lisaFrame) {
    this.lisaFrame = lisaFrame;
  }

  /**
   * Returns new MasterToolBarButton.
   * Get the correct icon from the resources.
   * Appends iconNameAppender to the iconNamePropKey if set.
   */
  @Deprecated
  public static JButton makeMasterToolBarButton(@Nullable @NonNls String cmd,
                                                @NonNls String iconNamePropKey,
                                                @Nullable String tip,
                                                @Nullable ActionListener al,
                                                @Nullable String label) {
    JButton button = makeMasterToolBarButton(cmd, ModuleLegacy.resources.getIcon(iconNamePropKey + LisaFrame.iconNameAppender), tip, al, label);
    // Stores the resource key as the description, which refreshToolBarView later reads to pick the
    // small or large variant.
    if (button.getIcon() != null) {
      ((ImageIcon) button.getIcon()).setDescription(iconNamePropKey);
    }
    return button;
  }

  /**
   * Returns new MasterToolBarButton with the given icon.
   */
  public static JButton makeMasterToolBarButton(@Nullable @NonNls String cmd, @NonNls Icon icon, @Nullable String tip, @Nullable ActionListener al, @Nullable String label) {
    // With no listener given, actions go to the LisaFrame singleton.
    return ButtonManager.getButton(label, tip, icon, cmd, al == null ? LisaFrame.getMe() : al, null, null, new Insets(0, 1, 0, 1), null, null, false);
  }

  /**
   * Gets the lisa frame
   *
   * @return the lisa frame
   */
  public LisaFrame getLisaFrame() {
    return lisaFrame;
  }

  /**
   * Pulse back to see if we have a zoomable comp with the focus...
   */
  public void pulse() {
    prepareZoom();
  }

  /**
   * Configures the help manager.
   */
  protected void configureHelpManager() {
    helpManager = new ContextHelpMgr(lisaFrame, ModuleLegacy.resources.get("gui.help.general"));
  }

  /**
   * This method generally isn't needed at startup, but to clean
   * up the control panel, like its necessary to do after exiting
   * the quick start form.
   */
  protected void createControlPanel() {
    // A second call clears the old control panel and re-registers the application change listener.
    // That listener is not needed on the first build, when controlPanel is still null.
    QuickStartPanel qsp = new QuickStartPanel();
    boolean lisaIsAlive = false;
    if (controlPanel != null) {
      ((ControlPanel) controlPanel).removeAll();
      lisaIsAlive = true;
    }
    controlPanel = new ControlPanel();
    controlPanel.addTab(ModuleLegacy.resources.get("qsp.tab.title"), ModuleLegacy.resources.getIcon("icon.quick-start"), qsp, ModuleLegacy.resources.get("qsp.tab.tip"));
    controlPanel.setIconFor(qsp, ModuleLegacy.resources.getIcon("icon.quick-start-selected2"));
    controlPanel.addChangeListener(qsp);
    if (lisaIsAlive) {
      GuiMenuBar.setUpApplicationChangeListener();
    }
  }

  /**
   * Go through the process of making this work.
   */
  protected void setUpZoom() {
    GuiMenuBar.setZoomToggleEnabled(false);
    // Registers this panel for Swing pulses at interval 1. Each pulse calls pulse(), which updates
    // the zoom state.
    Pulse.addSwingObject(this, 1);
  }

  /**
   * Toggles the running test view
   *
   * @param forceOn Force the tests views on
   */
  public void toggleRunningTestView(boolean forceOn) {
    if (Environment.isVseEdition()) {
      return;
    }

    if (forceOn) {
      openRegistry();
    } else {
      toggleRegistry();
    }
  }

  /**
   * Toggle registry
   */
  protected abstract void toggleRegistry();

  /**
   * Turns on the running test view
   */
  protected abstract void openRegistry();

  public void setTestRegistryLabel() {
    setTestRegistryLabel(null);
  }

  public void setTestRegistryLabel(String trname) {
    // trLock serializes label updates, because the registry status pulse and GUI actions can both
    // call this method. TRSPulse is static and is shared by every instance.
    synchronized (trLock) {
      try {
        int s;
        // A null name means "ask TestAdmin". An empty result is treated as a lost connection.
        if (trname == null) {
          trname = TestAdmin.getTestRegistryName();
        }
        if (StrUtil.isEmpty(trname)) {
          s = GuiMenuBar.TrMI_FAILEDCONNECT;
          // The disconnect steps run only on the transition from connected to disconnected, while
          // the pulse still exists. Repeated empty results only refresh the menu status.
          if (TRSPulse != null) {
            Pulse.removeObject(TRSPulse);
            TRSPulse = null;
            cat.error(ModuleLegacy.resources.get("rtest.trconnectfailed.error"));
            TestAdmin.disconnectTestRegistry();
            // Closes the running tests view if it is open, because toggleRunningTestView(false)
            // toggles it.
            if (!toggleMainView) {
              toggleRunningTestView(false);
            }
          }
        } else {
          s = GuiMenuBar.TrMI_CONNECTED;
          // Starts exactly one status pulse, at interval 5, on the first successful lookup. This
          // pulse later detects the lost connection.
          if (TRSPulse == null) {
            TRSPulse = new TRStatusPulse();
            Pulse.addObject(TRSPulse, 5);
          }
        }
        GuiMenuBar.setTestRegistryStatus(s, trname, changeRegistryToolBarButton);
      } catch (Exception e) {
        cat.error(ModuleLegacy.resources.get("gui.error.msg.trtalkerror"), e);
      }
    }
  }

  /**
   * Manage the on/off state of the zoom icon.
   * If we're inside of the main window and we have a current zoomable comp,
   * then turn on the icon, otherwise, turn it off.
   */
  protected void prepareZoom() {
    // if we are zoomed, then we clearly have a zoomable over
    // us, so don't do anything until we get out of zoom...
    if (zoomed) {
      return;
    }
    try {
      Component c = SwingUtilities.findFocusOwner(this);
      if (c != null) {
        // Walks from the focus owner up to this panel. The first Zoomable found, the focus owner
        // itself or an ancestor, becomes current. The parent is checked right after stepping so
        // that a Zoomable parent is caught before the loop test stops at this.
        while (c != null && !c.equals(this)) {
          if (c instanceof Zoomable) {
            setCurrentZoomable((Zoomable) c);
            return;
          }
          c = c.getParent();
          if (c instanceof Zoomable) {
            setCurrentZoomable((Zoomable) c);
            return;
          }
        }
      }
      // Reached only when no Zoomable holds focus. The zoom toggle is disabled unless a hold is in
      // place.
      if (!zoomed && !holdCurrentZoomableChange) {
        GuiMenuBar.setZoomToggleEnabled(false);
      }
    } catch (Exception ex) {
      cat.debug(ex);
    }
  }

  /**
   * Set up the start/stop and close test run tool bar buttons.
   */
  protected void setUpTestRunToolBarButtons() {
    this.closeTestRunButton = makeMasterToolBarButton("Close", "icon.toolbar.close-test", Environment.isVseEdition() ? ModuleLegacy.resources.get("trp.vseclose.t")
        : ModuleLegacy.resources.get("trp.close.t"), null, ModuleCore.resources.get("autogen.util.swing.controls.BrowseForStreamButton.str.9"));
    this.startStopTestRunButton = makeMasterToolBarButton("StartStop", "icon.toolbar.stage-test", Environment.isVseEdition() ? ModuleLegacy.resources.get("trp.vsestartTest.tt")
        : ModuleLegacy.resources.get("trp.startTest.tt"), null, ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.3"));

    addSeparator();
    this.toolBar.add(this.startStopTestRunButton);
    this.toolBar.add(this.closeTestRunButton);

    setTestRunStartStopEnabled(false);
  }

  /**
   * Add a separator.
   */
  private void addSeparator() {
    toolBar.addSeparator();
  }

  /**
   * Enables or disables the test run buttons. If false, also resets the icon on the start button so it appears as a start.
   * @param b true to enable the buttons, false to disable them
   */
  public void setTestRunStartStopEnabled(boolean b) {
    // Null checks allow calls before the buttons are built.
    if (closeTestRunButton != null) {
      this.closeTestRunButton.setEnabled(b);
    }
    // Disabling also resets the start button to the stage icon. Its description must hold the key
    // so that refreshToolBarView can swap sizes.
    if (!b) {
      // this is the stage icon -- reset the button so it appears as a start...
      ImageIcon stopIcon = ModuleLegacy.resources.getIcon("icon.toolbar.stage-test" + LisaFrame.iconNameAppender);
      stopIcon.setDescription("icon.toolbar.stage-test" + LisaFrame.iconNameAppender + "");
      if (startStopTestRunButton != null) {
        startStopTestRunButton.setIcon(stopIcon);
        if (LisaFrame.addToolbarLabels) {
          startStopTestRunButton.setText(ModuleLegacy.resources.get("common.stop.b"));
        }
      }
    }
    if (startStopTestRunButton != null) {
      startStopTestRunButton.setEnabled(b);
    }
  }

  /**
   * Set up the cloud toolbar button.
   */
  protected void setUpLabProvisionToolBarButton() {
    this.cloudButton = makeMasterToolBarButton("ServerConsole", "icon.toolbar.cloud.off", ModuleLegacy.resources.get("toolbar.lab.tt"), null, ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.7"));

    addSeparator();
    this.toolBar.add(Box.createHorizontalGlue());
    this.toolBar.add(this.cloudButton);

    setLabProvisionButtonEnabled(false);
  }

  /**
   * Update the icon and enabled state of the cloud toolbar button.
   */
  public void setLabProvisionButtonEnabled(boolean enabled) {
    // Pulse icon when enabled, off icon otherwise. The description keeps the key for
    // refreshToolBarView.
    final ImageIcon cloudIcon = enabled ? ModuleLegacy.resources.getIcon("icon.toolbar.cloud.pulse" + LisaFrame.iconNameAppender)
        : ModuleLegacy.resources.getIcon("icon.toolbar.cloud.off" + LisaFrame.iconNameAppender);
    cloudIcon.setDescription(enabled ? "icon.toolbar.cloud.pulse" + LisaFrame.iconNameAppender : "icon.toolbar.cloud.off" + LisaFrame.iconNameAppender);

    if (cloudButton != null) {
      cloudButton.setIcon(cloudIcon);
      cloudButton.setText(ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.7"));
      cloudButton.setEnabled(enabled);
    }
  }

  /**
   * Set the tool bar visible (and depending on user settings, the text)
   *
   * @param visible true to make the tool bar and its text visible, false to hide
   *
   */
  public void setToolbarVisible(boolean visible) {
    toolBar.setVisible(visible);
  }

  /**
   * Refresh the tool bar view
   * This method implements the settings in the "Use small icons on the toolbar" and "Show text item labels on the toolbars" menu items.
   * Also stores the toolbar labels in a string array.
   */
  public void refreshToolBarView() {
    setToolbarVisible(true);
    Component[] tbButtons = toolBar.getComponents();
    // Labels are captured once, indexed by toolbar position. Buttons added or removed later (see
    // updateToolBar) can shift positions, so a restored label belongs to whatever button held that
    // index when the array was built.
    if (tbLabels == null || tbLabels.length == 0) {
      tbLabels = new String[tbButtons.length];
    } else if (tbLabels.length < tbButtons.length) {
      tbLabels = Arrays.copyOf(tbLabels, tbButtons.length);
    }
    for (int i = 0; i < tbButtons.length; i++) {
      if (tbButtons[i] instanceof JButton) {
        JButton tbButton = (JButton) tbButtons[i];
        // Each button's icon description holds its resource key, as set by
        // makeMasterToolBarButton. A button with no ImageIcon, or a null description, fails here.
        String iconNamePropKey = ((ImageIcon) tbButton.getIcon()).getDescription();
        // Small icons on: the appender is added to keys that lack it. Small icons off: the
        // ".small" part is cut from keys that have it, for example "icon.toolbar.save.small"
        // becomes "icon.toolbar.save".
        if ((LisaFrame.iconNameAppender.length() > 0) && (!iconNamePropKey.endsWith(LisaFrame.iconNameAppender))) {
          iconNamePropKey = iconNamePropKey + LisaFrame.iconNameAppender;
          ImageIcon icon = ModuleLegacy.resources.getIcon(iconNamePropKey);
          icon.setDescription(iconNamePropKey);
          tbButton.setIcon(icon);
        } else if ((LisaFrame.iconNameAppender.length() == 0) && (iconNamePropKey.endsWith(".small"))) {
          iconNamePropKey = iconNamePropKey.substring(0, iconNamePropKey.indexOf(".small"));
          ImageIcon icon = ModuleLegacy.resources.getIcon(iconNamePropKey);
          icon.setDescription(iconNamePropKey);
          tbButton.setIcon(icon);
        }
        // Remembers any visible text before it is hidden, so turning labels back on can restore
        // it.
        if ((tbButton.getText() != null) && (tbButton.getText().length() != 0)) {
          tbLabels[i] = tbButton.getText();
        }
        if (!LisaFrame.addToolbarLabels) {
          tbButton.setText("");
        } else {
          if ((tbButton.getText() == null) || (tbButton.getText().length() == 0)) {
            tbButton.setText(tbLabels[i]);
          }
        }
      }
    }
  }

  /**
   * Set what actions will show or not show in the toolbar based on the user' access level.
   */
  private void updateToolBar() {
    // a flag to indicate that something has been added to or removed from the toolbar
    boolean componentAddedOrRemoved = false;

    // Permissions are read again on every user change. The same ACL checks in getMasterToolBar
    // decide the initial toolbar, so the two places must agree.
    boolean hasStageSuitePermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STAGE_SUITE, ITKOActivityNumericLimit.MAX_SUITES_STAGED, false);
    boolean hasMonitorRegistryPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY, false);
    boolean hasPathfinderConsolePermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.ACCESS_PATHFINDER_CONSOLE, false);
    boolean hasServerConsolePermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.ACCESS_SERVER_CONSOLE, false);
    boolean hasCVSDashboardPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_VIEW_DASHBOARD, false);
    boolean hasNewVsiPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSI, false);
    boolean hasViewReportsPermisson = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_REPORTS, false);

    // dynamically add or remove tool bar buttons, based on permission
    if (hasStageSuitePermission) { // add Stage/Deploy button to the toolbar
      // Only the Swing tree is changed. tBButtons keeps every button, so enable/disable still
      // reaches hidden ones.
      if (!toolBar.isAncestorOf(stageDeployToolBarButton)) {
        // Index 3 places Stage/Deploy after New, Open and Save, which getMasterToolBar adds first.
        toolBar.add(stageDeployToolBarButton, 3);
        componentAddedOrRemoved = true;
      }
    } else { // remove Stage/Deploy button from the toolbar
      if (toolBar.isAncestorOf(stageDeployToolBarButton)) {
        toolBar.remove(stageDeployToolBarButton);
        componentAddedOrRemoved = true;
      }
    }

    if (hasViewReportsPermisson) {
      if (!toolBar.isAncestorOf(viewRepTBB)) {
        // Each optional button goes two places after the VSE recorder, skipping its separator.
        // Buttons re-added later therefore land before ones added earlier, so their order can
        // differ from the initial build.
        toolBar.add(viewRepTBB, SwingMisc.getComponentIndex(vseRecorderToolBarButton) + 2);
        componentAddedOrRemoved = true;
      }
    } else {
      if (toolBar.isAncestorOf(viewRepTBB)) {
        toolBar.remove(viewRepTBB);
        componentAddedOrRemoved = true;
      }
    }

    if (hasServerConsolePermission) {
      if (!toolBar.isAncestorOf(serverConsoleToolBarButton)) {
        toolBar.add(serverConsoleToolBarButton, SwingMisc.getComponentIndex(vseRecorderToolBarButton) + 2);
        componentAddedOrRemoved = true;
      }
    } else {
      if (toolBar.isAncestorOf(serverConsoleToolBarButton)) {
        toolBar.remove(serverConsoleToolBarButton);
        componentAddedOrRemoved = true;
      }
    }

    if (hasPathfinderConsolePermission) {
      if (pathfinderConsoleToolBarButton != null && !toolBar.isAncestorOf(pathfinderConsoleToolBarButton)) {
        toolBar.add(pathfinderConsoleToolBarButton, SwingMisc.getComponentIndex(vseRecorderToolBarButton) + 2);
        componentAddedOrRemoved = true;
      }
    } else {
      if (toolBar.isAncestorOf(pathfinderConsoleToolBarButton)) {
        toolBar.remove(pathfinderConsoleToolBarButton);
        componentAddedOrRemoved = true;
      }
    }

    if (hasCVSDashboardPermission) {
      if (cvsDashboardToolBarButton != null && !toolBar.isAncestorOf(cvsDashboardToolBarButton)) {
        toolBar.add(cvsDashboardToolBarButton, SwingMisc.getComponentIndex(vseRecorderToolBarButton) + 2);
        componentAddedOrRemoved = true;
      }
    } else { // remove CVS button from the toolbar
      if (toolBar.isAncestorOf(cvsDashboardToolBarButton)) {
        toolBar.remove(cvsDashboardToolBarButton);
        componentAddedOrRemoved = true;
      }
    }

    if (hasMonitorRegistryPermission) { // add toggle registry button to the toolbar
      if (toggleRegistryToolBarButton != null && !toolBar.isAncestorOf(toggleRegistryToolBarButton)) {
        toolBar.add(toggleRegistryToolBarButton, SwingMisc.getComponentIndex(changeRegistryToolBarButton) + 1);
        componentAddedOrRemoved = true;
      }
    } else { // remove toggle registry button from the toolbar
      if (toolBar.isAncestorOf(toggleRegistryToolBarButton)) {
        toolBar.remove(toggleRegistryToolBarButton);
        componentAddedOrRemoved = true;
      }
    }

    // The recorder stays visible but disabled, so the layout width does not change. Disabling
    // still marks a change so the parent is revalidated.
    if (!hasNewVsiPermission) { // disable VSE Recorder button on the toolbar
      if (vseRecorderToolBarButton.isEnabled()) {
        vseRecorderToolBarButton.setEnabled(false); // don't remove the button, just disable it
        vseRecorderToolBarButton.setToolTipText(ModuleLegacy.resources.get("menu.system.vsenoPermission")); // indicate Item Not Available
        componentAddedOrRemoved = true;
      }
    } else {
      if (!vseRecorderToolBarButton.isEnabled()) {
        vseRecorderToolBarButton.setEnabled(true); // enable VSE Recorder button
        vseRecorderToolBarButton.setToolTipText(ModuleLegacy.resources.get("toolbar.vse.recorder"));
        // I don't care if a change is made since this won't affect the width of the button
      }
    }

    // Revalidate and repaint only when something changed, to avoid relayout on every user switch.
    if (componentAddedOrRemoved) { // Show the new toolbar layout
      JComponent parent = (JComponent) toolBar.getParent();
      if (parent != null) {
        parent.revalidate();
        parent.repaint();
      }
    }
  }

  /**
   * If the current component in the tab pane is a LisaGuiPanel, invoke its closePanel() method with the withPrejudice arg set to
   * false.
   */
  public void closeSelectedTab() {
    // LisaGuiPanels close themselves without force. Any other JPanel is removed directly and the
    // zoom target is cleared.
    Component component = controlPanel.getSelectedComponent();
    if (component instanceof LisaGuiPanel) {
      LisaGuiPanel lisaGuiPanel = (LisaGuiPanel) component;
      lisaGuiPanel.closePanel(false);
    } else if (component instanceof JPanel) {
      JPanel panel = (JPanel) component;
      LisaFrame.getLisaMainPanel().removeAppPaneTab(panel);
      LisaFrame.getLisaMainPanel().setCurrentZoomable(null);
    } else {
      LisaMainPanelBase.cat.error("Unexpected tab component type: " + component);
    }
  }

  /**
   * Get the help message for this panel.
   *
   * @return the help message for this class.
   */
  public String getHelpString() {
    String value = null;
    try {
      // A selected tab that is not ContextHelpSupport throws ClassCastException, which is caught,
      // so the general help text is used.
      ContextHelpSupport helper = (ContextHelpSupport) controlPanel.getSelectedComponent();
      if (helper != null) {
        value = helper.getHelpString();
      } else {
        value = ModuleLegacy.resources.get("gui.help.general");
      }
    } catch (Throwable t) {
      value = ModuleLegacy.resources.get("gui.help.general");
    }
    return value;
  }

  /**
   * Toggle the helpful hints view.
   */
  public void toggleHelpHintsView() {
    if (ENABLE_HELPFULHINTS) {
      // Help view flag on means messages only. The full split is rebuilt by re-adding messages and
      // hints in that order, which gives their left and right places in the split pane.
      if (!toggleHelpView) {
        // we are toggling on
        toggleHelpView = true;

        // save the settings
        lastSMSplitLoc = messFullView.getDividerLocation();

        // turn on the message only view
        messMainPanel.remove(messFullView);
        messMainPanel.add(messOnlyView, BorderLayout.CENTER);
      } else {
        toggleHelpView = false;

        // turn on the full view
        messMainPanel.remove(messOnlyView);
        messFullView.remove(helpHintsView);

        // read messages (add at 2nd to last spot)
        messFullView.add(messOnlyView);

        // read help hints (add at last spot)
        messFullView.add(helpHintsView);
        messMainPanel.add(messFullView, BorderLayout.CENTER);

        // reset settings
        if (lastSMSplitLoc > 0) {
          messFullView.setDividerLocation(lastSMSplitLoc);
        }
      }

      // give it a shot, if the full screen isn't shown, then we should be good...
      SwingMisc.repaintContainer(this);
    }
  }

  /**
   * Resets the system message zone help hints divider location.
   */
  public void resetSmHelpSplit() {
    if (ENABLE_HELPFULHINTS) {
      // reset the system message zone's helpful hints split
      Dimension mWinSize = lisaFrame.getMainWindowSize();
      // Keeps the divider at the same distance from the right edge. For example, an old width of
      // 1000 with the divider at 700 is a 300 offset, so a new width of 1200 puts it at 900.
      // Requires resetMainSplit to have run first.
      int size = lastMainWinSize.width - smHelpSplitDivLoc;
      messFullView.setDividerLocation((mWinSize.width) - size);
    }
  }

  /**
   * Reset the main split
   */
  public void resetMainSplit() {
    Dimension mWinSize = lisaFrame.getMainWindowSize();
    lastMainWinSize = mWinSize;
  }

  /**
   * Saves the window location and size into persistent prefs.
   * Use in conjunction with: getPersistentPref("lisaframe.height") + getPersistentPref("lisaframe.width") i.e.
   */
  public void saveCurrentWindowSize() {
    try {
      // Deferred to the Swing thread, so the try only covers scheduling. Failures inside run() are
      // not caught here.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // get the window size again, just in case it has changed
          Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
          Dimension mWinSize = lisaFrame.getMainWindowSize();
          Point loc = lisaFrame.getMainWindowLocation();
          int x = loc.x;
          int y = loc.y;
          // workaround for when full screen size equals application size
          if ((screenSize.width - mWinSize.width) == 0) {
            x = 0;
            if (Utilities.isOSX()) {
              // workaround for Mac OS X when full screen size equals application size
              y = 22; // include the Mac OS X menu bar
            } else {
              y = 0;
            }
          }
          LisaPrefs.setPersistentPref("lisaframe.x", x + "");
          LisaPrefs.setPersistentPref("lisaframe.y", y + "");
          // Height and width are stored as the gap between screen and window, not as the window
          // size. For example, a 1920 screen with a 1600 window stores 320.
          LisaPrefs.setPersistentPref("lisaframe.height", (screenSize.height - mWinSize.height) + "");
          LisaPrefs.setPersistentPref("lisaframe.width", (screenSize.width - mWinSize.width) + "");
        }
      });
    } catch (Exception e) {
      cat.debug("Failed to save the last window size to persistent prefs.  This is a non-fatal error", e);
    }
  }

  /**
   * Get the context help mgr
   *
   * @return the context help mgr
   */
  public ContextHelpMgr getContextHelpMgr() {
    return helpManager;
  }

  /**
   * Get the tab panel
   *
   * @return the tab panel
   */
  public IControlPanel getControlPanel() {
    return controlPanel;
  }

  /**
   * If the component is a tab, change the title and tool tip to the passed values.
   *
   * @param newTitle   The new title, can be <code>null</code>
   * @param newToolTip The new tool tip, can be <code>null</code>
   * @param component  component to change the tool tip and title for.
   */
  public void setTabTitle(String newTitle, String newToolTip, Component component) {
    try {
      controlPanel.setTitleFor(component, newTitle);
      controlPanel.setToolTipTextFor(component, newToolTip);
      // Inside the Eclipse plugin the file menu is not rebuilt.
      if ( ! LisaFrame.getInstance().isEclipsePlugin() ) {
        GuiMenuBar.resetFileMenu();
      }
    } catch (Throwable tw) {
      LisaMainPanelBase.cat.error(ModuleLegacy.resources.get("gui.lguip.probsettab"), tw);
    }
  }

  /**
   * Create the screen in which all of the helpful hints will be shown.
   *
   * @return the Helpful hints content
   */
  protected Component createHelpHintsScreen() {
    return new HelpfulHintsPanel();
  }

  /**
   * Write the string to the message pane.
   */
  public abstract void writeToMessageScreen(String toWrite);

  /**
   * Running tests view.
   */
  protected Component getRunningTestsPanel() {
    JPanel tp = (JPanel) ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("runningtest.screen.label"));
    JPanel jp = new JPanel(new BorderLayout());
    jp.add(tp, BorderLayout.NORTH);
    runningTestsPanel = new RunningTests();
    jp.add(runningTestsPanel, BorderLayout.CENTER);
    return jp;
  }

  /**
   * Optimizer view.
   */
  protected Component getOptimizerPanel() {
    // The tabbed pane is created even without a server license, so addOptimizerPanelTab still
    // works, but it is only shown when a connection is licensed.
    optimizerPanel = new JTabbedPane(JTabbedPane.TOP);
    // Needs to be added with a panel, as it will be used for dynamic addition of tabs.
    JPanel tp = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("optimizer.screen.label"));
    JPanel jp = new JPanel(new BorderLayout());
    if (FeatureMatrix.canConnectToServer()) {
      jp.add(optimizerPanel, BorderLayout.CENTER);
    } else {
      jp.add(new DocoPanel(null, ModuleLegacy.resources.get("lisa.gui.nolic")));
    }
    jp.add(tp, BorderLayout.NORTH);
    return jp;
  }

  /**
   * Add a tab to the optimizer panel.
   */
  public void addOptimizerPanelTab(String title, Icon icon, Component c, String tip) {
    optimizerPanel.addTab(title, icon, c, tip);
    optimizerPanel.setSelectedComponent(c);
  }

  public void removeOptimizerPanelTab(Component c) {
    optimizerPanel.remove(c);
  }

  public void createTestMonitor(TestRegistry tr, ModelArchive mar) throws Exception {
    createTestMonitorImp(tr, mar, false);
  }

  public Project getCurrentProject() {
    return currentProject;
  }


  public TestCaseEditor setTestCaseEditorTTPanel(String tcFile, File dir) {
    return openModelTab(TestCaseTypeData.Type.TEST_CASE, tcFile, false, null, dir);
  }


  public TestCaseEditor setTestCaseEditorTTPanel(String tcFile) {
    return openModelTab(TestCaseTypeData.Type.TEST_CASE, tcFile, false, null, null);
  }

  public TestCaseEditor setTestCaseEditorTTPanel(String tcFile, String activeConfiguration) {
    return openModelTab(TestCaseTypeData.Type.TEST_CASE, tcFile, false, activeConfiguration, null);
  }


  public TestCaseEditor setVSEModelEditorTTPanel(String vseFile, File dir) {
    return openModelTab(TestCaseTypeData.Type.VS_MODEL, vseFile, false, null, dir);
  }


  public TestCaseEditor setVSEModelEditorTTPanel(String vseFile) {
    return openModelTab(TestCaseTypeData.Type.VS_MODEL, vseFile, false, null, null);
  }


  public TestCaseEditor openModelTab(TestCaseTypeData.Type type, String fileName, boolean createAnyway, String activeConfiguration, File dir) {
    try {
      TestCaseEditor testCaseEditor = new TestCaseEditor(type, fileName, createAnyway, activeConfiguration, dir);
      // The file was already open it's already been focused
      if (testCaseEditor.isClosed()) {
        // Find the editor that was opened for it
        TestCaseEditor tce = testCaseEditor.findExistingEditor(fileName);
        // If there's no editor open, then the tc open has been canceled
        if (tce != null) {
          return tce;
        }
        return null;
      }

      TestCaseInfo tci = testCaseEditor.getTestCaseInfo();
      TestCaseTypeData tctd = TestCaseTypeData.getTestCaseTypeData(type);
      if (tci == null) {
        return null;
      }

      // In the Eclipse plugin no tab is added, but the editor is still returned.
      if ( ! LisaFrame.getInstance().isEclipsePlugin() ) {
        addAppPanelTab(tci.name, ModuleLegacy.resources.getIcon(tctd.getIconProp()), testCaseEditor, tci.getTestCaseFileName());
      }
      refreshProjectPanel();
      return testCaseEditor;
    } catch (Exception e) {
      switch (type) {
        case TEST_CASE: {
          cat.error(ModuleLegacy.resources.get("gui.lmp.teprob"), e);
          break;
        }
        case VS_MODEL: {
          cat.error(ModuleLegacy.resources.get("gui.lmp.vseprob"), e);
          break;
        }
        // Only the two model types are expected. Any other type turns the failure into an
        // InternalError.
        default: {
          throw new InternalError(ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.8", type));
        }
      }
      return null;
    }
  }


  public void openMostRecentlyCreatedProject() {
    // Get the recently used tests list. If there is none, use the default project
    List<String> list = PrefillCombo.makePefillList("Projects", null, null, LisaPrefs.getLisaPrefsObj(), true);
    // An empty recent-project list, or a null first entry, opens the default project.
    if ((list == null) || (list.size() <= 0) || (list.get(0) == null)) {
      openProject(ProjectManager.getDefaultProject(true));
    } else {
      // There is at least one item in the list.
      // Open the 1st item
      File projectDir = new File(list.get(0).toString());
      // A stale recent path shows an error instead of falling back to the default project.
      if (ProjectManager.isAProject(projectDir) != null) {
        openProject(ProjectManager.loadProject(projectDir));
      } else {
        LisaGuiPanel.errorMsg(this,
            ModuleLegacy.resources.get("gui.lmp.openproject.error.title"),
            ModuleLegacy.resources.get("gui.lmp.open.recentproject.error", projectDir.getPath()));
      }
    }
  }

  /**
   * Build the url of a web application from the TR's host name, the web server port
   * and the base url held in the given property.
   *
   * @return formatted web application url
   */
  public static String getWebAppURL(String property) throws Exception {
    // get the host of the test registry
    TestRegistry tr = TestAdmin.getTestRegistry();
    // Throws if no test registry is connected, because tr is used without a null check. Callers
    // catch Exception and show an error dialog.
    String host = tr.getServiceName().getHost();
    String preFix = Environment.getProperty("lisa.portal.url.prefix", "http://");
    String port = null;

    // Custom property use logic
    String baseUrl = Environment.getProperty(property);
    if ((baseUrl == null && property.equals("devtest.portal.homepage.url.path"))
        || (baseUrl != null && baseUrl.startsWith(Environment.getProperty("devtest.portal.base.url.path", "/devtest/#/main")))) {
      if (baseUrl == null) {
        baseUrl = "/devtest/#/main/dashboard";
      }
      port = Environment.getProperty("devtest.port", "1507");
    } else {
      // otherwise default to old way of doing things
      if (baseUrl == null && property.equals(LISA_REPORT_CONSOLE_BASE_URL)) {
        baseUrl = "/index.html?lisaPortal=reporting";
      }
      port = Environment.getProperty("lisa.webserver.port", "1505");
    }

    StringBuilder buffer = new StringBuilder(80);
    buffer.append(preFix);
    buffer.append(host);
    if (!StrUtil.isEmpty(port)) {
      buffer.append(":");
      buffer.append(port);
    }
    if (baseUrl != null) {
      buffer.append(baseUrl);
    }

    return buffer.toString();
  }

  /**
   * Opens the root portal in the system's default browser.
   */
  public void doPortalExternalLaunch() {
    try {
      openWebApp(ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.9"), "dev.console.tab.name", "icon.dev.console.small", "lisa.portal.root.base.url", null);
    } catch (Exception e) {
      LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("dev.console.tab.name"), ModuleLegacy.resources.get("dev.console.load.errorex") + " " + e.getMessage(), e);
    }
  }

  /**
   * Opens the external DevTest web portal home page in the system's default browser.
   */
  public void doDevTestPortalExternalLaunch() {
    try {
      String url = getWebAppURL("devtest.portal.homepage.url.path");
      if (cat.isDebugEnabled()) {
        cat.debug("Root Portal URL requested: " + url);
      }
      ClientUtils.launchBrowser(this, url);
    } catch (Exception e) {
      LisaGuiPanel.errorMsg(this, ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.9"), ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.10"), e);
    }
  }

  /**
   * Open a generic web application in the browser.
   */
  private void openWebApp(String name, String tabKey, String iconKey, String property, String args) throws Exception {
    StringBuffer url = new StringBuffer(getWebAppURL(property));
    if (args != null) {
      url.append(args);
    }

    // Enable ACL, send in sso token
    if (ACLManager.isAclEnabled()) {
      // With ACL on, a fresh user session is created on the registry for the current user, and its
      // token travels in the URL as the "sso" parameter. The token is in the clipboard copy and
      // the launched URL unmasked; only the log lines mask it.
      String token = TestAdmin.getTestRegistry().createUserSession(LisaSecurityManager.getCurrentUser(), null, null, null);
      appendParameter("sso", token, url);
    }

    appendParameter("locale", Locale.getDefault().toString(), url);

    if (cat.isDebugEnabled()) {
      // Logs through maskSsoToken because the URL may already carry the sso token appended above.
      cat.debug(name + " URL requested: " + maskSsoToken(url.toString()));
    }

    String urlStr = url.toString();
    try {
      // The full URL, token included, is copied to the system clipboard before the browser is
      // launched. A headless or busy clipboard throws, and those two exceptions are swallowed so
      // the launch still happens.
      Clipboard system = Toolkit.getDefaultToolkit().getSystemClipboard();
      system.setContents(new StringSelection(urlStr), null);
      cat.info("Copied URL to clipboard " + maskSsoToken(urlStr));
    } catch (HeadlessException e) {
      // Ignore, this can occur internally...don't fail the rest of the ops
    } catch (IllegalStateException e) {
    }
    ClientUtils.launchBrowser(this, urlStr);
  }

  /**
   * Hide the value of the sso parameter so the url can be logged.
   */
  private static String maskSsoToken(String url) {
    return url.replaceAll("([?&]sso=)[^&]*", "$1****");
  }

  /**
   * Open a Pathfinder web application in the browser.
   */
  private void openPathfinderUI(String name, String tabKey, String iconKey, String property, String args) throws Exception {
    // Same flow as openWebApp but without the sso token or locale parameters, so the logged and
    // copied URL needs no masking.
    StringBuffer url = new StringBuffer(getWebAppURL(property));
    if (args != null) {
      url.append(args);
    }
    // Don't append meta-data such as the user's locale to the URL.
    if (cat.isDebugEnabled()) {
      cat.debug(name + " URL requested: " + url);
    }

    String urlStr = url.toString();
    try {
      Clipboard system = Toolkit.getDefaultToolkit().getSystemClipboard();
      system.setContents(new StringSelection(urlStr), null);
      cat.info("Copied URL to clipboard " + urlStr);
    } catch (HeadlessException e) {
      // Ignore, this can occur internally...don't fail the rest of the ops
    } catch (IllegalStateException e) {
    }
    ClientUtils.launchBrowser(this, urlStr);
  }

  /**
   * Append the key and value to the url in correct URL parameter form
   */
  private void appendParameter(String key, String value, StringBuffer sb) {
    // Chooses "?" for the first parameter and "&" after that. A base URL that already has a "?"
    // (such as "/index.html?lisaPortal=reporting") therefore gets "&sso=..." and "&locale=...".
    // The value is appended as given, without URL encoding.
    if (sb.indexOf("?") != -1) {
      sb.append("&");
    } else {
      sb.append("?");
    }
    sb.append(key + "=" + value);
  }

  /**
   * Open a console panel for the argued coordinator.
   */
  public void showCoordinator(Coordinator coordinator, boolean quickStage) {
    TestRunPanel testRunPanel = new TestRunPanel(coordinator);
    addAppPanelTab(testRunPanel.getRunName(),
        ModuleLegacy.resources.getIcon(quickStage ? "icon.quicktest" : "icon.start-test"),
        testRunPanel, null);
    setTestRegistryLabel();
  }

  /**
   * Opens the Reporting WebApp
   */
  public void doReportingConsolePanel() {
    if (!FeatureMatrix.canDoReporting()) {
      LisaGuiPanel.infoMsg(this, LisaFrame.title, ModuleLegacy.resources.get("lisa.gui.nolic"));
    } else {
      try {
        openWebApp(ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.15"), "lmp.rep.viewer.tab", "icon.viewreport", LISA_REPORT_CONSOLE_BASE_URL, null);
      } catch (Exception e) {
        LisaGuiPanel.errorMsg(this,
            ModuleLegacy.resources.get("lmp.rep.viewer.tab"),
            ModuleLegacy.resources.get("gui.lmp.repviewprob") + " " + e.getMessage(), e);
      }
    }
  }

  /**
   * Opens the Pathfinder web app.
   */
  public void doPathfinderConsolePanel() {
    try {
      String urlProp = "lisa.portal.pathfinder.explorer.base.url";
      // Switches to the console URL only when the workstation browser UI is explicitly set to
      // "false" and a console URL is configured. Otherwise the explorer URL is used.
      if (Environment.getProperty("lisa.enable.workstation.pathfinder.browser.ui", "true").equalsIgnoreCase("false") && Environment.getProperty("lisa.portal.pathfinder.console.base.url") != null) {
        urlProp = "lisa.portal.pathfinder.console.base.url";
      }
      openPathfinderUI(ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.19"), "pathfinder.console.tab.name", "icon.pathfinder.console.small", urlProp, null);
    } catch (Exception e) {
      LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("pathfinder.console.tab.name"),
          ModuleLegacy.resources.get("pathfinder.console.load.errorex") + " " + e.getMessage(), e);
    }
  }

  /**
   * Opens the Server Console
   */
  public void doServerConsolePanel() {
    try {
      openWebApp(ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.23"), "server.console.tab.name", "icon.server.console.small", "lisa.portal.server.console.base.url", null);
    } catch (Exception e) {
      LisaGuiPanel.errorMsg(this,
          ModuleLegacy.resources.get("server.console.tab.name"),
          ModuleLegacy.resources.get("server.console.load.errorex") + " " + e.getMessage(), e);
    }
  }

  public void doCVSDashboardPanel() {
    try {
      openWebApp(ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.27"), "registry.jobs.tab.name", "icon.scheduler", "lisa.portal.cvsdashboard.base.url", null);
    } catch (Exception e) {
      LisaGuiPanel.errorMsg(this,
          ModuleLegacy.resources.get("registry.jobs.tab.name"),
          ModuleLegacy.resources.get("registry.jobs.load.errorex") + " " + e.getMessage(), e);
    }
  }

  /**
   * Opens the Pathfinder Explorer Panel
   */
  public void doPathfinderExplorerPanel() {
    try {
      String urlProp = "lisa.portal.pathfinder.explorer.base.url";
      // Falls back to the portal base path when the specific URL property is unset. getWebAppURL
      // then takes the devtest port branch, because the base path starts with itself.
      if (Environment.getProperty(urlProp) == null) {
        urlProp = "devtest.portal.base.url.path";
      }
      openPathfinderUI(ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.ui.menu.explorer"), "pathfinder.explorer.tab.name", null, urlProp, null);
    } catch (Exception e) {
      LisaGuiPanel.errorMsg(this,
          ModuleLegacy.resources.get("pathfinder.explorer.tab.name"),
          ModuleLegacy.resources.get("pathfinder.explorer.load.errorex") + " " + e.getMessage(), e);
    }
  }

  /**
   * Opens the Pathfinder Management Panel
   */
  public void doPathfinderManagementPanel() {
    try {
      String urlProp = "lisa.portal.pathfinder.management.base.url";
      if (Environment.getProperty(urlProp) == null) {
        urlProp = "devtest.portal.base.url.path";
      }
      openPathfinderUI(ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.ui.menu.calibrate"), "pathfinder.management.tab.name", null, urlProp, null);
    } catch (Exception e) {
      LisaGuiPanel.errorMsg(this,
          ModuleLegacy.resources.get("pathfinder.management.tab.name"),
          ModuleLegacy.resources.get("pathfinder.management.load.errorex") + " " + e.getMessage(), e);
    }
  }

  /**
   * Create a new properties document in the app panel.
   */
  public PropertiesEditor setPropertiesEditorPanel(File propsFile, boolean isProjectConfig) {
    // A null file is rejected up front, before any lookup of an existing editor.
    if (propsFile == null) {
      throw new NullPointerException(ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.32"));
    }
    // see if we already have this file opened up
    PropertiesEditor pe = PropertiesEditor.findExistingEditor(propsFile);
    if (pe != null) {
      //If it is already opened, make it focused
      LisaFrame.getLisaMainPanel().setSelectedAppTab(pe);
      return pe;
    }

    PropertiesEditor propsEditor = null;
    try {
      propsEditor = new PropertiesEditor(propsFile.getPath(), isProjectConfig);
      String name = propsFile.getName();
      // The tab title drops the ".config" extension, so "dev.config" shows as "dev".
      if (name.endsWith(".config")) {
        name = name.substring(0, name.length() - ".config".length());
      }
      addAppPanelTab(name, ProjectTreePanel.getConfigIcon(getCurrentProject(), propsFile), propsEditor, propsFile.getAbsolutePath());
    } catch (Exception e) {
      LisaMainPanelBase.cat.error(ModuleLegacy.resources.get("gui.lmp.propertiesprob"), e);
    }
    return propsEditor;
  }

  /**
   * Create a new properties document in the app panel.
   */
  public LisaPropertiesEditor setLisaPropsEditorPanel() {
    LisaPropertiesEditor lpe = null;
    try {
      // first, see if we have one of these open already...if we do, select it...
      lpe = LisaPropertiesEditor.getCurrentLisaPropertiesEditor();
      if (lpe == null) {
        lpe = new LisaPropertiesEditor();
        if ( ! LisaFrame.getInstance().isEclipsePlugin() ) {
          addAppPanelTab(ModuleLegacy.resources.get("lmp.propseditor.tab"), ModuleLegacy.resources.getIcon("icon.blank"), lpe, null);
        }
      } else {
        setSelectedAppTab(lpe);
      }
    } catch (Exception e) {
      LisaMainPanelBase.cat.error(ModuleLegacy.resources.get("gui.lmp.propprob"), e);
    }
    return lpe;
  }

  /**
   * Set up a panel to edit the passed mar file
   *
   * @return the editor that is doing the editing, null if this thing didn't load
   */
  public MARInfoEditor setMARInfoEditorPanel(String mariFileName) {
    MARInfoEditor editor = null;
    try {
      editor = MARInfoEditor.findExistingEditor(mariFileName);
      if (editor != null) {
        LisaFrame.getLisaMainPanel().setSelectedAppTab(editor);
        return editor;
      }
      editor = new MARInfoEditor(mariFileName);
      addAppPanelTab(editor.getMARInfoName(), ModuleLegacy.resources.getIcon("icon.mari-editor"), editor, mariFileName);
    } catch (Exception e) {
      // Any load failure returns null, even if the editor object was built.
      LisaMainPanelBase.cat.error(ModuleLegacy.resources.get("gui.marieditor.loadprob"), e);
      editor = null;
    }
    return editor;
  }

  /**
   * Create a new empty run document in the app panel.
   */
  public RunDocEditor setRunEditorPanel() {
    return setRunEditorPanel(null);
  }

  /**
   * Create a new run document in the app panel.
   */
  public RunDocEditor setRunEditorPanel(String rdFile) {
    return setRunEditorPanel(rdFile, null);
  }

  /**
   * Create a new run document in the app panel.
   */
  public RunDocEditor setRunEditorPanel(String rdFile, File dir) {
    RunDocEditor rde = null;
    // The license check comes before the lookup, so an unlicensed user cannot reach even an
    // already-open editor.
    if (!FeatureMatrix.canRunDoc()) {
      LisaGuiPanel.infoMsg(this, LisaFrame.title, ModuleLegacy.resources.get("lisa.gui.nolic"));
    } else {
      // first, see if we have one of these open already for this file...if we
      // do, exit...
      RunDocEditor re = RunDocEditor.findExistingRunDocEditor(rdFile);
      if (re != null) {
        LisaFrame.getLisaMainPanel().setSelectedAppTab(re);
        return re;
      }
      try {
        rde = new RunDocEditor(rdFile, dir);
        // Editors that close during construction, for example a cancelled open, get no tab but are
        // still returned.
        if (!rde.isClosed() && !( LisaFrame.getInstance().isEclipsePlugin() )) {
          String name = rde.getRunInfo().getRunName();
          addAppPanelTab(name, ModuleLegacy.resources.getIcon("icon.rundoc-editor"), rde, rde.getFileName());
        }
      } catch (Exception e) {
        LisaMainPanelBase.cat.error(ModuleLegacy.resources.get("gui.lmp.runedprob"), e);
      }
    }
    return rde;
  }

  /**
   * Create a new empty suite document in the app panel.
   */
  public SuiteEditor setSuiteEditorPanel() {
    return setSuiteEditorPanel(null);
  }

  /**
   * Create a new suite document in the app panel.
   */
  public SuiteEditor setSuiteEditorPanel(String stFile) {
    return setSuiteEditorPanel(stFile, null);
  }

  /**
   * Create a new suite document in the app panel.
   */
  public SuiteEditor setSuiteEditorPanel(String stFile, File dir) {
    SuiteEditor suiteEditor = null;
    if (!FeatureMatrix.canTestSuites()) {
      LisaGuiPanel.infoMsg(this, LisaFrame.title, ModuleLegacy.resources.get("lisa.gui.nolic"));
    } else {
      // first, see if we have one of these open already for this
      // file...if we
      // do, exit...
      SuiteEditor se = SuiteEditor.findExistingSuiteEditor(stFile);
      if (se != null) {
        LisaFrame.getLisaMainPanel().setSelectedAppTab(se);
        return se;
      }

      try {
        suiteEditor = new SuiteEditor(stFile, dir);
        if (!suiteEditor.isClosed() && !( LisaFrame.getInstance().isEclipsePlugin() )) {
          addAppPanelTab(ModuleLegacy.resources.get("lmp.suite.doc.editor.tab"), ModuleLegacy.resources.getIcon("icon.suite-editor"), suiteEditor, null);
        }
      } catch (Exception e) {
        LisaMainPanelBase.cat.error(ModuleLegacy.resources.get("gui.lmp.suiteprob"), e);
      }
    }
    return suiteEditor;
  }

  /**
   * Create a new empty audit document in the app panel.
   */
  public AuditEditor setAuditEditorPanel(String filename) {
    return setAuditEditorPanel(filename, null);
  }

  /**
   * Create a new audit document in the app panel.
   */
  public AuditEditor setAuditEditorPanel(String filename, File dir) {
    AuditEditor auditEditor = null;
    if (!FeatureMatrix.canTestSuites()) {
      LisaGuiPanel.infoMsg(this, LisaFrame.title, ModuleLegacy.resources.get("lisa.gui.nolic"));
    } else {
      // Look to see if an editor with with fileName is already open.
      auditEditor = AuditEditor.findExistingEditor(filename);
      if (auditEditor != null) {
        setSelectedAppTab(auditEditor);
        return auditEditor;
      }

      try {
        auditEditor = new AuditEditor(filename, dir);
        if (!auditEditor.isClosed() && !( LisaFrame.getInstance().isEclipsePlugin() )) {
          addAppPanelTab(auditEditor.getAuditInfo().getName(), ModuleLegacy.resources.getIcon("icon.audit-editor"), auditEditor, null);
        }
      } catch (Exception e) {
        LisaMainPanelBase.cat.error(ModuleLegacy.resources.get("gui.lmp.auditprob"), e);
      }
    }
    return auditEditor;
  }

  /**
   * Make a tab for the suite runner.
   */
  public void setSuiteRunner() {
    if (!FeatureMatrix.canTestSuites()) {
      LisaGuiPanel.infoMsg(this, LisaFrame.title, ModuleLegacy.resources.get("lisa.gui.nolic"));
      return;
    }

    SetupPanel sp = null;
    StageRegressionRun srr = null;
    try {
      sp = StageRegressionRun.doStagedRegressionSetup();
      if (sp != null) {
        srr = new StageRegressionRun(sp);
        if ( ! LisaFrame.getInstance().isEclipsePlugin() ) {
          addAppPanelTab(ModuleLegacy.resources.get("gui.lmp.suiteapptab"), ModuleLegacy.resources.getIcon("icon.start-suite"), srr, null);
        }
      }
    } catch (Exception e) {
      LisaMainPanelBase.cat.error(ModuleLegacy.resources.get("gui.lmp.suiteprob"), e);
      // A partly built runner is destroyed if adding its tab fails.
      if (srr != null) {
        srr.destroy();
      }
      sp = null;
    }
  }

  /**
   * Written by the ValidateCapacityCallback during the processing dialog and read after it
   * returns. Reset to true on every call.
   */
  boolean mobile_capacity_validated = true;

  /**
   * Make a tab for the suite runner.
   */
  public void setSuiteRunner(ModelArchive mar, boolean useRegistry) {
    mobile_capacity_validated = true;
    if (!FeatureMatrix.canTestSuites()) {
      LisaGuiPanel.infoMsg(this, LisaFrame.title, ModuleLegacy.resources.get("lisa.gui.nolic"));
      return;
    }
    try {
      // On a workstation the capacity check runs inside a processing dialog. Elsewhere it runs
      // directly. Only registry staging is checked.
      if (useRegistry) {
        if (Environment.isWorkstation()) {
          try {
            LisaGuiPanel.doProcessingDialog(null, this, null, new ValidateCapacityCallback(this, mar), true);
          } catch (Throwable throwable) {
            throwable.printStackTrace();
          }
        } else {
          mobile_capacity_validated = validateCSCapacity(mar);
        }
      }
      if (mobile_capacity_validated) {
        StageRegressionRun srr = new StageRegressionRun(mar, useRegistry);
        if ( ! LisaFrame.getInstance().isEclipsePlugin() ) {
          if (srr.isRunnable()) {
            addAppPanelTab(ModuleLegacy.resources.get("gui.lmp.suiteapptab"), ModuleLegacy.resources.getIcon("icon.start-suite"), srr, null);
          }
        }
      }
    } catch (Exception e) {
      LisaMainPanelBase.cat.error(ModuleLegacy.resources.get("gui.lmp.suiteprob"), e);
    }
  }

  /**
   * Start up the reporting viewer....
   */
  public void makeReportViewer() {
    doReportingConsolePanel();
  }

  /**
   * Returns the master toolbar that runs across the top of the front panel.
   */
  protected Component getMasterToolBar() {
    toolBar = new LisaToolBar();
    tBButtons = new ArrayList<Component>();
    // Add new option
    toolBar.setFloatable(false);
    toolBar.add(newTBB = makeMasterToolBarButton("NewPopup", "icon.toolbar.new", ModuleLegacy.resources.get("toolbar.new.tt"), null, ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.35")));

    // The New button is always added but is disabled without the NEW_CONFIGURATION permission.
    boolean hasNewProjectPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_CONFIGURATION, false);
    if (!hasNewProjectPermission) {
      newTBB.setEnabled(false);
    }
    tBButtons.add(newTBB);
    newTBB.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Project project = NewProjectPanel.showDialog();
        if (project != null) {
          openProject(project);
        }
      }
    });

    // Open Toolbar button
    toolBar.add(openTBB = makeMasterToolBarButton("OpenPopup", "icon.toolbar.open", ModuleLegacy.resources.get("toolbar.open.tt"), null,
        ModuleCore.resources.get("autogen.util.swing.controls.BrowseForStreamButton.str.1")));
    tBButtons.add(openTBB);
    openTBB.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Get last open project
        String lastProjectPath = (String) LisaPrefs.getPersistentPref("lisa.project.lastPath");
        // Falls back to the browse button's last path when no project path was saved.
        if (lastProjectPath == null) {
          lastProjectPath = BrowseForStreamButton.getLastPath(1);
        }

        File file = BrowseForStreamButton.browseForFileOrDirectory(
            ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.26"),
            lastProjectPath,
            getLisaFrame());
        if (file == null) {
          return;
        }

        final File projectDir = ProjectManager.isAProject(file);
        if (projectDir == null) {
          LisaGuiPanel.errorMsg(LisaMainPanelBase.this,
              ModuleLegacy.resources.get("gui.lmp.openproject.error.title"),
              ModuleLegacy.resources.get("gui.lmp.openproject.error"));
          return;
        }

        // The parent of the project directory is remembered, so the next Open starts beside it.
        LisaPrefs.setPersistentPref("lisa.project.lastPath", projectDir.getParentFile().getAbsolutePath());
        Project project = ProjectManager.loadProject(projectDir);
        openProject(project);
      }
    });


    // Save Toolbar button
    toolBar.add(saveTBB = makeMasterToolBarButton("Save", "icon.toolbar.save", ModuleLegacy.resources.get("toolbar.save.tt"), null, ModuleCore.resources.get("autogen.util.swing.controls.BrowseForStreamButton.str.2")));
    tBButtons.add(saveTBB);

    //CVS Dashboard button
    cvsDashboardToolBarButton = makeMasterToolBarButton("MANAGEJOBS", "icon.toolbar.cts-db", ModuleLegacy.resources.get("menu.view.cvs"), null, ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.41"));

    // Stage/Deploy button
    stageDeployToolBarButton = makeMasterToolBarButton("Stage/Deploy", "icon.toolbar.stage-run-deploy", ModuleLegacy.resources.get("project.tree.run"), null, ModuleCore.resources.get("autogen.gui.LisaFrameSwing.str.3"));
    // Stage/Deploy starts disabled whether or not it is shown. It is added only with the
    // STAGE_SUITE permission, and its tool bar index is assumed to be 3 by updateToolBar.
    stageDeployToolBarButton.setEnabled(false);
    boolean hasStageSuitePermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STAGE_SUITE, ITKOActivityNumericLimit.MAX_SUITES_STAGED, false);
    if (hasStageSuitePermission) {
      toolBar.add(stageDeployToolBarButton);
    }

    toolBar.add(changeRegistryToolBarButton = makeMasterToolBarButton("TR", "icon.toolbar.current-tr", ModuleLegacy.resources.get("toolbar.attach2TR.tt"), null, ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.44")));
    if (!FeatureMatrix.canConnectToServer()) {
      changeRegistryToolBarButton.setEnabled(false);
      changeRegistryToolBarButton.setToolTipText(ModuleLegacy.resources.get("menu.system.trnolicTT"));
    }
    tBButtons.add(changeRegistryToolBarButton);

    // In the VSE edition the toggle, CVS and Pathfinder buttons are never created. updateToolBar
    // and enablePFCbutton still use those fields.
    if (!Environment.isVseEdition()) {
      toggleRegistryToolBarButton = makeMasterToolBarButton("toggleTV", "icon.toolbar.toggle-tr", ModuleLegacy.resources.get("menu.system.registry.toggle"), null, ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.46"));
      boolean hasMonitorRegistryPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY, false);
      if (hasMonitorRegistryPermission) {
        toolBar.add(toggleRegistryToolBarButton); // add toggle view to master tool bar
      }
      if (!FeatureMatrix.canConnectToServer()) {
        toggleRegistryToolBarButton.setEnabled(false);
        toggleRegistryToolBarButton.setToolTipText(ModuleLegacy.resources.get("menu.system.trnolicTT"));
      }
      tBButtons.add(toggleRegistryToolBarButton);
    }

    addSeparator();

    // VSE RECORDER
    toolBar.add(vseRecorderToolBarButton = makeMasterToolBarButton("RECORD_VSI", "icon.toolbar.vse.recorder", ModuleLegacy.resources.get("toolbar.vse.recorder"), MenuUtil.INSTANCE.getGlobalCommandListener(), ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.48")));
    if (!FeatureMatrix.hasVseBundle()) {
      vseRecorderToolBarButton.setEnabled(false);
      vseRecorderToolBarButton.setToolTipText(ModuleLegacy.resources.get("menu.system.vsenolicTT"));
    }
    boolean hasNewVsiPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSI, false);
    if (!hasNewVsiPermission) {
      vseRecorderToolBarButton.setEnabled(false);
      vseRecorderToolBarButton.setToolTipText(ModuleLegacy.resources.get("menu.system.vsenoPermission"));
    }

    addSeparator();
    // The recorder is added to tBButtons only after its license and permission checks. Later
    // master enable/disable calls override that state.
    tBButtons.add(vseRecorderToolBarButton); //add the button at the end so that it can be enable/disable along with the other main buttons

    if (!Environment.isVseEdition()) {
      boolean hasCVSPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_VIEW_DASHBOARD, false);
      if (hasCVSPermission) {
        toolBar.add(cvsDashboardToolBarButton); // add CVS button
      }
      tBButtons.add(cvsDashboardToolBarButton);
      if (!FeatureMatrix.canDoCVS()) {
        cvsDashboardToolBarButton.setEnabled(false);
        cvsDashboardToolBarButton.setToolTipText(ModuleLegacy.resources.get("menu.system.cvsnolic"));
      }
      cvsDashboardToolBarButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
          lmp.doCVSDashboardPanel();
        }
      });

      // Pathfinder Console
      pathfinderConsoleToolBarButton = makeMasterToolBarButton("PFCONSOLE", "icon.pathfinder.console", ModuleLegacy.resources.get("pathfinder.console.tab.name"), null, ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.19"));
      boolean hasPathfinderConsolePermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.ACCESS_PATHFINDER_CONSOLE, false);
      if (hasPathfinderConsolePermission) {
        toolBar.add(pathfinderConsoleToolBarButton);
      }
      tBButtons.add(pathfinderConsoleToolBarButton);

      if (!FeatureMatrix.canPathfinder()) {
        pathfinderConsoleToolBarButton.setEnabled(false);
        pathfinderConsoleToolBarButton.setToolTipText(ModuleLegacy.resources.get("menu.system.pfnolic"));
      }

      pathfinderConsoleToolBarButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
          lmp.doPathfinderConsolePanel();
        }
      });
    }

    // Server Console
    serverConsoleToolBarButton = makeMasterToolBarButton("Server Console", "icon.server.console", ModuleLegacy.resources.get("menu.view.sc"), null, ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.23"));
    boolean hasServerConsolePermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.ACCESS_SERVER_CONSOLE, false);
    if (hasServerConsolePermission) {
      toolBar.add(serverConsoleToolBarButton);
    }
    tBButtons.add(serverConsoleToolBarButton);
    if (!FeatureMatrix.canConnectToServer()) {
      serverConsoleToolBarButton.setEnabled(false);
      serverConsoleToolBarButton.setToolTipText(ModuleLegacy.resources.get("menu.system.vsenolicTT"));
    }
    serverConsoleToolBarButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
        lmp.doServerConsolePanel();
      }
    });

    // Report Viewer button
    if (Environment.getEdition() != 6) {
      viewRepTBB = makeMasterToolBarButton("Report", "icon.toolbar.view-report", ModuleLegacy.resources.get("menu.viewreport"), null, ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.53"));

      boolean hasReportingPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_REPORTS, false);
      if (hasReportingPermission) {
        toolBar.add(viewRepTBB);
      }
      if (!FeatureMatrix.canDoReporting()) {
        viewRepTBB.setEnabled(false);
        viewRepTBB.setToolTipText(ModuleLegacy.resources.get("menu.system.repnolicTT"));
      }
      tBButtons.add(viewRepTBB);
    }
    saveTBB.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        GuiMenuBar.executeCurrentSaveAction();
      }
    });
    // Persona controls go on the right of the toolbar, after all standard buttons.
    setupPersonaOptions();
    return toolBar.getToolBar();
  }

  private boolean validateCSCapacity(ModelArchive mar) throws Exception {
    MobileHelper helper = ModuleUtils.getModuleHelper(MobileHelper.class);
    // Only mobile archives are checked. Every other archive passes.
    if (helper.isMobileArchive(mar)) {
      String csName = mar.getMARInfo().getDeploymentParameter("CoordinatorServerName");
      // Without a coordinator server in the archive, the suite document named by PrimaryAsset,
      // relative to the current project, supplies the default.
      if (csName == null) {
        //the mar info didn't specify a server, grab from ste file directly
        String primaryDocument = mar.getMARInfo().getDeploymentParameter("PrimaryAsset");
        String docPath = FilenameUtils.concat(LisaFrame.getLisaMainPanel().getCurrentProject().getAbsoluteProjectPath(), primaryDocument);
        SuiteInfo info = new SuiteInfo(new LisaDocument(docPath, ".ste"));
        csName = info.getDefCS();
      }

      if (csName == null) {
        // default option selected, give chance to fail if no mobile devices
        String message = ModuleLegacy.resources.get("mar.staging.cs.default.confirm");
        // Dialog result 1 is NO_OPTION, so only "No" aborts. "Yes" or closing the dialog continues
        // staging.
        if (JOptionPane.NO_OPTION == JOptionPane.showConfirmDialog(null, message, "Invalid Selection", JOptionPane.YES_NO_OPTION)) {
          return false;
        }
      } else {
        MobileCapacityValidatorHelper vh = helper.createCapacityValidator(currentProject.getAbsoluteProjectPath(), mar);
        CoordinatorServer cs = Environment.getTestRegistry().getCoordinatorServer(csName);
        TestCoordinator tc = cs.startTestCoordinator();
        Map<String, MobileDeviceInfo> devices = tc.getAttachedMobileDevices();
        // A server with no attached devices asks for confirmation rather than failing.
        if ((devices == null) || (devices.keySet().size() == 0)) {
          String err = "No mobile capacity detected at " + csName + ".\n ";
          err += "\n Do you want to proceed with staging this suite?";
          cat.info(err);
          if (JOptionPane.NO_OPTION == JOptionPane.showConfirmDialog(this, err, "Confirm suite", JOptionPane.YES_NO_OPTION)) {
            return false;
          }
        } else {
          // check mobile capacity
          String err = vh.validateMobileCapacity(devices);
          // An empty error string means capacity is enough, and no prompt is shown.
          if (!err.isEmpty()) {
            // only do this prompt if there are errors
            // however this reports a potential concern.  Do they want to continue?
            err = "Mobile resources check returned with an error: \n" + err;
            err += "\n Do you want to proceed with staging this suite?";
            cat.info(err);
            if (JOptionPane.NO_OPTION == JOptionPane.showConfirmDialog(this, err, "Confirm suite", JOptionPane.YES_NO_OPTION)) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  private void setupPersonaOptions() {
    if (ENABLE_PERSONAS) {
      WrappedPanel personaToolbar = new WrappedPanel(0, 0, 0);
      JComboBox<String> personaDropdown = new JComboBox<String>(fetchPersonaNames());
      selectPreviouslySelectedPersona(personaDropdown);
      addPersonaComboActionListener(personaDropdown);
      JButton personaIcon = createPersonaIcon(personaDropdown);
      personaToolbar.add(personaIcon);
      personaToolbar.add(personaDropdown);
      toolBar.addRight(personaToolbar);
    }
  }

  private JButton createPersonaIcon(JComboBox<String> personaDropdown) {
    JButton personaButton = new JButton();
    personaButton.setIcon(ModuleLegacy.resources.getIcon("icon.toolbar.select.persona"));
    personaButton.setToolTipText(ModuleLegacy.resources.get("toolbar.select.persona.tt"));
    personaButton.setFocusPainted(false);
    personaButton.setFocusable(false);
    personaButton.setBorderPainted(false);
    personaButton.setPreferredSize(new Dimension(24, 18));
    return personaButton;
  }

  private void addPersonaComboActionListener(JComboBox<String> personaDropdown) {
    personaDropdown.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        @SuppressWarnings("unchecked")
        JComboBox<String> personaCombo = (JComboBox<String>) e.getSource();
        String selectedPersona = (String) personaCombo.getSelectedItem();
        LisaPrefs.setPersistentPref("SELECTED_PERSONA", selectedPersona);
      }
    });
  }

  private void selectPreviouslySelectedPersona(JComboBox<String> personaDropdown) {
    Object prevSelectedPersona = LisaPrefs.getPersistentPref("SELECTED_PERSONA");
    // The saved persona is selected as stored. A name not in the list leaves the selection
    // unchanged.
    if (prevSelectedPersona != null) {
      personaDropdown.setSelectedItem((String) prevSelectedPersona);
    } else {
      personaDropdown.setSelectedItem("Lisa Default");
    }
  }

  private String[] fetchPersonaNames() {
    List<PersonaDefinition> personaDefinitions = DefaultPersonaRegistry.getInstance().getAllPersonaDefinitions();
    // The names keep the registry's order, one entry per definition.
    String[] personaNames = new String[personaDefinitions.size()];

    int i = 0;
    for (PersonaDefinition personaDefinition : personaDefinitions) {
      personaNames[i++] = personaDefinition.getName();
    }
    return personaNames;
  }

  /**
   * Call setEnable() on the master tool bar buttons.
   * @param state true to enable the buttons, false to disable them
   */
  public void updateMasterToolBarButtons(boolean state) {
    // tBButtons also holds buttons hidden by permission, so they are switched too.
    if (tBButtons != null) {
      for (Iterator<?> i = tBButtons.iterator(); i.hasNext(); ) {
        Object o = i.next();
        if (o instanceof JButton) {
          ((JButton) o).setEnabled(state);
        }
      }
    }
  }

  /**
   * Call setEnable() on the master tool bar buttons.
   * They should be disabled.
   */
  public void disableMasterToolBarButtons() {
    updateMasterToolBarButtons(false);
  }

  /**
   * Call setEnable() on the master tool bar buttons.
   * They should be enabled.
   */
  public void enableMasterToolBarButtons() {
    updateMasterToolBarButtons(true);
  }

  public void enableCVSbutton(boolean enable) {
    cvsDashboardToolBarButton.setEnabled(enable);
    cvsDashboardToolBarButton.setToolTipText(enable ? ModuleLegacy.resources.get("menu.view.cvs") : ModuleLegacy.resources.get("menu.system.cvsnolic"));
  }

  public void enablePFCbutton(boolean enable) {
    pathfinderConsoleToolBarButton.setEnabled(enable);
    pathfinderConsoleToolBarButton.setToolTipText(enable ? ModuleLegacy.resources.get("menu.system.launchpf") : ModuleLegacy.resources.get("menu.system.pfnolic"));
  }

  public void enableSaveButton(boolean enable) {
    saveTBB.setEnabled(enable);
  }

  protected abstract void resetMainMenu();

  /**
   * Remove a component from the tab panel.
   */
  public void removeAppPaneTab(Component c) {
    controlPanel.remove(c);
    if (mainPanel != null) {
      SwingMisc.repaintContainer(mainPanel);
    }
    ViewPropertyModelPanel.setPropWindowItemEnable();

    // could make another option to free up memory as well...
    if (controlPanel.getQuickStartPanel() != null && controlPanel.getTabCount() < 2) {
      cat.debug("Going to free up memory b/c we have no active panels.");
      BrowserUtils bw = BrowserUtilFactory.getInstance();
      bw.closeAllBrowsers();
    }
    resetMainMenu();
  }

  /**
   * Register a listener with the test run start/stop and close buttons,
   * replacing the previously registered one.
   *
   * @param listener the change listener that will take action
   */
  public JButton registerTestRunStartStop(ActionListener listener) {
    // Only the last listener is tracked, weakly, so it does not stay reachable through this panel.
    // If it has already been collected it cannot be removed and stays attached to both buttons.
    // Both buttons must have been built by setUpTestRunToolBarButtons first.
    if (lastTestRunListenerRef != null) {
      ActionListener lastTestRunListener = lastTestRunListenerRef.get();
      if (lastTestRunListener != null) {
        closeTestRunButton.removeActionListener(lastTestRunListener);
        startStopTestRunButton.removeActionListener(lastTestRunListener);
      }
    }
    // A null listener just detaches the previous one and leaves lastTestRunListenerRef pointing at
    // the old, now removed, listener.
    if (listener != null) {
      closeTestRunButton.addActionListener(listener);
      startStopTestRunButton.addActionListener(listener);
      lastTestRunListenerRef = new WeakReference<ActionListener>(listener);
    }
    return startStopTestRunButton;
  }

  /**
   * Toggle between a zoom of a single panel and the appPanelOnlyView
   */
  public void zoomPanel() {
    // Unzoom restores appPanelOnlyView and re-enables the menus and toolbar. Zoom swaps the
    // current zoomable into the center. The flag flips only after a real swap, because invisible
    // panels return early.
    if (zoomed) {
      currJPanelForZoom.finishedZoom();
      mainPanel.remove((Component) currJPanelForZoom);
      mainPanel.add(appPanelOnlyView, BorderLayout.CENTER);
      GuiMenuBar.setTrToggleEnabled(true);
      GuiMenuBar.enableZoomEnableable();
      enableMasterToolBarButtons();
    } else {
      // only do it on VISIBLE items...
      if (!((Component) currJPanelForZoom).isVisible()) {
        return;
      }
      currJPanelForZoom.aboutToZoom();
      mainPanel.remove(appPanelOnlyView);
      mainPanel.add((Component) currJPanelForZoom, BorderLayout.CENTER);
      GuiMenuBar.setTrToggleEnabled(false);
      GuiMenuBar.disableZoomDisableable();
      disableMasterToolBarButtons();
    }
    SwingMisc.repaintContainer(mainPanel);
    zoomed = !zoomed;
  }

  /**
   * Set the current zoomabale panel
   */
  public void setCurrentZoomable(Zoomable zoomable) {
    // Ignored while zoomed or while held, so the zoomable being shown cannot be swapped out from
    // under zoomPanel.
    if (!zoomed && !holdCurrentZoomableChange) {
      this.currJPanelForZoom = zoomable;
      GuiMenuBar.setZoomToggleEnabled(this.currJPanelForZoom != null);
    }
  }

  /**
   * HACK HACK -- use with EXTIREME care -- if we are on a zoomable,
   * dont allow another zoomable to become active (if we do, the zoom icon
   * will get disabled!!)
   * - this is useful if a titlebar is being fiddled with...
   */
  public void holdCurrentZoomable(boolean hold) {
    holdCurrentZoomableChange = hold;
  }

  /**
   * Returns the lisaConsole content, default to the system messages if this is not used,
   * otherwise, the full console content...
   *
   * @return the console content
   */
  protected abstract String getLisaConsoleContent();

  /***
   * Call the start test registry script, but it really only has a
   * chance of working if they have tasks, its on their path, and the
   * ports are all varuius defaults...
   */
  public void runDefaultTestRegistry() {
    String wScript = "StartDefServers.bat";
    String uScript = "startdefservers.sh";
    String msg = ModuleLegacy.resources.get("lmp.runtrerror");
    try {
      // Both script paths are resolved under the bin directory of the home folder.
      // launchExternalProgram picks the one for the platform.
      wScript = Environment.getLisaHomeFile(File.separator + "bin" + File.separator + wScript + "");
      uScript = Environment.getLisaHomeFile(File.separator + "bin" + File.separator + uScript + "");
      ClientUtils.launchExternalProgram(uScript, uScript, wScript);
    } catch (IOException ioe) {
      LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("menu.system.launchTR"), msg);
    }
  }

  /**
   * Save system messages into a file chosen by the user.
   */
  public void saveSystemMessagesToFile() {
    try {
      File shownFile = null;
      String filename = null;
      JFileChooser chooser = new JFileChooser();
      chooser.setApproveButtonText(ModuleLegacy.resources.get("common.save.b"));
      chooser.addChoosableFileFilter(new SimpleFileFilter(new String[]{"txt"}, ModuleLegacy.resources.get("msg.screen.savefiletype")));
      // An open dialog labelled Save. The chosen file is overwritten with the console content.
      int option = chooser.showOpenDialog(this);
      if (option == JFileChooser.APPROVE_OPTION) {
        shownFile = chooser.getSelectedFile();
        filename = shownFile.getCanonicalPath();
        cat.debug("writing file: " + filename);
        FileWriter fw = null;
        try {
          File f = new File(filename);
          fw = new FileWriter(f);
          fw.write(getLisaConsoleContent());
        } catch (Exception e) {
          LisaMainPanelBase.cat.error(ModuleLegacy.resources.get("gui.lmp.fileprob"), e);
          LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("lisaframe.shortTitle"), ModuleLegacy.resources.get("msg.screen.savemessagefailed.errorex") + " " + e.getMessage(), e);
        } finally {
          try {
            // fw stays null if the writer could not be created, and the resulting exception is
            // swallowed.
            fw.close();
          } catch (Exception ignore) {
            // don't care
          }
        }
      }
    } catch (Exception ex) {
      LisaMainPanelBase.cat.error(ModuleLegacy.resources.get("gui.lmp.fileprob"), ex);
    }
  }

  /**
   * Check to see if the passed parameter is still an app panel tab
   *
   * @return true if it is, false otherwise
   */
  public boolean isAppPanelStillAround(LisaGuiPanel p) {
    boolean result = false;
    if (p != null) {
      for (Component c : controlPanel.getComponents()) {
        if (p.equals(c)) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Try and locate the instance by (classname, name),
   * if not found, null is returned
   *
   * @param appTabClass the class of the tab
   * @param name the app name of the tab
   * @return the matching panel, or null
   */
  public LisaGuiPanel getExistingInstance(Class<?> appTabClass, String name) {
    LisaGuiPanel lisaGuiPanel = null;
    for (Component c : controlPanel.getComponents()) {
      // Matches the exact class, not subclasses, then compares the app name. A null app name
      // throws.
      if (c.getClass().equals(appTabClass)) {
        LisaGuiPanel lgp = (LisaGuiPanel) c;
        if (lgp.getAppName().equals(name)) {
          lisaGuiPanel = lgp;
          break;
        }
      }
    }
    return lisaGuiPanel;
  }

  /**
   * Return the center most item in the app panel city...
   *
   * @return null if nothing is selected or available
   */
  public Component getCurrentActiveAppPanel() {
    return controlPanel.getSelectedComponent();
  }

  /**
   * Make a tab selected
   *
   * @param c the tab to select
   */
  public void setSelectedAppTab(Component c) {
    controlPanel.setSelectedComponent(c);
  }

  public void addAppPanelTab(String title, Component c) {
    addAppPanelTab(title, null, c, null);
  }

  //This should be done only by the default open/view editor actions
  public void openEditor(JComponent component) {
  }

  /**
   * Does a check through all the open tabs to see if any of them are
   * dependent on a registry to stay open.
   * If any do, then the user is presented
   * to allow them a chance to say "no" to that request.
   *
   * @return true if there is nothing more to do, false if the close didn't
   * happen.
   */
  public boolean closeRegistryDependentTabComponents() {
    List<LisaGuiPanel> list = new LinkedList<LisaGuiPanel>();
    for (Component c : this.getControlPanel().getComponents()) {
      if (c instanceof LisaGuiPanel) {
        LisaGuiPanel lisaGuiPanel = (LisaGuiPanel) c;
        if (lisaGuiPanel.isRegistryDependent()) {
          list.add(lisaGuiPanel);
        }
      }
    }

    if (list.isEmpty()) {
      return true;
    }

    StringBuilder buffer = new StringBuilder();
    for (LisaGuiPanel panel : list) {
      if (buffer.length() > 0) {
        buffer.append(", ");
      }
      buffer.append(panel.getAppName());
    }

    final boolean yes = LisaGuiPanel.askYesNo(this, ModuleLegacy.resources.get("trdlg.closetabs.title"),
        ModuleLegacy.resources.get("trdlg.closetabs.message", buffer.toString()));
    if (!yes) {
      return false;
    }

    // close the tabs in reverse order
    Collections.reverse(list);
    for (LisaGuiPanel lisaGuiPanel : list) {
      if (cat.isDebugEnabled()) {
        cat.debug("Closing tab " + lisaGuiPanel.getAppName());
      }
      if (!lisaGuiPanel.closePanel(false)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Just handles when the security manager's user changes
   */
  public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
    if (propertyChangeEvent != null) {
      // Only the "user" property fired with the LisaSecurityManager class as source triggers a
      // refresh. The refresh is queued on the Swing thread because the event may arrive off it.
      if (LisaSecurityManager.class == propertyChangeEvent.getSource()) {
        if ("user".equals(propertyChangeEvent.getPropertyName())) {
          //update the toolbar
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              updateToolBar();
              updateGutter();
              resetMainMenu();
            }
          });

        }
      }
    }
  }

  protected abstract void updateGutter();

  public abstract void addToSouthGutter(GutterButton button);

  class ValidateCapacityCallback implements ProcessingCallback {
    LisaMainPanelBase owner;
    ModelArchive archive;

    ValidateCapacityCallback(LisaMainPanelBase owner, ModelArchive archive) {
      this.owner = owner;
      this.archive = archive;
    }

    public void doCallback(Object o) throws Throwable {
      // Only clears the flag, so an earlier failure is never reset to true here.
      if (!owner.validateCSCapacity(archive)) {
        owner.mobile_capacity_validated = false;
      }
    }
  }

}
