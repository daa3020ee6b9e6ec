/*
 * Swing panel that edits one test case document. It loads or creates a TestCaseInfo, shows it
 * through a ModelEditor, and writes it back as XML plus a sibling .rsp results file. The
 * constructor routes to openTC or createNewTC, both of which end in display, and a start that
 * fails closes the panel again. Saving runs saveViewChanges to push view edits into the model and
 * validate them, picks a file when needed, and writes the XML. It then rewrites the file on disk
 * for patterns (and for uids on Save As), checkpoints, and clears the dirty bit. Menu listeners
 * reach the editor only through soft references, and the static currentState and recorder slots
 * are shared by every editor.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.HttpWebHelper;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.editor.model.ModelEditor;
import com.obvelor.lisa.editor.replay.ReplayEngine;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaMainPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ProjectAssetPanel;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.model.mar.XMLString;
import com.obvelor.lisa.platform.IPlatformAdapter;
import com.obvelor.lisa.platform.LisaPlatformAdapter;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.ScriptExecHandler;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.web.recorder.base.WebRecorder;
import com.obvelor.util.ObjectHolder;
import com.obvelor.util.ParameterList;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.TypeSafeEnum;
import com.obvelor.util.Utilities;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SoftRefActionListener;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Editor panel for test cases.
 */
@SuppressWarnings("serial")
public class TestCaseEditor extends ProjectAssetPanel {

    /**
     * Logger looked up by a fixed category string, so it stays the same even if the class is
     * renamed or subclassed.
     */
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.TestCaseEditor");
    /**
     * Shared by every editor instance. Open, save and close phases set it and restore the previous
     * value in a finally block, so after any of them it is back to what it was before; NONE is the
     * value when no phase is running.
     */
    private static TestCaseEditorState currentState = TestCaseEditorState.NONE;
    /**
     * Bounds the recursion in warnAboutResultStateParamsIfSubProcess: calls with depth 0, 1 and 2
     * inspect nodes, and a call reaching depth 3 logs and returns without looking further.
     */
    private static final int MAX_RECURSION_DEPTH = 3;

    /**
     * Alias of this, so anonymous listeners inside the class can pass the editor itself as a
     * dialog parent rather than the listener object.
     */
    private TestCaseEditor me = this;
    /**
     * Cast of the inherited manager, initialised after the superclass constructor has run; it is
     * the parent window for the processing dialogs in openTC, and the cast throws
     * ClassCastException if manager is not a JFrame.
     */
    private JFrame lisaFrame = (JFrame) manager;
    private ModelEditor modelEditor = null;
    /**
     * Resource template for the title; the constructor runs it once through
     * tctData.convertTCString, and most display calls convert it again before showing it.
     */
    private String title = ModuleLegacy.resources.get("editor.tced.title");
    /**
     * The document being edited. It is null before createNewTC or openTC succeeds and is set back
     * to null by closePanel and reloadEditor, which is what isClosed tests.
     */
    private TestCaseInfo tc;
    /**
     * Stream details from the last openTC. save2XML uses its type to force a Save dialog when the
     * document did not come from a plain file, and stays null for a newly created document.
     */
    private StreamHelp.Info info;
    /**
     * The Save menu item handed to setupFileMenu, kept so noteNameChange can relabel it when the
     * test case name changes.
     */
    private JMenuItem savedSave;
    /**
     * Filter for files with the tst extension, described by a resource string.
     */
    public static final SimpleFileFilter fileFilter = new SimpleFileFilter(new String[]{"tst"}, ModuleCore.resources.get("autogen.editor.TestCaseEditor.str.1"));
    public static final String PREFILL_KEY = "Test Case";
    /**
     * Built lazily by the first click on the browser menu item of any editor, then kept and
     * reopened by all later clicks in every editor.
     */
    private static JDialog uddiDialog;
    /**
     * Replaceable through setPlatformAdapter. It lists nodes being edited, finds the showing
     * editor, and closes an editor in plugin mode.
     */
    private static IPlatformAdapter platformAdapter = LisaPlatformAdapter.getInstance();
    /**
     * Configuration name given to the constructor. getActiveConfiguration matches it against the
     * test case's configuration names before falling back to asking the user.
     */
    private String activeConfiguration;
    /**
     * Type-specific settings chosen in the constructor. They supply the file extension, display
     * strings, prefill keys and the set of supported commands that decides which menu items
     * appear.
     */
    private TestCaseTypeData tctData;
    /**
     * Recorder and step-generation items are stored here each time getUITesterMenuItem builds a
     * menu, so each field holds the item from the most recent menu.
     */
    private JMenuItem startWebProxyRecorder;
    private JMenuItem startWebUIRecorder;
    private JMenuItem startMobileRecorder;
    private JMenuItem generateMobileSteps;
    /**
     * Module helpers are resolved once, when the class is loaded, and shared by all editors.
     */
    private static final HttpWebHelper HTTP_WEB_HELPER = ModuleUtils.getModuleHelper(HttpWebHelper.class);
    private static final MobileHelper MOBILE_RECORDER_HELPER = ModuleUtils.getModuleHelper(MobileHelper.class);
    private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils.getModuleHelper(WSXMLHelper2.class);
    /**
     * Read with Boolean.getBoolean, so only a system property whose value is "true" in any letter
     * case counts as enabled.
     */
    private static final String WEB_2_0_RECORDING_ENABLED_KEY = "lisa.web20.recording.enabled";

    /**
     * Pre-instantiate this class.
     */
    public static void preflight() {
        // With a null file and createAnyway false, the constructor still takes the createNewTC
        // branch, because opening needs a non-null file; the instance built here is not kept.
        new TestCaseEditor( TestCaseTypeData.Type.TEST_CASE, null, false);
    }

    /**
     * Creates an editor for a new test case.
     */
    public TestCaseEditor() {
        // A null file with createAnyway true goes to createNewTC, which asks the user for a file
        // name first.
        this(TestCaseTypeData.Type.TEST_CASE, null, true);
    }

    /**
     * Constructor.
     *
     * @param tcType a <code>TestCaseTypeData.Type</code> value
     * @param tcFile a <code>String</code> value
     * @param createAnyway a <code>boolean</code> value
     */
    public TestCaseEditor( TestCaseTypeData.Type tcType, String tcFile, boolean createAnyway) {
        // Delegates with no configuration name and no starting directory, so openTC may show the
        // configuration selector and createNewTC browses from the last used path.
        this( tcType, tcFile, createAnyway, null, null);
    }

    /**
     * Constructor.
     *
     * @param tcType a <code>TestCaseTypeData.Type</code> value
     * @param tcFile a <code>String</code> value
     * @param createAnyway a <code>boolean</code> value
     * @param activeConfiguration a <code>String</code> value
     * @param dir a <code>File</code> value
     */
    public TestCaseEditor( TestCaseTypeData.Type tcType, String tcFile, boolean createAnyway, String activeConfiguration,
                    File dir) {
        // Stored before any loading, because getActiveConfiguration reads it during openTC.
        this.activeConfiguration = activeConfiguration;
        try {
            boolean worked = false;

            // Type data is resolved first, since everything after it, including the error handling
            // in the catch block, calls tctData.
            tctData = TestCaseTypeData.getTestCaseTypeData( tcType);
            title = tctData.convertTCString( title);

            // An existing file is opened only when a name is given and createAnyway is false. With
            // createAnyway true, a given name is created in place without browsing.
            if (tcFile != null && !createAnyway) {
                // ensure this TC is in the same PRoject that is active:
                if (!ensureProperProject( tcFile)) {
                    // A file outside the active project is not opened: the panel is closed
                    // immediately and construction stops.
                    closePanel( true);
                    return;
                }
                worked = openTC( tcFile);
            } else {
                worked = createNewTC( tcFile, dir);
            }

            // Records the file's modification time as the baseline in lastModifiedTime; save2XML
            // and reloadEditor refresh this value after they touch the file.
            String filename = getFileName();
            if (filename != null)
                this.lastModifiedTime = new File( filename).lastModified();

            // Success ends construction here; every failure falls through to one of the closing
            // paths below.
            if (worked)
                return;

            // In plugin mode a failed open with a file is closed through the platform adapter. A
            // failure with no file throws IllegalStateException, which the catch below reports
            // before closing the panel.
            if (LisaFrame.getMe().isEclipsePlugin())
                if (tcFile != null) {
                    platformAdapter.closeTestCaseEditor( tcFile, this.master);
                    return;
                } else
                    throw new IllegalStateException( ModuleCore.resources.get("autogen.editor.TestCaseEditor.str.2")
                    );

            // Forced close (mustClose true), so the save prompt in closePanel offers no Cancel.
            closePanel(true);
        } catch (Throwable ex) {
            // Any throwable during construction, including the IllegalStateException above, is
            // shown to the user and the panel is closed.
            LisaGuiPanel.errorMsg( LisaFrame.getMe(), title,
                            tctData.convertTCString( ModuleLegacy.resources.get("editor.tced.initerrorMsg")),
                            ex);
            closePanel(true);
        }
    }

    /**
     * Creates a new test case, asking for the file name if none was given.
     *
     * @param tcName a <code>String</code> value
     * @param dir a <code>File</code> value
     * @return a <code>boolean</code> value
     */
    boolean createNewTC(String tcName, File dir) {
        try {
            // With no name given, a file dialog opens; it starts in dir when that is an existing
            // directory, otherwise in the path remembered under index 1.
            if ( StrUtil.isEmpty( tcName)) {
                tcName = BrowseForStreamButton.browseFilesystem(false, tctData.convertTCString(title), (dir == null || !dir
                                .isDirectory()) ? BrowseForStreamButton.getLastPath(1)
                                : dir.getPath(), tctData.getFileFilter(), LisaFrame.getMe(), "");
                // Note that LisaFrame might be just fine instead of LisaFrame.getMe()
            }
            // An empty result means the dialog was cancelled; false makes the constructor close
            // the panel.
            if ( StrUtil.isEmpty( tcName))
                return false;

            // Person selected an existing file? Ask about destroying it.
            boolean exists = StreamHelp.checkFileStreamExists( tcName);
            // Only a file already open in another editor triggers a question. An existing file
            // that no editor has open is overwritten without asking.
            if (exists) {
                TestCaseEditor tce = findExistingEditor( tcName);
                if (tce != null) { // They already have this open, cannot reopen it...
                    // Declining keeps the other editor and abandons the create; accepting removes
                    // that editor from the control panel before continuing.
                    boolean yes = LisaGuiPanel.askYesNo(this,
                    ModuleLegacy.resources.get("editor.lisadoc.overwrite.title"),
                    ModuleLegacy.resources.get("editor.lisadoc.overwrite.question", new String[]{
                        ModuleCore.resources.get("autogen.editor.TestCaseEditor.str.3"),
                        tcName
                    }));
                    if (!yes)
                        return false;
                    // or just close the old one.
                    master.getControlPanel().remove( tce); // make sure we get rid of it
                }
            }

            // lets create the file, then delete it as were going to
            // write it when we save it (better error handling), and
            // this will at least allow us to write to the file if we
            // bail out the first time through
            FileOutputStream fos = new FileOutputStream( tcName);
            // Opening a FileOutputStream truncates an existing file to zero bytes, so by this
            // point any earlier content of that path is gone, even before the first save.
            fos.close();
            File f = new File( tcName);
            if ( f.exists()) {
                // Failure to delete is only logged; creation continues and the empty file stays
                // until the first save overwrites it.
                if ( !f.delete())
                    cat.info( "LISA is not able to delete the temporary file " + f.getName() + ". If the "
                                    + tctData.getDisplayName() + " is closed without saving, the file will "
                                    + "be empty, but harmless.");
            }

            // A fresh TestCaseInfo keyed by the path, typed from tctData so later type checks
            // match the editor.
            tc = new TestCaseInfo( tcName);
            tc.setTestCaseType(tctData.getTestCaseType());
            // see if inside project
            if ((LisaFrame.getLisaMainPanel().getCurrentProject() != null)
                                && (ProjectManager.isValidProjectTestFile( tcName, LisaFrame.getLisaMainPanel()
                                                .getCurrentProject()) || ProjectManager.isValidProjectVSMFile( tcName,
                                                LisaFrame.getLisaMainPanel().getCurrentProject()))) {
                tc.setProjectRoot( LisaFrame.getLisaMainPanel().getCurrentProject().getProjectDir().getPath());
                tc.configs = Configuration.loadConfigurations( tc.getProjectRoot(), null);
                tc.setConfig( LisaFrame.getLisaMainPanel().getCurrentProject().getActiveConfig());
            }

            tc.setTestCaseFileName( tcName);
            // The response path is the same name with the .rsp extension, for example
            // "suite/login.tst" becomes "suite/login.rsp" when the type's extension is ".tst".
            tc.setResponseFileName( convertTCFileToResponse( tcName));

            // The display name is the file name with its directory and type extension removed.
            tc.name = StreamHelp.stripNameAway( tcName, tctData.getTestCaseFileExtension());
            // The view is built before the init state is pushed into the test exec. The immediate
            // save then writes the new file without a dialog, because a name is set and info is
            // still null.
            display();
            tc.refreshInitStateIntoTestExec();
            save2XML( false);

            return true;
        } catch (Throwable ex) {
            // Any failure, including an unwritable path from the stream opened above, is shown
            // with the exception message and reported as false.
            String msg = tctData.convertTCString( ModuleLegacy.resources.get("editor.tced.badload") + " ");
            LisaGuiPanel.errorMsgFile( this, tctData.convertTCString( title), msg + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Plugin-mode variant of creation: no browsing, no project lookup, no type setting and no
     * initial save, and the extension stripped for the name is always ".tst" whatever the editor
     * type.
     */
    public boolean createNewTestCaseFromEclipe( String tcFile) {
        try {
            tc = new TestCaseInfo( tcFile);
            tc.setTestCaseFileName( tcFile);
            tc.setResponseFileName( convertTCFileToResponse( tcFile));

            tc.name = StreamHelp.stripNameAway( tcFile, ".tst");
            display();
            tc.refreshInitStateIntoTestExec();
            return true;
        } catch (Throwable ex) {
            String msg = ModuleLegacy.resources.get("editor.tced.badload") + " ";
            LisaGuiPanel.errorMsgFile( this, title, msg + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Called by the panel construct.
     *
     * @param tcFile a <code>String</code> value
     * @return a <code>boolean</code> value
     */
    private boolean openTC( String tcFile) {
        // The check for an editor already showing this file is on, so a second open of the same
        // file only switches tabs.
        return openTC( tcFile, true);
    }

    /**
     * Open an existing test case in the form of an XML file.
     *
     * @param tcFile a <code>String</code> value
     * @param checkExist a <code>boolean</code> value to check if editor exists or not
     * @return a <code>boolean</code> value
     */
    private boolean openTC( String tcFile, boolean checkExist) {
        try {
            // When another editor already shows the file, that tab is selected and false is
            // returned, so the constructor closes this new panel.
            if (checkExist) {
                TestCaseEditor tce = findExistingEditor( tcFile);
                if (tce != null) { // They already have this open, set focus and return
                    master.setSelectedAppTab( tce);
                    return false;
                }
            }
            // The project root is resolved from the path before loading, so it can be filled in
            // when the parsed test case does not carry one.
            final String projectFound = ProjectManager.getProjectRoot( tcFile);
            // Holders let the anonymous callbacks hand results back. passFail becomes TRUE only at
            // the very end of the second callback.
            final ObjectHolder passFail = new ObjectHolder();
            passFail.setO( Boolean.FALSE);

            // set the current state for errors possibly thrown to this thread.
            TestCaseEditorState lastState = getCurrentState();
            setCurrentState( TestCaseEditorState.OPEN_TEST_CASE);
            String conversionMsg = "";
            try {
                final ObjectHolder testCaseHolder = new ObjectHolder();
                // First processing dialog: parse the stream into a TestCase. A failure is reported
                // inside the callback and leaves testCaseHolder empty, which skips everything up
                // to the finally block.
                LisaGuiPanel.doProcessingDialog( tctData.convertTCString( title), lisaFrame,
                                tctData.convertTCString( ModuleLegacy.resources.get("editor.tced.openingtc")) + " "
                                                + tcFile, new ProcessingCallback() {
                                    public void doCallback(Object o) throws Throwable {
                                        try {
                                            // Kept in the info field, because save2XML looks at
                                            // the stream type to decide whether a Save dialog is
                                            // required.
                                            info = StreamHelp.fileOpenerWithInfo( tcFile);

                                            TestCase tc = TestCaseInfo.createTestCase( info.getStream(), tcFile,
                                                            tctData);
                                            testCaseHolder.setO( tc);
                                        } catch (Throwable ex) {
                                            String msg = tctData.convertTCString( ModuleLegacy.resources
                                                            .get("editor.tced.badload")) + " ";
                                            LisaGuiPanel.errorMsgFile( TestCaseEditor.this, tctData
                                                            .convertTCString( title), msg + ex.getMessage(), ex);
                                        }
                                    }
                                });
                // A null here means parsing failed and the error was already shown; passFail stays
                // FALSE.
                if (testCaseHolder.getO() != null) {
                    final TestCase testCase = (TestCase) testCaseHolder.getO();

                    // Get the active configuration to ensure we can pass it to the create method:
                    if (testCase.getProjectRoot() == null && (projectFound != null)) {
                        testCase.setProjectRoot( projectFound);
                    }

                    // Choosing the configuration: without a project root it comes from
                    // getActiveConfiguration (by name, then by selector dialog). With a root it is
                    // the open project's active configuration, and it is null when no project is
                    // open.
                    Configuration config = null;
                    if (testCase.getProjectRoot() == null) {
                        config = getActiveConfiguration( testCase);
                    } else if (LisaFrame.getLisaMainPanel().getCurrentProject() != null) {
                        config = LisaFrame.getLisaMainPanel().getCurrentProject().getActiveConfig();
                    }

                    // With no configuration the open is abandoned; the finally block still
                    // restores the previous state.
                    if (config == null)
                        return false;
                    final Configuration activeConfig = config;

                    // If not in a project, then set the config here
                    if (testCase.getProjectRoot() == null) {
                        testCase.setRealTimeConfig( config);
                    } else if ((config != testCase.getRealTimeConfig())
                                    && ((testCase.getRealTimeConfig() == null) || !testCase.getRealTimeConfig()
                                                    .getLocation().equals( config.getLocation()))) {
                        testCase.setRealTimeConfig( config);
                    }
                    // Second processing dialog builds the TestCaseInfo from the parsed test case,
                    // loads stored results, records file names and the prefill entry, and shows
                    // the view.
                    LisaGuiPanel.doProcessingDialog( title, lisaFrame,
                                    tctData.convertTCString( ModuleLegacy.resources.get("editor.tced.openingtc")) + " "
                                                    + tcFile, new ProcessingCallback() {
                                        public void doCallback(Object o) throws Throwable {
                                            try {
                                                String respFile = null;
                                                if (activeConfig != null) {
                                                    // Merges into the launch state the properties the
                                                    // active configuration returns for the current
                                                    // launch state.
                                                    testCase.addToLaunchState( activeConfig.getProps( testCase
                                                                    .getLaunchState()));
                                                }
                                                tc = TestCaseInfo.createTestCaseInfo( testCase);
                                                tc.setTestCaseType(tctData.getTestCaseType());
                                                // Marks the document as belonging to the open
                                                // project only when its parent directory equals the
                                                // project's tests path exactly; files in deeper
                                                // folders do not get a root from this check.
                                                if ((LisaFrame.getLisaMainPanel().getCurrentProject() != null)
                                                                && (ProjectManager.getTestsPath( LisaFrame.getLisaMainPanel()
                                                                                .getCurrentProject()) != null)
                                                                && ProjectManager.getTestsPath( LisaFrame
                                                                                .getLisaMainPanel().getCurrentProject())
                                                                                .equals( new File( tcFile).getParent())) {
                                                    tc.setProjectRoot( LisaFrame.getLisaMainPanel().getCurrentProject()
                                                                    .getProjectDir().getPath());
                                                }

                                                respFile = convertTCFileToResponse( tcFile);

                                                // Results are read from the derived .rsp file before
                                                // the file names are stored on tc.
                                                tc.loadResults( respFile);

                                                tc.setTestCaseFileName( tcFile);
                                                tc.setResponseFileName( respFile);
                                                // Cool, we read it, now add this to our prefill open list
                                                PrefillCombo.addPrefillEntry(tctData.getPrefillKey(), LisaPrefs
                                                                .getLisaPrefsObj(), tcFile);
                                                display();
                                                passFail.setO( Boolean.TRUE);
                                            } catch (Throwable ex) {
                                                String msg = tctData.convertTCString( ModuleLegacy.resources
                                                                .get("editor.tced.badload")) + " ";
                                                LisaGuiPanel.errorMsgFile( TestCaseEditor.this, tctData
                                                                .convertTCString( title), msg + ex.getMessage(), ex);
                                            }
                                        }
                                    });
                    // Someone has choosen a test case that needed the conversion
                    if (testCase.getConversionMessage() != null) {
                        tc.setHasVersionConverted( true);
                        conversionMsg = testCase.getConversionMessage();
                    }
                }
            } finally {
                // restore state, then get the returned value.
                setCurrentState( lastState);
            }

            // Both a missing value and FALSE mean the second callback did not finish.
            Boolean b = (Boolean) passFail.getO();
            if ((b == null) || b == false)
                return false;

            // check to see if hot deploy is set... if so, run w/ it
            String hotDeployPath = (tc.getTestExec().getStateObject( "HOT_DEPLOY") != null) ? (String) tc.getTestExec()
                            .getStateObject( "HOT_DEPLOY") : null;
            if ((hotDeployPath != null) && !hotDeployPath.equals( System.getProperty( "lisa.hotDeploy"))) {
                if (LisaGuiPanel.askYesNo( null, ModuleLegacy.resources.get("editor.tced.userdefinehotdeployprompt"),
                                ModuleCore.resources.get("autogen.editor.TestCaseEditor.str.29",
                                                new String[]{hotDeployPath}))) {
                    Environment.changeHotDeployPath( hotDeployPath);
                }
            }

            // Someone has choosen a test case that needed the conversion
            if (tc.hasVersionConverted()) {
                // The converted flag stays set until the next successful save2XML clears it.
                LisaGuiPanel.infoMsg( this, ModuleCore.resources.get("autogen.editor.TestCaseEditor.str.5"),
                                conversionMsg);
            }

            return true;
        } catch (Throwable ex) {
            String msg = tctData.convertTCString( ModuleLegacy.resources.get("editor.tced.badload")) + " ";
            LisaGuiPanel.errorMsgFile( this, tctData.convertTCString( title), msg + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * The name given to the constructor is tried first; otherwise the user chooses from the test
     * case's configurations.
     */
    private Configuration getActiveConfiguration( TestCase testCase) {
        Configuration config = null;
        List<Configuration> configurations = testCase.getConfigurations();
        // first see if they gave us the configuration... then use it... otherwise pop up the configuration selector
        if (activeConfiguration != null) {
            for (Configuration configuration : configurations) {
                String configName = configuration.getName();
                if ((configName != null) && activeConfiguration.equals( configName)) {
                    config = configuration;
                    break;
                }
            }
        }
        // Falls back to the selector dialog; openTC gives up when this returns null.
        if (config == null) {
            config = ConfigurationSelector.select( testCase.getConfigurations(), testCase.getName());
        }
        return config;
    }

    public String getPrefillKey() {
        return tctData.getPrefillKey();
    }

    /**
     * Builds the model editor view for the current test case.
     */
    private void display() {
        // A new ModelEditor is built for the current tc on each call. reloadEditor clears the
        // panel with removeAll first, so the old view is not left beside the new one.
        modelEditor = new ModelEditor( this, tc);

        setLayout( new BorderLayout());
        add( modelEditor, BorderLayout.CENTER);

        addComponentsMouseListener();
        // The tab shows the test case name, with the file name passed along as well.
        master.setTabTitle( tc.name, tc.getTestCaseFileName(), this);
        SwingMisc.repaintContainer( me);
    }

    /**
     * Get the ModelEditor for this TCE.
     *
     * @return a <code>ModelEditor</code> value
     */
    public ModelEditor getModelEditor() {
        return modelEditor;
    }

    /**
     * View tracked data.
     */
    void viewTrackedItr() {
        // Delegates to the model editor, so display must have run first.
        modelEditor.viewTrackedItrData();
    }

    /**
     * Ask the registry for test nodes that are being edited by anything.
     *
     * @return an array of strings that tells us which open test cases have edit info, if any
     */
    public static String[] getAllTestNodesBeingEdited() {
        // The platform adapter collects the names; an empty set becomes a single help message, so
        // callers get at least one element back.
        Set<String> nodeNamesSet = platformAdapter.getAllTestNodesBeingEdited( master);

        if (nodeNamesSet.size() == 0)
            return new String[]{ModuleLegacy.resources.get("editor.tced.open2getlistMsg")};
        else {
            String[] nodeNames = nodeNamesSet.toArray( new String[nodeNamesSet.size()]);
            // Names are sorted alphabetically before they are returned.
            Arrays.sort( nodeNames);
            return nodeNames;
        }
    }

    /**
     * Do axis launch first time dialog.
     */
    private void doAxisLaunchFirstTimeDlg() {
        // The notice shows until the user ticks the checkbox; the preference then stores the
        // string "false" and later calls return at once.
        String pref = "lisa.axis.tcpmon.notice";

        boolean doit = LisaPrefs.getBool( pref, true);
        if (!doit)
            return;

        String msg = ModuleCore.resources.get("autogen.editor.TestCaseEditor.str.6");

        final JCheckBox never = new JCheckBox( ModuleLegacy.resources.get("editor.tced.noshowtcpmon"));
        JPanel p = new JPanel( new BorderLayout());
        JLabel t = new JLabel( msg);
        p.add( t, BorderLayout.NORTH);
        p.add( never, BorderLayout.SOUTH);
        String title = ModuleLegacy.resources.get("editor.tced.extooltitle");
        // The message dialog is modal, so the checkbox is read only after the user dismisses it.
        JOptionPane.showMessageDialog( LisaFrame.getMe(), p, title, JOptionPane.INFORMATION_MESSAGE);
        if (never.isSelected())
            LisaPrefs.setPersistentPref( pref, "" + false);
    }

    /**
     * Implementation of abstract method.
     *
     * @return a <code>String</code> value
     */
    public String getAppName() {
        // The title adapted to the editor's test case type.
        return tctData.convertTCString( title);
    }

    /**
     * Implementation of abstract method.
     *
     * @return a <code>String</code> value
     */
    public String getContextHelpPage() {
        return ModuleLegacy.resources.get("gui.help.editor.page");
    }

    /**
     * Implementation of abstract method.
     *
     * @return a <code>String</code> value
     */
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.welcome");
    }

    /**
     * Set the test case panel we're displaying to something else.
     *
     * @param tc a <code>TestCaseInfo</code> value
     */
    public void setNewTestCase( TestCaseInfo tc) {
        // Keeps the existing ModelEditor and only refreshes it, so display must already have built
        // it for refresh to work.
        this.tc = tc;
        refresh();
    }

    /**
     * Reflect the changes in a test case that need to be seen.
     */
    public void refresh() {
        // Order matters: the title first, then the init state pushed into the test exec, then the
        // step count, and finally a full repaint of the model view.
        master.setTabTitle( tc.name, tc.getTestCaseFileName(), this);
        tc.refreshInitStateIntoTestExec();
        modelEditor.stepCountChanged();
        modelEditor.refresh();
    }

    /**
     * Write the test case to the correct temp file.
     *
     * @return a <code>File</code> value
     */
    public File saveTC2TempFile() throws Exception {
        // The directory comes from the LISA_TC_PATH state value of the test exec. The file is
        // overwritten, not appended, and marked for deletion when the JVM exits.
        String path = (String) tc.getTestExec().getStateValue( "LISA_TC_PATH");
        File f = new File( path + "\\lisatc.xml");
        f.deleteOnExit();
        StreamHelp.FileWriter fw = new StreamHelp.FileWriter( f, false, null);
        tc.writeXML( fw.getPW());
        fw.close();
        return f;
    }

    /**
     * Start quick test.
     */
    public void startQuickTest() {
        // get the current Project, and do some work
        if (!saveViewChanges())
            return;

        // Runs only after saveViewChanges has validated and applied view edits. The XML staged
        // comes from tc in memory, so unsaved edits are included, while the asset name is derived
        // from the file path relative to the current project.
        try {
            Project project = LisaFrame.getLisaMainPanel().getCurrentProject();
            XMLString testCase = new XMLString( tc.getTestCaseXML());
            String fileName = tc.getTestCaseFileName();
            String asset = ModelArchiveUtils.asAsset( project, new File( fileName));
            master.stageQuickTest( project, asset, testCase);
        } catch (Throwable tw) {
            LisaGuiPanel.errorMsg( this, title,
                            ModuleLegacy.resources.get("editor.tced.badqtsetupMsg") + " " + tw.getMessage(), tw);
        }
    }

    /**
     * Start interactive walk thru.
     */
    public void startWalkThru() {
        modelEditor.openITR();
    }

    // ------------------------------------------------------------------------------------------------------
    private static class Recorder implements ActionListener {
        /**
         * A soft reference keeps the menu from holding a closed editor in memory. Once the editor
         * has been collected, a click does nothing.
         */
        private Reference ref;

        public Recorder(TestCaseEditor tce) {
            ref = new SoftReference<TestCaseEditor>(tce);
        }

        public void actionPerformed( ActionEvent e) {
            TestCaseEditor tce = (TestCaseEditor) ref.get();
            if (tce == null) {
                return;
            }

            tce.recorder();
        }
    }

    // ------------------------------------------------------------------------------------------------------
    private static class MobileRecorderMenu implements ActionListener {
        /**
         * Same soft-reference pattern as Recorder, but the click starts the mobile recorder.
         */
        private Reference ref;

        public MobileRecorderMenu(TestCaseEditor tce) {
            ref = new SoftReference<TestCaseEditor>(tce);
        }

        public void actionPerformed( ActionEvent e) {
            TestCaseEditor tce = (TestCaseEditor) ref.get();
            if (tce == null) {
                return;
            }

            tce.mobileRecorder();
        }
    }

    /**
     * Soft-referenced like the recorders; a click asks the mobile helper to generate steps into
     * the editor.
     */
    private static class MobileStepGenMenu implements ActionListener {
        private Reference ref;

        public MobileStepGenMenu(TestCaseEditor tce) {
            ref = new SoftReference<TestCaseEditor>(tce);
        }

        public void actionPerformed( ActionEvent e) {
            TestCaseEditor tce = (TestCaseEditor) ref.get();
            if (tce == null) {
                return;
            }
            MOBILE_RECORDER_HELPER.generateMobileSteps(tce);
        }
    }

    /**
     * Soft-referenced like the other recorders, and also carries the recording application type
     * passed on to web20recorder.
     */
    private static class Web20RecorderWrapper implements ActionListener {
          private Reference ref;
          private String recAppType;

          public Web20RecorderWrapper(TestCaseEditor tce, String recAppType) {
              ref = new SoftReference<TestCaseEditor>(tce);
              this.recAppType = recAppType;
          }

          public void actionPerformed(ActionEvent e) {
              TestCaseEditor tce = (TestCaseEditor) ref.get();
              if (tce == null) {
                  return;
              }

              tce.web20recorder(recAppType);
          }
      }

    // -----------------------------------------------------------------------------------------------------
    private static class StartWalkThru extends SoftRefActionListener {
        /**
         * SoftRefActionListener subclasses receive the editor registered with setTarget as the
         * target argument.
         */
        public void actionPerformed( Object target, ActionEvent e) {
            TestCaseEditor tce = (TestCaseEditor) target;
            tce.startWalkThru();
        }
    }

    // -----------------------------------------------------------------------------------------------------
    private static class StartQuickTest extends SoftRefActionListener {
        public void actionPerformed( Object target, ActionEvent e) {
            TestCaseEditor tce = (TestCaseEditor) target;
            tce.startQuickTest();
        }
    }

    // -----------------------------------------------------------------------------------------------------
    private static class Replayer extends SoftRefActionListener {
        public void actionPerformed( Object target, ActionEvent e) {
            TestCaseEditor tce = (TestCaseEditor) target;
            tce.replay();
        }
    }
    
    /**
     * Replay all the steps.
     */
    public void replay() {
        // A null step name means every step is replayed.
        replay(null);
    }

    /**
     * If stepName is not specified, or is null, all of the steps will get replayed. Otherwise, just the
     * specified step will get replayed.
     *
     * @param stepName 
     */
    public void replay(String stepName) {
        // isEditorChangeAllowed returns true in this class; it is an overridable hook that can
        // block the replay.
        if (!isEditorChangeAllowed())
            return;

        // check for valid editor
        String message = modelEditor.isEditorValid();
        // A non-null message from isEditorValid means the model view is invalid; the message is
        // shown and nothing runs.
        if (message != null) {
            LisaGuiPanel.errorMsg( this, ModuleLegacy.resources.get("model.editor.title"), message);
            return;
        }

        ReplayEngine re = null;
        // we need to use the recorder classes here because... well, they have everything we need!
        if (StrUtil.isEmpty(stepName)) {
            re = HTTP_WEB_HELPER.doInstantReplay( this, this);
        } else {
            re = HTTP_WEB_HELPER.doInstantReplay( this, this, stepName);
        }

        // When the replay produced no engine, was cancelled, or tc has no test exec, the existing
        // test exec is kept unchanged.
        if (re == null || tc.getTestExec() == null || re.isCanceled()) {
            cat.debug( "Cancelled");
            return;
        }

        // assign the test exec, in case someone ran something
        tc.setTestExec( re.getTestExec());
        cat.info( "Test case executed, and state values now reflect that.");
    }

    /**
     * Replay all the steps when running inside Eclipse.
     */
    public void replayFromEclipse() {
        // Plugin-mode replay: the check uses isAnyEditorInvalid rather than the model editor's
        // validity message, and the whole test case is always replayed.
        if (!isEditorChangeAllowed())
            return;

        // check for valid editor
        boolean invalid = isAnyEditorInvalid();
        if (invalid) {
            LisaGuiPanel.errorMsg( this, title, ModuleCore.resources.get("autogen.editor.TestCaseEditor.str.8"));
            return;
        }

        // we need to use the recorder classes here because... well, they have everything we need!
        ReplayEngine re = HTTP_WEB_HELPER.doInstantReplay( this, this);

        // Same cancel rule as replay: only a completed engine's test exec replaces the one on tc.
        if (re == null || tc.getTestExec() == null || re.isCanceled()) {
            cat.debug( "Cancelled");
            return;
        }

        // assign the test exec, in case someone ran something
        tc.setTestExec( re.getTestExec());
        cat.info( "Test case executed, and state values now reflect that.");
    }

    // -----------------------------------------------------------------------------------------------------
    private static class AddNewNode extends SoftRefActionListener {
        public void actionPerformed( Object target, ActionEvent e) {
            TestCaseEditor tce = (TestCaseEditor) target;
            // Goes through addNewNode, so the isEditorChangeAllowed check applies to the menu path
            // too.
            tce.addNewNode();
        }
    }

    // -----------------------------------------------------------------------------------------------------
    private static class ViewTrackedItr extends SoftRefActionListener {
        public void actionPerformed( Object target, ActionEvent e) {
            TestCaseEditor tce = (TestCaseEditor) target;
            tce.viewTrackedItr();
        }
    }

    // -----------------------------------------------------------------------------------------------------
    private static class LaunchTCPMon extends SoftRefActionListener {
        public void actionPerformed( Object target, ActionEvent e) {
            TestCaseEditor tce = (TestCaseEditor) target;
            tce.doTCPMon();
        }
    }

    /**
     * Called when filling out the command menu as needed.
     *
     * @param commandsMenu a <code>JMenu</code> value
     */
    public void add2CommandsMenu( JMenu commandsMenu) {
        // An editor with no document contributes nothing to the menu.
        if (tc == null)
            return;

        try {
            // Counts the items added since the last separator, so a separator follows only a group
            // that added something and is then reset. The final debug count covers only the last
            // group.
            int itemsAdded = 0;

            TestCaseTypeData tct = tc.getTestCaseTypeData();

            // Each group is gated by the type's supportsCommand answer for a numeric command id,
            // and most are also gated by a permission check.
            if (tct.supportsCommand( 1002)) {
                commandsMenu.add( getUITesterMenuItem());
                itemsAdded++;
            }

            // maybe not all ComplexMultiNodes, but it makes no sense to try to filter this
            commandsMenu.add( getUISeleniumMenuItem());
            itemsAdded++;

            if (itemsAdded > 0) {
                commandsMenu.addSeparator();
                itemsAdded = 0;
            }

            if (tct.supportsCommand( 1006)) {
                // An item appears only when both the type supports the command and the current
                // user may perform the activity.
                boolean hasExecuteITRPermission = LisaSecurityManager.canCurrentUserPerformActivity( ITKOActivity.EXECUTE_ITR, false);
                if (hasExecuteITRPermission) {
                    commandsMenu.add( getStartITRMenuItem());
                    itemsAdded++;
                }
            }
            if (itemsAdded > 0) {
                commandsMenu.addSeparator();
                itemsAdded = 0;
            }

            if (tct.supportsCommand( 1007)) {
                boolean hasQuickStageTestPermission = LisaSecurityManager.canCurrentUserPerformActivity( ITKOActivity.QUICK_STAGE_TEST, false);
                if (hasQuickStageTestPermission) {
                    commandsMenu.add( getStageQuickTestMenuItem());
                    itemsAdded++;
                }
            }

            if (itemsAdded > 0) {
                commandsMenu.addSeparator();
                itemsAdded = 0;
            }

            if (tct.supportsCommand( 1008)) {
                boolean hasInstantReplayPermission = LisaSecurityManager.canCurrentUserPerformActivity( ITKOActivity.EXECUTE_INSTANT_REPLAY, false);
                if (hasInstantReplayPermission) {
                    commandsMenu.add( getReplayTestCaseMenuItem());
                    itemsAdded++;
                }
            }

            if (itemsAdded > 0) {
                commandsMenu.addSeparator();
                itemsAdded = 0;
            }

            if (tct.supportsCommand( 1009)) {
                boolean hasEditTestCasePermission = LisaSecurityManager.canCurrentUserPerformActivity( ITKOActivity.EDIT_TEST_CASE, false);
                if (hasEditTestCasePermission) {
                    commandsMenu.add( getAddStepMenuItem());
                    itemsAdded++;
                }
            }

            if (itemsAdded > 0) {
                commandsMenu.addSeparator();
                itemsAdded = 0;
            }

            if (tct.supportsCommand( 1015)) {
                commandsMenu.add( getViewTrackedItrItem());
                itemsAdded++;
            }

            if (tct.supportsCommand( 1012)) {
                commandsMenu.add( getLaunchTCPMonMenuItem());
                itemsAdded++;
            }

            if (tct.supportsCommand( 1013)) {
                commandsMenu.add( getUDDIBrowserMenuItem());
                itemsAdded++;
            }

            // The diff viewer item always goes last, after a separator that is added whether or
            // not the group above added anything.
            commandsMenu.addSeparator();
            commandsMenu.add( getGraphicalTextDiffMenuItem());

            if (cat.isDebugEnabled())
                cat.debug( "Added " + itemsAdded + " menu items");
        } catch (Exception ex) {
            // Failures are only logged at debug level; items added before the failure stay in the
            // menu.
            cat.debug( "Got an exception trying to add commands to the menu...", ex);
        }
    }

    /**
     * Returns the menu item which handles the text diff dialog
     *
     * @return the menu item 
     */
    private JMenuItem getGraphicalTextDiffMenuItem() {
        // The item takes its text and behaviour from the Action the helper builds.
        return new JMenuItem( WSXML_HELPER2.createShowDiffViewerPanelAction());
    }

    /**
     * Returns the menu item which handles the udd browser
     *
     * @return the menu item 
     */
    private JMenuItem getUDDIBrowserMenuItem() {
        JMenuItem mi = new JMenuItem( ModuleCore.resources.get("autogen.editor.TestCaseEditor.str.10"));
        mi.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The dialog is created and packed once for all editors; later clicks just reopen
                // it.
                if (uddiDialog == null) {
                    uddiDialog = WSXML_HELPER2.createUDDIBrowserBrowserDialog(
                                LisaFrame.getMe(), false);
                    uddiDialog.pack();
                }
                open( uddiDialog);
            }
        });
        return mi;
    }

    /**
     * Method open.
     *
     * @param dialog a <code>JDialog</code> value
     */
    private void open( JDialog dialog) {
        // Grows the dialog to at least 600 by 500 while keeping any larger side, for example
        // 700x400 becomes 700x500, then centres it on its owner.
        final Dimension size = dialog.getSize();
        final Dimension preferredSize = new Dimension(600, 500);
        if (preferredSize.width > size.width || preferredSize.height > size.height) {
            dialog.setSize( Math.max( preferredSize.width, size.width),
                            Math.max( preferredSize.height, size.height));
        }
        dialog.setLocationRelativeTo( dialog.getOwner());
        dialog.setVisible( true);
    }

    /**
     * Return the menu item requested.
     *
     * @return a <code>JMenuItem</code> value
     */
    private JMenuItem getLaunchTCPMonMenuItem() {
        JMenuItem mi = new JMenuItem( ModuleLegacy.resources.get("editor.tced.launchaxis") + " ");

        // The listener targets this editor, and the click opens the external monitor through
        // doTCPMon.
        LaunchTCPMon l = new LaunchTCPMon();
        l.setTarget( this);
        mi.addActionListener( l);
        return mi;
    }

    /**
     * Return the menu item requested.
     *
     * @return a <code>JMenuItem</code> value
     */
    private JMenuItem getAddStepMenuItem() {
        JMenuItem mi = new JMenuItem( ModuleLegacy.resources.get("editor.tced.newNodeMI"));
        mi.setIcon( ModuleLegacy.resources.getIcon("icon.addnode"));
        // Menu shortcut key plus N, using the platform's menu modifier (Ctrl or Command).
        mi.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_N, Toolkit.getDefaultToolkit()
                        .getMenuShortcutKeyMask(), false));
        mi.setEnabled( true);

        AddNewNode a = new AddNewNode();
        a.setTarget( this);
        mi.addActionListener( a);
        return mi;
    }

    /**
     * Return the menu item requested.
     *
     * @return a <code>JMenuItem</code> value
     */
    private JMenuItem getViewTrackedItrItem() {
        JMenuItem mi = new JMenuItem( ModuleLegacy.resources.get("vse.tracking.panel.menu.item"));
        mi.setIcon( ModuleLegacy.resources.getIcon("vseDashboard.viewModelTrack.icon"));
        mi.setEnabled( true);

        ViewTrackedItr action = new ViewTrackedItr();
        action.setTarget( this);
        mi.addActionListener( action);

        return mi;
    }

    /**
     * Return the menu item requested.
     *
     * @return a <code>JMenuItem</code> value
     */
    private JMenuItem getReplayTestCaseMenuItem() {
        // The 6 here is the Virtual Services Edition and model...
        boolean useVSEText = (Environment.getEdition() == 6) || (tctData.getTestCaseType() == TestCaseTypeData.Type.VS_MODEL);
        // The replay label switches to the alternate resource when the edition is 6 or the editor
        // type is VS_MODEL; the action is the same either way.
        JMenuItem mi = new JMenuItem( useVSEText ? ModuleLegacy.resources.get("editor.vseed.replay")
                        : ModuleLegacy.resources.get("editor.tced.replay"));
        mi.setIcon( ModuleLegacy.resources.getIcon("icon.replaynodes"));
        mi.setEnabled( true);

        Replayer re = new Replayer();
        re.setTarget( this);
        mi.addActionListener( re);
        return mi;
    }

    /**
     * Return the menu item requested.
     *
     * @return a <code>JMenuItem</code> value
     */
    private JMenuItem getStageQuickTestMenuItem() {
        JMenuItem mi = new JMenuItem( ModuleLegacy.resources.get("editor.tced.stageqt"));
        mi.setIcon( ModuleLegacy.resources.getIcon("icon.quicktest"));
        // Modifiers are summed because the masks are distinct bits: SHIFT_MASK 1 plus a menu mask
        // of 2 (Ctrl) gives 3, so the shortcut is Shift+Ctrl+T.
        mi.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_T, Event.SHIFT_MASK
                        + Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        mi.setEnabled( true);

        StartQuickTest q = new StartQuickTest();
        q.setTarget( this);
        mi.addActionListener( q);
        return mi;
    }

    /**
     * Return the menu item requested.
     *
     * @return a <code>JMenuItem</code> value
     */
    private JMenuItem getStartITRMenuItem() {
        // Edition 6 selects the alternate walk-through label, without the VS_MODEL check used for
        // the replay item.
        JMenuItem mi = new JMenuItem( ModuleLegacy.resources.get((Environment.getEdition() == 6) ? "editor.vseed.startwalkthru"
                        : "editor.tced.startwalkthru"));
        mi.setIcon( ModuleLegacy.resources.getIcon("icon.tctree.itr"));
        mi
                        .setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_I, Event.SHIFT_MASK
                                        + Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        mi.setEnabled( true);

        StartWalkThru swt = new StartWalkThru();
        swt.setTarget( this);
        mi.addActionListener( swt);
        return mi;
    }

    /**
     * Indicates whether the web 2.0 item should show up
     * @return true if the web 2.0 option should show up, false otherwise
     */
    public static boolean shouldEnableWeb20() {
        // All three must hold: web testing allowed, running on Windows, and the system property
        // set to true.
        return FeatureMatrix.canDoWebTesting() && Utilities.isWindows()
            && Boolean.getBoolean(WEB_2_0_RECORDING_ENABLED_KEY);
    }

    /**
     * Creates a menu item that represents the Selenium testing capabilities.
     *
     * @return a <code>JMenuItem</code>
     */
    public JMenuItem getUISeleniumMenuItem() {
        JMenuItem mi = new JMenuItem( ModuleLegacy.resources.get("toolbar.uitester.selenium.label"));
        mi.setIcon( ModuleLegacy.resources.getIcon("model.editor.selenium.icon.small"));
        // Shift plus the menu shortcut key plus U.
        mi.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_U, Event.SHIFT_MASK
                + Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));

        mi.setEnabled(true);
        mi.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e) {
                // Without a model editor there is nothing to attach the popup to, so an error is
                // shown instead.
                if (getModelEditor() != null)
                    getModelEditor().showSeleniumPopup();
                else
                    LisaGuiPanel.errorMsg( me, title, ModuleLegacy.resources.get("editor.tced.badload"));
            }
        });

        return mi;
    }

    /**
     * Return the menu item requested.
     *
     * @return a <code>JMenu</code> value
     */
    public JMenu getUITesterMenuItem() {
        // A new JMenu is built on every call, and the recorder item fields are overwritten with
        // the new items. The whole menu is disabled when web testing is not allowed.
        JMenu mi = new JMenu( ModuleLegacy.resources.get("editor.tced.uitester"));
        mi.setIcon( ModuleLegacy.resources.getIcon("icon.toolbar.web20-wiz.small"));
        mi.setEnabled(FeatureMatrix.canDoWebTesting());

        // The proxy web recorder needs both the web testing feature and type command 1001.
        if (FeatureMatrix.canDoWebTesting() && tctData.supportsCommand( 1001)) {
            startWebProxyRecorder = getWebRecorderMenuItem( "toolbar.uitester.web.proxy.label",
                    "icon.webrecorder");
            startWebProxyRecorder.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_R, Event.SHIFT_MASK + Toolkit
                            .getDefaultToolkit().getMenuShortcutKeyMask(), false));
            mi.add( startWebProxyRecorder);
        }

        // Mobile recording and step generation depend only on the mobile feature, not on the test
        // case type.
        if (FeatureMatrix.canDoMobileTesting()) {
            startMobileRecorder = getMobileRecorderMenuItem( "toolbar.uitester.mobile.label",
                    "icon.mobilerecorder");
            startMobileRecorder.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_M, Event.SHIFT_MASK + Toolkit
                    .getDefaultToolkit().getMenuShortcutKeyMask(), false));
            mi.add( startMobileRecorder);

            generateMobileSteps = getGenerateMobileStepsMenuItem( "toolbar.uitester.mobile.step.gen.label",
                    "icon.mobilerecorder");
            generateMobileSteps.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_G, Event.SHIFT_MASK + Toolkit
                    .getDefaultToolkit().getMenuShortcutKeyMask(), false));
            mi.add( generateMobileSteps);
        }

        // The second web recorder also needs the system property and Windows through
        // shouldEnableWeb20, and it passes the type "web".
        if (shouldEnableWeb20() && tctData.supportsCommand( 1002)) {
            startWebUIRecorder = getWeb20RecorderMenuItem( "toolbar.uitester.web.label",
                    "icon.web20.internet", "web");
            startWebUIRecorder.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_B, Event.SHIFT_MASK + Toolkit
                            .getDefaultToolkit().getMenuShortcutKeyMask(), false));
            mi.add( startWebUIRecorder);
        }

        // When this menu is used as a toolbar entry, a click shows a freshly built copy of the
        // menu as a popup under the clicked component.
        mi.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e) {
                JComponent uiTesterTBButton = (JComponent) e.getSource();
                showUITesterMenuPopup( uiTesterTBButton, TestCaseEditor.this);
            }
        });

        return mi;
    }

    /**
     * Display UITester button menu when clicked as a tool bar menu entry.
     *
     * @param c a <code>JComponent</code> value
     * @param tce a <code>TestCaseEditor</code> value
     */
    private void showUITesterMenuPopup( JComponent c, TestCaseEditor tce) {
        // The popup appears directly below the component, one pixel under its bottom edge (y =
        // height + 1).
        tce.getUITesterMenuItem().getPopupMenu().show( c, 0, c.getHeight() + 1);
    }

    /**
     * Method getWebRecorderMenuItem.
     */
    private JMenuItem getWebRecorderMenuItem( String text, String icon) {
        JMenuItem mi = new JMenuItem( ModuleLegacy.resources.get(text));
        mi.setIcon( ModuleLegacy.resources.getIcon(icon));
        mi.setEnabled( FeatureMatrix.canDoWebTesting());

        // The listener holds the editor softly and calls recorder(), which reuses an already open
        // web recorder.
        mi.addActionListener( new Recorder( this));
        return mi;
    }

    /**
     * Method getMobileRecorderMenuItem.
     */
    private JMenuItem getMobileRecorderMenuItem( String text, String icon) {
        JMenuItem mi = new JMenuItem( ModuleLegacy.resources.get(text));
        mi.setIcon( ModuleLegacy.resources.getIcon(icon));
        mi.setEnabled( FeatureMatrix.canDoMobileTesting());

        // The listener calls mobileRecorder(), which ignores the click while a mobile recorder is
        // active.
        mi.addActionListener( new MobileRecorderMenu( this));
        return mi;
    }
    
    /**
     * Method getGenerateMobileStepsMenuItem.
     */
    private JMenuItem getGenerateMobileStepsMenuItem( String text, String icon) {
        JMenuItem mi = new JMenuItem( ModuleLegacy.resources.get(text));
        mi.setIcon( ModuleLegacy.resources.getIcon(icon));
        mi.setEnabled( FeatureMatrix.canDoMobileTesting());

        mi.addActionListener( new MobileStepGenMenu( this));
        return mi;
    }

    /**
     * Method getWeb20RecorderMenuItem.
     * @param recAppType the recording application type
     */
    private JMenuItem getWeb20RecorderMenuItem(String text, String icon, String recAppType) {
        JMenuItem mi = new JMenuItem(ModuleLegacy.resources.get(text));
        mi.setIcon(ModuleLegacy.resources.getIcon(icon));
        // Enabled by feature and platform only; the system property checked in shouldEnableWeb20
        // decides whether the item is added, not whether it is enabled.
        mi.setEnabled(FeatureMatrix.canDoWebTesting() && Utilities.isWindows());

        mi.addActionListener(new Web20RecorderWrapper(this, recAppType));
        return mi;
    }

    /**
     * Add a new physical node to the test case.
     */
    public void addNewNode() {
        if (!isEditorChangeAllowed())
            return;

        // The model editor decides where the new step goes.
        modelEditor.addNewStep();
    }

    /**
     * Bring up the TCP Mon.
     */
    public void doTCPMon() {
        // Deferred onto the event dispatch thread. The first-time notice is modal, so the scripts
        // launch only after the user dismisses it.
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                try {
                    doAxisLaunchFirstTimeDlg();

                    String wScript = "tcpmon.bat";
                    String uScript = "tcpmon.sh";

                    // Both scripts are resolved under the bin folder of the home directory, and
                    // ClientUtils receives the Unix script twice and the Windows script once.
                    wScript = Environment.getLisaHomeFile( "" + File.separator + "bin" + File.separator 
                        + "" + wScript + "");
                    uScript = Environment.getLisaHomeFile( "" + File.separator + "bin" + File.separator 
                        + "" + uScript + "");

                    ClientUtils.launchExternalProgram( uScript, uScript, wScript);
                } catch (Exception ex) {
                    // Launch failures are only logged, with no dialog shown.
                    cat.error( ModuleLegacy.resources.get("editor.tced.badtcpmon"), ex);
                }
            }
        });
    }

    // ------------------------------------------------------------------------------------------------------------------------------
    // file menu handlers
    // ------------------------------------------------------------------------------------------------------------------------------
    private static class FileSave extends SoftRefActionListener {
        public void actionPerformed( Object target, ActionEvent e) {
            TestCaseEditor tce = (TestCaseEditor) target;
            // Save is skipped when detectFileModification reports true for the file.
            if ( tce.detectFileModification() )
                return;

            tce.save2XML( false);
        }
    }

    private static class FileSaveAs extends SoftRefActionListener {
        public void actionPerformed( Object target, ActionEvent e) {
            TestCaseEditor tce = (TestCaseEditor) target;
            tce.detectFileModification();
            // Save As always passes true, which forces the file dialog in save2XML.
            tce.save2XML( true);
        }
    }

    private static class FileClose extends SoftRefActionListener {
        public void actionPerformed( Object target, ActionEvent e) {
            TestCaseEditor tce = (TestCaseEditor) target;
            // An editor that is not showing is closed with mustClose true, so its save prompt
            // offers no Cancel.
            tce.closePanel( !tce.isShowing());
        }
    }

    public void setupFileMenu( JMenuItem open, JMenuItem save, JMenuItem saveAs, JMenuItem close, JMenuItem closeAll) {
        // The item texts use the document name, or nothing when no document is loaded.
        String nm = "";
        if ((tc != null) && (tc.name != null))
            nm = tc.name;

        // Save and Save As are wired only for users allowed to edit test cases; otherwise both are
        // disabled, while Close is always enabled.
        boolean hasEditTestCasePermission = LisaSecurityManager.canCurrentUserPerformActivity( ITKOActivity.EDIT_TEST_CASE, false);
        if (hasEditTestCasePermission) {
            save.setText( ModuleLegacy.resources.get("editor.tced.save") + " " + nm);
            save.setEnabled( true);
            SoftRefActionListener sref = new FileSave();
            sref.setTarget( this);
            save.addActionListener( sref);

            saveAs.setText( ModuleLegacy.resources.get("editor.tced.saveas"));
            saveAs.setEnabled( true);
            sref = new FileSaveAs();
            sref.setTarget( this);
            saveAs.addActionListener( sref);
        } else {
            save.setEnabled( false);
            saveAs.setEnabled( false);
        }

        close.setText( ModuleLegacy.resources.get("editor.tced.clsoe") + " " + nm);
        close.setEnabled( true);
        SoftRefActionListener sref = new FileClose();
        sref.setTarget( this);
        close.addActionListener( sref);

        closeAll.setEnabled( true);

        // Kept so noteNameChange can update the Save label later.
        savedSave = save;
    }

    /**
     * Note some names had changed somewhere.
     */
    public void noteNameChange() {
        // Requires tc to be set, since both lines read tc.name.
        if (savedSave != null)
            savedSave.setText( ModuleLegacy.resources.get("editor.tced.save") + " " + tc.name);

        master.setTabTitle( tc.name, tc.getTestCaseFileName(), this);
    }

    // --------------------------------
    /**
     * Method getTestCaseFiles.
     */
    public static String getTestCaseFiles( String title, boolean open, int streamType, String promptFile,
                    TestCaseTypeData.Type tcType) {
        // The type's extension loses its first character, assumed to be the dot, so ".tst" becomes
        // "tst" for the filter.
        TestCaseTypeData tctData = TestCaseTypeData.getTestCaseTypeData( tcType);
        String fileExtension = tctData.getTestCaseFileExtension();
        fileExtension = fileExtension.substring(1); // strip off leading dot
        String docKind = ModuleCore.resources.get("autogen.editor.TestCaseEditor.str.23", new String[]{
            tctData.getDisplayName()
        });
        String titleForType = tctData.convertTCString( title);

        SimpleFileFilter fileFilter = new SimpleFileFilter( new String[]{fileExtension}, docKind);

        // Returns the chosen path, and save2XML treats a null result as cancel.
        return BrowseForStreamButton.doBrowserDialog( streamType, open, titleForType, promptFile,
                        fileFilter, LisaFrame.getMe(), "");
    }

    public boolean isEditorChangeAllowed() {
        // Hook that allows every edit in this class; replay, addNewNode and the recorders all
        // consult it.
        return true;
    }

    public boolean isAnyEditorInvalid() {
        // Hook that reports no invalid editor in this class; only replayFromEclipse uses it.
        return false;
    }

    /**
     * Tell the test case to note changes in the view, and verify validity.
     *
     * @return true if all is OK
     */
    public boolean saveViewChanges() {
        // With no model editor or no document there is nothing to apply, and true is returned.
        boolean aok = true;

        if ((modelEditor != null) && (tc != null)) {
            // check for valid editor

            String msg = modelEditor.isEditorValid();
            // An invalid view blocks the save unless the lisa.internal.bypass.model.error system
            // property is set to any value.
            if (msg != null && System.getProperty("lisa.internal.bypass.model.error") == null) {
                LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources
                                .get("test.tree.node.invalid.error.msg.plus")
                                + msg);
                return false;
            }

            // Pushes view edits into tc before the model-level checks below.
            modelEditor.save();

            // check if the IO warnings need to be changed if there isn't parity between the input and output fields
            if (tc.isSubProcess()) {
                // The check starts from the first node at depth 0, so a subprocess needs at least
                // one node.
                warnAboutResultStateParamsIfSubProcess(tc.getNodes().get(0), tc.getResultState(), 0);
            }

            try {
                // A validation failure is logged and shown, and false is returned; the view edits
                // stay applied to tc.
                tc.confirmValid(); // confirms valid change into things.
            } catch (Throwable le) {
                cat.error( ModuleLegacy.resources.get("editor.tced.tcnotvalid") + ": " + le.getMessage(), le);
                LisaGuiPanel.errorMsg( me, ModuleLegacy.resources.get("editor.tced.savetctitleMsg"), ModuleLegacy.resources.get("editor.tced.tcnotvalid"),
                                le);
                aok = false;
            }
        }
        return aok;
    }

    public boolean hasChanged() {
        // The dirty bit, kept by setDirtyBit and save2XML.
        return getDirtyBit();
    }

    @Override
    public void setDirtyBit() {
        // Dirty means not saved, so the tab's dirty state follows isTCSaved.
        setDirtyBitTo(!isTCSaved());
    }

    /**
     * Indicates whether the test case is saved to file or not
     * This does not perform a save view changes
     * @return true if the test case has been saved
     */
    public boolean isTCSaved() {
        if (tc != null) {
            // Saved requires both a file name and no unsaved changes; for example, a test case
            // that has never been written has no file name and is reported unsaved.
            return (tc.getTestCaseFileName() == null || tc.hasChanged() == true) ? false : true;
        }
        return false;
    }

    /**
     * Method warnAboutResultStateParamsIfSubProcess.
     * 
     * @param nodeInfo
     * @param resultState
     */
    private void warnAboutResultStateParamsIfSubProcess(TestNodeInfo nodeInfo, ParameterList resultState, int depth) {
    	// Check to see if it is a sub process
        if (!tc.isSubProcess() || resultState == null) {
            // Only subprocesses with a result state are checked.
            return;
        }
        // defines the maximum number of recursion steps, avoiding stack overflow exception
        if (depth >= MAX_RECURSION_DEPTH) {
            // The depth limit stops the walk before it can follow step connections without end.
            cat.debug("We are going to stop warning about result state parameters now to avoid a stack overflow.");
            return;
        }

        // Go through all of the nodes' properties
        Collection<String> nodeProps = nodeInfo.getPropertiesSet();
        // The first node property missing from the result state logs one info message and ends
        // this call without visiting the node's successors.
        Iterator<String> i = nodeProps.iterator();
        // If the sub process doesn't have all of the outputs (result state), warn the user
        while (i.hasNext()) {
            if (!resultState.containsKey(i.next())) {
                cat.info(ModuleLegacy.resources.get("editor.tced.subprocessparamsoutofsync"));
                return;
            }
        }

        // Check all the sub nodes if they are there any node's with missing outputs
        for (StepConnection connection : nodeInfo.getStepConnections()) {
        	// Each outgoing connection is followed to its target step, and targets that
        	// tc.findNode cannot resolve are skipped.
        	TestNodeInfo deepNodeInfo = tc.findNode(connection.getTargetStep());
            if (deepNodeInfo != null) {
                depth++;
                warnAboutResultStateParamsIfSubProcess(deepNodeInfo, resultState, depth);
            }
        }
    }

    public String getTCFileName() {
        // Null when no document is loaded or it has not been named yet.
        if (tc == null)
            return null;
        else
            return tc.getTestCaseFileName();
    }

    /*
     * @see com.obvelor.lisa.gui.ProjectAssetPanel#getFileName()
     */
    public String getFileName() {
        // Used for the modification-time baselines taken after opening and saving.
        return getTCFileName();
    }

    /**
     * Save the test case to the XML file as needed.
     *
     * @return true if saved, else false
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC", justification = "We really do want to catch Exception not just IOException when we try to save files")
    public boolean save2XML( boolean as) {
        // get the current state and set to SAVE_TEST_CASE for errors thrown to this thread.
        TestCaseEditorState lastState = getCurrentState();

        // SAVE_VIEW_CHANGES is set only while the view is applied and validated, and is restored
        // whether or not that succeeds.
        try {
            setCurrentState( TestCaseEditorState.SAVE_VIEW_CHANGES);
            if (!saveViewChanges())
                return false;
        } finally {
            // restore the state no matter what.
            setCurrentState( lastState);
        }

        // When the license does not cover every node type, any node whose type cannot be seen
        // blocks the save with a message naming that type.
        if (!FeatureMatrix.canSaveAnyNode()) {
            for (int i = 0; i < tc.getNodes().size(); i++) {
                TestNodeInfo ni = tc.getNodes().get( i);
                if (!FeatureMatrix.canSeeNode( ni.getType())) {
                    LisaGuiPanel.errorMsg( this, title,
                                    ModuleLegacy.resources.get("lisa.lic.nosavenodebadlic",
                                            new String[]{TestNodeInfo.getTypeToNameMap().get(ni.getType())}));
                    return false;
                }
            }
        }

        if (tc == null)
            return false;

        // The old names are kept so that cancelling the dialog puts them back.
        String oldTC = tc.getTestCaseFileName();
        String oldRet = tc.getResponseFileName();

        // Any node holding a result (non-null getRet) counts, and the scan stops at the first one.
        boolean hasResults = false;
        Iterator<TestNodeInfo> i = tc.getNodes().iterator();
        while ((!hasResults) && i.hasNext()) {
            TestNodeInfo n = i.next();
            if (n.getRet() != null)
                hasResults = true;
        }

        try {
            // ask for the file if:
            // new file or save as, or we have an XML in memory
            if ((tc.getTestCaseFileName() == null)
                            || as
                            || ((tc.getResponseFileName() == null) && hasResults)
                            || ((info != null) && (info.getType() != StreamHelp.TYPE_FILE))) {
                // A null result means the user cancelled, and nothing is written.
                String tcFile = getTestCaseFiles( ModuleLegacy.resources.get("editor.tced.savetctitle"), false,
                                StreamHelp.TYPE_FILE, null, tctData.getTestCaseType());

                if (tcFile == null) { // user hit escape or cancel
                    tc.setTestCaseFileName( oldTC);
                    tc.setResponseFileName( oldRet);
                    return false;
                }

                // The response name is derived from the new file before that file name is stored.
                tc.setResponseFileName( convertTCFileToResponse( tcFile));
                tc.setTestCaseFileName( tcFile);

                // On Save As the name follows the new file only if it still matched the old file's
                // stem. For example, "login" saved from login.tst as login2.tst becomes "login2",
                // while a custom name is kept.
                if (as && (oldTC != null)) {
                    String oname = StrUtil.safeString( StreamHelp.stripNameAway( oldTC, tctData
                                    .getTestCaseFileExtension()));
                    if (oname.equals( tc.name))
                        tc.name = StreamHelp.stripNameAway( tc.getTestCaseFileName(), tctData
                                        .getTestCaseFileExtension());

                    refresh();
                    master.setTabTitle( tc.name, tc.getTestCaseFileName(), this);
                }
            }

            // save it now
            StreamHelp.FileWriter fw = new StreamHelp.FileWriter( tc.getTestCaseFileName(), false, null);

            // set the current state for errors thrown to this thread.
            lastState = getCurrentState();
            // The writer opened just above truncates the file, and SAVE_TEST_CASE covers only the
            // XML write.
            try {
                setCurrentState( TestCaseEditorState.SAVE_TEST_CASE);

                tc.writeXML( fw.getPW());
            } finally {
                // restore state, no matter what.
                setCurrentState( lastState);
            }

            // The writer is closed before the file's time is read and before the steps below
            // reread the file.
            fw.close();
            // Take the last saved time
            this.lastModifiedTime = new File(getFileName()).lastModified();

            // The quick start panel and the project tree are refreshed so they pick up the written
            // file.
            master.getControlPanel().getQuickStartPanel().resetNeeded();
            master.getProjectPanel().refreshProjectTree();

            //do any pattern conversions
            convertPatterns();

            // Both pattern conversion and the uid rewrite work on the file on disk, not on tc;
            // uids are rewritten only for Save As.
            if (as) {
                fixupUids();
            }
            // Take the time again, as the steps above may have rewritten the file
            this.lastModifiedTime = new File(getFileName()).lastModified();

            // Cool, we saved it, now add this to our prefill save as list
            PrefillCombo.addPrefillEntry( tctData.getDisplayName(), LisaPrefs.getLisaPrefsObj(), tc
                            .getTestCaseFileName());

            // set the current state for errors thrown to this thread.
            lastState = getCurrentState();
            try {
                // The checkpoint is taken and the dirty bit cleared under the SAVE_CHECKPOINT
                // state.
                setCurrentState( TestCaseEditorState.SAVE_CHECKPOINT);

                tc.saveCheckpoint();

                setDirtyBitTo( false);
            } finally {
                // restore previous state, no matter what.
                setCurrentState( lastState);
            }

            // set back to false
            tc.setHasVersionConverted( false);
            cat.info( tctData.convertTCString( ModuleLegacy.resources.get("editor.tced.savedto")) + " "
                            + tc.getTestCaseFileName());

            // Results go to the response file when one is named. If results exist but no response
            // file is named, an error is shown, yet the save still returns true.
            if (tc.getResponseFileName() != null) {
                fw = new StreamHelp.FileWriter( tc.getResponseFileName(), false, null);
                tc.saveResults( fw.getPW());
                fw.close();
                cat.info( tctData.convertTCString( ModuleLegacy.resources.get("editor.tced.tcsavedto")) + " "
                                + tc.getResponseFileName());
            } else if (hasResults)
                LisaGuiPanel.errorMsg( me, ModuleLegacy.resources.get("editor.tced.savetitleMsg"), tctData
                                .convertTCString( ModuleCore.resources.get("autogen.editor.TestCaseEditor.str.24")));
            return true;
        } catch (Exception ex) {
            // nicerWriteErrorMsg gets the first chance to report the failure. Otherwise it is
            // logged, and a dialog appears only when manager is set; the result is false either
            // way.
            if (!nicerWriteErrorMsg( ex)) {
                String badSave = ModuleLegacy.resources.get("editor.tced.badsave");
                String msg = badSave + " " + ex.toString();
                cat.error( msg, ex);
                if (manager != null)
                    LisaGuiPanel.errorMsgFile( me, badSave, msg, null);
            }
            return false;
        }
    }

    /**
     * Method fixupUids.
     */
    private void fixupUids() throws IOException, SAXException {
        // Reparses the saved XML, lets ProjectManager adjust the uids in the DOM, and writes the
        // whole document back over the file.
        String fileName = tc.getTestCaseFileName();
        Document doc = XMLUtils.openXMLDoc( fileName, false);
        Element domElement = doc.getDocumentElement();

        ProjectManager.fixupXMLUid( doc);
        StreamHelp.writeFileOfString( fileName, XMLUtils.toXML( domElement, false));
    }

    private void convertPatterns() throws IOException {
        // Scans the saved XML for markers of the form {{=[prefix:name:value]}}. Where the name is
        // set and the value is empty, it inserts the pattern looked up for the name; for example,
        // {{=[x:foo:]}} becomes {{=[x:foo: P]}} when the lookup for foo yields P.
        String tcXML = StreamHelp.readFileIntoString( tc.getTestCaseFileName());
        if ( StrUtil.isEmpty( tcXML))
            return;

        String patternStart = "{{=[";
        String patternEnd = "]}}";

        StringBuilder strB = new StringBuilder( tcXML);

        int start = strB.indexOf( patternStart);
        // A file with no marker is left untouched, without a rewrite.
        if (start == -1)
            return;

        boolean changed = false;

        // Each pass finds the next marker at or after start; every skip moves start past the
        // current marker's closing brackets.
        while ((start != -1) && (start <= strB.length() - 1) && (strB.indexOf( patternStart, start) != -1)) {
            int patternStartIndex = strB.indexOf( patternStart, start) + patternStart.length();
            int patternEndIndex = strB.indexOf( patternEnd, patternStartIndex);
            // if the two indexes don't match up, don't process so that we will
            // terminate looking.
            if (patternEndIndex == -1)
                break;
            String pattern = strB.substring( patternStartIndex, patternEndIndex);
            cat.debug( "pattern = " + pattern);
            int nameStartIndex = strB.indexOf( ":", patternStartIndex) + 1;
            if (nameStartIndex == -1)
                break;
            // The first colon lies past the marker's end, so the marker has no name field and is
            // skipped.
            if (nameStartIndex > patternEndIndex) {
                start = patternEndIndex + patternEnd.length();
                continue;
            }
            int nameEndIndex = strB.indexOf( ":", nameStartIndex + 1);
            if (nameEndIndex == -1)
                break;
            // No second colon inside the marker, so there is no value slot and the marker is
            // skipped.
            if (nameEndIndex > patternEndIndex) {
                start = patternEndIndex + patternEnd.length();
                continue;
            }
            String name = strB.substring( nameStartIndex, nameEndIndex).trim();
            // Blank names are skipped.
            if (name.length() == 0) {
                start = patternEndIndex + patternEnd.length();
                continue;
            }
            String value = strB.substring( nameEndIndex + 1, patternEndIndex).trim();
            // Markers that already have a value are left alone, so running the conversion again
            // does not insert twice.
            if ((value != null) && (value.length() > 0)) {
                start = patternEndIndex + patternEnd.length();
                continue;
            }

            // The inserted text is a space followed by the pattern, placed right after the second
            // colon; an empty or null lookup changes nothing.
            value = ScriptExecHandler.getPatternFromName( name);
            if ((value != null) && (value.length() > 0)) {
                strB.insert( nameEndIndex + 1, " " + value);
                changed = true;
            }
            start = patternEndIndex + patternEnd.length();
        }
        // The file is rewritten only when at least one pattern was inserted.
        if ( changed) {
            StreamHelp.FileWriter fw = new StreamHelp.FileWriter( tc.getTestCaseFileName(), false, null);
            PrintWriter pw = fw.getPW();
            pw.print( strB.toString());
            pw.flush();
            fw.close();
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------------
    // Static business
    // ------------------------------------------------------------------------------------------------------------------------------

    /**
     * Convenience static method to browse for a test case file to open.
     *
     * @return the selected file
     */
    public static String fileOpen(int streamType, TestCaseTypeData.Type testCaseType) {
        // Opens the dialog in open mode with an empty prompt file.
        return getTestCaseFiles( ModuleLegacy.resources.get("editor.tced.opentitle"), true, streamType, "",
                        testCaseType);
    }

    // ------------------------------------------------------------------------------------------------------------------------------
    // Static methods and inner classes down here
    // ------------------------------------------------------------------------------------------------------------------------------
    private String getTCFile() {
        // Returns an empty string instead of null, so findExistingEditor can call equals on the
        // result of any editor.
        if (tc == null)
            return "";
        if (tc.getTestCaseFileName() == null)
            return "";
        return tc.getTestCaseFileName();
    }

    /**
     * Finds another open editor for the given test case file.
     * 
     * @param tcDoc tcDoc
     * @return the editor showing that file, or null
     */
    public TestCaseEditor findExistingEditor( String tcDoc) {
        // Checks the other editors in the control panel for an exact file-path string match and
        // returns the first one found.
        IControlPanel controlPanel = master.getControlPanel();
        for (Component c : controlPanel.getComponents()) {
            if (c != this) {
                if (c instanceof TestCaseEditor) {
                    TestCaseEditor tce = (TestCaseEditor) c;
                    if (tce.getTCFile().equals( tcDoc))
                        return tce;
                }
            }
        }

        return null;
    }

    private String convertTCFileToResponse( String tempTCFile) {
        String dotXML = tctData.getTestCaseFileExtension();
        // Removes as many trailing characters as the type's extension has and appends .rsp, so
        // "tests/a.tst" with ".tst" gives "tests/a.rsp"; the name is expected to end with that
        // extension.
        String respFile = "" + tempTCFile.substring( 0, tempTCFile.length() - dotXML.length()) + ".rsp";
        return respFile;
    }

    // -----------------------------------------
    // overriding from LisaGuiPanel
    // -----------------------------------------
    /**
     * close the panel and clean up.
     *
     * @param mustClose a <code>boolean</code> value
     * @return the state of a successful closure
     */
    public boolean closePanel( boolean mustClose) {
        try {
            // Pending view edits are pushed into tc first, so that hasChanged below reflects them.
            saveViewChanges(); // do this first to make sure all the work
            //   gets done here.  We do this if the file
            //   has not yet been saved, or if the file has
            //   been saved AND has changed.
            // set the current state for errors thrown to this thread.
            TestCaseEditorState lastState = getCurrentState();

            try {
                setCurrentState( TestCaseEditorState.CLOSE_TEST_CASE);

                if ((tc != null) && tc.hasChanged()) {
                    // A forced close offers only Yes and No; otherwise Cancel is offered too.
                    int option = (mustClose) ? JOptionPane.YES_NO_OPTION : JOptionPane.YES_NO_CANCEL_OPTION;
                    // Yes saves, but only for users allowed to edit test cases; a denied
                    // permission or a failed save keeps the editor open. No discards the changes,
                    // while Cancel or closing the dialog keeps it open.
                    switch (JOptionPane.showConfirmDialog( this, tctData.convertTCString( ModuleLegacy.resources
                                    .get("editor.tced.wanttosave"))
                                    + " " + tc.name, tctData.convertTCString( title), option)) {
                        case JOptionPane.YES_OPTION:
                            boolean hasEditTestCasePermission = LisaSecurityManager.canCurrentUserPerformActivity( ITKOActivity.EDIT_TEST_CASE, false);
                            if (!hasEditTestCasePermission) {
                                User user = LisaSecurityManager.getCurrentUser();
                                String msg = LisaSecurityManager.getAccessDeniedMessage( user, ITKOActivity.EDIT_TEST_CASE);
                                LisaGuiPanel.errorMsg( me, title, msg);
                                return false;
                            }
                            if (!save2XML( false))
                                return false;
                            break;
                        case JOptionPane.NO_OPTION:
                            break;
                        case JOptionPane.CANCEL_OPTION:
                            return false;
                        default:
                            return false;
                    }
                }
            } finally {
                setCurrentState( lastState);
            }

            // Ends any running test execution before the document is destroyed.
            if ((tc != null) && (tc.getTestExec() != null)) {
                tc.getTestExec().endTest();
            }

            // Tears down the panel, then the document and the view; setting tc to null is what
            // isClosed reports.
            destroy();
            setLayout( null);
            if (tc != null) {
                tc.destroy();
                tc = null;
            }
            if (modelEditor != null) {
                modelEditor.destroy();
                modelEditor = null;
            }
            return true;
        } catch (Exception ex) {
            // Any failure while closing is shown and reported as not closed.
            String msg = tctData.convertTCString( ModuleLegacy.resources.get("editor.tced.badclose")) + " ";
            LisaGuiPanel.errorMsg( this, tctData.convertTCString( title), msg + ex.toString(), ex);
            return false;
        }
    }

    public boolean isClosed() {
        // An editor counts as closed once closePanel or reloadEditor has cleared tc.
        return tc == null;
    }

    public static WebRecorder getCurrentRecorderFrame() {
        // Static, so every caller sees the web recorder currently open for any editor, or null.
        return currentWebRecorder;
    }

    // This opens up the acutal code to do the lengthy procedure of parsing the wsdl
    public void createWsdlTests() {
        // The helper builds the dialog that generates tests from a WSDL, and it is shown right
        // away.
        JDialog dialog = WSXML_HELPER2.getWSDLTestAutoGeneratorDialog(this);
        dialog.setVisible(true);
    }

    /**
     * Static slots shared by all editors; postRecorder and postMobileRecorder clear them when a
     * recording ends.
     */
    private static volatile WebRecorder currentWebRecorder;
    private static volatile AbstractMobileRecorder currentMobileRecorder;

    /**
     * Method recorder.
     */
    public synchronized void recorder() {
        // An already open web recorder is brought forward instead of creating a second one.
        if (!isEditorChangeAllowed())
            return;

        if (currentWebRecorder != null) {
            cat.debug( "Recorder is already open...");
            currentWebRecorder.show();
            return;
        }

        // The new recorder is parented to manager, sized by pack, centred and shown; it stays in
        // the slot until postRecorder runs.
        currentWebRecorder = HTTP_WEB_HELPER.createWebRecorder( (JFrame) manager, this);
        cat.debug( "Going to show recorder.");
        currentWebRecorder.setSize(currentWebRecorder.getSize());
        currentWebRecorder.pack();
        SwingMisc.centerWindow(currentWebRecorder);
        currentWebRecorder.show();
    }

    /**
     * Method mobileRecorder.
     */
    public synchronized void mobileRecorder() {
        // While a mobile recorder is active a second request is only logged, unlike the web
        // recorder, which is brought forward.
        if (!isEditorChangeAllowed())
            return;

        if (currentMobileRecorder != null) {
            cat.debug( "Recorder is already open...");
            return;
        }

        try {
            currentMobileRecorder = MOBILE_RECORDER_HELPER.createMobileRecorder( (JFrame) manager, this);
            cat.debug( "Going to show recorder.");

            // A failed setup clears the slot, so the next request can try again.
            if (!currentMobileRecorder.setup()) {
                currentMobileRecorder = null;
            }
        } catch (NullPointerException npe) {
            // A NullPointerException during creation clears the slot and shows an error; other
            // exceptions are not caught here.
            cat.error("An error occurred while creating the Mobile Recorder", npe);
            currentMobileRecorder = null;

            String errorMessage = ModuleCore.resources.get("autogen.editor.TestCaseEditor.str.30");
            LisaGuiPanel.errorMsg(
                    this,
                    ModuleCore
                            .resources
                            .get("autogen.editor.TestCaseEditor.str.31"),
                    errorMessage);
        }
    }

    /**
     * Method postMobileRecorder.
     * @param recorder
     */
    public void postMobileRecorder( AbstractMobileRecorder recorder) {
        // Clears the shared slot, then refreshes the view later on the event dispatch thread.
        currentMobileRecorder = null;

        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                refresh();
            }
        });
    }

    /**
     * Method postRecorder. Passes new nodes back to the tc and refreshes
     *
     * @param dlg
     */
    public void postRecorder( WebRecorder dlg) {
        // The slot is cleared first; a recording that produced no nodes skips the refresh.
        currentWebRecorder = null;
        if (dlg.getNodes().size() == 0)
            return;

        try {
            // Run on the event dispatch thread.
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    refresh(); // should be all we need
                }
            });
        } catch (Throwable tw) {
            LisaGuiPanel.errorMsg( this, title,
                            ModuleLegacy.resources.get("editor.tced.recorderbadbuildMsg") + " " + tw.getMessage(), tw);
        }
    }

    public static TestCaseEditor getShowingInstance() {
        // Asks the platform adapter for the editor currently shown.
        return platformAdapter.getCurrentEditorComponent( master, TestCaseEditor.class);
    }

    public static void showEditor( String name) {
        // Selects the first editor whose file name equals name exactly; when there is none, the
        // name is handed to the main panel.
        IControlPanel controlPanel = master.getControlPanel();
        for (Component c : controlPanel.getComponents()) {
            if (c instanceof TestCaseEditor) {
                TestCaseInfo tci = ((TestCaseEditor) c).getTestCaseInfo();
                if (tci != null) {
                    if (name.equals( tci.getTestCaseFileName())) {
                        controlPanel.setSelectedComponent( c);
                        return;
                    }
                }
            }
        }
        LisaFrame.getLisaMainPanel().setTestCaseEditorTTPanel( name);
    }

    public TestCaseEditor getExistingInstance( String name) {

        // Matches by test case display name rather than by file path, and skips this editor.
        if (this.master == null) {
            return null;
        }

        IControlPanel controlPanel = master.getControlPanel();
        for (Component c : controlPanel.getComponents()) {
            if (c != this) {
                if (c instanceof TestCaseEditor) {
                    TestCaseEditor tce = (TestCaseEditor) c;
                    if (tce.getTestCaseInfo().name.equals( name))
                        return tce;
                }
            }
        }
        return null;
    }

    /**
     * Method web20recorder.
     */
    public void web20recorder(String recAppType) {
        if (!isEditorChangeAllowed()) {
            return;
        }
        try {
            // Reached by reflection, with a null receiver for the static
            // showRecorder(TestCaseEditor, String, String), passing null as the middle argument. A
            // missing class or method, or an exception inside it, is shown as an error.
            Class.forName("com.obvelor.lisa.web20.driver.Web20Driver")
                .getMethod("showRecorder",
                    TestCaseEditor.class,
                    String.class,
                    String.class)
                .invoke(null, this, null, recAppType);
        } catch (Throwable tw) {
            LisaGuiPanel.errorMsg(this, title,
                ModuleLegacy.resources.get("editor.tced.recorderbadbuildMsg")
                    + " " + tw.getMessage(), tw);
        }
    }

    public void web20recorder() {
        if (!isEditorChangeAllowed()) {
            return;
        }

        // Single-argument form of the same reflective call, using showRecorder(TestCaseEditor).
        try {
            // Load the recorder by reflection
            Class.forName("com.obvelor.lisa.web20.driver.Web20Driver")
                .getMethod("showRecorder", TestCaseEditor.class)
                .invoke(null, this);
        } catch (Throwable tw) {
            LisaGuiPanel.errorMsg( this, title,
                ModuleLegacy.resources.get("editor.tced.recorderbadbuildMsg") + " " + tw.getMessage(), tw);
        }
    }

    public void postWeb20Recorder() {
        // Refreshes the view on the event dispatch thread after a web 2.0 recording.
        try {
            // Run on the event dispatch thread.
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    refresh(); // should be all we need
                }
            });
        } catch (Throwable tw) {
            LisaGuiPanel.errorMsg( this, title,
                            ModuleLegacy.resources.get("editor.tced.recorderbadbuildMsg") + " " + tw.getMessage(), tw);
        }
    }

    // GROUP: Accessors/Mutators

    public TestCaseInfo getTestCaseInfo() {
        return tc;
    }

    public LisaMainPanel getLisaMainPanel() {
        return master;
    }

    public static String getDefaultTitle() {
        return ModuleLegacy.resources.get("editor.tced.title");
    }

    public String getTitle() {
        // tctData is null only when the constructor failed before resolving it, and then the raw
        // title is returned.
        if (tctData != null)
            return tctData.convertTCString( title);
        else
            return title;
    }

    /**
     * returns the current state for the test case editor. Basically, various methods inside
     * the test case editor classes might throw errors, and we need to be able to determine in
     * other classes what part of the TestCaseEditor classes threw the Error, if any. Obviously,
     * this only works if the errors are thrown from the same thread, which they should be.
     */
    public static TestCaseEditorState getCurrentState() {
        return currentState;
    }

    /**
     * Set the current state for the test case editor.
     */
    private static void setCurrentState( TestCaseEditorState currentState) {
        // Callers pair each set with a restore of the previous value in a finally block.
        TestCaseEditor.currentState = currentState;
    }

    /**
     * Generate a class to use for the Test Case Editor's state.
     */
    public static class TestCaseEditorState extends TypeSafeEnum {
        /**
         * Six named states; NONE is the initial value of currentState.
         */
        public static TestCaseEditorState OPEN_TEST_CASE = new TestCaseEditorState( "OpenTestCase");
        public static TestCaseEditorState CLOSE_TEST_CASE = new TestCaseEditorState( "CloseTestCase");
        public static TestCaseEditorState SAVE_TEST_CASE = new TestCaseEditorState( "SaveTestCase");
        public static TestCaseEditorState SAVE_VIEW_CHANGES = new TestCaseEditorState( "SaveViewChanges");
        public static TestCaseEditorState SAVE_CHECKPOINT = new TestCaseEditorState( "SaveCheckpoint");
        public static TestCaseEditorState NONE = new TestCaseEditorState( "None");

        protected TestCaseEditorState(@NonNls String name) {
            super(name);
        }
    }

    /**
     * Method setPlatformAdapter.
     * @param platformAdapter
     */
    public static void setPlatformAdapter( IPlatformAdapter platformAdapter) {
        // Replaces the adapter for every editor, since the field is static.
        TestCaseEditor.platformAdapter = platformAdapter;
    }

    /**
     * Method getPlatformAdapter.
     */
    public static IPlatformAdapter getPlatformAdapter() {
        return platformAdapter;
    }

    /**
     * Returns the test case type data for this editor.
     */
    public TestCaseTypeData getTestCaseTypeData() {
        return tctData;
    }

    /**
     * Method askUserForTestNode.
     */
    public static TestNodeInfo askUserForTestNode(Component owner, String title, String msg, TestCaseInfo tc, TestNodeInfo def) {
        // Ensure it has a list of tests
        String[] allNodes = tc.getNodeNames();
        // Every node name is offered, and the default node, if any, is preselected by name.
        String defName = "";
        if (def != null)
            defName = def.getName();

        String n = (String) JOptionPane
                        .showInputDialog( owner, msg, title, JOptionPane.QUESTION_MESSAGE, null, allNodes, defName);
        // Cancel or an empty choice returns null; otherwise the chosen name is looked up again,
        // and tc.findNode may return null.
        if (n == null || n.length() == 0)
            return null;

        return tc.findNode( n);
    }

    public boolean reloadEditor() {
        // The message key depends on whether there are unsaved edits. Only an explicit No stops
        // the reload, so Yes or closing the dialog goes ahead and unsaved edits are dropped.
        switch ( JOptionPane.showConfirmDialog( this, tctData.convertTCString( ModuleLegacy.resources
                        .get( ( hasChanged() ? "lisa.gui.editor.file.modified.1" : "lisa.gui.editor.file.modified.2" ),
                                        new String[]{getFileName()})), tctData.convertTCString( title),
                        JOptionPane.YES_NO_OPTION)) {
            case JOptionPane.NO_OPTION:
                return false;
            default:
        }
        String tcFile = getFileName();
        // The new file time is taken before reloading, so the same outside change is not reported
        // again.
        this.lastModifiedTime = new File(tcFile).lastModified();

        if ((tc != null) && (tc.getTestExec() != null)) {
            tc.getTestExec().endTest();
        }

        // The panel is cleared so that display can add a fresh model editor.
        removeAll();

        setLayout( null);
        if (tc != null) {
            tc.destroy();
            tc = null;
        }
        if (modelEditor != null) {
            modelEditor.destroy();
            modelEditor = null;
        }

        // The duplicate-editor check is off. openTC's result is not used, and true is returned
        // once the reload has been attempted.
        openTC( tcFile, false);
        return true;
    }
}
