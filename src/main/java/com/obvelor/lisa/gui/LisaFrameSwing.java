/*
 * Builds and drives the desktop application's main Swing window. configureUI sets the look and
 * feel, then configureSwingFrame sizes the frame from saved preferences, installs the glass pane,
 * menu bar and listeners, and creates the main panel. That panel is held both in the static
 * swingMaster and in the inherited master, which most other methods use. Because swingMaster is
 * only created inside configureUI, showMainPanel, setMainPanelVisible and actionPerformed depend
 * on configureUI having run first. actionPerformed is the single dispatcher for menu and toolbar
 * command strings; it hands each command to the main panel, registry helpers, log level settings
 * or persisted preferences.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.ViewLicenseDlg;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.ModuleStaticLocaleConstants;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.model.ModelEditor;
import com.obvelor.lisa.http.debug.HttpClientWireLogViewer;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.web.BrowserUtilFactory;
import com.obvelor.util.StrUtil;
import com.obvelor.util.Utilities;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.TransparentGlassPane;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LisaFrameSwing extends LisaFrame {
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
    /**
     * Commons Logging handle used for frame errors and for the log level confirmation messages in
     * setDebugLevel.
     */
    private static Log log = LogFactory.getLog(LisaFrameSwing.class);
    private static final long serialVersionUID = -2884473407379368231L;

    /**
     * Preference key under which the chosen look and feel class name is persisted; initLookAndFeel
     * reads it and the look and feel commands write it.
     */
    @NonNls
	private static final String UI_LF = "ui.look.feel";

    /**
     * Tracks whether the help menu debug toggle is currently on, so that each activation of that
     * command switches between the debug and info log levels.
     */
    private boolean debugActive;

    /**
     * Typed reference to the same panel stored in the inherited master, kept so Swing-specific
     * members such as the stage/deploy toolbar button can be reached; it stays null until
     * createLisaMainPanel runs.
     */
    private static LisaMainPanelBase swingMaster;

    /**
     * Set by showSplashScreen and cleared on the event thread by disposeSplashScreen, which relies
     * on it being non-null.
     */
    private Splash.SplashThing theSplash;

    /**
     * Module helper used by the property window command to recognise and handle service image
     * editors.
     */
    private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);

// UI CONSTRUCTION

	public LisaFrameSwing() {
	    super();
	}

	public LisaFrameSwing(String project) {
		super(project);
	}

    /**
     * The order here matters: listeners are added before the main panel exists, which is why they
     * guard on master being null, and the menus are reset only after the main panel has created
     * its menu items.
     */
    private void configureSwingFrame() throws HeadlessException {
        getContentPane().setLayout(new BorderLayout());
        TransparentGlassPane glassPane = new TransparentGlassPane(this);
        setGlassPane(glassPane);
        getGlassPane().setVisible(true);
        // The glass pane is registered as a toolkit-wide listener, so it receives mouse and mouse
        // motion events from every component, not just the ones it covers.
        Toolkit.getDefaultToolkit().addAWTEventListener(glassPane, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

        // size and place the window from the saved preferences
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int h = LisaPrefs.getInt("lisaframe.height", 30);
        int w = LisaPrefs.getInt("lisaframe.width", 0);
        // Saved values are margins taken off the screen size rather than absolute sizes; with the
        // defaults on a 1920x1080 screen the frame is 1920x1050.
        Dimension initSize = new Dimension(screenSize.width - w, (screenSize.height - h));
        int x = LisaPrefs.getInt("lisaframe.x", -1);
        int y = LisaPrefs.getInt("lisaframe.y", -1);
        setSize(initSize);
        // A position is restored only when both coordinates were saved; otherwise the -1 defaults
        // lead to centring the frame.
        if (x != -1 && y != -1) {
        	setLocation(x, y);
        }
        else {
        	centerWindow(this);
        }        
        
        setBasicTitle();
        setIconImage(ModuleLegacy.resources.getIcon("lisaframe.icon").getImage());

        JMenuBar mbar = setUpMenu();
        setJMenuBar(mbar);
        
        addFrameListeners();
        createLisaMainPanel();
        
        // now reset them once all menu items are created
        GuiMenuBar.resetFileMenu();
        GuiMenuBar.resetActionsMenu();
        GuiMenuBar.resetHelpMenu();

        GuiMenuBar.setUpApplicationChangeListener();
    }

    public void setBasicTitle() {
        // The brand and version are filled into the localized title pattern, and the result is
        // also kept in the inherited title field.
        Object[] fill = new Object[]{
        	Environment.getBrand(),
            Environment.getVersionString()
        };
        title = ModuleLegacy.resources.get("lisaframe.title",fill);
        setTitle(title);
    }
    
	/*
	 * @see LisaFrame#showSplashScreen()
	 */
	public void showSplashScreen() {
        // The splash is kept so disposeSplashScreen can close it later.
        theSplash = Splash.showSplash(this, false);
        theSplash.bringToFront();
	}

	/*
	 * @see LisaFrame#disposeSplashScreen()
	 */
	protected void disposeSplashScreen() {
        // keep the splash screen up a little longer before disposing it
        Thread t = new Thread() {
            @Override
			public void run() {
                // The delay runs on a separate thread so the event thread is not blocked; an
                // interrupt just ends the wait early.
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException ignore) {
                	//ignore exception
                }
                // Disposal is moved back onto the event thread because the splash is a Swing
                // component.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        theSplash.disposeSplash();
                        theSplash = null;
                    }
                });
            }
        };
        t.start();
	}

	/*
	 * @see LisaFrame#openProject(String)
	 */
	protected void openProject(String project) {
        // A given path is loaded as a project file; without one the most recently created project
        // is opened instead, and in both cases the control panel is then shown.
        if (project != null) {
            LisaFrame.master.openProject(ProjectManager.loadProject(new File(project)));
        } else {
        	LisaFrame.master.openMostRecentlyCreatedProject();
        }
        setMainPanelVisible(true);
	}

	/*
	 * @see LisaFrame#showMainPanel()
	 */
	protected void showMainPanel() {
	    // add the main panel
        getContentPane().add(swingMaster, BorderLayout.CENTER);
        // Until something has been loaded, the control panel stays hidden so an empty workspace is
        // not shown.
        if (!isLoaded()) {
            // nothing loaded yet, so hide the control panel.
        	setMainPanelVisible(false);
        }

        Runnable mainPanelRunnable = new Runnable() {
            public void run() {
                setVisible(true);
            }
        };

        // setVisible must happen on the event thread: from another thread it is run there and
        // waited for, and any failure is logged and rethrown unchecked so startup stops.
        if(!EventQueue.isDispatchThread()){
            try {
                EventQueue.invokeAndWait(mainPanelRunnable);
            } catch (Exception e) {
                log.error("Error while setting visible the frame", e);
                throw new RuntimeException(e);
            }
        }
        else {
        	mainPanelRunnable.run();
        	
        }
	}

	/*
	 * @see LisaFrame#setMainPanelVisible(boolean) 
	 */
	protected void setMainPanelVisible(boolean visible) {
        ((ControlPanel)swingMaster.getControlPanel()).setVisible(visible);
        // The toolbar is refreshed so its view matches the control panel's new visibility.
        swingMaster.refreshToolBarView();
	}

    /**
     * Clamps the component's size to the screen before computing the offset, so the origin is
     * never negative; a 1920x1050 frame on a 1920x1080 screen lands at (0, 15).
     */
    public static void centerWindow(Component c) {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = c.getSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        c.setLocation(
            (screenSize.width - frameSize.width) / 2,
            (screenSize.height - frameSize.height) / 2);
    }



	private JMenuBar setUpMenu() {
        return GuiMenuBar.getMenuBar();
	}

    protected void createLisaMainPanel() {
        // Both static fields receive the same new panel, so code that goes through the base class
        // and code that goes through this class share one instance.
        LisaFrame.master = LisaFrameSwing.swingMaster = new LisaMainPanelSwing(this);
    }

	/*
	 * @see LisaFrame#configureUI()
	 */
	@Override
    protected void configureUI() {
        // The look and feel is installed before any frame components are built, so they are
        // created with it.
        initLookAndFeel();
        
        browserUtils= BrowserUtilFactory.getInstance();
        configureSwingFrame();

        // The saved toolbar setting is compared with the localized no-toolbar label, the same text
        // the no-toolbar command persists.
        if (tbSetting != null && tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-no-tb"))) {
        	swingMaster.setToolbarVisible(false);
        }

        getContentPane().add(swingMaster, BorderLayout.CENTER);

        // Tooltips stay on screen for 120000 ms, that is two minutes, before being dismissed.
        ToolTipManager.sharedInstance().setDismissDelay(120000);
    }

    static void initLookAndFeel() {
		try {
		    // A persisted class name wins; with none, Windows gets its native look and feel, Linux
		    // the cross-platform one, and other systems keep whatever default is already
		    // installed.
		    String lf = (String)LisaPrefs.getPersistentPref(UI_LF);
		    if(lf != null) {
		    	UIManager.setLookAndFeel(lf);
		    }
		    else { // nothing in preferences so set defaults in code for Win and Linux
				if(Utilities.isWindows())
		        	UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
				else if(Utilities.isLinux())
					UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		    }
		} catch (Exception ex) {
		    // Any failure to install the chosen look and feel falls back to Metal; if even that
		    // fails, only a debug message is logged.
		    ex.printStackTrace();
		    try {
		        UIManager.setLookAndFeel(new MetalLookAndFeel());
		    } catch (Exception mfe) {
		        cat.debug("L&F change error");
		    }
		}

		// The theme colours are applied whichever look and feel ended up installed.
		ClientUtils.setGeneralTheme(new Color(87,118,146), new Color(113,148,183), new Color(193,198,216));
	}


	/**
	 * Adds listeners to this frame
	 */
	private void addFrameListeners() {
	    // These listeners are added before the main panel exists, so each one checks master for
	    // null before using it.
	    addComponentListener(new ComponentAdapter() {
	        @Override
	        public void componentResized(ComponentEvent e) {
	            int evt = e.getID();
	            if(evt==101) {
	                if(e.getComponent() instanceof Frame) {
	                	if(master!=null) {
	                		// On a frame resize the split panes are recomputed and the new size is
	                		// saved.
	                		master.resetSmHelpSplit();
	                		master.resetMainSplit();
	                		master.saveCurrentWindowSize();
	                	}
	                }
	            }
	        }
	    });
	    
	    // The window size is also saved whenever the frame gains or loses focus, which records
	    // moves as well as resizes.
	    addWindowListener(new WindowAdapter() {
	    	@Override
            public void windowActivated(WindowEvent e) {
	            if(master!=null) {
	            	master.saveCurrentWindowSize();
	            }
	        }
	        @Override
            public void windowDeactivated(WindowEvent e) {
	        	if(master!=null) {
	        		master.saveCurrentWindowSize();
	        	}
	        }
	    });
	}
	
	/*
	 * @see LisaFrame#isEclipsePlugin()
	 */
	public boolean isEclipsePlugin() {
		boolean value = false;
	    // Detection is based on the class loader's class name: classes loaded by an OSGi loader
	    // whose class name starts with org.eclipse.osgi count as running inside the plugin.
	    String name = this.getClass().getClassLoader().getClass().getName();
	    if(name.startsWith("org.eclipse.osgi"))
		value = true;
	    return value;
	}

    /**
     * Unrecognised commands are ignored; the first four set the root log4j level and log a
     * confirmation at that same level so it is not filtered out.
     */
    private void setDebugLevel(String cmd) {
        if (cmd.equals("loglevelerror")) {
            Logger.getRootLogger().setLevel(Level.ERROR);
            log.error(ModuleLegacy.resources.get("gui.lisaframe.settoerror"));
        } else if (cmd.equals("loglevelwarn")) {
            Logger.getRootLogger().setLevel(Level.WARN);
            log.warn(ModuleLegacy.resources.get("gui.lisaframe.settowarn"));
        } else if (cmd.equals("loglevelinfo")) {
            Logger.getRootLogger().setLevel(Level.INFO);
            log.info(ModuleLegacy.resources.get("gui.lisaframe.settoinfo"));
        } else if (cmd.equals("logleveldebug")) {
            Logger.getRootLogger().setLevel(Level.DEBUG);
            log.debug("MESSAGE: Set Message Level to Debug");
        } else if (cmd.equals("loglevelshowstack")) {
            // The stack trace command flips the current setting rather than setting a fixed value,
            // and logs at fatal so the notice appears at any level.
            if (SystemMessL4JAppender.isShowwingExceptions()) {
                SystemMessL4JAppender.setShowExceptions(false);
                log.fatal(ModuleLegacy.resources.get("gui.lisaframe.noshowstack"));
            } else {
                SystemMessL4JAppender.setShowExceptions(true);
                log.fatal(ModuleLegacy.resources.get("gui.lisaframe.showstack"));
            }
        }
    }

	/*
	 * @see Window#processWindowEvent(WindowEvent) 
	 */
	protected void processWindowEvent(WindowEvent e) {
		// When closeApplication declines, the method returns before the superclass sees the event,
		// so window listeners are not told about the closing; otherwise the JVM exits with status
		// 0.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			if(!closeApplication())
				return;
			System.exit(0);
		}
		super.processWindowEvent(e);
	}

	/*
	 * @see LisaFrame#actionPerformed(ActionEvent) 
	 */	
	public void actionPerformed(ActionEvent e) {
	    // A null command returns before the try block, so the forced GC in the finally block runs
	    // only for non-null commands, including those that return early.
	    String cmd = e.getActionCommand();
	    if (cmd == null) {
	    	return;
	    }
	    try {
    	    // This first check stands apart from the main if/else chain below, so these two
    	    // commands still go on through the remaining comparisons, none of which match them.
    	    if (cmd.equals("Report")) {
            master.makeReportViewer();
        } else if (cmd.equals("toggleTV")) {
            master.toggleRunningTestView(false);
        }
        if (cmd.equals("ServerConsole")) {
            master.doPortalExternalLaunch();
            return;   
        }

        if (cmd.equals("Stage/Deploy")) {


          // A null menu item means no application project is open, so the command does nothing.
          final JMenuItem actionsItem = ProjectTreePanel.getAppActionsMenuItem();

          // Is app project open?
          if (actionsItem == null) {
            return;
          }

          // Open the JMenu if it's enabled
          if (actionsItem.isEnabled()) {

            // A submenu is shown as a popup directly below the stage/deploy toolbar button; a
            // plain menu item is simply clicked.
            if (actionsItem instanceof JMenu) {
              final JMenu menu = (JMenu) actionsItem;
              final JPopupMenu popup = menu.getPopupMenu();
              int x = swingMaster.stageDeployToolBarButton.getX();
              int y = swingMaster.stageDeployToolBarButton.getY() + swingMaster.stageDeployToolBarButton.getHeight();
              popup.show(swingMaster.stageDeployToolBarButton.getParent(), x, y);
            } else {
              actionsItem.doClick(0);
            }


          }

          return;
        }

        if (cmd.equals("TRStop")) {
            // Each registry command first asks for a registry if none is set, and stops if the
            // dialog still leaves none. For stop, the default registry menu entries are re-enabled
            // even when the user cancels.
            if (TestAdmin.getTestRegistry() == null) {
                TestAdmin.showModalRegistryDialog(ModuleLegacy.resources.get("lisaframe.reg.set.title"));
                if (TestAdmin.getTestRegistry() == null) {
                	GuiMenuBar.enableDefaultTestReg(true);
                    return;
                }
            }
            ServiceControlPanel.stopService(swingMaster, TestAdmin.getTestRegistryName(), ServiceControlPanel.TESTREGISTRY);
            GuiMenuBar.enableDefaultTestReg(true);
        } else if (cmd.equals("TRReset")) {
            if (TestAdmin.getTestRegistry() == null) {
                TestAdmin.showModalRegistryDialog(ModuleLegacy.resources.get("lisaframe.reg.set.title"));
                if (TestAdmin.getTestRegistry() == null) {
                    return;
                }
            }
            ServiceControlPanel.resetService(swingMaster, TestAdmin.getTestRegistryName(), ServiceControlPanel.TESTREGISTRY);
        } else if (cmd.equals("TRStatus")) {
            if (TestAdmin.getTestRegistry() == null) {
                TestAdmin.showModalRegistryDialog(ModuleLegacy.resources.get("lisaframe.reg.set.title"));
                if (TestAdmin.getTestRegistry() == null) {
                    return;
                }
            }
            ServiceControlPanel.showServiceStatus(swingMaster, TestAdmin.getTestRegistryName(), ServiceControlPanel.TESTREGISTRY);
        } else if (cmd.equals("toggleHH")) {
            master.toggleHelpHintsView();
        } else if (cmd.equals("Commands")) {
            cat.debug("Got Commands");
        } else if (cmd.equals("TR")) {
            TestAdmin.showModalRegistryDialog(ModuleLegacy.resources.get("lisaframe.reg.change.title"));
            // The running test view is opened only after a registry was chosen and only for users
            // allowed to monitor registries.
            if (TestAdmin.getTestRegistry() != null) {
                // only start running test view if they have MONITOR_REGISTRY activity
            	 boolean hasMonitorRegistryPermission =  LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY, false);
            	if(hasMonitorRegistryPermission){
            		master.toggleRunningTestView(true);
            	}
            }
        } else if (cmd.equals("SDTR")) {
            // Default registry menu entries are disabled while the default registry is started;
            // the stop command above enables them again.
            GuiMenuBar.enableDefaultTestReg(false);
            master.runDefaultTestRegistry();
        } else if (cmd.equals("saveSM")) {
            master.saveSystemMessagesToFile();
        } else if (cmd.equals("REC")) {
        	// With a project open, the recorder starts in the project's tests folder; without one,
        	// it starts with no folder.
        	if(getLisaMainPanel().getCurrentProject() != null){
        		LisaFrame.getLisaMainPanel().setTestCaseEditorTTPanel(null, new File(ProjectManager.getTestsPath(getLisaMainPanel().getCurrentProject())));
        	} else {
        		master.setTestCaseEditorTTPanel(null);     
        	}
        } else if (cmd.equals("VSE_REC")) {
        	if(getLisaMainPanel().getCurrentProject() != null){
        		LisaFrame.getLisaMainPanel().setVSEModelEditorTTPanel(null, new File(ProjectManager.getVSModelsPath(getLisaMainPanel().getCurrentProject())));
        	} else {
        		master.setVSEModelEditorTTPanel(null);
        	}
        } else if (cmd.equals("RUNDOC")) {
        // With no project open, the run editor opens without a start folder; otherwise it opens in
        // the project's staging docs folder.
        if(master.getCurrentProject() == null) {
        	master.setRunEditorPanel();
        } else {
        	master.setRunEditorPanel(null, new File(ProjectManager.getStagingDocsPath(master.getCurrentProject())));
        }
        } else if (cmd.equals("editprops")) {
        	master.setLisaPropsEditorPanel();
        } else if (cmd.equals(ModuleLegacy.resources.get("menu.closeall"))) {
        	closeGuiPanels(true);
        } else if (cmd.equals(ModuleLegacy.resources.get("menu.exit"))) {
        	if(closeApplication()) {
        		System.exit(0);
        	}
        } else if (cmd.equals(ModuleLegacy.resources.get("menu.help.about"))) {
        	Splash.showSplash(manager);
        } else if (cmd.equals(ModuleLegacy.resources.get("menu.help.runtimeinfo"))) {
			ViewLicenseDlg.showLicenseDlg();
        } else if (cmd.equals(ModuleLegacy.resources.get("menu.help.propertywindow"))) {
        	// A service image editor, when it is the selected tab, gets its own properties view;
        	// otherwise the properties of the visible test case editor's model are opened, if
        	// there is one.
        	Component activeComponent = getLisaMainPanel().getControlPanel().getSelectedComponent();
        	if(VSE_HELPER.isServiceImageEditor(activeComponent)){
        		VSE_HELPER.viewProperties(activeComponent);
        	} else {
        		final TestCaseEditor tce = TestCaseEditor.getShowingInstance();
        		if(tce!=null){
        			final ModelEditor me = tce.getModelEditor();
        			if(me!=null){
        				me.openProperties();
        			}
        		}
        	}
        } else if (cmd.equals("ShowRegexWindow")) {
        	RegexHelperWindow.showWindow();
        } else if (cmd.equals("ShowInstalledPatches")) {
        	InstalledPatchesDialog.showDialog();
        } else if (cmd.equals("clearmessages")) {
          master.clearMessageScreen();
        } else if (cmd.equals("windows")) {
            // Each look and feel change is persisted under the same preference key and then pushed
            // to every existing component in this frame; a failure is logged and the current look
            // and feel stays.
            try {
            	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            	LisaPrefs.setPersistentPref(UI_LF, UIManager.getSystemLookAndFeelClassName());
                SwingUtilities.updateComponentTreeUI(this);
            } catch (Exception wme) {
                cat.error(ModuleLegacy.resources.get("gui.lisaframe.l-f-failed"),wme);
            }
        } else if (cmd.equals("metal")) {
            try {
                UIManager.setLookAndFeel(new MetalLookAndFeel());
                LisaPrefs.setPersistentPref(UI_LF, "javax.swing.plaf.metal.MetalLookAndFeel");
                SwingUtilities.updateComponentTreeUI(this);
            } catch (Exception wme) {
                cat.error(ModuleLegacy.resources.get("gui.lisaframe.l-f-failed"),wme);
            }
        } else if (cmd.equals("motif")) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                LisaPrefs.setPersistentPref(UI_LF, UIManager.getSystemLookAndFeelClassName());
                SwingUtilities.updateComponentTreeUI(this);
            } catch (Exception wme) {
                cat.error(ModuleLegacy.resources.get("gui.lisaframe.l-f-failed"),wme);
            }
        } else if (cmd.equals("apple")) {
            try {
                if (Utilities.isOSX()) {
                    // The third character of java.version is taken as the minor version: for
                    // "1.6.0_45" it is 6, which is above 3, so Aqua is chosen.
                    String v = System.getProperty("java.version");
                    int iv = Integer.parseInt(v.substring(2, 3));
                    if (iv > 3) {
                        UIManager.setLookAndFeel(
                            (LookAndFeel) Class.forName("apple.laf.AquaLookAndFeel").newInstance());
                    } else {
                        UIManager.setLookAndFeel(
                            (LookAndFeel) Class.forName("com.apple.mrj.swing.MacLookAndFeel").newInstance());
                    }
                }
                // This preference is written whether or not the system is OS X.
                LisaPrefs.setPersistentPref(UI_LF, "apple.laf.AquaLookAndFeel");
                SwingUtilities.updateComponentTreeUI(this);

            } catch (Exception wme) {
                cat.error(ModuleLegacy.resources.get("gui.lisaframe.l-f-faled"),wme);
            }
        } else if (cmd.indexOf("loglevel") > -1) {
            setDebugLevel(cmd);
        } else if(cmd.equals(ModuleLegacy.resources.get("menu.help.enableDebug"))) {
            // Turning debug on selects debug level and flips the stack trace setting; turning it
            // off returns to info level and flips the setting again, so each on/off pair restores
            // the earlier stack trace setting.
            if(!debugActive){
                setDebugLevel("logleveldebug");
                setDebugLevel("loglevelshowstack");
                //enable the debug menu items...
                GuiMenuBar.setDebugOptionsEnabled(true);
                debugActive=true;
            }else{
                setDebugLevel("loglevelinfo");
                setDebugLevel("loglevelshowstack");
                //disable debug menu items
                GuiMenuBar.setDebugOptionsEnabled(false);
                debugActive=false;
            }
		} else if(cmd.equals(ModuleCore.resources.get("autogen.http.debug.HttpClientWireLogViewer.str.0"))) {
			HttpClientWireLogViewer.open(swingMaster);
		} else if (cmd.equals(ModuleLegacy.resources.get("menu.help.docs"))) {
			ClientUtils.launchBrowser(this, ModuleStaticLocaleConstants.resources.get("quickstart.learnmore.documentation.alluserdoc.url"));                
		} else if (cmd.equals(ModuleLegacy.resources.get("menu.help.support"))) {
			ClientUtils.launchBrowser(this, ModuleLegacy.resources.get("lisa.support.home_url"));
		} else if (cmd.equals(ModuleLegacy.resources.get("menu.help.community"))) {
			ClientUtils.launchBrowser(this, ModuleLegacy.resources.get("lisa.community.home_url"));
		} else if (cmd.equals("setextbrowser")) {
			GuiMenuBar.setExternalBrowser();
		} else if (cmd.equals("menu.view.tb-icon-text")) {
		    // Toolbar choices are persisted under "toolbar.setting" as localized labels; the icon
		    // name suffix and label flag are then applied by refreshing the toolbar.
		    LisaPrefs.setPersistentPref("toolbar.setting", ModuleLegacy.resources.get("menu.view.tb-icon-text"));
            iconNameAppender = "";
            addToolbarLabels = true;
	        swingMaster.refreshToolBarView();
		} else if (cmd.equals("menu.view.tb-icon-only")) {
			LisaPrefs.setPersistentPref("toolbar.setting", ModuleLegacy.resources.get("menu.view.tb-icon-only"));
			iconNameAppender = "";
            addToolbarLabels = false;
	        swingMaster.refreshToolBarView();
		} else if (cmd.equals("menu.view.tb-icon-small")) {
			LisaPrefs.setPersistentPref("toolbar.setting", ModuleLegacy.resources.get("menu.view.tb-icon-small"));
			// The ".small" suffix makes the toolbar refresh use the small icon variants.
			iconNameAppender = ".small";
            addToolbarLabels = false;
	        swingMaster.refreshToolBarView();
		} else if (cmd.equals("menu.view.tb-no-tb")) {
			LisaPrefs.setPersistentPref("toolbar.setting", ModuleLegacy.resources.get("menu.view.tb-no-tb"));
	        swingMaster.setToolbarVisible(false);
		} else if (cmd.equals("menu.view.model.tb-icon-med")) {
	        // Model editor icon size is changed only through a static setting, without being
	        // persisted here.
	        ModelEditor.setUseLargeIcons(true);
		} else if (cmd.equals("menu.view.model.tb-icon-small")) {
	        ModelEditor.setUseLargeIcons(false);
		}

	    }
	    finally {
	    	// Runs after every non-null command, including those that return early.
	    	SwingMisc.forceSwingGC(this);
	    }
	}

	public static String getDefaultSIFileName() {
		// Builds a default path for a new service image in the current project's images folder; an
		// empty or null folder is returned unchanged, and this reads master, so the main panel
		// must already exist.
		String fileName = ProjectManager.getVSImagesPath(master.getCurrentProject());
		if (StrUtil.isEmpty(fileName) == false) {
			// For the folder "p/images" the result is "p/images/newimage.vsi" on Unix.
			fileName = "" + fileName + "" + File.separator + "newimage.vsi";
			// Where the separator is not "/", any forward slashes in the path are turned into the
			// platform separator, so mixed separators do not reach file APIs.
			if ("/".equals(File.separator) == false) {
				fileName = fileName.replace('/', File.separatorChar);
			}
		}
		return fileName;
	}
}
