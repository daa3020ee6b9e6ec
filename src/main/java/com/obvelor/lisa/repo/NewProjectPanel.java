/*
 * Builds the Swing panel and modal dialog that create a project in one of three ways: empty under
 * a chosen parent folder, by extracting a model archive (.mar) into a new folder, or by turning an
 * existing folder of test assets into a project. showDialog wires the panel to an OK/Cancel bar,
 * and the OK handler calls createProject, which validates the inputs, runs the work inside a
 * processing dialog and stores the result in the panel's project field. For the folder case, the
 * configurations of every loaded test and VS model are gathered into a nested table, merged into
 * project-level configs and reported; the documents are then converted to version 5 where needed
 * and tagged IsInProject. The static dirLocation and the per-panel manualEntry flag are shared by
 * the browse handlers, the option listeners and createProject. Until the user types into the name
 * field, the default name is regenerated from them.
 */
package com.obvelor.lisa.repo;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.ConvertTestCaseToVersion5;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds the form controls plus the project produced by createProject, which showDialog hands back
 * once the modal dialog closes.
 */
public class NewProjectPanel extends JPanel {

    private static Log log = LogFactory.getLog(NewProjectPanel.class);

    @NonNls public static final String copyrightNotice = "Copyright 2014 Example Vendor.  All rights reserved";

    private static final long serialVersionUID = 1L;

    private JTextField txtProjectName;

    private JLabel directoryLabel;

    private JButton btnBrowse;

    /**
     * When unchecked, createProject ignores both radio buttons and builds an empty project.
     */
    private JCheckBox specialProjectCreation;

    private JRadioButton rdoCreateFromDir;

    private JRadioButton rdoCreateFromMar;

    /**
     * Lists previously chosen archive files, seeded from the lisa.project.marList preference.
     * Items are File objects, shown by file name only through the renderer set in setup.
     */
    private JComboBox<File> cmboDirectoryMar;

    private JButton btnBrowseMar;

    /**
     * Enabled and disabled together with the archive combo by the option listeners.
     */
    private JLabel marWarning;

    /**
     * Assigned by the OK handler and by the processing callbacks inside createProject, and read by
     * showDialog after the dialog closes.
     */
    private Project project;

    /**
     * static method to show the panel in a JDialog
     */
    public static Project showDialog() {
        final NewProjectPanel p = new NewProjectPanel();
        // The dialog is modal, so setVisible below blocks until the OK or Cancel handler disposes
        // it.
        final JDialog d = new JDialog(LisaFrame.getMe(), ModuleLegacy.resources.get("project.new.panel.title"), true);

        Dimension dim = new Dimension(600, 400);
        d.setMinimumSize(dim);
        d.setSize(dim);

        JPanel pnlDialog = new JPanel(new BorderLayout());
        OkCancelPanel okc = getOKCPanel(p, d);

        pnlDialog.add(p, BorderLayout.CENTER);
        pnlDialog.add(okc, BorderLayout.SOUTH);
        // Enter and Escape are bound to the same OK and Cancel buttons, so they go through the
        // same handlers.
        ITKODialog.assignEnterEscButtons(pnlDialog, okc.getOk(), okc.getCancel());

        SwingMisc.centerWindow(d);
        d.setContentPane(pnlDialog);
        d.setVisible(true);

        // Returns whatever createProject last stored in the panel. A cancel before any create
        // attempt leaves it null.
        return p.project;
    }

    /**
     * Creates the OKCPanel for this dialog.
     *
     * @param p - the NewProjectPanel created for this dialog
     * @param d - the dialog holding the panel
     * @return an instance of the OkCancelPanel for modification and placement
     */
    private static OkCancelPanel getOKCPanel(final NewProjectPanel p, final JDialog d) {
        final OkCancelPanel okc = new OkCancelPanel();
        okc.getOk().setText(ModuleLegacy.resources.get("project.new.panel.create.btn"));
        okc.getOk().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // createProject reports its own errors to the user. A null result leaves the
                // dialog open so the inputs can be corrected.
                Project project = createProject(p);
                if (project == null)
                    return;
                p.project = project;
                log.debug("Close NewProjectDialog");
                d.dispose();
            }
        });

        // Cancel only disposes the dialog and leaves the panel's project untouched.
        okc.getCancel().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                log.debug("Close NewProjectDialog");
                d.dispose();
            }
        });

        return okc;
    }

    /**
     * Chooses one of three paths from the checkbox and radio buttons and runs each through
     * LisaGuiPanel.doProcessingDialog, with a callback that stores the result in p.project. The
     * parent folder comes from the static dirLocation, not from any text field, so it reflects the
     * last Browse choice or the default. A validation failure shows an error and returns null
     * before anything is created. When the chosen path's callback completes, the parent folder is
     * saved as the lisa.project.lastPath preference.
     */
    public static Project createProject(final NewProjectPanel p) {
        log.debug("Creating New Project");
        String dirPath = dirLocation;
        String marPath = null;

        // If a special project creation was requested..
        // and also a MAR based project was requested
        if (p.specialProjectCreation.isSelected() && p.rdoCreateFromMar.isSelected()) {
            if (p.cmboDirectoryMar.getSelectedItem() != null) {
                marPath = ((File) p.cmboDirectoryMar.getSelectedItem()).getAbsolutePath();
            }
            if (StrUtil.isEmpty(marPath) || !marPath.endsWith(".mar")) {
                LisaGuiPanel.errorMsg(p,
                        ModuleLegacy.resources.get("project.new.panel.create.error.title"),
                        ModuleLegacy.resources.get("project.new.panel.create.mar.invalid"));
                return null;
            }
        }

        // The folder is validated after the archive, so when both are bad the archive error is the
        // one shown.
        if (StrUtil.isEmpty(dirPath)) {
            LisaGuiPanel.errorMsg(p,
                    ModuleLegacy.resources.get("project.new.panel.create.error.title"),
                    ModuleLegacy.resources.get("project.new.panel.create.path.invalid"));
            return null;
        }

        // Backslashes become forward slashes, e.g. C:\work\proj becomes C:/work/proj. Outside the
        // archive path marPath is still null, and StringUtils.replace returns null for null input,
        // so mar is null there.
        final String dir = StringUtils.replace(dirPath, "\\", "/");
        final String mar = StringUtils.replace(marPath, "\\", "/");

        // If a special project creation was requested..
        // and also a directory of assets was specified
        if (p.specialProjectCreation.isSelected() && p.rdoCreateFromDir.isSelected()) {
            // A folder that already holds a lisa.project file is refused with the dir.is.project
            // message.
            if (new File(dir, "lisa.project").exists()) {
                LisaGuiPanel.errorMsg(p,
                        ModuleLegacy.resources.get("project.new.panel.create.error.title"),
                        ModuleLegacy.resources.get("project.new.panel.create.dir.is.project",
                                new String[] {new File(dir).getAbsolutePath()}) );
                return null;
            }

            // Declining the first question abandons the operation and returns null with the dialog
            // still open.
            boolean continueMigrate = LisaGuiPanel.askYesNo(p,
                    ModuleLegacy.resources.get("project.new.panel.from.dir"),
                    ModuleLegacy.resources.get("project.new.panel.from.dir.question1") );

            if (!continueMigrate) {
                return null;
            }

            // The second answer only sets the createSubDirs flag passed to
            // createNewProjectFromDir; declining it does not cancel.
            boolean createSubDirs = LisaGuiPanel.askYesNo(p,
                    ModuleLegacy.resources.get("project.new.panel.from.dir"),
                    ModuleLegacy.resources.get("project.new.panel.from.dir.question2") );

            // bring up processing dialog
            try {
               
               LisaGuiPanel.doProcessingDialog(ModuleLegacy.resources.get("toolbar.open.tt"),
                       p,
                       ModuleLegacy.resources.get("project.open.processing.msg") + " "+ dir,
                       new ProcessingCallback() {
                           public void doCallback(Object source) throws Throwable {
                               // create the project, then merge the configs of the existing
                               // tests into project level configs and mark the docs as project docs
                               p.project = ProjectManager.createNewProjectFromDir(dir, createSubDirs);
                               // Configs are merged before projectizeTheLisaDocs, so the test and
                               // model files are read for their configurations before they are
                               // rewritten.
                               if (p.project != null) {
                                   String msg = extractConfigsAndAddAtProjectLevel(p.project);
                                   if (msg != null) {
                                       log.info(msg);
                                       // The merge report is shown as a warning and also logged. A
                                       // null report means no configs were found.
                                       LisaGuiPanel.warningMsg(p, ModuleLegacy.resources.get("project.new.panel.from.dir"), msg);
                                   }
                                   projectizeTheLisaDocs(p.project);
                               }
                           }
                       });
            } catch (Throwable exp) {
                LisaGuiPanel.errorMsg(p,
                        ModuleLegacy.resources.get("project.new.panel.create.error.title"),
                        ModuleLegacy.resources.get("project.new.panel.create.error.msg")
                                + exp.getMessage());
                // Returns the panel's current project, which may already be set if
                // createNewProjectFromDir finished before a later step threw. The lastPath
                // preference is not saved on this path.
                return p.project;
            }
        }

        // If special project creation was requested
        // and also an MAR was specified
        else if (p.specialProjectCreation.isSelected() && p.rdoCreateFromMar.isSelected()) {
            // A name is required only for the archive and standard paths. The directory path takes
            // its name from the folder itself.
            final String newName = p.txtProjectName.getText();
            if (StrUtil.isEmpty(newName)) {
                LisaGuiPanel.errorMsg(p,
                        ModuleLegacy.resources.get("project.new.panel.create.error.title"),
                        ModuleLegacy.resources.get("project.new.panel.create.name.invalid"));
                return null;
            }

            // Checked before the processing dialog so an existing folder is never written into by
            // extraction; a root folder declared by the archive is checked once it is read.
            File testExists = new File(dir + File.separator + newName);

            if (testExists.exists()) {
                LisaGuiPanel.errorMsg(p,
                        ModuleLegacy.resources.get("project.new.panel.create.error.title"),
                        ModuleLegacy.resources.get("project.new.panel.create.project.error.msg",
                                new String[] {newName}) );
                return null;
            }

            try {
                // let the user know what's happening
                LisaGuiPanel.doProcessingDialog(ModuleLegacy.resources.get("toolbar.open.tt"),
                        p,
                        ModuleLegacy.resources.get("project.open.processing.msg") + " "+ dir + File.separator + newName,
                        new ProcessingCallback() {
                            public void doCallback(Object source) throws Throwable {
                                //read in the MAR file
                                ModelArchive modelArchive = new ModelArchive(new File(mar));

                                // rootFolder decides the layout below: when it is null, the
                                // archive is extracted straight into dir/newName; otherwise it is
                                // extracted into dir and the project lives in dir/rootFolder.
                                String rootFolder = modelArchive.getMARInfo().getProjectRoot();
                                String primaryAsset = modelArchive.getMARInfo().getPrimaryAsset();

                                // The primary asset's folder is everything before its last slash,
                                // e.g. tests/sub/main.tst gives tests/sub. A path with no slash
                                // falls back to default. This folder later receives the MARI file.
                                String primaryAssetDir = "default";
                                if (primaryAsset.lastIndexOf("/") != -1) {
                                    primaryAssetDir = primaryAsset.substring(0, primaryAsset.lastIndexOf("/"));
                                }

                                String rootDir = dir;
                                String unzipDir = null;
                                String marInfoStr = null;
                                String marAuditStr = null;

                                // Example with dir /work and newName Demo: a null root gives unzip
                                // and root /work/Demo with /work/Demo/.marinfo, while a root of
                                // Shop gives unzip /work, root /work/Shop and /work/.marinfo.
                                if (rootFolder == null) {
                                    unzipDir = dir + File.separator + newName;
                                    rootDir = dir + File.separator + newName;
                                    marInfoStr = dir + File.separator + newName + File.separator + ".marinfo";
                                    marAuditStr = dir + File.separator + newName + File.separator + ".maraudit";
                                } else {
                                    unzipDir = dir;
                                    rootDir = dir + File.separator + rootFolder;
                                    marInfoStr = dir + File.separator + ".marinfo";
                                    marAuditStr = dir + File.separator + ".maraudit";
                                }

                                File unzipFile = new File(unzipDir);

                                File rootFile = new File(rootDir);
                                File marInfo = new File(marInfoStr);
                                File marAudit = new File(marAuditStr);

                                // A root folder from the archive such as ../elsewhere
                                // canonicalises outside dir and is refused before anything is
                                // written.
                                if (rootFolder != null && !isInsideDir(new File(dir), rootFile)) {
                                    throw new IOException("Project root " + rootFolder + " lies outside of " + dir);
                                }

                                // The earlier existence check covered only dir/newName. This one
                                // covers the archive's own root folder, so extraction never merges
                                // into an existing folder.
                                if (rootFolder != null && rootFile.exists()) {
                                    throw new IOException(ModuleLegacy.resources.get("project.new.panel.create.project.error.msg",
                                            new String[] {rootFolder}));
                                }

                                // create root folder if needed
                                if (!rootFile.mkdirs()) {
                                    // Failure to create the folder is logged and does not stop the
                                    // steps below.
                                    log.error("Error creating project directory: " + rootFile.getAbsolutePath());
                                }

                                // extract the mar contents
                                modelArchive.extractTo(unzipFile);

                                // load the extracted project
                                p.project = ProjectManager.loadProject(rootFile);

                                // The loaded project takes the name typed in the panel, whatever
                                // name the archive carried.
                                ProjectManager.renameProject(p.project, newName);

                                // get MARI file name from .marinfo file if it exists
                                String mariName = null;
                                // Kept outside the try so the finally block can close it, and it
                                // stays null if the work fails before the MARI file is opened.
                                PrintStream ps = null;

                                try {
                                    DocumentBuilderFactory dbf = DocumentBuilderFactory
                                            .newInstance();
                                    // the .marinfo file comes from the archive, so external entities are not resolved
                                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                                    dbf.setExpandEntityReferences(false);
                                    DocumentBuilder db = dbf.newDocumentBuilder();
                                    Document document = db.parse(marInfo);
                                    // getElementsByTagName matches name elements at any depth. The
                                    // loop keeps the text of the last one found, so with two name
                                    // elements the second wins.
                                    NodeList nodeList = document.getElementsByTagName("name");

                                    //get name of MARI to use for file name
                                    for (int i = 0; i < nodeList.getLength(); i++) {
                                        mariName = nodeList.item(i).getTextContent();
                                    }

                                    //set project root name in .marinfo xml file
                                    nodeList = document.getElementsByTagName("projectRoot");
                                    // Every projectRoot element is rewritten to the new name, but
                                    // only in memory. The .marinfo file itself is deleted in the
                                    // finally block, and the changed document is what gets written
                                    // as the MARI file.
                                    for (int i = 0; i < nodeList.getLength(); i++) {
                                        nodeList.item(i).setTextContent(newName);
                                    }

                                    //build MARI file for project
                                    if (mariName == null)
                                        mariName = newName + ".mari";
                                    else
                                        mariName += ".mari";

                                    // With no name element the file is newName.mari; otherwise it
                                    // is the archive's name plus .mari, e.g. Orders gives
                                    // Orders.mari. The MARI folder is dir/newName/primaryAssetDir
                                    // whichever layout rootFolder chose.
                                    File mariDir = new File(dir + File.separator + newName + File.separator + primaryAssetDir);
                                    File mariFile = new File(dir + File.separator + newName + File.separator + primaryAssetDir + File.separator + mariName);
                                    File projectDir = new File(dir + File.separator + newName);
                                    // mariName and primaryAssetDir both come from the archive, so
                                    // a value such as ../../x is caught here by comparing
                                    // canonical paths against dir/newName.
                                    if (!isInsideDir(projectDir, mariDir) || !isInsideDir(projectDir, mariFile)) {
                                        throw new IOException("MARI file " + mariFile.getPath() + " lies outside of " + projectDir.getPath());
                                    }

                                    // Creation failure is only logged. The PrintStream below then
                                    // throws FileNotFoundException if the folder is absent.
                                    if(!mariDir.exists() && !mariDir.mkdirs()) {
                                        log.error("Error creating " + primaryAssetDir + " directory: " + mariDir.getAbsolutePath());
                                    }

                                    //create MARI file
                                    DOMSource domSource = new DOMSource(document);
                                    ps = new PrintStream(mariFile);
                                    StreamResult result = new StreamResult(ps);
                                    TransformerFactory transformerFactory = TransformerFactory.newInstance();
                                    Transformer transformer = transformerFactory.newTransformer();
                                    // newTransformer with no stylesheet is an identity transform,
                                    // so the DOM, including the projectRoot changes, is serialised
                                    // as is.
                                    transformer.transform(domSource, result);

                                } finally {
                                    // The finally block runs on success and on any parse, path or
                                    // write failure. The stream is closed and both info files are
                                    // removed either way, while an exception still propagates to
                                    // the outer catch.
                                    if (ps != null) {
                                        ps.close();
                                    }

                                    boolean marInfoDeleted = marInfo.delete();
                                    //remove .marinfo file
                                    if (!marInfoDeleted) {
                                        log.error("Error removing .marinfo file...");
                                    }

                                    //remove .maraudit file
                                    boolean marAuditDeleted = marAudit.delete();
                                    if (!marAuditDeleted) {
                                        log.error("Error removing .maraudit file...");
                                    }
                                }
                            }
                        });
            } catch (Throwable exp) {
                // Any failure in the callback, including the path checks, is logged and shown, and
                // null keeps the dialog open. This method does not remove files already extracted.
                log.error("Something went wrong creating a project from a MAR... ", exp);
                LisaGuiPanel.errorMsg(p,
                        ModuleLegacy.resources.get("project.new.panel.create.error.title"),
                        ModuleLegacy.resources.get("project.new.panel.create.error.msg")
                                + exp.getMessage());
                return null;
            }
        }

        // A standard project with no initial content was requested
        else {
            // The standard path requires a non-empty name and a target that does not exist yet.
            final String name = p.txtProjectName.getText();
            // check validity of name
            if (StrUtil.isEmpty(name)) {
                LisaGuiPanel.errorMsg(p,
                        ModuleLegacy.resources.get("project.new.panel.create.error.title"),
                        ModuleLegacy.resources.get("project.new.panel.create.name.invalid"));
                return null;
            }

            // new File(dir, name) joins the two, e.g. /work and Demo give /work/Demo. An existing
            // file or folder of that name is refused.
            if (new File(dir, name).exists()) {
                LisaGuiPanel.errorMsg(p,
                        ModuleLegacy.resources.get("project.new.panel.create.error.title"),
                        ModuleLegacy.resources.get("project.new.panel.create.dir.exists",
                                new String[] {new File(dir, name).getAbsolutePath()}) );
                return null;
            }

            // create the project on disk
            try {
                LisaGuiPanel.doProcessingDialog(ModuleLegacy.resources.get("toolbar.open.tt"),
                        p,
                        ModuleLegacy.resources.get("project.open.processing.msg") + " "+ dir,
                        new ProcessingCallback() {
                            public void doCallback(Object source) throws Throwable {
                                // Only this call touches disk on the standard path.
                                p.project = ProjectManager.createNewProject(name, dir);
                            }
                        });
            } catch (Throwable exp) {
                LisaGuiPanel.errorMsg(p,
                        ModuleLegacy.resources.get("project.new.panel.create.error.title"),
                        ModuleLegacy.resources.get("project.new.panel.create.error.msg")
                                + exp.getMessage());
                return null;
            }
        }

        // Reached by all three paths when their callbacks did not throw. p.project may still be
        // null if a ProjectManager call returned null, and the OK handler then leaves the dialog
        // open.
        LisaPrefs.setPersistentPref("lisa.project.lastPath", dir);
        return p.project;
    }

    /**
     * Loads every test and VS model that ProjectManager lists for the project into a path-keyed
     * map, tests first, and passes the map to extractConfigsFromTestCasesForProject. Files that
     * fail to load are logged at debug and left out, so they contribute no configs. Returns that
     * method's report, or null for a null project.
     */
    public static String extractConfigsAndAddAtProjectLevel(Project project) {
        if (project == null) {
            return null;
        }

        // read the tests and vsm's in the project
        String[] allTestPaths = ProjectManager.getAllTests(project);
        String[] allVSMsPaths = ProjectManager.getAllVSModels(project);

        // store the test cases so we can print information about them
        LinkedHashMap<String, TestCase> allTestsMap = new LinkedHashMap<String, TestCase>();

        // for each of these now..
        for (String testPath : allTestPaths) {
            try {
                // Insertion order matters: the first value seen for a key is the one
                // addParamsToProjectConfigForConfigName keeps, so tests listed earlier take
                // precedence over later tests and over VS models.
                TestCase tc = TestCase.loadTestCase(new TestCaseDocument(testPath), null);

                // store the test case in the allTestsMap map
                allTestsMap.put(testPath, tc);
            } catch (Exception e) {
                log.debug("There was a problem when trying to combine the configs of existing test cases", e);
            }
        }

        // for each of these now..
        for (String vsmPath : allVSMsPaths) {
            try {
                // Same load, but with the VS_MODEL type so the document is read as a model.
                TestCase tc = TestCase.loadTestCase(new TestCaseDocument(vsmPath), null, TestCaseTypeData.Type.VS_MODEL);

                // store the test case in the allTestsMap map
                allTestsMap.put(vsmPath, tc);
            } catch (Exception e) {
                log.debug("There was a problem when trying to combine the configs of existing VS Models", e);
            }
        }

        return extractConfigsFromTestCasesForProject(project, allTestsMap);
    }

    /**
     * Builds the nested table config name, then property key, then value, then the test cases
     * holding that value. .tst and .vsm entries contribute their configurations, and .config
     * entries contribute the file itself. The table is then turned into a report and merged into
     * the project. The report is built before merging, so it describes what was found. Merge
     * failures are logged at debug and do not change the returned report.
     */
    public static String extractConfigsFromTestCasesForProject(Project project,
            LinkedHashMap<String, TestCase> allTestsMap) {

        // for each test
        // that has a config with non-empty props, add these props to a
        // table of keys and values for each config

        HashMap<String, HashMap<String, LinkedHashMap<String, ArrayList<TestCase>>>> propsForAllConfigs =
            new HashMap<String, HashMap<String, LinkedHashMap<String, ArrayList<TestCase>>>>();

        //iterate through test cases
        Set<String> paths = allTestsMap.keySet();
        // Paths are visited in the map's insertion order. An exception on one path is logged and
        // the loop continues, so one broken document drops only the configs not yet extracted from
        // it.
        for (String path : paths) {
            try {
                if ((path.endsWith(".tst")) || (path.endsWith(".vsm"))) {
                    TestCase tc = allTestsMap.get(path);
                    List<Configuration> configs = tc.getConfigurations();
                    // Position decides the name: index 0 is treated as default whatever its own
                    // name. An external config is keyed by its file name, e.g.
                    // /p/configs/qa.config gives qa.config, and the others keep their name.
                    // Equally named configs from different tests therefore pool their properties.
                    for (int i = 0; i < configs.size(); i++) {
                        Configuration config = configs.get(i);
                        String configName = null;
                        // for the default configuration, name this config "default"
                        if (i == 0) {
                            configName = "default";
                        } else if (config.isExternal()) {
                            // strip out the file name
                            configName = new File(config.getLocation()).getName();
                        } else {
                            configName = config.getName();
                        }

                        // The entry is created on first sight of a config name, so a config with
                        // no properties still gets a report heading and, unless named default, a
                        // config file.
                        if (!propsForAllConfigs.containsKey(configName)) {
                            propsForAllConfigs.put(configName,
                                    new HashMap<String, LinkedHashMap<String, ArrayList<TestCase>>>());
                        }
                        extractPropsForConfig(config, propsForAllConfigs.get(configName), tc);
                    }
                }
                else if (path.endsWith(".config")) {
                    // A standalone .config file is wrapped in an external Configuration whose
                    // properties are loaded from disk. It is keyed by file name, the same way
                    // external test configs are keyed above, so both pool under one entry. No test
                    // case is recorded for its values.
                    Configuration config = new Configuration();
                    config.setExternal(true);
                    File configFile = new File(path);
                    config.setName(configFile != null ? configFile.getName() : "");
                    config.setLocation(path.trim());
                    config.reloadExternalProps(new HashMap<>());
                    if (!propsForAllConfigs.containsKey(config.getName())) {
                        propsForAllConfigs.put(config.getName(),
                                            new HashMap<String, LinkedHashMap<String, ArrayList<TestCase>>>());
                    }

                    extractPropsForConfig(config, propsForAllConfigs.get(config.getName()), null);
                }
            } catch (Exception e) {
                log.debug("There was a problem when trying to read the configs of existing test cases", e);
            }
        }

        String msg = createReportOfMergedConfigs(propsForAllConfigs);

        try {
            autoMergeConfigs(project, propsForAllConfigs);
        } catch (Exception e) {
            log.debug("There was a problem when trying to combine the configs of existing test cases", e);
        }

        return msg;
    }

    /**
     * Adds each property of the config to the key table and records tc under the property's value.
     * A null tc still registers the value, with an empty test list. Example: FOO=a from t1, then
     * FOO=b from t2, then FOO=a from t3 gives FOO mapped to a:[t1,t3] and b:[t2], with a first
     * because the value table keeps insertion order.
     */
    private static void extractPropsForConfig(Configuration config,
                        HashMap<String, LinkedHashMap<String, ArrayList<TestCase>>> propsForConfig,
                        TestCase tc) throws TestDefException {
        ParameterList params = config.getProps(null);
        for (int i = 0; i < params.size(); i++) {
            String key = params.get(i).getKey();
            String value = params.get(i).getValue();

            if (!propsForConfig.containsKey(key)) {
                propsForConfig.put(key, new LinkedHashMap<String, ArrayList<TestCase>>());
            }

            LinkedHashMap<String, ArrayList<TestCase>> valuesTable = propsForConfig.get(key);
            if (valuesTable.containsKey(value)) {
                if (tc != null)
                    valuesTable.get(value).add(tc);
            } else {
                ArrayList<TestCase> testList = new ArrayList<TestCase>();
                if (tc != null)
                    testList.add(tc);
                valuesTable.put(value, testList);
            }
        }
    }

    /**
     * For each collected config name, copies its keys into the project's default config. For any
     * name other than default, it also copies them into a same-named config file under the
     * project's configs folder, creating that file first when missing. Every name feeds the
     * default config and existing keys are never overwritten, so a key's value there depends on
     * which config name the HashMap yields first, an order HashMap does not define.
     */
    private static void autoMergeConfigs(Project project,
            HashMap<String, HashMap<String, LinkedHashMap<String, ArrayList<TestCase>>>> propsForAllConfigs)
                throws Exception {

        //iterate through all the configs
        Set<String> configNames = propsForAllConfigs.keySet();

        // for each of these configNames
        for (String configName : configNames) {
            // add the params of this config to the project's default config
            Configuration projectDefaultConfig = project.getDefaultConfig();
            addParamsToProjectConfigForConfigName(configName, projectDefaultConfig, propsForAllConfigs);

            // don't create a "default" project config under the configs folder
            if (!configName.equals("default")) {
                File newConfig = new File(ProjectManager.getConfigsPath(project), configName);
                if (!newConfig.exists()) {
                    try {
                        // Creation errors propagate and stop the merge for the remaining config
                        // names. The caller logs them at debug.
                        newConfig = ProjectManager.addNewConfigToProject(project, configName);
                    } catch (Exception e) {
                        throw e;
                    }
                }
                // The config file is reloaded from disk whether it was just created or already
                // existed, so keys already present in it are kept.
                Configuration config = Configuration.loadConfig(project.getProjectDir().getPath(),
                        newConfig.getPath(), null);
                addParamsToProjectConfigForConfigName(configName, config, propsForAllConfigs);
            }
        }
    }

    /**
     * Writes one parameter per key of the named config into projectConfig, using the first value
     * recorded for that key, and skips keys the config already has; then it saves the config file.
     * A FileNotFoundException on save is logged and shown to the user instead of being thrown.
     * Other exceptions from saving propagate.
     */
    private static void addParamsToProjectConfigForConfigName(String configName, Configuration projectConfig,
                                            HashMap<String, HashMap<String,
                                                    LinkedHashMap<String, ArrayList<TestCase>>>> propsForAllConfigs)
                                                        throws TestDefException {
        // configName always comes from the table's own key set in autoMergeConfigs, so this lookup
        // finds an entry.
        HashMap<String, LinkedHashMap<String, ArrayList<TestCase>>> conflictKeysMap = propsForAllConfigs.get(configName);

        Set<String> allKeys = conflictKeysMap.keySet();
        // for each of these keys
        for (String key : allKeys) {
            LinkedHashMap<String, ArrayList<TestCase>> valueMap = conflictKeysMap.get(key);
            // let's just pick the first value for this key and create a config param for
            // the given config
            // for eg., if these were the values for key FOO
            //                    val1  <-- select this value
            //                    val2
            //                    val3
            String value = null;
            if ((valueMap != null) && (valueMap.size() > 0)) {
                value = valueMap.keySet().iterator().next();
            }

            Parameter param = new Parameter(key, value);

            // only add keys the config doesn't have yet
            if (!(projectConfig.getProps(null).containsKey(key)))
                projectConfig.getProps(null).addParameter(param);
        }

        try {
            projectConfig.saveExternalConfig();
        } catch (FileNotFoundException exp) {
            // The message is filled with the config's properties, or with an empty string when
            // getProps returns null.
            String msg = ModuleCore.resources.get("autogen.repo.NewProjectPanel.str.0", new String[] {projectConfig
                    .getProps(null) != null ? projectConfig.getProps(null).toString() : ""});
            log.error(msg, exp);
            LisaGuiPanel.errorMsg(LisaFrame.getMe(), "", msg, exp);
        }

    }

    /**
     * Renders the nested table as text from resource strings: one block per config name, one entry
     * per key with its values, and, for keys with more than one value, the tests holding each
     * value indented by twenty spaces. Returns null only when nothing was appended, that is for a
     * null or empty table, since any config name produces a heading.
     */
    private static String createReportOfMergedConfigs(HashMap<String, HashMap<String,
            LinkedHashMap<String, ArrayList<TestCase>>>> propsForAllConfigs) {

        StringBuffer report = new StringBuffer();

        if ((propsForAllConfigs != null) && (propsForAllConfigs.size() > 0)) {
            Set<String> configFollowedList = propsForAllConfigs.keySet();

            for (String config : configFollowedList) {
                report.append(ModuleCore.resources.get("autogen.repo.NewProjectPanel.str.1", new String[] {config}));

                HashMap<String, LinkedHashMap<String, ArrayList<TestCase>>> keyMap = propsForAllConfigs.get(config);
                if ((keyMap != null) && (keyMap.size() > 0)) {
                    report.append(ModuleCore.resources.get("autogen.repo.NewProjectPanel.str.2"));

                    Set<String> keyList = keyMap.keySet();
                    //for each key
                    for(String key : keyList) {
                        report.append(ModuleCore.resources.get("autogen.repo.NewProjectPanel.str.3", new String[] {key}));
                        LinkedHashMap<String, ArrayList<TestCase>> valueMap = keyMap.get(key);
                        //if the key has any values
                        if ((valueMap != null) && (valueMap.size() > 0)) {
                            // The str.4 fragment is passed only when the key has conflicting
                            // values, e.g. FOO with a and b. A single value gets an empty
                            // argument.
                            report.append(ModuleCore.resources.get("autogen.repo.NewProjectPanel.str.5", new String[] {
                                    valueMap.size() > 1 ? ModuleCore.resources.get("autogen.repo.NewProjectPanel.str.4") : ""}));

                            Set<String> valueList = valueMap.keySet();
                            //for each value
                            for(String value : valueList) {
                                //report the value
                                report.append(ModuleCore.resources.get("autogen.repo.NewProjectPanel.str.6", new String[] {value}));
                                //if the key has more than one value
                                if (valueMap.size() > 1) {
                                    // Test names are listed only for conflicting keys. A value
                                    // that came from a .config file has an empty test list and
                                    // prints no names.
                                    report.append(ModuleCore.resources.get("autogen.repo.NewProjectPanel.str.7"));

                                    //list the test cases for this value
                                    ArrayList<TestCase> tests = valueMap.get(value);
                                    //for each test case
                                    for(TestCase testCase : tests) {
                                        //report the test case
                                        report.append("                    " + testCase.getName() + "\n");
                                    }
                                }
                                report.append("\n");
                            }
                        }
                    }
                }
            }
        }
        // An empty buffer yields null, which callers treat as nothing to show.
        return report.length() > 0 ? report.toString() : null;
    }

    /**
     * Rewrites the project's tests and VS models with version conversion and IsInProject tagging,
     * then tags suites and staging documents without conversion. Conversion messages for tests and
     * for models are logged and shown as separate warnings. The results for suites and staging
     * documents are discarded.
     */
    private static void projectizeTheLisaDocs(Project project) {
        if (project == null) {
            return;
        }

        String[] testFiles = ProjectManager.getAllTests(project);
        String[] vsmFiles = ProjectManager.getAllVSModels(project);
        String[] suiteFiles = ProjectManager.getAllSuites(project);
        String[] stgFiles = ProjectManager.getAllStagingDocs(project);

        String message = projectizeTheseFiles(project, testFiles, true);

        if (message != null) {
        	log.info("The following test cases got converted\n" + message);
        	LisaGuiPanel.warningMsg(LisaFrame.getMe(), ModuleLegacy.resources.get(
        	        "project.new.panel.from.dir"), ModuleCore.resources.get("autogen.repo.NewProjectPanel.str.9", new String[] {message}));
        }

        message = projectizeTheseFiles(project, vsmFiles, true);
        if (message != null) {
        	log.info("The following VS Models got converted\n" + message);
        	LisaGuiPanel.warningMsg(LisaFrame.getMe(), ModuleLegacy.resources.get(
                    "project.new.panel.from.dir"), ModuleCore.resources.get("autogen.repo.NewProjectPanel.str.10", new String[] {message}));
        }
        projectizeTheseFiles(project, suiteFiles, false);
        projectizeTheseFiles(project, stgFiles, false);
    }

    /**
     * For each existing file, parses it, converts documents below version 5 when isTestCaseType is
     * set, and adds an IsInProject element holding true when none exists. A file is rewritten only
     * if one of these steps changed it. Returns the collected conversion messages, each headed by
     * five asterisks and the file name, or null when there were none or no files were given.
     */
    public static String projectizeTheseFiles(Project project, String[] files, boolean isTestCaseType) {
        if ((files == null) || (files.length == 0)) {
            return null;
        }

        StringBuilder message = new StringBuilder("");

        for(String fileName : files) {
            File lisaFile = new File(fileName);
            // Listed files that no longer exist are skipped without a message.
            if (!lisaFile.exists()) {
                continue;
            }

                    try {
                        Document doc = XMLUtils.openXMLDoc(fileName, false);

                        Element domElement = doc.getDocumentElement();
                        boolean converted = false;

                        // if this is a test case type doc..then also check for the version
                        // and if necessary convert to new format
                        if (isTestCaseType) {
                            // this doc is before version 5, convert it to version 5
                            int version = TestExec.convertStateInt(domElement.getAttribute("version"), -1);
                            // Any version below 5 is converted in place in the DOM, e.g. version 4
                            // becomes 5. A document at version 5 or later is left as is.
                            if (version < 5) {
                                String conversionMsg = ConvertTestCaseToVersion5.transformTCToVersion5(doc, project.getAbsoluteProjectPath());

                                // setAttribute also adds the attribute when the document has none.
                                domElement.setAttribute("version", Integer.toString(5));
                                converted = true;

                                if (conversionMsg != null) {
                                    // Only conversions that return a message are reported. A
                                    // silent conversion still sets converted and is saved.
                                    message.append("***** " + fileName + "\n" + conversionMsg + "\n");
                                }
                            }
                        }

                        // getElementsByTagName searches all descendants, so an IsInProject element
                        // anywhere under the root counts as present.
                        NodeList nodes = domElement.getElementsByTagName("IsInProject");

                        if ((nodes == null) || (nodes.getLength() == 0)) {
                            // add IsInProject node to document
                            Node isInProjectNode = doc.createElement("IsInProject");
                            isInProjectNode.appendChild(doc.createTextNode("true"));
                            // The new element goes before the fifth child node. item(4) is null
                            // when the root has fewer than five children, and insertBefore then
                            // appends at the end. Child nodes include whitespace text nodes, so
                            // the position depends on the file's formatting.
                            domElement.insertBefore(isInProjectNode, domElement.getChildNodes().item(4));

                            saveDomChangesToFile(fileName, domElement);
                        } else {
                            // A converted document that already had the tag still has to be saved
                            // to keep the conversion.
                            if (converted) {
                                saveDomChangesToFile(fileName, domElement);
                            }
                        }
                    } catch (FileNotFoundException e) {
                        // Missing-file, read/write and parse failures are logged for that file and
                        // the loop moves on. Other exceptions propagate to the caller.
                        log.error("Error adding <IsInProject> tag to " + fileName + " in project " + project.getName());
                    } catch (IOException e) {
                        log.error("Error adding <IsInProject> tag to " + fileName + " in project " + project.getName());
                    } catch (SAXException e) {
                        log.error("Error adding <IsInProject> tag to " + fileName + " in project " + project.getName());
                    }
             }

        String returnString = message.toString();
        // Turns an empty message buffer into null so callers can skip the warning.
        return returnString.equals("") ? null : returnString;
    }

    /**
     * Compares canonical paths, so . and .. segments are resolved first. The separator is appended
     * to the prefix so that a sibling sharing the start of the name does not pass: with base
     * /work/p, /work/p/x and /work/p itself are inside, but /work/pother is not.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Overwrites the whole file with the XML of the given element.
     */
    private static void saveDomChangesToFile(String fileName, Element domElement) throws IOException {
        StreamHelp.writeFileOfString(fileName, XMLUtils.toXML(domElement, false));
    }

    /**
     * Static, so the folder browsed in a panel is what the static createProject reads. setup
     * resets it to the default whenever a panel is built.
     */
    private static String dirLocation = ProjectManager.DEFAULT_PATH_FOR_PROJECTS;
    /**
     * Prefix for generated names, to which getLatestValidProjectNameDefault appends a two-digit
     * number.
     */
    private final String projectNamePrefix = ModuleLegacy.resources.get("project.new.panel.create.default.project");
    /**
     * Becomes true on the first key typed in the name field and stays true for this panel. While
     * it is false, browsing or changing options regenerates the name.
     */
    private boolean manualEntry = false;


    public NewProjectPanel() {
        setup();
    }

    private void setup() {
        setLayout(new ExpressionLayout());

        // Because of this reset, a new dialog starts from the default folder, not from the one
        // browsed in an earlier dialog.
        dirLocation = ProjectManager.DEFAULT_PATH_FOR_PROJECTS;
        manualEntry = false;

        // Runs before the checkbox exists, which is why getLatestValidProjectName checks it for
        // null. With the checkbox null, the numbered default name is used.
        txtProjectName = new JTextField(getLatestValidProjectName());
        txtProjectName.addKeyListener(new KeyAdapter() {
            // Only typed keys set the flag. setText calls made by this class fire no key events,
            // so they never mark the name as manual.
            public void keyTyped(KeyEvent e) {
                if (!manualEntry) {
                    manualEntry = true;
                }
            }
        });
        txtProjectName.setToolTipText(ModuleLegacy.resources.get("project.new.panel.name.tooltip"));

        btnBrowse = new JButton(ModuleLegacy.resources.getIcon("icon.browse"));
        btnBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String lastProjectPath = getLastProjectPath();
                File dir = BrowseForStreamButton.browseForDirectory(ModuleLegacy.resources.get(
                        "project.new.panel.browse.dir.title"), lastProjectPath, directoryLabel);
                if (dir == null) {
                    return;
                }
                // The chosen folder is stored as lisa.project.lastPath right away, before any
                // project is created.
                LisaPrefs.setPersistentPref("lisa.project.lastPath", dir.getAbsolutePath());

                directoryLabel.setText(ModuleLegacy.resources.get("project.new.panel.create.project.directory",
                        new String[] {dir.getAbsolutePath()}));
                // The static folder is updated before the name is regenerated, so the numbered
                // default probes the new folder.
                dirLocation = dir.getAbsolutePath();
                if (!manualEntry) {
                    txtProjectName.setText(getLatestValidProjectName());
                }
            }
        });

        directoryLabel = new JLabel(ModuleLegacy.resources.get("project.new.panel.create.warning1"));
        // Derives a font two points smaller than the label's own.
        directoryLabel.setFont(directoryLabel.getFont().deriveFont(directoryLabel.getFont().getSize() - 2.0f));

        specialProjectCreation = new JCheckBox(ModuleLegacy.resources.get("project.new.panel.based.on"));

        rdoCreateFromDir = new JRadioButton(ModuleLegacy.resources.get("project.new.panel.from.dir"));
        rdoCreateFromMar = new JRadioButton(ModuleLegacy.resources.get("project.new.panel.mar.label"));
        marWarning = new JLabel(ModuleLegacy.resources.get("project.new.panel.create.warning2"));
        marWarning.setFont(marWarning.getFont().deriveFont(marWarning.getFont().getSize() - 2.0f));

        // The archive option is preselected, so ticking the checkbox alone chooses the archive
        // path.
        rdoCreateFromMar.setSelected(true);

        rdoCreateFromDir.setOpaque(false);
        rdoCreateFromMar.setOpaque(false);
        ButtonGroup group = new ButtonGroup();
        group.add(rdoCreateFromDir);
        group.add(rdoCreateFromMar);

        // The preference holds a File array that addToMarList appends to. A missing preference
        // starts an empty list.
        File[] marList = (File[]) LisaPrefs.getPersistentPref("lisa.project.marList");
        if (marList != null) {
            cmboDirectoryMar = new JComboBox<File>(marList);
        } else {
            cmboDirectoryMar = new JComboBox<File>();
        }

        cmboDirectoryMar.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // The superclass call sets colours and selection state. Only the text is then
                // replaced with the file name, so archives with the same name in different folders
                // look alike.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                if (value != null) {
                    File file = (File) value;
                    setText(file.getName());
                }

                return this;
            }

        });

        cmboDirectoryMar.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                // A combo selection change fires both a DESELECTED and a SELECTED event. Reacting
                // only to SELECTED renames once per change.
                if ((e.getStateChange() == ItemEvent.SELECTED) && (!manualEntry)) {
                    getProjectName();
                }
            }
        });

        btnBrowseMar = new JButton(ModuleLegacy.resources.getIcon("icon.browse"));

        btnBrowseMar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String lastProjectPath = getLastProjectPath();
                String fileStr = BrowseForStreamButton.browseFilesystem(true, ModuleLegacy.resources.get(
                        "project.new.panel.browse.mar.title"), lastProjectPath, new SimpleFileFilter(new String[]{"mar"},
                        ModuleLegacy.resources.get("project.new.panel.browse.mar.file")), cmboDirectoryMar);
                if (fileStr == null || fileStr.isEmpty()) {
                    return;
                }

                File file = new File(fileStr);
                // The file is appended to the stored list and to the combo without a duplicate
                // check, so browsing the same archive twice lists it twice.
                addToMarList(file);

                cmboDirectoryMar.addItem(file);
                // Selecting it fires the item listener above, which refreshes the name from the
                // archive unless the user typed one.
                cmboDirectoryMar.setSelectedItem(file);

            }
        });

        // Everything below the checkbox starts disabled until the checkbox listener enables it.
        cmboDirectoryMar.setEnabled(false);
        btnBrowseMar.setEnabled(false);
        rdoCreateFromDir.setEnabled(false);
        rdoCreateFromMar.setEnabled(false);
        marWarning.setEnabled(false);

        addListenersToButtons();

        // ExpressionLayout constraints refer to other components by the names assigned in these
        // strings, such as nameT and brBtn1. Renaming one means updating every constraint that
        // uses it.
        add(new JLabel(ModuleLegacy.resources.get("project.new.panel.name.label")), "name = 'nameL';"
            + " x = x + 10 ; y = y + 10 ; h = max (h, nameT.h)");
        add(txtProjectName, "name = 'nameT'; x = nameL.rx + 5; y = y + 10; h = nameL.h;"
            + " place: rx = brBtn1.x - 10");
        add(btnBrowse, "name = 'brBtn1'; y = nameL.y; h = nameL.h;"
            + " place: x = parent.rx - w - 10; rx = parent.rx - 10");
        add(directoryLabel, "name = 'labelDir'; x = x + 10; y = nameT.by + 5; h = nameT.h;"
            + " place: rx = parent.rx - 10");

        add(specialProjectCreation, "name = 'chk1'; x = x + 5; y = labelDir.by + 10");
        add(rdoCreateFromMar, "name = 'rdo1'; x = x + 20 ; y = chk1.by + 10 ; h = max (h, marT.h)");
        add(cmboDirectoryMar, "name = 'marT'; x = rdo1.rx + 5; y = chk1.by + 10; h = rdo1.h;"
            + " place: rx = brBtn2.x - 10");
        add(btnBrowseMar, "name = 'brBtn2'; y = rdo1.y; h = rdo1.h;"
            + " place: x = parent.rx - w - 10; rx = parent.rx - 10");
        add(marWarning, "name = 'dirL3'; x = x + 35; y = marT.by + 5; h = max (h, rdo1.h)");
        add(rdoCreateFromDir, "name = 'rdo2'; x = x + 20; y = dirL3.by + 5");
    }

    /**
     * Keeps the archive controls in step with the options: the combo, its browse button and the
     * warning are enabled only while the checkbox is ticked and the archive option is chosen. Each
     * change also regenerates the default name unless the user has typed one.
     */
    private void addListenersToButtons() {
        specialProjectCreation.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Ticking restores the enabled state from whichever radio button is selected.
                // Unticking disables every option control.
                if (specialProjectCreation.isSelected()) {
                    rdoCreateFromDir.setEnabled(true);
                    rdoCreateFromMar.setEnabled(true);
                    if (rdoCreateFromDir.isSelected()) {
                        cmboDirectoryMar.setEnabled(false);
                        btnBrowseMar.setEnabled(false);
                        marWarning.setEnabled(false);
                    } else {
                        cmboDirectoryMar.setEnabled(true);
                        btnBrowseMar.setEnabled(true);
                        marWarning.setEnabled(true);
                    }
                }
                else {
                    rdoCreateFromDir.setEnabled(false);
                    rdoCreateFromMar.setEnabled(false);
                    cmboDirectoryMar.setEnabled(false);
                    btnBrowseMar.setEnabled(false);
                    marWarning.setEnabled(false);
                }
                if (!manualEntry) {
                    getProjectName();
                }
            }
        });

        rdoCreateFromDir.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                // Deselection events are ignored. The ButtonGroup fires one for the other button,
                // whose own listener handles its new selection.
                if (rdoCreateFromDir.isSelected()) {
                    cmboDirectoryMar.setEnabled(false);
                    btnBrowseMar.setEnabled(false);
                    marWarning.setEnabled(false);
                    if (!manualEntry) {
                        getProjectName();
                    }
                }
            }
        });

        rdoCreateFromMar.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                if (rdoCreateFromMar.isSelected()) {
                    cmboDirectoryMar.setEnabled(true);
                    btnBrowseMar.setEnabled(true);
                    marWarning.setEnabled(true);
                    if (!manualEntry) {
                        getProjectName();
                    }
                }
            }
        });

    }

    /**
     * Returns the default/latest project name available.
     */
    private String getLatestValidProjectNameDefault() {
        // Probes prefix00 through prefix99 in dirLocation and returns the first unused one; e.g.
        // with prefix00 and prefix01 present it returns prefix02. Numbers below 10 get a leading
        // zero. Returns null when all hundred exist.
        for (int cnt = 0; cnt < 100; cnt++) {
            final String cntStr = cnt < 10 ? "0" + cnt : "" + cnt;
            final String filename = dirLocation + File.separator + projectNamePrefix + cntStr;
            final File file = new File(filename);
            if (!file.exists()) {
                return projectNamePrefix + cntStr;
            }
        }
        return null;
    }

    /**
     * Figures out the project name based on the fields filled in.
     */
    private String getLatestValidProjectName() {
        // Both the directory path and an unticked checkbox use the numbered default. Only the
        // archive path reads a name from the archive.
        if ((specialProjectCreation != null) && (specialProjectCreation.isSelected())) {
            if (rdoCreateFromDir.isSelected()) {
                return getLatestValidProjectNameDefault();
            } else {
                File f = (File) cmboDirectoryMar.getSelectedItem();
                if (f == null) {
                    return null;
                }
                // Opens the selected archive each time a name is needed and uses the name from its
                // info. With no archive selected, the name is null.
                ModelArchive mar = new ModelArchive(f);
                return mar.getMARInfo().getName();
            }
        } else {
            return getLatestValidProjectNameDefault();
        }
    }

    private void addToMarList(File file) {
        // Copies the stored array into one that is one longer with the file at the end, e.g. a, b
        // plus c gives a, b, c, and stores it back.
        File[] marList = (File[]) LisaPrefs.getPersistentPref("lisa.project.marList");
        File[] newMarList = null;
        if (marList != null) {
            newMarList = new File[marList.length + 1];
            for (int i = 0; i < marList.length; i++) {
                newMarList[i] = marList[i];
            }
            newMarList[newMarList.length - 1] = file;
        } else {
            newMarList = new File[] {file};
        }
        LisaPrefs.setPersistentPref("lisa.project.marList", newMarList);
    }

    private String getLastProjectPath() {
        // Falls back to BrowseForStreamButton's last file path when no project folder has been
        // stored.
        String lastProjectPath = (String) LisaPrefs.getPersistentPref("lisa.project.lastPath");
        if (lastProjectPath == null) {
            lastProjectPath = BrowseForStreamButton.getLastPath(StreamHelp.TYPE_FILE);
        }
        return lastProjectPath;
    }

    private void getProjectName() {
        // The name is set later on the event thread, not inside the item event being handled, so
        // it is computed from the selection states as they stand once that event is done.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                txtProjectName.setText(getLatestValidProjectName());
            }
        });
    }

}
