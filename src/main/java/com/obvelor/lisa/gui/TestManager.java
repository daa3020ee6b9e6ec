package com.obvelor.lisa.gui;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.UIUtils;
import com.obvelor.lisa.dynexec.docviewer.DocPathHelp;
import com.obvelor.lisa.editor.RunDocEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.EclipseServerSocket;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.testing.SuiteEditor;
import com.obvelor.lisa.utils.LocaleUtil;
import com.obvelor.util.StrUtil;
import com.obvelor.util.Utilities;
import com.obvelor.util.cpdlg.ClasspathDlg;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.rmi.RemoteException;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

/**
 * Entry point of the Workstation GUI.
 */
public class TestManager extends Object implements ITMRemote {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";
    
    private static final Log log = LogFactory.getLog(TestManager.class);

    @NonNls private static final String VERSION_FLAG = "--version";
    
    @NonNls private static final String APP_NAME_LISAWORKSTATION = "Workstation";

    private static LisaFrame frame = null;
    
    private String[] args;

    /**
     * Timeout in milliseconds in the ping network logging
     */
    private static int PING_TIMEOUT = 5000;

    @NonNls
    private static final String LOCAL_NAME = "LISA-TESTMANAGER";

    /**
     * Construct a test manager instance
     * 
     * @throws RemoteException on rmi errors
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = "SC", 
        justification = "Yes we are sometimes starting a thread in the ctor"
    )
    public TestManager() throws RemoteException {
        // Port 0, also the result for a missing or non-numeric property, leaves the Eclipse
        // connector socket off.
        int ECLIPSE_SOCKET_PORT = StrUtil.safeIntValue(Environment.lisaProps.getProperty("lisa.eclipse.connector.port"), 0);
        if (ECLIPSE_SOCKET_PORT != 0) {
            try {
                // The socket serves on its own thread so the constructor returns at once. As a
                // daemon it never holds the JVM open after the GUI exits.
                Thread t = new Thread(new EclipseServerSocket(ECLIPSE_SOCKET_PORT));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                getLogger().error("Couldn't start the eclipse socket: ", e);
            }
        }
        
        ExpressionLayout.setResourcePrefix("com/obvelor/lisa/resources/layouts");
    }
    
    protected Log getLogger() {
        return log;
    }

    protected String getLocal() {
        return LOCAL_NAME;
    }

    /**
     * The main
     * 
     * @param args the arguments
     */
    public static void main(String[] args) {
        LicenseHelper.setIsGui(true);
        // This builds the Environment whose properties and resources the rest of startup reads.
        // The locale setup below depends on it existing.
        new Environment(APP_NAME_LISAWORKSTATION, 0, true);
        
        //must be called AFTER Environment is created
        LocaleUtil.setupLocale();
        
        Environment.banner(ModuleLegacy.resources.get("lisaframe.testmanager.title"));
        LisaProductInfo.welcome();
        System.out.println();
        
        //--version exits right after the banner
        if (hasVersionFlag(args)) {
            System.exit(0);
        }

        try {
            TestManager tm = new TestManager();
            tm.setArgs(args);
            tm.runMain();
        } catch (Exception ex) {
            System.out.println(ModuleCore.resources.get("autogen.gui.TestManager.str.0"));
            ex.printStackTrace();
        }
    }

    /**
     * Only an exact, case-sensitive match counts, so "--Version" or "--version=x" is not a version
     * request.
     */
    protected static boolean hasVersionFlag(String[] args) {
        for (String arg : args) {
            if (VERSION_FLAG.equals(arg)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Set the command line arguments
     * 
     * @param args the arguments
     */
    public void setArgs(String[] args) {
        this.args = args;
    }

    /**
     * Called during shutdown
     */
    private void shutdown() {
        // Release all remote servers
        TestAdmin.disconnectTestRegistry();
        System.out.println(ModuleLegacy.resources.get("gui.testman.serviceStopCalled"));
        // save prefs
        LisaPrefs.savePersistentPrefs(true);
    }

    /**
     * Run main
     */
    public void runMain() {
        // This is queued ahead of any other GUI work from this startup, so the event thread has
        // its context class loader before frames are built.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                //stash the context classloader on the event thread
                Environment.setCurrentThreadContextClassLoader();
            }
        });
        
        DocPathHelp.setupDocViewer();
        // The hook runs on JVM exit, so the registry is released and prefs saved even when the
        // user never closes the frame normally.
        Environment.setupShutdownHook(new Runnable() {
            @Override
            public void run() {
                shutdown();
            }
        });
        
        //// Set the look before showing the splash
        ClientUtils.setupITKOLook();
        // The look must be set before the splash so it paints with the same styling as the main
        // frame.
        Splash.SplashThing theSplash = Splash.showSplash(false);
        theSplash.bringToFront();
        ////
        // Initialize the look and feel
        ////
        LisaFrameSwing.initLookAndFeel();

        ////
        // Get our registry set up
        ////
        TestAdmin.initializeTestRegistry(theSplash.getWindow());

        // These preloads run as minimum-priority daemon threads, so they never delay startup and
        // never keep the JVM alive.
        backgroundLoadExpensiveClasses();
        
        // use heavyweight popups for menus and tooltips
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
        
        Logger.getRootLogger().addAppender(new SystemMessL4JAppender());

        // platform specific application event handlers
        if (Utilities.isOSX()) {
            try {
                new MacOSXAppEventHandler();
            } catch (Throwable t) {
                System.out.println(ModuleLegacy.resources.get("lisa.start.osxapp.handler.failed"));
                t.printStackTrace();
            }
        } else if (Utilities.isWindows()) {
            new WindowsAppEventHandler();
        }

        ////
        // Parse and process the command line args
        ////
        parseAndProcessCommandLineArgs(theSplash);
        
        // Log ping time
        logRegPingRate();
    }

    /**
     * Try to ping the registry host to log ping time.
     */
    private void logRegPingRate() {
        try {
            // A null host skips the ping. Any lookup or ping failure is logged as a warning and
            // never reaches startup.
            String regHost = Environment.getTestRegistry().getServiceName().getHost();

            if (regHost != null) {
                InetAddress address = InetAddress.getByName(regHost);

                long startTime = System.currentTimeMillis();

                // The measured time includes the whole reachability probe, so a success can report
                // anything up to the 5000 ms timeout.
                if (address.isReachable(PING_TIMEOUT)) {
                    long pingTime = System.currentTimeMillis() - startTime;
                    getLogger().info(ModuleCore.resources.get("autogen.gui.TestManager.regPingTime", Long.valueOf(pingTime)));
                } else {
                    getLogger().info(ModuleCore.resources.get("autogen.gui.TestManager.regPingTime.NoConnection"));
                }

            }
        } catch (Exception e) {
            getLogger().warn("Exception raised pinging the registry server: " + e.getMessage(), e);
        }
    }

    /**
     * Later arguments override earlier ones of the same kind. For example, "a.tst b.tst" opens
     * only b.tst, and "-800 -1024" gives 1024x768.
     */
    private void parseAndProcessCommandLineArgs(final Splash.SplashThing theSplash) {
        String run = null;
        String tt = null;
        String vsm = null;
        String vsi = null;
        String suite = null;
        Dimension d = null;
        String projectDir = null;

        for (int i = 0; i < args.length; i++) {
            String cmd = args[i];
            
            if (cmd.equals(ModuleLegacy.resources.get("gui.testman.open")))	{
                // If the open or run option is the last argument it is ignored, because no value
                // follows it.
                if (i + 1 < args.length)
                    tt = args[++i];
            } else if (cmd.equals(ModuleLegacy.resources.get("gui.testman.run"))) {
                if (i + 1 < args.length)
                    run = args[++i];
            } else if (cmd.equals("-800")) {
                d = new Dimension(800, 600);
            } else if (cmd.equals("-1024")) {
                d = new Dimension(1024, 768);
            } else if (cmd.equals("-1280")) {
                d = new Dimension(1280, 1024);
            } else if (cmd.endsWith(".tst")) {
                tt = cmd;
            } else if (cmd.endsWith(".vsm")) {
                vsm = cmd;
            } else if (cmd.endsWith(".vsi")) {
                vsi = cmd;
            } else if (cmd.endsWith(".stg")) {
                run = cmd;
            } else if (cmd.endsWith(".ste")) {
                suite = cmd;
            } else {
                // Try to treat this as a project specification
                File dir = ProjectManager.isAProject(new File(cmd));

                if (dir != null) {
                    log.debug("Directory of Project to open at startup = " + dir.getAbsolutePath());
                    projectDir = dir.getAbsolutePath();
                }
            }
        }
        
        // The frame must exist before the size and document openers run, because they use the
        // frame and its main panel.
        startLISAUI(projectDir);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                theSplash.disposeSplash();
            }
        });
        
        // warm up the classpath dialog
        ClasspathDlg.prepareForUse();

        if (d != null) {
            frame.setSize(d);
        }

        if (run != null) {
            openRunDoc(run);
        }
        
        if (tt != null) {
            openTT(tt);
        }
        
        if (vsm != null) {
            openVSM(vsm);
        }
        
        if (vsi != null) {
            openVSI(vsi);
        }
        
        if (suite != null) {
            openSuiteDoc(suite);
        }
    }
    
    private void backgroundLoadExpensiveClasses() {
        launchBackgroundThread(ModuleCore.resources.get("autogen.gui.TestManager.str.3"), new Runnable() {
            @Override
            public void run() {
                RunDocEditor.preflight();
            }
        });
        
        launchBackgroundThread(ModuleCore.resources.get("autogen.gui.TestManager.str.4"), new Runnable() {
            @Override
            public void run() {
                SuiteEditor.preflight();
            }
        });
    }
    
    /**
     * The thread name comes from a resource string, so it can be localised. The task's exceptions
     * are not caught here.
     */
    private void launchBackgroundThread(final String threadName, final Runnable task) {
        Thread thread = new Thread(task);
        
        thread.setName(threadName);
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        
        thread.start();
    }

    /**
     * Get the one and only
     * 
     * @return the frame
     */
    public static LisaFrame getLisaFrame() {
        return frame;
    }

    /**
     * Each opener only prints a console message when the main panel is missing, so command-line
     * files open only once startup has built that panel.
     */
    private static void openTT(String openTC) {
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();

        if (lmp == null) {
            System.out.println(ModuleLegacy.resources.get("gui.testman.initprob"));
            return;
        }

        TestCaseEditor tce = lmp.setTestCaseEditorTTPanel(openTC);

        if (tce == null) {
            System.out.println(ModuleLegacy.resources.get("gui.testman.notstart"));
        }
    }
    
    private static void openVSM(String openVSM) {
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();

        if (lmp == null) {
            System.out.println(ModuleLegacy.resources.get("gui.testman.initprob"));
            return;
        }

        TestCaseEditor tce = lmp.setVSEModelEditorTTPanel(openVSM);
        if (tce == null) {
            System.out.println(ModuleLegacy.resources.get("gui.testman.notstart"));
        }
    }

    private static void openVSI(String openVSI) {
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();

        if (lmp == null) {
            System.out.println(ModuleLegacy.resources.get("gui.testman.initprob"));
            return;
        }

        UIUtils.loadEditor(openVSI);
    }

    /**
     * Open the given run doc
     * 
     * @param run the run
     */
    public static void openRunDoc(String run) {
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();

        if (lmp == null) {
            System.out.println(ModuleLegacy.resources.get("gui.testman.initprob"));
            return;
        }

        RunDocEditor rde = lmp.setRunEditorPanel(run);

        if (rde == null) {
            System.out.println(ModuleLegacy.resources.get("gui.testman.rundocprob"));
        } else {
            // A load failure prints only the exception message. The editor panel stays open.
            try {
                rde.load(run);
            } catch (Exception e) {
                System.out.println(ModuleLegacy.resources.get("gui.testman.noloadrun") + " " + e.getMessage());
            }
        }
    }

    /**
     * Open the given suite doc
     * 
     * @param suite the suite
     */
    public static void openSuiteDoc(String suite) {
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();

        if (lmp == null) {
            System.out.println(ModuleLegacy.resources.get("gui.testman.initprob"));
            return;
        }

        SuiteEditor se = lmp.setSuiteEditorPanel(suite);

        if (se == null) {
            System.out.println(ModuleLegacy.resources.get("gui.testman.suitedocprob"));
        } else {
            try {
                se.load(suite);
            } catch (Exception e) {
                System.out.println(ModuleLegacy.resources.get("gui.testman.noloadsuite") + " " + e.getMessage());
            }
        }
    }

    // ***********************************************************
    // ITMRemote methods

    /**
     * Bring the LISA frame to the front and open each of the given files in the editor for its type.
     * 
     * @param files the list of files to open
     */
    @Override
    public void openSomething(final String[] files) {
        // invokeAndWait shows the frame before any files load, and it blocks, so it must not be
        // called on the event thread.
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    // ensure the lisa frame is up
                    JFrame lisa = LisaFrame.getMe();
                    if (lisa != null) {
                        lisa.setVisible(true);
                        lisa.toFront();
                    }
                }
            });
        } catch (Exception e) {
            // at least display the exception
            e.printStackTrace();
        }
        
        // The files load on the calling thread, not the event thread. A null array throws here.
        for (String file : files) {
        	GuiMenuBar.loadDocIntoEditorByType(file);
        }
    }
    
    /**
     *  This is just a dummy to pass through to openTT and hookup to the eclipse socket connector code
     * @param fileName the file to open
     */
    public static void openTTfromEclipse(String fileName){
    	openTT(fileName);
    }
    
    /**
     *  This is just a dummy to pass through to openVSM and hookup to the eclipse socket connector code
     * @param fileName the file to open
     */
    public static void openVSMfromEclipse(String fileName){
    	openVSM(fileName);
    }

    /**
     *  This is just a dummy to pass through to openRunDoc and hookup to the eclipse socket connector code
     * @param fileName the file to open
     */
    public static void openRunDocfromEclipse(String fileName){
    	openRunDoc(fileName);
    }
    
    /**
     *  This is just a dummy to pass through to openSuiteDoc and hookup to the eclipse socket connector code
     * @param fileName the file to open
     */
    public static void openSuiteDocfromEclipse(String fileName){
    	openSuiteDoc(fileName);
    }



    /**
     * Create the LISA frame, closing and disposing any previous one first.
     */
    public static void startLISAUI(String projectDir) {
        if (frame != null) {
            // If the user cancels closing the panels, the old frame is kept and no new frame is
            // built.
            if (!frame.closeGuiPanels(true)) {
                // cancelled
                return;
            }
            //get rid of the old frame
            frame.setVisible(false);
            frame.dispose();
	        frame = null;
        }
        //create 
        frame = new LisaFrameSwing(projectDir);
        // Closing the frame only disposes it. Exiting is left to the shutdown path rather than
        // this close operation.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }
}
