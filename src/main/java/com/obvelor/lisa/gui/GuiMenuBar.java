/*
 * Builds and maintains the application's single shared menu bar, keeping every menu and item in
 * static fields that the main frame and its panels rebuild and toggle at run time. getMenuBar
 * builds everything once through init, which wires the File, Edit, View, System, Actions and Help
 * menus and gates many items on security permissions, licensed features and the IS_VSE_EDITION
 * flag. The File and Actions menus are rebuilt on the event thread by resetFileMenu and
 * resetActionsMenu, so the selected panel can add its own commands and enable save or close;
 * setUpApplicationChangeListener triggers these rebuilds on every tab change. The Open listeners
 * send a chosen file to the matching editor loader, and zoomDisableable tracks the items that are
 * switched off while a panel is zoomed.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.UIUtils;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.dynexec.docviewer.DocPathHelp;
import com.obvelor.lisa.editor.RunDocEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.model.ModelEditor;
import com.obvelor.lisa.gui.menu.MenuUtil;
import com.obvelor.lisa.gui.quickstart.QuickStartPanel;
import com.obvelor.lisa.model.mar.ui.MARInfoEditor;
import com.obvelor.lisa.repo.NewProjectPanel;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.testing.AuditEditor;
import com.obvelor.lisa.testing.SuiteEditor;
import com.obvelor.lisa.utils.ExecSubProcessController;
import com.obvelor.lisa.utils.ExecSubProcessEditor;
import com.obvelor.lisa.utils.LocaleUtil;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.Utilities;
import com.obvelor.util.cpdlg.ClasspathDlg;
import com.obvelor.util.cpdlg.ClasspathFilter;
import com.obvelor.util.module.ModuleITKOUtils;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.CutCopyPasteHelper;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.panels.ToolsJarDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GuiMenuBar {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    /**
     * Shared logger for menu building, editor loading and the listeners below; most failures
     * inside Swing callbacks are logged here and not rethrown.
     */
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.GuiMenuBar");

    /**
     * Placeholder components shared by many menu fields until init runs, so early calls such as
     * setDebugOptionsEnabled act on detached objects instead of meeting null. One instance backs
     * many fields, so anything done to a placeholder is shared by all of them.
     */
    private static JMenuBar nilMenuBar = new JMenuBar();
    private static JMenu nilMenu = new JMenu();
    private static JMenuItem nilMenuItem = new JMenuItem();
    /**
     * Set once the first getMenuBar call has built the menus; setLoaded(false) makes the next
     * getMenuBar call build a fresh set.
     */
    private static boolean loaded = false;

    /**
     * Stays the placeholder until init replaces it; callers should get the bar through getMenuBar
     * so that the build happens first.
     */
    private static JMenuBar menuBar = nilMenuBar;

    private static JMenu menuFile = nilMenu;
    private static JMenu menuEdit = nilMenu;
    private static JMenu vmenu = nilMenu;
    private static JMenu menuSys = nilMenu;
    private static JMenu actionsMenu = nilMenu;
    private static JMenu menuHelp = nilMenu;
    private static JMenu fileNewMenu = nilMenu;
    /**
     * Created only in resetFileMenu when IS_VSE_EDITION is true; stays null otherwise.
     */
    private static JMenuItem vseNew;
    private static JMenu fileOpenMenu = nilMenu;
    private static JMenu menuToolbarSettings = nilMenu;
    private static JMenu menuModelToolbarSettings = nilMenu;
    private static JMenu menuSysRegistry = nilMenu;
    private static JMenu menuSysMessages = nilMenu;
    private static JMenu sysMessOpt = nilMenu;
    /**
     * wsdlBundler stays null when IS_VSE_EDITION is true, and resetActionsMenu checks for that;
     * launchVoyager is always created in init.
     */
    private static JMenuItem wsdlBundler;
    private static JMenuItem launchVoyager;

    /**
     * The log-level items are captured by buildMessagesSystemMenu so that setDebugOptionsEnabled
     * can flip them from outside.
     */
    private static JMenuItem stackTraceItem = nilMenuItem;
    private static JMenuItem debugLevelItem = nilMenuItem;
    private static JMenuItem infoLevelItem = nilMenuItem;
    /**
     * save, saveAs, close and closeAll are replaced by new items on every resetFileMenu, so anyone
     * holding an old reference sees a detached item.
     */
    private static JMenuItem save = nilMenuItem;
    private static JMenuItem saveAs = nilMenuItem;
    private static JMenuItem close = nilMenuItem;
    private static JMenuItem closeAll = nilMenuItem;
    private static JMenuItem toggleRegistryMonitorMenuItem = nilMenuItem;
    private static JMenuItem changeRegistryMenuItem = nilMenuItem;
    private static JMenuItem viewRegistryStatusMenuItem = nilMenuItem;
    private static JMenuItem resetRegistryMenuItem = nilMenuItem;
    private static JMenuItem stopRegistryMenuItem = nilMenuItem;
    /**
     * Created disabled in init; setZoomToggleEnabled and setZoomToggleActionListener change it
     * later.
     */
    private static JMenuItem zoomToggle = nilMenuItem;
    private static JMenuItem CVSmi = nilMenuItem;
    private static JMenuItem PFCmi = nilMenuItem;
    private static JMenuItem PORTALmi = nilMenuItem;
    private static JMenuItem DevTestPORTALmi = nilMenuItem;
    private static JMenuItem propWindowItem = nilMenuItem;
    private static JMenuItem regexWindowItem = nilMenuItem;
    private static JMenuItem patchesItem = nilMenuItem;
    
    // Menu items that are disabled while a panel is zoomed.
    public static List<JMenuItem> zoomDisableable = new ArrayList<JMenuItem>();
    
    /**
     * Command listener passed to init, kept so resetFileMenu can attach it to the rebuilt File
     * items long after construction.
     */
    private static ActionListener listener = null;

    /**
     * Registry connection states accepted by setTestRegistryStatus; any value other than CONNECTED
     * or FAILEDCONNECT is shown as disconnected.
     */
    public static int TrMI_DISCONNECTED = 1;
    public static int TrMI_CONNECTED = 2;
    public static int TrMI_FAILEDCONNECT = 3;
    public static final String browserExePrefKey = "lisa.ext.browser.selected";
    
    /**
     * Overwritten from the lisa.ui.admin.tr.control system property when the registry items are
     * built. The stop and reset items read it only at that moment, so setAllowTRAdmin afterwards
     * does not change their enabled state.
     */
    private static boolean allowTRAdmin = false;

    /**
     * Evaluated once when the class loads; decides which items are built throughout the class.
     */
    private static final boolean IS_VSE_EDITION = Environment.getEdition() == 6;
    private static JMenuItem securityMenuItem;
    /**
     * Built on first use by ViewSecurityPermissionsAction and reused for every later display.
     */
    private static JDialog permissionsDialog;

    /**
     * Private: an instance exists only as a side effect of getMenuBar, and all state lives in
     * static fields.
     */
    private GuiMenuBar(ActionListener al) {
        init(al);
    }

    public static boolean isAllowTRAdmin() {
        return allowTRAdmin;
    }

    public static void setAllowTRAdmin(boolean allowTRAdmin) {
        GuiMenuBar.allowTRAdmin = allowTRAdmin;
    }

    /**
     * Sets the registry item's icon and tooltip, and the optional toolbar button, from a
     * connection state. Example: state TrMI_CONNECTED with trName reg1 gives the base status text
     * plus " reg1" and the connected icons, and a null name becomes empty through safeString. When
     * IS_VSE_EDITION is true, changeRegistryMenuItem still refers to the placeholder, so these
     * changes land on a detached item.
     */
    public static void setTestRegistryStatus(int state, String trName, JButton toolBarIcon) {
        String status = ModuleLegacy.resources.get("statusbar.base.text") + " ";
        if(changeRegistryMenuItem != null) {
            if(state == TrMI_CONNECTED) {
                status += (StrUtil.safeString(trName));
                changeRegistryMenuItem.setIcon(ModuleLegacy.resources.getIcon("icon.screen.connected"));
                if (toolBarIcon != null) {
                    // The toolbar icon name carries LisaFrame.iconNameAppender as a suffix, and
                    // the same full name is stored as the icon description.
                    ImageIcon icon = ModuleLegacy.resources.getIcon("icon.toolbar.tr-connected" + LisaFrame.iconNameAppender);
                    icon.setDescription("icon.toolbar.tr-connected" + LisaFrame.iconNameAppender + "");
                    toolBarIcon.setIcon(icon);
                }
            } else if(state == TrMI_FAILEDCONNECT) {
                status += ModuleLegacy.resources.get("gui.lmp.none");
                changeRegistryMenuItem.setIcon(ModuleLegacy.resources.getIcon("icon.screen.failedconnect"));
                if (toolBarIcon != null) {
                    ImageIcon icon = ModuleLegacy.resources.getIcon("icon.toolbar.tr-failed-connect" + LisaFrame.iconNameAppender);
                    icon.setDescription("icon.toolbar.tr-failed-connect" + LisaFrame.iconNameAppender + "");
                    toolBarIcon.setIcon(icon);
                }
            } else {
                // Covers TrMI_DISCONNECTED and any unknown state value.
                status += ModuleLegacy.resources.get("gui.lmp.none");
                changeRegistryMenuItem.setIcon(ModuleLegacy.resources.getIcon("icon.screen"));
                if (toolBarIcon != null) {
                    ImageIcon icon = ModuleLegacy.resources.getIcon("icon.toolbar.current-tr" + LisaFrame.iconNameAppender);
                    icon.setDescription("icon.toolbar.current-tr" + LisaFrame.iconNameAppender + "");
                    toolBarIcon.setIcon(icon);
                }
            }
            // The tooltip is set in every branch, so it always shows the last status passed in.
            changeRegistryMenuItem.setToolTipText(status);
            if (toolBarIcon != null) {
                toolBarIcon.setToolTipText(status);
            }
        }
    }

    /**
     * Returns the menu bar associated with the application gui.
     */
    public static JMenuBar getMenuBar() {
        // One-time build: the constructor runs init with the main frame as the command listener
        // for most items.
        if(!loaded) {
            new GuiMenuBar(LisaFrame.getMe());
            loaded = true;
        }
        return menuBar;
    }

    public static void setLoaded(boolean loaded) {
        GuiMenuBar.loaded = loaded;
    }

    /**
     * Selecting debug deselects the other log-level radios through their shared ButtonGroup. When
     * b is false, selecting info moves the group off debug, and the stack-trace checkbox is simply
     * cleared.
     */
    public static void setDebugOptionsEnabled(boolean b) {
        if(stackTraceItem != null && debugLevelItem != null) {
            stackTraceItem.setSelected(b);
            debugLevelItem.setSelected(b);
            if(!b) {
                infoLevelItem.setSelected(true);
            }
        }
    }

    /**
     * Builds all menus of the menu bar.
     *
     * @param al listener that handles the menu commands
     */
    private void init(ActionListener al) {

        // Rebuilds the permission-dependent menus when the current user changes; the work is
        // posted with invokeLater because Swing components must be changed on the event thread.
        LisaSecurityManager.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                // Only events whose source is the LisaSecurityManager class object itself and
                // whose property is "user" cause a rebuild.
                if (propertyChangeEvent != null && LisaSecurityManager.class == propertyChangeEvent.getSource()) {
                    if ("user".equals(propertyChangeEvent.getPropertyName())) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                updateMenus();
                            }
                        });
                    }
                }
            }
        });
        listener = al;

        // File
        menuBar = new JMenuBar();
        // Only the bare File menu is created here; resetFileMenu fills in its items.
        menuFile = new JMenu(ModuleLegacy.resources.get("menu.file"));
        menuFile.putClientProperty("MENU_ID", "File");
        menuFile.setMnemonic(ModuleLegacy.resources.get("menu.file.mnemonic").charAt(0));
        menuBar.add(menuFile);
        // The whole File menu is switched off while a panel is zoomed.
        zoomDisableable.add(menuFile);

        // Edit
        menuEdit = new JMenu(ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.3"));
        menuEdit.putClientProperty("MENU_ID", "Edit");
        menuEdit.setMnemonic('E');
        // The Edit items are built from the shared cut, copy and paste actions, so their enabled
        // state follows those Action objects and not this class.
        Action action = CutCopyPasteHelper.getCutAction();
        JMenuItem menuItem = new JMenuItem(action);
        menuEdit.add(menuItem);
        action = CutCopyPasteHelper.getCopyAction();
        menuItem = new JMenuItem(action);
        menuEdit.add(menuItem);
        action = CutCopyPasteHelper.getPasteAction();
        menuItem = new JMenuItem(action);
        menuEdit.add(menuItem);
        action = CutCopyPasteHelper.getShiftPasteAction();
        menuItem = new JMenuItem(action);
        menuEdit.add(menuItem);
        menuBar.add(menuEdit);

        // View
        vmenu = new JMenu(ModuleLegacy.resources.get("menu.view"));
        vmenu.setMnemonic(ModuleLegacy.resources.get("menu.view.mnemonic").charAt(0));
        vmenu.putClientProperty("MENU_ID", "View");
        menuBar.add(vmenu);

        // The reporting item appears only when IS_VSE_EDITION is false and the user holds
        // VIEW_REPORTS. Without the reporting feature it is shown disabled with an explanatory
        // tooltip instead of being hidden.
        if (!IS_VSE_EDITION) {
            boolean hasReportingPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_REPORTS, false);
            if(hasReportingPermission) {
                JMenuItem rep = new JMenuItem(ModuleLegacy.resources.get("menu.view.reporting"));
                rep.setIcon(ModuleLegacy.resources.getIcon("icon.viewreport"));
                rep.setActionCommand(ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.4"));
                if(!FeatureMatrix.canDoReporting()) {
                    rep.setEnabled(false);
                    rep.setToolTipText(ModuleLegacy.resources.get("menu.system.repnolicTT"));
                }
                vmenu.add(rep);
                zoomDisableable.add(rep);
                rep.addActionListener(al);
            }
        }

        JMenuItem mi;
        // CVSmi is always assigned, even when IS_VSE_EDITION is true, so enableCVSmenuItem never
        // meets null; in that edition the item is simply never added to a menu.
        CVSmi = mi = new JMenuItem(ModuleLegacy.resources.get("menu.view.cvs"));
        if (!IS_VSE_EDITION) {
            mi.setIcon(ModuleLegacy.resources.getIcon("icon.scheduler"));
            mi.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    LisaFrame.getLisaMainPanel().doCVSDashboardPanel();
                }
            });

            // The permission decides whether the item is shown at all; the feature check only
            // decides whether it is enabled.
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_DEPLOY_MONITOR, false)) {
                vmenu.add(mi);
                zoomDisableable.add(mi);
                if (!FeatureMatrix.canDoCVS()) {
                    CVSmi.setEnabled(false);
                    CVSmi.setToolTipText(ModuleLegacy.resources.get("menu.system.cvsnolic"));
                }
            }
        }

        // Same pattern as CVSmi: always created, added only outside IS_VSE_EDITION when the
        // permission check passes, and disabled with a tooltip when the feature is absent.
        PFCmi = mi = new JMenuItem(ModuleLegacy.resources.get("menu.view.pf"));
        if (!IS_VSE_EDITION) {
            mi.setIcon(ModuleLegacy.resources.getIcon("icon.pathfinder.console.small"));
            mi.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    LisaFrame.getLisaMainPanel().doPathfinderConsolePanel();
                }
            });

            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_DEPLOY_MONITOR, false)) {
                vmenu.add(mi);
                zoomDisableable.add(mi);
                if (!FeatureMatrix.canPathfinder()) {
                    PFCmi.setEnabled(false);
                    PFCmi.setToolTipText(ModuleLegacy.resources.get("menu.system.pfnolic"));
                }
            }
        }

        mi = new JMenuItem(ModuleLegacy.resources.get("menu.view.sc"));
        mi.setIcon(ModuleLegacy.resources.getIcon("icon.open-sc"));
        mi.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LisaFrame.getLisaMainPanel().doServerConsolePanel();
            }
        });
        // The server console item gets its listener in every case but joins the menu and
        // zoomDisableable only with ACCESS_SERVER_CONSOLE.
        if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.ACCESS_SERVER_CONSOLE, false)) {
            vmenu.add(mi);
            zoomDisableable.add(mi);
        }

        // PORTALmi and DevTestPORTALmi join zoomDisableable even when the permission check keeps
        // them out of the menu, so zoom toggling still changes their enabled state.
        PORTALmi = mi = new JMenuItem(ModuleLegacy.resources.get("menu.view.lisa.portal"));
        mi.setIcon(ModuleLegacy.resources.getIcon("icon.portal.small"));
        if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.ACCESS_LISA_CONSOLE, false)) {
            vmenu.add(mi);
            mi.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    LisaFrame.getLisaMainPanel().doPortalExternalLaunch();
                }
            });
        }
        zoomDisableable.add(mi);

        DevTestPORTALmi = mi = new JMenuItem(ModuleLegacy.resources.get("menu.view.devtest.portal"));
        mi.setIcon(ModuleLegacy.resources.getIcon("icon.devtest.portal.small"));
        if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.ACCESS_LISA_CONSOLE, false)) {
            vmenu.add(mi);
            mi.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    LisaFrame.getLisaMainPanel().doDevTestPortalExternalLaunch();
                }
            });
        }
        zoomDisableable.add(mi);

        vmenu.addSeparator();
        // Starts disabled until setZoomToggleEnabled turns it on. A click notifies both al, with
        // command toggleZoom, and the inline listener that calls zoomPanel on the main panel.
        zoomToggle = mi = new JMenuItem(ModuleLegacy.resources.get("menu.view.toggleZoom"));
        mi.setIcon(ModuleLegacy.resources.getIcon("icon.size-down"));
        mi.setActionCommand("toggleZoom");
        // Shift plus the platform menu shortcut key plus Z.
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        mi.putClientProperty("MENU_ID", "toggleZoom");
        mi.addActionListener(al);
        mi.setEnabled(false);
        mi.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
                lmp.zoomPanel();
            }
        });
        vmenu.add(mi);
        vmenu.addSeparator();

        // Toolbar Settings.
        initToolbarSettingsMenu(al);

        // Classpath
        vmenu.addSeparator();
        // Opens the classpath dialog built with ClasspathFilter.getNoFilter over the main frame.
        mi = new JMenuItem(ModuleLegacy.resources.get("menu.view.classpath"));
        mi.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ClasspathDlg dlg = ClasspathDlg.makeClasspathDlg(LisaFrame.getMe(),
                        ClasspathFilter.getNoFilter());
                SwingMisc.showDialogBox(LisaFrame.getMe(), dlg, true);
            }
        });
        vmenu.add(mi);

        // The external browser chooser is offered only on Unix systems other than macOS.
        if(Utilities.isUnix() && !(Utilities.isOSX())) {
            mi = new JMenuItem(ModuleLegacy.resources.get("menu.view.setExtBrowser"));
            mi.setActionCommand("setextbrowser");
            mi.addActionListener(al);
            mi.setEnabled(true);
            vmenu.addSeparator();
            vmenu.add(mi);
            zoomDisableable.add(mi);
        }

        // System
        buildSystemMenu(al);

        // Actions
        actionsMenu = new JMenu(ModuleLegacy.resources.get("menu.actions.title"));
        // resetActionsMenu fills this menu later; nothing is added to it directly here.
        actionsMenu.setMnemonic(ModuleLegacy.resources.get("menu.actions.mnemonic").charAt(0));
        actionsMenu.addActionListener(al);
        actionsMenu.putClientProperty("MENU_ID", "Actions");
        menuBar.add(actionsMenu);

        // The WSDL bundler is not available in the VSE edition.
        if (!IS_VSE_EDITION) {
            // Built once here and re-added each time resetActionsMenu rebuilds; its command goes
            // to MenuUtil's global command listener instead of al.
            wsdlBundler = new JMenuItem(ModuleLegacy.resources.get("menu.actions.wsdlBundler"));
            wsdlBundler.setActionCommand("WSDL-BUNDLER");
            wsdlBundler.addActionListener(MenuUtil.INSTANCE.getGlobalCommandListener());
            wsdlBundler.setEnabled(true);
        }

        // Always created; resetActionsMenu puts it last in the Actions menu.
        launchVoyager = new JMenuItem(ModuleLegacy.resources.get("menu.actions.launchVoyager"));
        launchVoyager.setActionCommand("LAUNCH-VOYAGER");
        launchVoyager.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The mobile helper is looked up when the item is clicked, not when the menu is
                // built.
                MobileHelper helper = ModuleUtils.getModuleHelper(MobileHelper.class);
                helper.startAppCrawler(LisaFrame.getMe());
            }
        });
        launchVoyager.setEnabled(true);

        // Queued with invokeLater, so the Actions menu is filled only after init returns.
        resetActionsMenu();

        // help
        menuHelp = new JMenu(ModuleLegacy.resources.get("menu.help.title"));
        menuHelp.setMnemonic('h');
        menuBar.add(menuHelp);
        mi = new JMenuItem(ModuleLegacy.resources.get("menu.help.docs"));
        mi.addActionListener(al);
        mi.setEnabled(true);
        menuHelp.add(mi);
        mi = new JMenuItem(ModuleLegacy.resources.get("menu.help.support"));
        mi.addActionListener(al);
        mi.setEnabled(true);
        menuHelp.add(mi);
        mi = new JMenuItem(ModuleLegacy.resources.get("menu.help.community"));
        mi.addActionListener(al);
        mi.setEnabled(true);
        menuHelp.add(mi);
        menuHelp.addSeparator();

        // About is left out of the menu on macOS but is still registered in zoomDisableable.
        mi = new JMenuItem(ModuleLegacy.resources.get("menu.help.about"));
        mi.addActionListener(al);
        mi.setEnabled(true);
        if (!(Utilities.isOSX())) {
            menuHelp.add(mi);
        }
        zoomDisableable.add(mi);

        mi = new JMenuItem(ModuleLegacy.resources.get("menu.help.runtimeinfo"));
        mi.addActionListener(al);
        mi.setEnabled(true);
        menuHelp.add(mi);
        zoomDisableable.add(mi);


        // Starts disabled until setEnablePropWindowItem turns it on; shortcut is Shift plus the
        // platform shortcut key plus P.
        propWindowItem = new JMenuItem(ModuleLegacy.resources.get("menu.help.propertywindow"));
        propWindowItem.addActionListener(al);
        propWindowItem.setEnabled(false);
        propWindowItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));

        menuHelp.add(propWindowItem);
        zoomDisableable.add(propWindowItem);

        regexWindowItem = new JMenuItem(ModuleLegacy.resources.get("menu.help.regex.window"));
        regexWindowItem.setActionCommand("ShowRegexWindow");
        regexWindowItem.addActionListener(al);
        menuHelp.add(regexWindowItem);
        zoomDisableable.add(regexWindowItem);

        menuHelp.addSeparator();

        // This checkbox and several other items set no action command, so al receives the item's
        // label as the command, which is Swing's default for buttons.
        JCheckBoxMenuItem cbmi = new JCheckBoxMenuItem(ModuleLegacy.resources.get("menu.help.enableDebug"));
        cbmi.addActionListener(al);
        cbmi.setEnabled(true);
        menuHelp.add(cbmi);

        mi = new JMenuItem(ModuleCore.resources.get("autogen.http.debug.HttpClientWireLogViewer.str.0"));
        mi.addActionListener(al);
        menuHelp.add(mi);

        // Second listener on propWindowItem: it records the frame's most recent focus owner as the
        // focused component when that owner is a JComponent.
        propWindowItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Component comp = LisaFrame.getMe().getMostRecentFocusOwner();
                if (comp != null && comp instanceof JComponent) {
                    LisaFrame.getMe().setFocusedComponent(comp);
                }
            }
        });

        // The installed-patches entry sits last in Help, after its own separator.
        patchesItem = new JMenuItem(ModuleLegacy.resources.get("menu.help.installed.patches"));
        patchesItem.setActionCommand("ShowInstalledPatches");
        patchesItem.addActionListener(al);

        menuHelp.addSeparator();
        menuHelp.add(patchesItem);
        zoomDisableable.add(patchesItem);
    }

    /**
     * Builds the System menu in screen order: registry submenu, messages, language, property
     * editing, permissions viewer and hot deploy items. The tools jar entry is skipped when
     * IS_VSE_EDITION is true.
     */
    private void buildSystemMenu(ActionListener al) {
        menuSys = new JMenu(ModuleLegacy.resources.get("menu.system"));
        menuSys.setMnemonic(ModuleLegacy.resources.get("menu.system.mnemonic").charAt(0));

        menuBar.add(menuSys);

        menuSysRegistry = new JMenu(ModuleLegacy.resources.get("menu.system.registry"));
        menuSys.add(menuSysRegistry);

        // The items must exist before buildSystemRegistryMenu places them; when IS_VSE_EDITION is
        // true neither step adds anything, so the registry submenu stays empty.
        initializeSystemRegistryMenuItems(al);
        buildSystemRegistryMenu();

        buildMessagesSystemMenu(al);

        buildLanguageSystemMenu();

        menuSys.addSeparator();
        JMenuItem mi = new JMenuItem(ModuleLegacy.resources.get("menu.system.editlisaprops"));
        mi.setActionCommand("editprops");
        mi.addActionListener(al);
        menuSys.add(mi);
        zoomDisableable.add(mi);

        menuSys.addSeparator();

        // Starts disabled with an empty tooltip; setEnableViewSecurityPermissions enables it and
        // sets the tooltip at the same time.
        securityMenuItem = new JMenuItem(ModuleLegacy.resources.get("menu.system.viewpermissions"));
        securityMenuItem.setIcon(ModuleLegacy.resources.getIcon("icon.security"));
        securityMenuItem.setToolTipText("");
        securityMenuItem.setActionCommand("viewpermissions");
        securityMenuItem.setEnabled(false);
        securityMenuItem.addActionListener(new ViewSecurityPermissionsAction());
        menuSys.add(securityMenuItem);
        zoomDisableable.add(securityMenuItem);

        menuSys.addSeparator();
        mi = new JMenuItem(ModuleLegacy.resources.get("menu.system.add.to.hd"));
        mi.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Shows the need-jar dialog titled after the main frame, passing an empty last
                // argument.
                NeedJarPanel.doDialog(LisaFrame.getMe(),
                        LisaFrame.getMe().getTitle(),
                        ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.16"),
                        "");
            }
        });
        menuSys.add(mi);

        mi = new JMenuItem(ModuleLegacy.resources.get("menu.system.resetHot"));
        mi.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Lets the user pick a new hot deploy directory, starting from the current one.
                // Cancelling returns null and changes nothing; a chosen path that is not an
                // existing directory shows an error instead.
                String hd = Environment.getHotDeployPath();
                File newhd = BrowseForStreamButton.browseForDirectory(LisaFrame.title, hd, null);
                if (newhd == null) {
                    return;
                }
                if(newhd.isDirectory() && newhd.exists()) {
                    String hdpath = newhd.toString();
                    // After the switch, the doc viewer is set up again and the classpath dialog is
                    // forced to refresh, so later uses pick up the new path.
                    Environment.changeHotDeployPath(hdpath);
                    cat.info(ModuleLegacy.resources.get("gui.menubar.hotreset"));
                    DocPathHelp.setupDocViewer();
                    ClasspathDlg.forceClasspathRefresh();
                } else {
                    LisaGuiPanel.errorMsg(LisaFrame.getMe(), LisaFrame.title,
                            ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.17"));
                }
            }
        });
        menuSys.add(mi);

        if (!IS_VSE_EDITION) {
            menuSys.addSeparator();
            // Offered only when IS_VSE_EDITION is false.
            mi = new JMenuItem(ModuleLegacy.resources.get("menu.system.resettoolsjar"));
            mi.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ToolsJarDialog.doDialog(LisaFrame.getMe(),
                            ModuleITKOUtils.resources.get("toolsjar.needitmsg"), Environment.getHotDeployPath(), true);
                }
            });
            menuSys.add(mi);
        }
    }

    /**
     * Builds a radio group with one item per language code from LocaleUtil. The item whose display
     * language matches the default locale's is preselected. With only one language, its single
     * item is shown but disabled, so no switch is possible.
     */
    private void buildLanguageSystemMenu() {
        menuSys.addSeparator();
        JMenu menu = new JMenu(ModuleCore.resources.get("menu.system.language"));
        menuSys.add(menu);

        ButtonGroup buttonGroup = new ButtonGroup();

        String[] languages = LocaleUtil.getLanguages();

        for (String s : languages) {
            // Final so that the listener below captures the locale for this item.
            final Locale l = new Locale(s);
            JRadioButtonMenuItem rbmi = new JRadioButtonMenuItem(l.getDisplayLanguage());
            rbmi.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The choice is saved first; handleLanguageChanged then decides whether to
                    // tell the user.
                    LocaleUtil.saveLocale(l);
                    handleLanguageChanged(l);
                }
            });
            rbmi.setEnabled(languages.length > 1);
            buttonGroup.add(rbmi);

            // Compares display names, not Locale objects. Example: a default of en_US shows
            // English, as does the plain en item, so that item is preselected.
            if (Locale.getDefault().getDisplayLanguage().equals(l.getDisplayLanguage())) {
                buttonGroup.setSelected(rbmi.getModel(), true);
            }

            menu.add(rbmi);
        }
    }

    /**
     * Shows an information dialog after a language pick unless the picked locale equals the
     * default. equals compares whole locales, so with a default of en_US, picking the plain en
     * item is not equal and still shows the message.
     */
    protected void handleLanguageChanged(Locale newLocale) {

        // Do nothing if user selected the locale that is currently used
        if (newLocale.equals(Locale.getDefault())) {
            return;
        }

        // The title key is the message key with .title appended.
        String title = ModuleCore.resources.get("menu.system.language.changed"
                + ".title");
        String msg = ModuleCore.resources.get("menu.system.language.changed");
        JOptionPane.showMessageDialog(LisaFrame.getMe(), msg, title, JOptionPane.INFORMATION_MESSAGE);

    }

    /**
     * @param al ActionListener
     */
    private void buildMessagesSystemMenu(ActionListener al) {
        // Builds the messages submenu: save and clear commands, then a capture submenu with four
        // mutually exclusive log levels and a stack-trace checkbox. The info, debug and
        // stack-trace items are kept in static fields for setDebugOptionsEnabled.
        menuSys.addSeparator();

        menuSysMessages = new JMenu(ModuleLegacy.resources.get("menu.system.messages"));
        menuSys.add(menuSysMessages);

        JMenuItem mi = new JMenuItem(ModuleLegacy.resources.get("menu.system.messages.save"));
        mi.setActionCommand("saveSM");
        mi.addActionListener(al);
        mi.setEnabled(true);
        menuSysMessages.add(mi);

        mi = new JMenuItem(ModuleLegacy.resources.get("menu.system.messages.clear"));
        mi.setActionCommand("clearmessages");
        mi.addActionListener(al);
        mi.setEnabled(true);
        menuSysMessages.add(mi);

        ButtonGroup dbfb = new ButtonGroup();
        sysMessOpt = new JMenu(ModuleLegacy.resources.get("menu.system.messages.capture"));
        JRadioButtonMenuItem rmi;
        rmi = new JRadioButtonMenuItem(ModuleLegacy.resources.get("menu.system.messages.capture.ll-error"));
        rmi.setActionCommand("loglevelerror");
        rmi.addActionListener(al);
        rmi.setEnabled(true);
        sysMessOpt.add(rmi);
        dbfb.add(rmi);

        rmi = new JRadioButtonMenuItem(ModuleLegacy.resources.get("menu.system.messages.capture.ll-warn"));
        rmi.setActionCommand("loglevelwarn");
        rmi.addActionListener(al);
        rmi.setEnabled(true);
        sysMessOpt.add(rmi);
        dbfb.add(rmi);

        rmi = new JRadioButtonMenuItem(ModuleLegacy.resources.get("menu.system.messages.capture.ll-info"));
        rmi.setActionCommand("loglevelinfo");
        rmi.addActionListener(al);
        rmi.setEnabled(true);
        sysMessOpt.add(rmi);
        dbfb.add(rmi);
        infoLevelItem = rmi;
        // Sets only the initial selection; nothing here reads the actual logging level.
        infoLevelItem.setSelected(true);

        rmi = new JRadioButtonMenuItem(ModuleLegacy.resources.get("menu.system.messages.capture.ll-debug"));
        rmi.setActionCommand("logleveldebug");
        rmi.addActionListener(al);
        rmi.setEnabled(true);
        // Shift plus the shortcut key plus D selects debug.
        rmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));

        sysMessOpt.add(rmi);
        dbfb.add(rmi);
        debugLevelItem = rmi;

        sysMessOpt.addSeparator();

        JCheckBoxMenuItem cbmi = new JCheckBoxMenuItem(ModuleLegacy.resources.get("menu.system.messages.capture.showstack"));
        cbmi.setActionCommand("loglevelshowstack");
        cbmi.addActionListener(al);
        cbmi.setEnabled(true);
        // Shift plus the shortcut key plus E toggles stack traces. The checkbox is outside the
        // ButtonGroup, so it works independently of the level.
        cbmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));

        sysMessOpt.add(cbmi);
        stackTraceItem = cbmi;

        menuSysMessages.addSeparator();
        menuSysMessages.add(sysMessOpt);
    }

    /**
     * Builds two radio submenus under View: the main toolbar style and the model editor's toolbar
     * icon size. Main toolbar items are selected by comparing LisaFrame.tbSetting with each item's
     * localized label, while their action commands are the resource keys. All six items go into
     * zoomDisableable.
     */
    private void initToolbarSettingsMenu(ActionListener al) {
        JRadioButtonMenuItem rmi1;
        JRadioButtonMenuItem rmi2;
        JRadioButtonMenuItem rmi3;
        JRadioButtonMenuItem rmi4 = null;
        ButtonGroup lfb = new ButtonGroup();
        menuToolbarSettings = new JMenu(ModuleLegacy.resources.get("menu.view.tb-settings"));

        rmi1 = new JRadioButtonMenuItem(ModuleLegacy.resources.get("menu.view.tb-icon-text"));
        rmi1.setActionCommand("menu.view.tb-icon-text");
        rmi1.addActionListener(al);
        rmi1.setEnabled(true);
        // Example: if tbSetting holds the localized text of menu.view.tb-icon-only, only rmi2 is
        // selected; the keys themselves are never compared.
        rmi1.setSelected(LisaFrame.tbSetting != null && LisaFrame.tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-icon-text")));
        menuToolbarSettings.add(rmi1);
        lfb.add(rmi1);
        zoomDisableable.add(rmi1);

        rmi2 = new JRadioButtonMenuItem(ModuleLegacy.resources.get("menu.view.tb-icon-only"));
        rmi2.setActionCommand("menu.view.tb-icon-only");
        rmi2.addActionListener(al);
        rmi2.setEnabled(true);
        rmi2.setSelected(LisaFrame.tbSetting != null && LisaFrame.tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-icon-only")));
        menuToolbarSettings.add(rmi2);
        lfb.add(rmi2);
        zoomDisableable.add(rmi2);

        rmi3 = new JRadioButtonMenuItem(ModuleLegacy.resources.get("menu.view.tb-icon-small"));
        rmi3.setActionCommand("menu.view.tb-icon-small");
        rmi3.addActionListener(al);
        rmi3.setEnabled(true);
        rmi3.setSelected(LisaFrame.tbSetting != null && LisaFrame.tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-icon-small")));
        menuToolbarSettings.add(rmi3);
        lfb.add(rmi3);
        zoomDisableable.add(rmi3);

        rmi4 = new JRadioButtonMenuItem(ModuleLegacy.resources.get("menu.view.tb-no-tb"));
        rmi4.setActionCommand("menu.view.tb-no-tb");
        rmi4.addActionListener(al);
        rmi4.setEnabled(true);
        rmi4.setSelected(LisaFrame.tbSetting != null && LisaFrame.tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-no-tb")));
        menuToolbarSettings.add(rmi4);
        lfb.add(rmi4);
        zoomDisableable.add(rmi4);

        // A null or blank tbSetting defaults to icon plus text. A non-blank value that matches no
        // label leaves every item unselected.
        if(LisaFrame.tbSetting == null || LisaFrame.tbSetting.trim().length() == 0) {
            rmi1.setSelected(true);
        }
        vmenu.add(menuToolbarSettings);

        // Model Toolbar Settings
        lfb = new ButtonGroup();
        // A fresh group, so choosing a model toolbar size does not deselect the main toolbar
        // choice.
        menuModelToolbarSettings = new JMenu(ModuleLegacy.resources.get("menu.view.model.tb-settings"));

        rmi1 = new JRadioButtonMenuItem(ModuleLegacy.resources.get("menu.view.model.tb-icon-med"));
        rmi1.setActionCommand("menu.view.model.tb-icon-med");
        rmi1.addActionListener(al);
        rmi1.setEnabled(true);
        // Exactly one of the two items is selected, based on ModelEditor.isUseLargeIcons.
        rmi1.setSelected(ModelEditor.isUseLargeIcons());
        menuModelToolbarSettings.add(rmi1);
        lfb.add(rmi1);
        zoomDisableable.add(rmi1);

        rmi2 = new JRadioButtonMenuItem(ModuleLegacy.resources.get("menu.view.model.tb-icon-small"));
        rmi2.setActionCommand("menu.view.model.tb-icon-small");
        rmi2.addActionListener(al);
        rmi2.setEnabled(true);
        rmi2.setSelected(!ModelEditor.isUseLargeIcons());
        menuModelToolbarSettings.add(rmi2);
        lfb.add(rmi2);
        zoomDisableable.add(rmi2);

        vmenu.add(menuModelToolbarSettings);

    }

    /**
     * Resets the help menu. Currently does nothing.
     */
    public static void resetHelpMenu() {
    }

    /**
     * Dynamically reset the command menu on the event dispatch thread.
     */
    public static void resetActionsMenu() {
        // Runs on the event thread. Rebuild order: detach the two fixed items before clearOldMenu,
        // clear, add the project tree's app actions item, let the selected panel add its commands,
        // add the bundler, then add launchVoyager last.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // remove all leftover menuItems to be recreated
                    if(wsdlBundler != null)
                        actionsMenu.remove(wsdlBundler);
                    if(launchVoyager != null)
                        actionsMenu.remove(launchVoyager);
                    LisaGuiPanel.clearOldMenu(actionsMenu);
                    JMenuItem appActionsMenuItem = ProjectTreePanel.getAppActionsMenuItem();
                    if(appActionsMenuItem != null) {
                        actionsMenu.add(appActionsMenuItem);
                        actionsMenu.addSeparator();
                    }

                    // Add commands to menus
                    // Find handle to control panel to determine if we have any tabs and which tab is active.
                    LisaMainPanel lmps = LisaFrame.getLisaMainPanel();
                    // Without a main panel the menu keeps only the optional app actions item;
                    // launchVoyager is not re-added in that case.
                    if(lmps == null) {
                        return;
                    }
                    IControlPanel controlPanel = lmps.getControlPanel();
                    // cast to LisaGuiPanel for partial check for sub object.
                    LisaGuiPanel lmp = controlPanel.getSelectedComponent() instanceof LisaGuiPanel
                            ? (LisaGuiPanel)controlPanel.getSelectedComponent() : null;
                    // When no LisaGuiPanel is selected, only the bundler is added, if it exists.
                    if(lmp == null) {
                        if(wsdlBundler != null) {
                            actionsMenu.add(wsdlBundler);
                        }
                    } else {
                        lmp.add2CommandsMenu(actionsMenu);
                        // Add bundler last.
                        if(wsdlBundler != null) {
                            // A separator goes before the bundler only when the menu already holds
                            // more than two entries. Example: the app actions item plus its
                            // separator makes 2, so no separator; one more panel command makes 3,
                            // so one is added.
                            if(actionsMenu.getItemCount() > 2) {
                                actionsMenu.addSeparator();
                            }
                            actionsMenu.add(wsdlBundler);
                        }
                    }
                    actionsMenu.add(launchVoyager);
                } catch(Exception ex) {
                    // Any failure is logged, and the menu stays in whatever partial state it had
                    // reached.
                    cat.error(ModuleLegacy.resources.get("gui.menubar.badmenu"), ex);
                }
            }
        });
    }

    /**
     * Tooltip delays captured when the class loads; resetFileMenu restores them, undoing any
     * change other code made to the shared ToolTipManager in the meantime.
     */
    private static int tbReshowdelay = ToolTipManager.sharedInstance().getReshowDelay();
    private static int tbInitialdelay = ToolTipManager.sharedInstance().getInitialDelay();

    /**
     * Dynamically reset the menu in file such as new, open, etc.<br>
     */
    public static void resetFileMenu() {
        // Runs on the event thread and rebuilds the File menu from scratch for the selected tab.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    ToolTipManager.sharedInstance().setReshowDelay(tbReshowdelay);
                    ToolTipManager.sharedInstance().setInitialDelay(tbInitialdelay);

                    // Before the menu is cleared, every old item is dropped from zoomDisableable
                    // and loses its action listeners. Items from earlier rebuilds are then neither
                    // re-enabled by zoom toggling nor left holding panel listeners.
                    Component[] cRm = menuFile.getMenuComponents();
                    if(cRm != null) {
                        for (Component aCRm : cRm) {
                            zoomDisableable.remove(aCRm);
                            if(aCRm instanceof JMenuItem) {
                                JMenuItem mi = (JMenuItem) aCRm;
                                // Clear all listeners from the menu item.
                                ActionListener[] all = mi.getListeners(ActionListener.class);
                                for (ActionListener actionListener : all) {
                                    mi.removeActionListener(actionListener);
                                }
                            }
                        }
                    }
                    LisaGuiPanel.clearOldMenu(menuFile);
                    // When IS_VSE_EDITION is true, New is a single VSE_REC item and Open is an
                    // empty submenu; otherwise getFileNew and getFileOpen build the full submenus.
                    if(IS_VSE_EDITION) {
                        vseNew = new JMenuItem(ModuleLegacy.resources.get(
                                "menu.new.title"));
                        vseNew.setActionCommand("VSE_REC");
                        vseNew.addActionListener(listener);
                        menuFile.add(vseNew);
                        // Old Open items leave zoomDisableable before fileOpenMenu is replaced.
                        cleanUpMenuItems(fileOpenMenu);
                        fileOpenMenu = new JMenu(ModuleLegacy.resources.get("gui.menubar.open"));
                        fileOpenMenu.putClientProperty("MENU_ID", "Open");
                        fileOpenMenu.setMnemonic('o');
                        menuFile.add(fileOpenMenu);
                    } else {
                        menuFile.add(getFileNew(listener));
                        fileNewMenu.setEnabled(true);

                        menuFile.add(getFileOpen());
                    }
                    menuFile.addSeparator();

                    // save, saveAs and close start disabled and without listeners; the selected
                    // panel's setupFileMenu enables and wires them.
                    save = new JMenuItem(ModuleLegacy.resources.get(
                            "menu.save"));

                    save.setMnemonic(ModuleLegacy.resources.get(
                            "menu.save.mnemonic").charAt(0));

                    // Save uses the shortcut key plus S; Save As adds Shift.
                    save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit
                            .getDefaultToolkit().getMenuShortcutKeyMask(),
                            false));
                    save.setEnabled(false);
                    menuFile.add(save);
                    zoomDisableable.add(save);

                    saveAs = new JMenuItem(ModuleLegacy.resources.get(
                            "menu.saveas"));
                    saveAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.SHIFT_DOWN_MASK | Toolkit
                            .getDefaultToolkit().getMenuShortcutKeyMask(),
                            false));
                    saveAs.setEnabled(false);
                    menuFile.add(saveAs);
                    zoomDisableable.add(saveAs);

                    menuFile.addSeparator();
                    close = new JMenuItem(ModuleLegacy.resources.get(
                            "menu.close"));

                    // Shortcut key plus F4 closes; Close All below uses F5.
                    close.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, Toolkit
                            .getDefaultToolkit().getMenuShortcutKeyMask(),
                            false));
                    close.setEnabled(false);
                    menuFile.add(close);
                    zoomDisableable.add(close);

                    closeAll = new JMenuItem(ModuleLegacy.resources.get(
                            "menu.closeall"));
                    closeAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, Toolkit
                            .getDefaultToolkit().getMenuShortcutKeyMask(),
                            false));
                    // Close All is the only item here that gets the frame listener directly.
                    closeAll.addActionListener(listener);
                    menuFile.add(closeAll);
                    zoomDisableable.add(closeAll);

                    // On macOS the trailing separator and Exit are left out; the Exit item is
                    // still created and given the listener.
                    if(!(Utilities.isOSX())) {
                        menuFile.addSeparator();
                    }


                    JMenuItem mi = new JMenuItem(ModuleLegacy.resources.get(
                            "menu.exit"));
                    mi.addActionListener(listener);

                    if(!(Utilities.isOSX())) {
                        menuFile.add(mi);
                    }

                    // If the main panel is missing, the code below throws; the catch at the end
                    // logs it and leaves the menu without the panel's setup.
                    LisaMainPanel lmps = LisaFrame.getLisaMainPanel();

                    // Enable disable closeAll
                    IControlPanel controlPanel = lmps.getControlPanel();
                    // Close All is enabled only when two or more tabs are open.
                    if(controlPanel.getTabCount() < 2) {
                        closeAll.setEnabled(false);
                    } else {
                        closeAll.setEnabled(true);
                    }

                    // Disable saving to start; the selected panel enables it later.
                    lmps.enableSaveButton(false);
                    // cast to LisaGuiPanel for partial check for sub object.
                    LisaGuiPanel lmp = controlPanel.getSelectedComponent() instanceof LisaGuiPanel
                            ? (LisaGuiPanel)controlPanel.getSelectedComponent() : null;
                    if(lmp != null) {
                        // For a test case editor, each subprocess node that already has a sub test
                        // case gets its editor parameters refreshed before the menu is wired.
                        if(lmp instanceof TestCaseEditor) {
                            if(((TestCaseEditor) lmp).getTestCaseInfo() != null) {
                                List<TestNodeInfo> list = ((TestCaseEditor) lmp).getTestCaseInfo().getNodes();
                                for (TestNodeInfo info : list) {
                                    // Nodes are matched by their type-name string and then cast to
                                    // the controller type.
                                    if(info.getType().equals("com.obvelor.lisa.utils.ExecSubProcessNode")) {
                                        ExecSubProcessController controller = (ExecSubProcessController) info;
                                        if(controller.getSubTestCase() != null) {
                                            ((ExecSubProcessEditor) controller.getEditor()).refreshParams(true);
                                        }
                                    }
                                }
                            }
                        }
                        // The panel receives a fresh Open item plus the current save, saveAs,
                        // close and closeAll items to configure.
                        lmp.setupFileMenu(new JMenuItem(ModuleLegacy.resources.get(
                                "menu.open")), save, saveAs, close, closeAll);
                        // The toolbar save button was disabled above and now mirrors the menu save
                        // item as the panel left it.
                        lmps.enableSaveButton(save.isEnabled());
                    }


                } catch(Exception ex) {
                    // The menu metadata processing after this catch runs even after a failure,
                    // because it sits outside the try.
                    cat.error(ModuleLegacy.resources.get("gui.menubar.badmenu"), ex);
                }

                // process any menu meta data
                MenuUtil.INSTANCE.processMenuMeta(menuBar);
            }
        });
    }

    /**
     * Handles pre-filled entries in the Open test case list, where the item's own text is the file
     * spec. The stream type is derived from that text for the write warning, then the editor
     * opens; any Throwable is swallowed at debug level.
     */
    private static final ActionListener pfTCListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                JMenuItem mi = (JMenuItem) e.getSource();
                String tc = mi.getText();

                // Give a warning if not writable
                handleWriteWarning(StreamHelp.figureOutTypeOfFileSpec(tc), tc);
                // Open the editor.
                loadTestCaseIntoEditor(tc);
            } catch(Throwable tw) { // Don't throw any errors from pre-filled stuff
                cat.debug("Error trying to open prefill tc file.");
            }
        }
    };
    /**
     * Handles the browse entry: the action command names a stream type, the editor's open dialog
     * picks a file, and null means the dialog was cancelled.
     */
    private static final ActionListener oTCListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {

            int streamType = StreamHelp.convertStringToType(e.getActionCommand());
            String tcFile = TestCaseEditor.fileOpen(streamType, TestCaseTypeData.Type.TEST_CASE);
            if(tcFile == null) {
                return;
            }

            // Give a warning if not writable
            handleWriteWarning(streamType, tcFile);
            // Open the editor.
            loadTestCaseIntoEditor(tcFile);
        }
    };

    /**
     * Pre-filled project entry: the item text is taken as a project directory, which opens only
     * when ProjectManager recognises it as a project.
     */
    private static final ActionListener pfProjectListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                JMenuItem mi = (JMenuItem) e.getSource();
                String project = mi.getText();
                File projDir = new File(project);
                if (ProjectManager.isAProject(projDir) != null)
                    LisaFrame.getLisaMainPanel().openProject(ProjectManager.loadProject(projDir));
            } catch(Throwable tw) { // Don't throw any errors from pre-filled stuff
                cat.debug("Error trying to open prefill tc file.");
            }
        }
    };
    /**
     * Browses for a project, starting from the remembered last project path or else the browser's
     * last path. The chosen file or directory must resolve to a project; otherwise an error dialog
     * appears and nothing opens.
     */
    private static final ActionListener oProjectListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            String lastProjectPath = (String) LisaPrefs.getPersistentPref("lisa.project.lastPath");
            if (lastProjectPath == null)
                lastProjectPath = BrowseForStreamButton.getLastPath(1);
            File file = BrowseForStreamButton.browseForFileOrDirectory(ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.26"), lastProjectPath, LisaFrame.getMe());
            if (file == null)
                return;
            File projectDir = ProjectManager.isAProject(file);
            if (projectDir == null) {
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get(
                        "gui.lmp.openproject.error.title"), ModuleLegacy.resources.get("gui.lmp.openproject.error"));
                return;
            }
            // Example: opening /work/demo-project stores /work, so the next browse starts beside
            // it.
            LisaPrefs.setPersistentPref("lisa.project.lastPath", projectDir.getParentFile().getAbsolutePath());
            LisaFrame.getLisaMainPanel().openProject(ProjectManager.loadProject(projectDir));
        }
    };

    /**
     * Opens a .mari file in a new editor tab through the main panel. null means no editor was
     * created and an error was logged; on success the quick start panel, if present, is marked for
     * reset.
     */
    public static MARInfoEditor loadMARInfoIntoEditor(String file) {
        // open the editor.
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
        MARInfoEditor marInfoEditor = lmp.setMARInfoEditorPanel(file);
        if(marInfoEditor == null) {
            cat.error(ModuleLegacy.resources.get("gui.menubar.mariednotstarted"));
            return null;
        }
        QuickStartPanel qsp = lmp.getControlPanel().getQuickStartPanel();
        if(qsp != null) {
            qsp.resetNeeded();
        }
        return marInfoEditor;
    }

    /**
     * Same flow for test cases; returns null when no editor could be created.
     */
    public static TestCaseEditor loadTestCaseIntoEditor(String file) {
        // open the editor.
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
        TestCaseEditor tce = lmp.setTestCaseEditorTTPanel(file);
        if(tce == null) {
            cat.error(ModuleLegacy.resources.get("gui.menubar.ednotstarted"));
            return null;
        }
        QuickStartPanel qsp = lmp.getControlPanel().getQuickStartPanel();
        if(qsp != null) {
            qsp.resetNeeded();
        }
        return tce;
    }

    /**
     * Pre-filled run document entry; unlike the test case handler, it catches no errors.
     */
    private static final ActionListener pfRunListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            JMenuItem mi = (JMenuItem) e.getSource();
            String run = mi.getText();

            // Give a warning if not writable
            handleWriteWarning(StreamHelp.figureOutTypeOfFileSpec(run), run);
            // Open the editor.
            loadRunDocIntoEditor(run);
        }
    };

    /**
     * Browse entry for run documents; a null result from the open dialog means cancelled and stops
     * here.
     */
    private static final ActionListener oRunListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            int type = StreamHelp.convertStringToType(e.getActionCommand());
            String file = RunDocEditor.fileOpen(type);
            if(file == null) {
                return;
            }

            // Give a warning if not writable
            handleWriteWarning(type, file);
            // Open the editor.
            loadRunDocIntoEditor(file);
        }
    };

    /**
     * Same flow as the test case loader, except that a failure while marking the quick start panel
     * is logged and the editor is still returned.
     */
    public static RunDocEditor loadRunDocIntoEditor(String file) {
        // Open the editor.
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
        RunDocEditor rde = lmp.setRunEditorPanel(file);
        if(rde == null) {
            cat.error(ModuleLegacy.resources.get("gui.menubar.runednotstarted"));
            return null;
        }
        try {
            QuickStartPanel qsp = lmp.getControlPanel().getQuickStartPanel();
            if(qsp != null) {
                qsp.resetNeeded();
            }
        } catch(Exception e1) {
            cat.error(ModuleLegacy.resources.get(
                    "gui.menubar.rundocprob") + " " + e1.getMessage(), e1);
        }
        return rde;
    }

    /**
     * Pre-filled suite entry: the item text is both the write-warning target and the file to load.
     */
    private static final ActionListener pfSuiteListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            JMenuItem mi = (JMenuItem) e.getSource();
            String suite = mi.getText();
            // Give a warning if not writable
            handleWriteWarning(StreamHelp.figureOutTypeOfFileSpec(suite), suite);
            // Open the editor.
            loadSuiteDocIntoEditor(suite);
        }
    };

    /**
     * Browse entry for suites; the action command gives the stream type used by the open dialog
     * and the write warning.
     */
    private static final ActionListener oSuiteListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            int type = StreamHelp.convertStringToType(e.getActionCommand());
            String file = SuiteEditor.fileOpen(type);
            if(file == null) {
                return;
            }
            // Give a warning if not writable
            handleWriteWarning(type, file);
            // Open the editor.
            loadSuiteDocIntoEditor(file);
        }
    };

    /**
     * Reuses an open editor for the same suite file by selecting its tab, without reloading.
     * Otherwise a new editor panel is created and load(file) is called explicitly; if the new
     * editor already reports closed, null is returned and nothing is loaded. Load errors are
     * logged and the editor is still returned.
     */
    public static SuiteEditor loadSuiteDocIntoEditor(String file) {
        // Open the editor.
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();

        SuiteEditor se = SuiteEditor.findExistingSuiteEditor(file);
        if (se != null) {
            lmp.setSelectedAppTab(se);
            return se;
        }

        se = lmp.setSuiteEditorPanel(file);
        if(se == null) {
            cat.error(ModuleLegacy.resources.get("gui.menubar.suiteprob"));
            return null;
        }
        if(se.isClosed()) {
            return null;
        }
        try {
            se.load(file);
            QuickStartPanel qsp = lmp.getControlPanel().getQuickStartPanel();
            if(qsp != null) {
                qsp.resetNeeded();
            }
        } catch(Exception e1) {
            cat.error(ModuleLegacy.resources.get(
                    "gui.menubar.suiteloadprob") + " " + e1.getMessage(), e1);
        }
        return se;
    }

    /**
     * Pre-filled audit entry, same pattern as the suite handler.
     */
    private static final ActionListener pfAuditListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            JMenuItem mi = (JMenuItem) e.getSource();
            String audit = mi.getText();
            // Give a warning if not writable
            handleWriteWarning(StreamHelp.figureOutTypeOfFileSpec(audit), audit);
            // Open the editor.
            loadAuditDocIntoEditor(audit);
        }
    };

    /**
     * Browse entry for audit documents; cancelling the open dialog gives null and stops.
     */
    private static final ActionListener oAuditListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            int type = StreamHelp.convertStringToType(e.getActionCommand());
            String file = AuditEditor.fileOpen(type);
            if(file == null) {
                return;
            }
            // Give a warning if not writable
            handleWriteWarning(type, file);
            // Open the editor.
            loadAuditDocIntoEditor(file);
        }
    };

    /**
     * Same flow as the run document loader: null when no editor was created, quick start failures
     * only logged.
     */
    public static AuditEditor loadAuditDocIntoEditor(String file) {
        // Open the editor.
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
        AuditEditor ae = lmp.setAuditEditorPanel(file);
        if(ae == null) {
            cat.error(ModuleLegacy.resources.get(
                    "gui.menubar.auditprob"));
            return null;
        }
        try {
            QuickStartPanel qsp = lmp.getControlPanel().getQuickStartPanel();
            if(qsp != null) {
                qsp.resetNeeded();
            }
        } catch(Exception e1) {
            cat.error(ModuleLegacy.resources.get(
                    "gui.menubar.auditloadprob") + " " + e1.getMessage(), e1);
        }
        return ae;
    }

    /**
     * Shows a one-time warning, keyed by lisa.file.out.writeable.warning, when the file is an
     * existing regular file that cannot be written. Only stream type 1 is checked; any other type
     * skips the file system check.
     */
    public static void handleWriteWarning(int type, String fileName) {
        if((type == 1)) {
            File file = new File(fileName);
            if(file.isFile() && !file.canWrite()) {
                LisaGuiPanel.doFirstTimeHelpMsgDlg(LisaFrame.getInstance(), "lisa.file.out.writeable.warning",
                        ModuleCore.resources.get("splash.title"),
                        ModuleLegacy.resources.get(
                                "lisa.file.not.writeable.warning"));
            }
        }
    }

    /**
     * Loads with no project attached.
     */
    public static void loadDocIntoEditorByType(String fileName) {
        loadDocIntoEditorByType(fileName, null);
    }

    /**
     * Opens a file in the editor that matches its extension. If the main panel does not exist yet,
     * a pulse callback retries until the panel exists and the frame is active.
     */
    public static void loadDocIntoEditorByType(String fileName, Project project) {

        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
        // The main panel may not exist yet; retry on each pulse until the frame is active.
        if (lmp == null) {
            
            Pulse.addSwingObject(new PulseCallback() {
                @Override
                public void pulse() {
                    LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
                    if (lmp != null) {
                        if (LisaFrame.getMe().isActive()) {
                            // The callback is removed before loading, so it cannot load the file
                            // again on a later pulse.
                            Pulse.removePulseCallback(this);
                            useCorrectLoadMethod(fileName, project);
                        }
                    }
                }
            }, 2);

        } else {
            useCorrectLoadMethod(fileName, project);
        }
    }

    /**
     * Dispatches on the extension, ignoring case. Example: demo.TST becomes .TST and goes to the
     * test case loader; .vsm and .vsi both go to UIUtils.loadEditor. A name with no extension
     * becomes just a dot and, like any unknown extension, throws, which is logged and shown as an
     * error dialog. project is not used here.
     */
    private static void useCorrectLoadMethod(String fileName, Project project) {
        try {
            // Find out the extension and load it as per that.
            String extension = "." + FilenameUtils.getExtension(fileName);
           
            if (".mari".equalsIgnoreCase(extension)) {
                loadMARInfoIntoEditor(fileName);
            } else if (".tst".equalsIgnoreCase(extension)) {
                loadTestCaseIntoEditor(fileName);
            } else if (".vsm".equalsIgnoreCase(extension)) {
                UIUtils.loadEditor(fileName);
            } else if (".vsi".equalsIgnoreCase(extension)) {
                UIUtils.loadEditor(fileName);
            } else if (".ste".equalsIgnoreCase(extension)) {
                loadSuiteDocIntoEditor(fileName);
            } else if (".stg".equalsIgnoreCase(extension)) {
                loadRunDocIntoEditor(fileName);
            } else if (".aud".equalsIgnoreCase(extension)) {
                loadAuditDocIntoEditor(fileName);
            } else {
                throw new Exception(ModuleCore.resources.get(
                        "autogen.gui.GuiMenuBar.str.27"));
            }
        } catch(Exception e) {
            cat.error("Failed to Load file. ", e);
            LisaGuiPanel.errorMsg(LisaFrame.getMe(),
                    ModuleCore.resources.get(
                    "autogen.gui.GuiMenuBar.str.28"),
                    ModuleCore.resources.get(
                    "autogen.gui.GuiMenuBar.str.29"), e);
        }
    }

    /**
     * Rebuilds the Open submenu: projects first, then a separator, then test case, run document,
     * suite and audit sections, each gated by permission. Run documents also need canRunDoc, and
     * suite and audit both sit under canTestSuites. Old items leave zoomDisableable first.
     */
    private static JMenu getFileOpen() {

        cleanUpMenuItems(fileOpenMenu);
        fileOpenMenu = new JMenu(ModuleLegacy.resources.get("gui.menubar.open"));
        fileOpenMenu.setMnemonic('o');
        fileOpenMenu.putClientProperty("MENU_ID", "Open");

        MenuUtil.doPrefillMenuForProject(fileOpenMenu,
                ModuleLegacy.resources.getIcon("project.icon"),
                ModuleLegacy.resources.get("menu.fileopen.project"),
                "Projects", pfProjectListener, oProjectListener);
        // Index 1 places the separator right after the project entries, ahead of the document
        // sections added below.
        fileOpenMenu.insertSeparator(1);

        if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_TEST_CASE, false)) {
            MenuUtil.doPrefillMenu(fileOpenMenu,
                    ModuleLegacy.resources.getIcon("icon.tc-editor"),
                    ModuleLegacy.resources.get("menu.fileopen.tc"),
                    "Test Case", pfTCListener, oTCListener, "menu.fileopen.tc");
        }
        if (FeatureMatrix.canRunDoc() &&
                LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_STAGING_DOCUMENT, false)) {
            MenuUtil.doPrefillMenu(fileOpenMenu,
                    ModuleLegacy.resources.getIcon("icon.rundoc-editor"),
                    ModuleLegacy.resources.get("menu.fileopen.run"),
                    "Run Document", pfRunListener, oRunListener);
        }
        if (FeatureMatrix.canTestSuites()) {
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_SUITE, false)) {
                MenuUtil.doPrefillMenu(fileOpenMenu,
                        ModuleLegacy.resources.getIcon("icon.suite-editor"),
                        ModuleLegacy.resources.get("menu.fileopen.suite"),
                        "Suite", pfSuiteListener, oSuiteListener);
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_AUDIT_DOCUMENT, false)) {
                MenuUtil.doPrefillMenu(fileOpenMenu,
                        ModuleLegacy.resources.getIcon("icon.audit-editor"),
                        ModuleLegacy.resources.get("menu.fileopen.audit"),
                        "Test Audit", pfAuditListener, oAuditListener);
            }
        }
        return fileOpenMenu;
    }

    /**
     * Icons for the different source kinds, loaded once when the class loads and public for use
     * elsewhere.
     */
    public static ImageIcon urlIcon = ModuleLegacy.resources.getIcon("icon.earth");
    public static ImageIcon fileSysIcon = ModuleLegacy.resources.getIcon("icon.blank");
    public static ImageIcon classPathIcon = ModuleLegacy.resources.getIcon("icon.call-root");
    public static ImageIcon dirIcon = ModuleLegacy.resources.getIcon("icon.folder-empty");

    /**
     * Returns the file->new menu.
     */
    private static JMenu getFileNew(ActionListener al) {
        // Rebuilds the New submenu. Project is inserted at 0 and a separator at 1, then the
        // permission-gated items at 2 through 5, then the example-project copier at 6. Run
        // document and suite items appear whenever permitted, disabled with a tooltip if their
        // feature is absent, while the audit item is left out entirely without its feature.
        cleanUpMenuItems(fileNewMenu);
        fileNewMenu = new JMenu(ModuleLegacy.resources.get("menu.new.title"));
        fileNewMenu.putClientProperty("MENU_ID", "New");
        fileNewMenu.setMnemonic('n');
        JMenuItem mi;

        mi = new JMenuItem(ModuleLegacy.resources.get("menu.filenew.project"));
        mi.setIcon(ModuleLegacy.resources.getIcon("project.icon"));
        mi.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A null project means the dialog was cancelled.
                Project project = NewProjectPanel.showDialog();
                if (project != null) {
                    LisaFrame.getLisaMainPanel().openProject(project);
                }
            }
        });
        fileNewMenu.insert(mi, 0);
        zoomDisableable.add(mi);

        fileNewMenu.insertSeparator(1);

        if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_TEST_CASE, false)) {
            mi = new JMenuItem(ModuleLegacy.resources.get("menu.filenew.tc"));
            mi.setIcon(ModuleLegacy.resources.getIcon("icon.tc-editor"));
            mi.setActionCommand("REC");
            mi.addActionListener(al);
            fileNewMenu.insert(mi, 2);
            zoomDisableable.add(mi);
        }
        if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_STAGING_DOCUMENT, false)) {
            mi = new JMenuItem(ModuleLegacy.resources.get("menu.filenew.run"));
            mi.setIcon(ModuleLegacy.resources.getIcon("icon.rundoc-editor"));
            mi.putClientProperty("MENU_ID", "menu.filenew.stagingdoc");
            mi.setActionCommand("RUNDOC");
            mi.addActionListener(al);
            fileNewMenu.insert(mi, 3);
            zoomDisableable.add(mi);
            if (!FeatureMatrix.canRunDoc()) {
                mi.setEnabled(false);
                mi.setToolTipText(ModuleLegacy.resources.get("menu.filenew.runnolicTT"));
            }
        }
        if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_SUITE, false)) {
            mi = new JMenuItem(ModuleLegacy.resources.get("menu.filenew.suite"));
            mi.setIcon(ModuleLegacy.resources.getIcon("icon.suite-editor"));
            // New suite opens an empty suite editor and displays it; failure to create one is only
            // logged.
            mi.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
                    SuiteEditor rde = lmp.setSuiteEditorPanel();
                    if(rde == null) {
                        cat.error(ModuleLegacy.resources.get(
                                "gui.menubar.suiteprob"));
                    } else {
                        rde.display();
                    }
                }
            });
            fileNewMenu.insert(mi, 4);
            zoomDisableable.add(mi);
            if (!FeatureMatrix.canTestSuites()) {
                mi.setEnabled(false);
                mi.setToolTipText(ModuleLegacy.resources.get("menu.filenew.suitenolicTT"));
            }
        }
        if (FeatureMatrix.canTestSuites() &&
                LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_AUDIT_DOCUMENT, false)) {
            mi = new JMenuItem(ModuleLegacy.resources.get(
                    "menu.filenew.audit"));
            mi.setIcon(ModuleLegacy.resources.getIcon("icon.audit-editor"));
            mi.setActionCommand("AUDIT");
            // With a project open, the new audit document starts in that project's audit folder;
            // otherwise no folder is passed.
            mi.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
                    if (lmp.getCurrentProject() == null)
                        lmp.setAuditEditorPanel(null);
                    else
                        lmp.setAuditEditorPanel(null, new File(ProjectManager.getAuditDocsPath(
                                lmp.getCurrentProject())));
                }
            });
            fileNewMenu.insert(mi, 5);
            zoomDisableable.add(mi);
        }
        mi = new JMenuItem(ModuleLegacy.resources.get("menu.filenew.exampleproject"));
        mi.setIcon(ModuleLegacy.resources.getIcon("project.icon"));
        mi.setActionCommand("EXAMPLE");
        mi.addActionListener(new ActionListener() {
            // Remembered target folder for the example copy, starting at the working directory;
            // pickNewFolder replaces it with each accepted choice.
            private String path = StrUtil.safeString(System.getProperty("user.dir"));

            @Override
            public void actionPerformed(ActionEvent e) {
                cat.debug("actionPerformed() - enter");
                // Copies the whole examples directory from the installation home; a copy failure
                // is only logged, with no dialog to the user.
                if (pickNewFolder()) {
                    String lisaHomeExamples = Environment.getLisaHomeFile("examples");
                    File srcDir = new File(lisaHomeExamples);
                    // The destination is path, a separator and examples; any existing content
                    // there was already confirmed for overwrite by pickNewFolder.
                    File destDir = new File("" + path + "" + File.separator + "examples");
                    try {
                        FileUtils.copyDirectory(srcDir, destDir);
                        JOptionPane.showMessageDialog(fileNewMenu,
                                ModuleLegacy.resources.get("exampleproject.copy.finished.message",
                                destDir.getAbsolutePath()),
                                ModuleLegacy.resources.get("exampelproject.copy.finished.title"),
                                JOptionPane.PLAIN_MESSAGE);
                    } catch (IOException ioe) {
                        cat.error(ModuleLegacy.resources.get("exampleproject.copy.error",
                                ioe.toString()));
                    }
                }
            }

            // Asks for the target folder. Returns false when the dialog is cancelled, the entry is
            // blank, or the user declines to overwrite. A trailing separator is added, and an
            // existing examples folder checked, only when the chosen folder already exists.
            // Example: an existing /tmp/work becomes /tmp/work/ and /tmp/work/examples is checked.
            private boolean pickNewFolder() {
                String title = ModuleLegacy.resources.get("exampleproject.copy.start.title");
                String help = ModuleLegacy.resources.get(
                        "exampleproject.copy.start.help");
                OpenFolderDialog dlg = new OpenFolderDialog(LisaFrame.getMe(), title,
                        new String[]{ModuleLegacy.resources.get("exampleproject.copy.folderprompt")},
                        new String[]{ path }, true, help, true);
                SwingMisc.showDialogBox(dlg);
                if (!dlg.isOkToContinue()) {
                    return false;
                }

                String[] files = dlg.getFileLocations();
                String tmpFile = files[0];
                if (tmpFile != null) {
                    tmpFile = tmpFile.trim();
                }
                if(tmpFile == null || tmpFile.length() == 0) { // No value then none.
                    return false;
                }

                File fMyProjectDir = new File(tmpFile);
                if (fMyProjectDir.exists()) {
                    if(!tmpFile.endsWith("\\") && !tmpFile.endsWith("/")) {
                        tmpFile += File.separator;
                    }
                    String examplesDir = "" + tmpFile + "examples";
                    File fExamplesDir = new File(examplesDir);
                    if (fExamplesDir.exists()) {
                        String warningTitle = ModuleLegacy.resources.get("exampleproject.copy.overwrite.title");
                        String warningMsg = ModuleLegacy.resources.get(
                                "exampleproject.copy.overwrite.message",
                                fExamplesDir.getAbsolutePath());
                        int choice = JOptionPane.showConfirmDialog(dlg, warningMsg, warningTitle,
                                JOptionPane.YES_NO_OPTION);
                        if (choice != JOptionPane.YES_OPTION) {
                            return false; // Abort unless they said yes.
                        }
                    }
                }
                // remember the this as the new path for the next time around.
                path = tmpFile;
                return true;
            }
        });
        fileNewMenu.insert(mi, 6);
        zoomDisableable.add(mi);

        return fileNewMenu;
    }


    public static void setZoomToggleEnabled(boolean b) {
        if(zoomToggle != null) {
            zoomToggle.setEnabled(b);
        }
    }


    /**
     * Adds to the listeners rather than replacing them: each call adds another listener next to
     * those set in init.
     */
    public static void setZoomToggleActionListener(ActionListener al) {
        if(zoomToggle != null) {
            zoomToggle.addActionListener(al);
        }
    }


    public static void setTrToggleEnabled(boolean b) {
        if(toggleRegistryMonitorMenuItem != null) {
            toggleRegistryMonitorMenuItem.setEnabled(b);
        }
    }

    /**
     * Items that were already disabled when zoom began, so enableZoomEnableable can leave them
     * disabled.
     */
    private static List<JMenuItem> holdZoomDisabled;

    /**
     * Disables every zoom-disableable item and the Actions menu, first recording which items were
     * already off. Example: if save was disabled before zoom and close was enabled, both go off
     * now, but only close comes back on later.
     */
    public static void disableZoomDisableable() {
        if(zoomDisableable == null || zoomDisableable.size() < 1) {
            return;
        }

        holdZoomDisabled = new ArrayList<JMenuItem>();
        for (JMenuItem mi : zoomDisableable) {
            if(!mi.isEnabled()) {
                holdZoomDisabled.add(mi);
            }
            mi.setEnabled(false);
        }
        actionsMenu.setEnabled(false);
    }


    /**
     * Acts on the shared placeholder item until init has created propWindowItem.
     */
    public static void setEnablePropWindowItem(boolean enable) {
        propWindowItem.setEnabled(enable);
    }

    /**
     * Needs init to have run, because securityMenuItem is created only in buildSystemMenu.
     */
    public static void setEnableViewSecurityPermissions(boolean enable) {
        securityMenuItem.setEnabled(enable);
        securityMenuItem.setToolTipText(enable ? ModuleLegacy.resources.get("lisa.gui.security.permissions.tooltip") : "");
    }


    /**
     * Re-enables every item except those recorded by the last disableZoomDisableable call. Items
     * added to zoomDisableable after zoom began were not recorded, so they are enabled regardless
     * of their earlier state; with no record at all, everything is enabled.
     */
    public static void enableZoomEnableable() {
        if(zoomDisableable == null || zoomDisableable.size() < 1) {
            return;
        }

        for (JMenuItem mi : zoomDisableable) {
            if(holdZoomDisabled != null && holdZoomDisabled.contains(mi)) {
                continue;
            }
            mi.setEnabled(true);
        }
        actionsMenu.setEnabled(true);
    }

    /**
     * Executes the action behind whatever button is really the save action
     * right now. This can be called from the lmp to do a normal save.
     */
    public static void executeCurrentSaveAction() {
        // save is rebuilt by resetFileMenu and wired by the selected panel, so this fires whatever
        // listeners are attached at that moment, with save as the source and a null command.
        if(save != null) {
            ActionListener[] actions = save.getListeners(ActionListener.class);
            for (ActionListener action : actions)
                action.actionPerformed(new ActionEvent(save, ActionEvent.ACTION_PERFORMED, null));
        }
    }

    /**
     * Launches the doco page - that is the Lisa doco page - qualified further.
     * @param page - a page relative to the docs bases for example the
     * Release_Notes.html file would be fed into this routine as Release_Notes.html.
     * You can also place #link names as extensions as in #something
     */
    public static void launchDoco(Component owner, String page) {
        // Example: page guide.html becomes doc plus a separator plus guide.html, resolved through
        // Environment.getLisaHomeFile, and the result goes to ClientUtils.launchBrowser unchanged.
        page = Environment.getLisaHomeFile("doc" + File.separator + "" + page + "");
        ClientUtils.launchBrowser(owner, page);
    }

    /**
     * Shows the dialog for choosing the external browser.
     */
    public static void setExternalBrowser() {
        // Errors while building or showing the dialog are logged and not shown to the user.
        try {
            GetExtBrowserDialog dlg = new GetExtBrowserDialog(LisaFrame.getMe());
            SwingMisc.showDialogBox(dlg);
        } catch(Exception ex) {
            cat.error(ModuleLegacy.resources.get("gui.menubar.browserprob") + " ", ex);
        }
    }

    /**
     * Sets up a change listener that will neatly reset all the menus when an
     * LMP (and subclass) component is brought into focus
     */
    public static void setUpApplicationChangeListener() {
        // Must be called once the main panel exists, since it is used at once. On each selection
        // change it disables run start and stop, rebuilds File, Actions and Help, and calls
        // holdCurrentZoomable(false); failures are logged at debug level.
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
        IControlPanel controlPanel = lmp.getControlPanel();
        controlPanel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {

                // It also needs to disable run controls
                try {
                    lmp.setTestRunStartStopEnabled(false);
                    resetFileMenu();
                    resetActionsMenu();
                    resetHelpMenu();
                    LisaFrame.getLisaMainPanel().holdCurrentZoomable(false);
                } catch(Exception exx) {
                    cat.debug(
                            "There was an exception attemting to reset menus.  If you see this just once during LISA usage there is no serious problem.");
                }

            }
        });
    }

    public static void checkExternalBrowser() {
    }

    public static void enableDefaultTestReg(boolean enable) {
    }

    /**
     * Enabled clears the tooltip; disabled shows the menu.system.cvsnolic text.
     */
    public static void enableCVSmenuItem(boolean enable) {
        CVSmi.setEnabled(enable);
        CVSmi.setToolTipText(enable ? "" : ModuleLegacy.resources.get("menu.system.cvsnolic"));
    }

    /**
     * Same rule as enableCVSmenuItem, using the menu.system.pfnolic text.
     */
    public static void enablePFCmenuItem(boolean enable) {
        PFCmi.setEnabled(enable);
        PFCmi.setToolTipText(enable ? "" : ModuleLegacy.resources.get("menu.system.pfnolic"));
    }

    /**
     * Toggles both portal items together, whether or not they were added to the View menu.
     */
    public static void enablePortalbutton(boolean enable) {
        PORTALmi.setEnabled(enable);
        DevTestPORTALmi.setEnabled(enable);
    }

    /**
     * Recursively removes a menu's items and its submenus' contents from zoomDisableable, leaving
     * the menu itself intact. Submenus are JMenuItems too, so they are removed as well; a null
     * menu is ignored.
     */
    private static void cleanUpMenuItems(JMenu menu) {
        if (menu == null)
            return;
        for (Component component : menu.getMenuComponents()) {
            if (component instanceof JMenuItem)
                zoomDisableable.remove(component);
            if (component instanceof JMenu)
                cleanUpMenuItems((JMenu) component);
        }
    }

    /**
     * Shows the current user's permissions as text in a shared modal dialog, or a warning when
     * there is no current user.
     */
    static class ViewSecurityPermissionsAction implements ActionListener{

        /**
         * Static, so every instance writes into the one text component inside the shared dialog.
         */
        private static TextMessage textMessage;


        @Override
        public void actionPerformed(ActionEvent actionEvent ) {
            User user = LisaSecurityManager.getCurrentUser();
            if(user == null) {
                LisaGuiPanel.warningMsg(LisaFrame.getMe(),
                        ModuleCore.resources.get(
                        "autogen.gui.GuiMenuBar.ViewSecurityPermissionsAction.str.0"),
                        ModuleCore.resources.get(
                        "autogen.gui.GuiMenuBar.ViewSecurityPermissionsAction.str.1"));
            } else {
                // The dialog is built once; later clicks only refresh the text and show it again.
                if(permissionsDialog == null) {
                    permissionsDialog = ITKODialog.makeDialog(LisaFrame.getMe());
                    permissionsDialog.setLayout(new BorderLayout());
                    permissionsDialog.setModal(true);
                    permissionsDialog.setTitle(ModuleCore.resources.get(
                            "autogen.gui.GuiMenuBar.ViewSecurityPermissionsAction.str.2"));
                    permissionsDialog.getContentPane().add(getScrollableMsgPanel(), BorderLayout.CENTER);
                }
                // The text is the user's toString, set on every click so it reflects whoever is
                // current at that moment.
                textMessage.setText(user.toString());
                permissionsDialog.setVisible(true);
            }
        }

        /**
         * Builds a group box around a text component created with the given sizes; if construction
         * throws, a generic error label takes its place.
         */
        private JPanel getScrollableMsgPanel() {
            JPanel topPanel = new JPanel();
            topPanel.setLayout(new BorderLayout());
            try {
                JPanel nestedPanel = new JPanel(new BorderLayout());
                nestedPanel.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("um.message.g"), 2, 2, 2, 2));
                textMessage = new TextMessage("", -1, 20, true);
                textMessage.applyColors(null, UIManager.getColor("control"));
                nestedPanel.add(textMessage.getComponent(), BorderLayout.CENTER);
                topPanel.add(nestedPanel, BorderLayout.CENTER);
            } catch(Exception ex) {
                topPanel.add(new JLabel(ModuleLegacy.resources.get(
                        "common.veryblanderror.error")));
            }
            return topPanel;
        }
    }

    /**
     * Creates the five registry items and stores them in static fields for buildSystemRegistryMenu
     * and the status setters; nothing is created when IS_VSE_EDITION is true. Without the server
     * connection feature, each item is disabled with the same tooltip.
     */
    private void initializeSystemRegistryMenuItems(final ActionListener actionListener) {
        if(IS_VSE_EDITION) {
            return; // Nothing to do in VSE.
        }

        JMenuItem menuItem;

        changeRegistryMenuItem = menuItem = new JMenuItem(ModuleLegacy.resources.get("menu.system.registry.select"));
        menuItem.setIcon(ModuleLegacy.resources.getIcon("icon.screen"));
        menuItem.setActionCommand("TR");
        menuItem.addActionListener(actionListener);
        zoomDisableable.add(menuItem);
        if(!FeatureMatrix.canConnectToServer()) {
            menuItem.setEnabled(false);
            menuItem.setToolTipText(ModuleLegacy.resources.get("menu.system.trnolicTT"));
        }

        // Toggles the registry monitor.
        toggleRegistryMonitorMenuItem = menuItem = new JMenuItem(ModuleLegacy.resources.get("menu.system.registry.toggle"));
        menuItem.setIcon(ModuleLegacy.resources.getIcon("icon.toggletr"));
        menuItem.setActionCommand("toggleTV");
        // Shift plus the shortcut key plus Y.
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        menuItem.addActionListener(actionListener);
        if(!FeatureMatrix.canConnectToServer()) {
            menuItem.setEnabled(false);
            menuItem.setToolTipText(ModuleLegacy.resources.get("menu.system.trnolicTT"));
        }

        // Example: starting with -Dlisa.ui.admin.tr.control=true lets the stop and reset items be
        // enabled when the feature is present; with no property the value is false.
        String pref = System.getProperty("lisa.ui.admin.tr.control");
        allowTRAdmin = StrUtil.safeBooleanValue(pref, false);

        menuItem = new JMenuItem(ModuleLegacy.resources.get(
                "menu.system.downTR"));
        stopRegistryMenuItem = menuItem;
        menuItem.setIcon(ModuleLegacy.resources.getIcon(
                "icon.circle-slash"));
        menuItem.setActionCommand("TRStop");
        menuItem.addActionListener(actionListener);
        zoomDisableable.add(menuItem);
        // Disabled when either check fails. The admin tooltip is used only when the feature is
        // available, otherwise the feature tooltip. Example: feature present and admin off gives
        // trnoadmin; feature absent gives trnolicTT whatever the admin setting.
        if(!FeatureMatrix.canConnectToServer() || !allowTRAdmin) {
            menuItem.setEnabled(false);
            if(!allowTRAdmin && FeatureMatrix.canConnectToServer()) {
                menuItem.setToolTipText(ModuleLegacy.resources.get("menu.system.trnoadmin"));
            } else {
                menuItem.setToolTipText(ModuleLegacy.resources.get("menu.system.trnolicTT"));
            }
        }

        menuItem = new JMenuItem(ModuleLegacy.resources.get("menu.system.resetTR"));
        resetRegistryMenuItem = menuItem;
        menuItem.setIcon(ModuleLegacy.resources.getIcon("icon.red-stop"));
        menuItem.setActionCommand("TRReset");
        menuItem.addActionListener(actionListener);
        zoomDisableable.add(menuItem);
        if(!FeatureMatrix.canConnectToServer() || !allowTRAdmin) {
            menuItem.setEnabled(false);
            if(!allowTRAdmin && FeatureMatrix.canConnectToServer()) {
                menuItem.setToolTipText(ModuleLegacy.resources.get("menu.system.trnoadmin"));
            } else {
                menuItem.setToolTipText(ModuleLegacy.resources.get("menu.system.trnolicTT"));
            }
        }

        menuItem = new JMenuItem(ModuleLegacy.resources.get("menu.system.statusTR"));
        viewRegistryStatusMenuItem = menuItem;
        menuItem.setIcon(ModuleLegacy.resources.getIcon("icon.magnifier"));
        menuItem.setActionCommand("TRStatus");
        menuItem.addActionListener(actionListener);
        zoomDisableable.add(menuItem);
        if(!FeatureMatrix.canConnectToServer()) {
            menuItem.setEnabled(false);
            menuItem.setToolTipText(ModuleLegacy.resources.get("menu.system.trnolicTT"));
        }

    }

    /**
     * Places the registry items according to the current user's permissions. removeAll runs first
     * so this can run again from updateMenus after a user change. Change registry is always
     * present, monitor permission adds both the toggle and the status item, and stop and reset
     * share one separator.
     */
    private void buildSystemRegistryMenu() {
        if (!IS_VSE_EDITION) {
            menuSysRegistry.removeAll();

            menuSysRegistry.add(changeRegistryMenuItem);

            boolean hasMonitorRegistryPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY, false);
            if(hasMonitorRegistryPermission) {
                menuSysRegistry.add(toggleRegistryMonitorMenuItem);
            }

            boolean separatorAdded = false;

            boolean hasStopRegistryPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STOP_REGISTRY, false);
            if(hasStopRegistryPermission) {
                menuSysRegistry.addSeparator();
                separatorAdded = true;
                menuSysRegistry.add(stopRegistryMenuItem);
            }


            boolean hasResetRegistryPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.RESET_REGISTRY, false);
            if(hasResetRegistryPermission) {
                // Example: with reset permission but not stop, the separator is added here, so the
                // group still gets exactly one.
                if(!separatorAdded) {
                    menuSysRegistry.addSeparator();
                }
                menuSysRegistry.add(resetRegistryMenuItem);
            }

            if(hasMonitorRegistryPermission) {
                menuSysRegistry.addSeparator();
                menuSysRegistry.add(viewRegistryStatusMenuItem);
            }
        }
    }

    /**
     * After a user change, rebuilds only the registry submenu and the Actions menu, then
     * revalidates and repaints the bar. Other permission-gated items built in init keep the
     * visibility they had.
     */
    private void updateMenus() {
        buildSystemRegistryMenu();
        resetActionsMenu();

        menuBar.revalidate();
        menuBar.repaint();
    }
}
