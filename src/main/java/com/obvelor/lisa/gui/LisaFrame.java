package com.obvelor.lisa.gui;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.internal.api.ACLHelper;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.module.ModuleITKOUtils;
import com.obvelor.util.swing.LisaFrameBase;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ToolsJarDialog;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Swing-based main user interface for the LISA regression tester
 */
public abstract class LisaFrame extends LisaFrameBase implements LisaUIManager, ActionListener, PropertyChangeListener {
    private static final ACLHelper ACL_HELPER = ModuleUtils.getModuleHelper(ACLHelper.class);

    private Component lastFocusedComponent = null;
    private Component focusedComponent = null;

    /**
     * LISA's current title
     */
    public static String title = ModuleCore.resources.get("splash.title");
    public static String iconNameAppender = "";

    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.LisaFrame");
    protected static LisaFrame manager = null;
    protected static LisaMainPanel master = null;

    // Set once init() has finished.
    private static boolean loaded;

    // Component for controlling browser windows
    protected static BrowserUtils browserUtils = null;

    private static final long serialVersionUID = 428490654436951040L;

    /**
     * Creates an empty project
     */
    protected LisaFrame() {
        this(null);
    }

    /**
     * Opens the LISA GUI based on a project
     *
     * @param project Name of the project file to open (if null, open
     *                an empty project)
     */
    protected LisaFrame(String project) {
        // Both static handles are set before init() runs, because init() and its helpers reach the
        // frame through getMe() and getLisaMainPanel().
        me = this;
        manager = this;
        init();
        // Runs after init(), so the main panel and menus exist before a project is opened; a null
        // name opens an empty project.
        openProject(project);
    }

    public Object getPersistentPref(String key) {
        return LisaPrefs.getPersistentPref(key);
    }

    /**
     * Retrieves the instance of LisaFrame
     *
     * @return The singleton LisaFrame
     */
    public static LisaFrame getMe() {
        return (LisaFrame) me;
    }

    /**
     * Retrieves the LisaFrame the workstation runs in, for use as the owner of dialogs
     *
     * @return The singleton LisaFrame, or null before one was created
     */
    public static LisaFrame getInstance() {
        return manager;
    }

    /**
     * Tells whether the frame runs inside the Eclipse plugin rather than as the stand-alone workstation.
     *
     * @return true when hosted by Eclipse
     */
    public abstract boolean isEclipsePlugin();

    /**
     * Intentionally does nothing.
     */
    @Override
    public void dispose() {
    }

    /**
     * Tells whether the frame has finished initializing.
     *
     * @return true once init() has completed
     */
    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Retrieves the main panel
     *
     * @return the main LisaMainPanel
     */
    public static LisaMainPanel getLisaMainPanel() {
        return master;
    }

    public void setBusyCursor(boolean on) {
        if (on) setCursor(Cursor.WAIT_CURSOR);
        else setCursor(Cursor.DEFAULT_CURSOR);
    }

    /**
     * Retrieves the focused component as recorded by setFocusedComponent.
     *
     * @return the recorded focused component
     */
    public Component getLastFocusedComponent() {
        // Returns the current focused component, not the previous one kept in
        // lastFocusedComponent.
        return focusedComponent;
    }

    /**
     * Sets the currently focused component, remembering the previous one.
     *
     * @param curfocused The new focused component
     */
    public void setFocusedComponent(Component curfocused) {
        // The previous value is kept before overwriting, so exactly one step of focus history is
        // remembered.
        lastFocusedComponent = focusedComponent;
        focusedComponent = curfocused;
    }

    /**
     * Closes the LISA edit GUI. Prompt for saving changes in all panels.
     *
     * @return success, false if cancelled
     */
    public boolean closeApplication() {
        // Cleanup and preference saving only happen when every panel agreed to close; a cancel
        // leaves the application state untouched.
        boolean doit = closeGuiPanels(true);
        if (doit) {
            if (browserUtils != null) {
                browserUtils.cleanUpOnApplicationClose();
            }
            // Preferences are saved after panels close, so changes made while closing are
            // included.
            LisaPrefs.savePersistentPrefs(true);
            // do a GC when we close the application
            SwingMisc.forceSwingGC(this);
        }
        return doit;
    }

    /**
     * Close the GUI panels (leaves the first panel open)
     *
     * @param all true closes all panels else just project dependent panels
     * @return true if the panels were closed ok, false otherwise (e.g., user
     * cancelled close)
     */
    protected boolean closeGuiPanels(boolean all) {
        IControlPanel cp = getLisaMainPanel().getControlPanel();
        Component[] comps = cp.getComponents();
        // Walks from the last tab down to index 1, so index 0 (the first panel) is never closed,
        // and closing from the end keeps the lower indices valid. Stops at the first panel whose
        // close is refused and returns false, leaving the remaining lower-index panels open.
        for (int loop = comps.length - 1; loop > 0; loop--) {
            if (comps[loop] instanceof LisaGuiPanel) {
                LisaGuiPanel lgp = (LisaGuiPanel) comps[loop];
                if (all || lgp.isProjectDependent()) {
                    if (!lgp.closePanel(false)) return false;
                }
            }
        }
        return true;
    }

    /**
     * Close the project dependent GUI panels belonging to the given project
     *
     * @param project the project whose panels are closed
     * @return true if the panels were closed ok, false otherwise (e.g., user
     * cancelled close)
     */
    protected boolean closeGuiPanels(Project project) {
        IControlPanel cp = getLisaMainPanel().getControlPanel();
        Component[] comps = cp.getComponents();
        // Same reverse walk as closeGuiPanels(boolean): index 0 is skipped, and a refused close
        // stops the loop and returns false.
        for (int loop = comps.length - 1; loop > 0; loop--) {
            if (comps[loop] instanceof LisaGuiPanel) {
                LisaGuiPanel lgp = (LisaGuiPanel) comps[loop];
                // With a null project nothing is closed and the method returns true.
                if ((project != null) && lgp.isProjectDependent()) {
                    // A panel counts as belonging to the project when its file validates against
                    // the project directory.
                    if (ProjectManager.isValidProjectFile(new File(lgp.getFileName()), project.getProjectDir())) {
                        if (!lgp.closePanel(false)) return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Closes all but the modified GUI panels (leaves the first panel and
     * modified ones open)
     *
     * @return true if the panels were closed ok, false otherwise (e.g., user
     * cancelled close)
     */
    protected boolean closeUnmodifiedGuiPanels() {
        IControlPanel cp = getLisaMainPanel().getControlPanel();
        Component[] comps = cp.getComponents();
        // Reverse walk that skips index 0; only panels that are not dirty are asked to close.
        for (int loop = comps.length - 1; loop > 0; loop--) {
            if (comps[loop] instanceof LisaGuiPanel) {
                LisaGuiPanel lgp = (LisaGuiPanel) comps[loop];
                if (!lgp.isDirty()) {
                    if (!lgp.closePanel(false)) return false;
                }
            }
        }
        return true;
    }

    /**
     * Closes all but the current selected GUI panels
     *
     * @return true if the panels were closed ok, false otherwise (e.g., user
     * cancelled close)
     */
    protected boolean closeInactiveGuiPanels() {
        IControlPanel cp = getLisaMainPanel().getControlPanel();
        Component[] comps = cp.getComponents();
        Component selcomp = cp.getSelectedComponent();
        // Reverse walk that skips index 0 even when it is not selected; the selected component is
        // never closed.
        for (int loop = comps.length - 1; loop > 0; loop--) {
            if (comps[loop] != selcomp) {
                if (comps[loop] instanceof LisaGuiPanel) {
                    LisaGuiPanel lgp = (LisaGuiPanel) comps[loop];
                    if (!lgp.closePanel(false)) return false;
                }
            }
        }
        return true;
    }

    @Override
    public String getStackTraceAsString(Throwable t) {
        // 512 is the initial buffer size; the whole trace is returned as a string.
        StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(512, null);
        t.printStackTrace(bw.getPW());
        return bw.close();
    }

    /**
     * Get the helper
     *
     * @param clazz the requested helper type
     * @return the helper, always null here
     */
    public Object getAdapter(Class<?> clazz) {
        return null;
    }

    /**
     * Initialize the main frame
     */
    protected void init() {
        // Registered first, so a user change that happens during startup still triggers a title
        // and permissions refresh.
        LisaSecurityManager.addPropertyChangeListener(this);
        OpenDocumentDialog.setupLastPath();
        configureUI();

        if (!isEclipsePlugin()) {
            Environment.confirmJavaSupportedVersion();
        }

        showMainPanel();
        doCVSPathfinderPortalButtons();
        // Marked loaded after the main panel and buttons exist but before the startup checks, so
        // code run by those checks sees isLoaded() as true.
        loaded = true;
        SystemMessL4JAppender.flushInitMessages();
        // Runs after showMainPanel(), because it touches the main panel's security icon.
        updateSecurityUI();

        // check for the tools jar on startup
        this.doToolsBarCheck();

        // check/set external browser
        this.doExternalBrowserCheck();

        UpdateHandler.updateHandler();

        // check for newer version of LISA
        this.checkForLisaUpdate();
    }

    protected void doCVSPathfinderPortalButtons() {
        // The CVS and Pathfinder controls are left unchanged in edition 6; the portal button is
        // enabled in every edition.
        if (Environment.getEdition() != 6) {
            if (FeatureMatrix.canDoCVS()) {
                getLisaMainPanel().enableCVSbutton(true);
                GuiMenuBar.enableCVSmenuItem(true);
            } else {
                getLisaMainPanel().enableCVSbutton(false);
                GuiMenuBar.enableCVSmenuItem(false);
            }
            if (FeatureMatrix.canPathfinder()) {
                getLisaMainPanel().enablePFCbutton(true);
                // This branch sets the CVS menu item, so the Pathfinder result overwrites the CVS
                // one for that item.
                GuiMenuBar.enableCVSmenuItem(true);
            } else {
                getLisaMainPanel().enablePFCbutton(false);
                GuiMenuBar.enableCVSmenuItem(false);
            }
        }
        GuiMenuBar.enablePortalbutton(true);
    }

    protected abstract void disposeSplashScreen();

    protected abstract void openProject(String project);

    /**
     * Show the main panel
     *
     * @param show true shows, false hides
     */
    protected void setMainPanelVisible(boolean show) {
    }

    public void checkForLisaUpdate() {
        // The update check runs on its own thread so startup is not blocked by it.
        Thread thread = new Thread("CheckForUpadteThread") {
            @Override
            public void run() {
                CheckForUpdate.checkForUpdate(LisaFrame.this);
            }
        };
        thread.start();
    }

    public void doExternalBrowserCheck() {
        GuiMenuBar.checkExternalBrowser();
    }

    public void doToolsBarCheck() {
        // The tools jar check is skipped in edition 6.
        if (Environment.getEdition() != 6) {
            ToolsJarDialog.check(this, ModuleITKOUtils.resources.get("toolsjar.needitmsg"), Environment.getHotDeployPath());
        }
    }

    protected void updateSecurityUI() {
        // The base title is reset first, so a repeated call does not append the user id twice.
        setTitle(title);
        User cuser = LisaSecurityManager.getCurrentUser();
        String ntitle = this.getTitle();
        if (cuser != null) {
            // Only a non-default user adds the user id to the title; the default user keeps the
            // plain title.
            ntitle += ACL_HELPER.isDefaultUser(cuser) ? "" : ModuleCore.resources.get("autogen.gui.LisaFrame.str.2", cuser.getUniqueId());
            setTitle(ntitle);
        }

        // The security permissions view and icon are enabled only for a logged-in non-default
        // user; a null user disables them.
        if (cuser != null && !ACL_HELPER.isDefaultUser(cuser)) {
            GuiMenuBar.setEnableViewSecurityPermissions(true);
            getLisaMainPanel().setSecurityIconInVerticalPanel(true);
        } else {
            GuiMenuBar.setEnableViewSecurityPermissions(false);
            getLisaMainPanel().setSecurityIconInVerticalPanel(false);
        }
    }

    @Override
    public Dimension getInitWindowSize() {
        return getSize();
    }

    @Override
    public Point getMainWindowLocation() {
        return getLocation();
    }

    /**
     * @return size of main window
     */
    @Override
    public Dimension getMainWindowSize() {
        return getSize();
    }

    protected abstract void createLisaMainPanel();

    /**
     * Configures the user interface
     */
    protected abstract void configureUI();

    /**
     * Displays the main window
     */
    protected abstract void showMainPanel();

    /**
     * Shows the splash screen
     */
    public abstract void showSplashScreen();

    /**
     * Updates the security related UI when the current user changes
     *
     * @param src the property change event
     */
    @Override
    public void propertyChange(PropertyChangeEvent src) {
        // Only "user" changes fired by LisaSecurityManager itself are handled; other events are
        // ignored.
        if (src != null && LisaSecurityManager.class == src.getSource() && "user".equals(src.getPropertyName())) {
            // Deferred to the Swing event thread, since the event may be fired from another thread
            // and this touches Swing components.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateSecurityUI();
                }
            });
        }
    }

    /**
     * Toolbar display settings
     */
    public static boolean addToolbarLabels = true;
    @NonNls
    public static final String TB_SETTING = "toolbar.setting";
    /**
     * Read while the class initializes, so the toolbar settings are fixed at class load; a null
     * setting keeps labels and the normal icons.
     */
    public static String tbSetting = (String) LisaPrefs.getPersistentPref(TB_SETTING);

    static {
        if ((tbSetting != null) && (tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-icon-small")))) {
            iconNameAppender = ".small";
        }
        // Labels are hidden for both the icon-only and the small-icon settings; only the small
        // setting also changes the icon name suffix.
        if ((tbSetting != null)
            && (tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-icon-only")) || tbSetting
            .equals(ModuleLegacy.resources.get("menu.view.tb-icon-small")))) {
            addToolbarLabels = false;
        }
    }
}
