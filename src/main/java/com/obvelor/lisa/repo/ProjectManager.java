package com.obvelor.lisa.repo;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.LisaDocInfo;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.PropertiesEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ProjectTreePanel;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.testing.SuiteEditor;
import com.obvelor.lisa.testing.SuiteEntry;
import com.obvelor.lisa.testing.SuiteInfo;
import com.obvelor.util.FileHelper;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>
 * Title:ProjectManager
 * </p>
 * <p>
 * Description: Contains utility routines and interface definitions for
 * programmatically manipulating and working Project files and directories.
 * <code>ProjectManager</code> is form of provides a singleton design pattern
 * that provides a uniform interface for looking up project version-related
 * functionality. Each project version has a subclass of this class, which
 * provides the specific implementation.
 * </p>
 * 
 */
public abstract class ProjectManager {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
    static Log log = LogFactory.getLog(ProjectManager.class);

    /**
     * LISA_HOME is concatenated without a separator, so it must end with one. When the property is
     * absent, string concatenation yields a path starting with "null".
     */
    @NonNls
    public static final String DEFAULT_PATH_FOR_PROJECTS = "" + System.getProperty("LISA_HOME") + "Projects";
    @NonNls
    public static final String LISA_EXAMPLES_DIR = "" + System.getProperty("LISA_HOME") + "examples";
    // development version
    @NonNls
    public static final String LISA_EXAMPLES_DIR_DEV = "" + System.getProperty("LISA_HOME") + "../../examples";

    // --------------- prefill keys ----------------//
    public static final String PROJECT_PREFILL_KEY = "Projects";

    // --------------- directory names ----------------//
    @NonNls
    public static final String MARI_DIR = "MARInfos";
    @NonNls
    public static final String BASELINE_DIR = "Baselines";
    @NonNls
    public static final String TEST_DIR = "Tests";
    @NonNls
    public static final String CONFIGURATION_DIR = "Configs";
    @NonNls
    public static final String MONITORS_DIR = "Monitors";
    @NonNls
    public static final String SETUP_DIR = "Setup";
    @NonNls
    public static final String DATA_DIR = "Data";
    @NonNls
    public static final String KEYSTORES_DIR = "keystores";
    @NonNls
    public static final String IMAGES_DIR = "Images";
    @NonNls
    public static final String VSCENARIOS_DIR = "VRScenarios";
    @NonNls
    public static final String VSSUITES_DIR = "VSSuites";
    @NonNls
    public static final String SETTINGS_DIR = ".settings";

    // --------------- Filenames & Extensions ----------------//
    @NonNls
    public static final String DOT_PROJECT_FILE = "lisa.project";
    @NonNls
    public static final String DEFAULT_CONFIG_FILE = "project.config";

    @NonNls
    public static final String MARI_FILE_EXTENSION = ".mari";
    @NonNls
    public static final String MAR_FILE_EXTENSION = ".mar";
    @NonNls
    public static final String TEST_FILE_EXTENSION = ".tst";
    @NonNls
    public static final String RESPONSE_FILE_EXTENSION = ".rsp";
    @NonNls
    public static final String VSM_FILE_EXTENSION = ".vsm";
    @NonNls
    public static final String VSI_FILE_EXTENSION = ".vsi";
    @NonNls
    public static final String VRS_FILE_EXTENSION = ".vrs";
    @NonNls
    public static final String SUITE_FILE_EXTENSION = ".ste";
    @NonNls
    public static final String STAGING_DOC_FILE_EXTENSION = ".stg";
    @NonNls
    public static final String AUDIT_DOC_FILE_EXTENSION = ".aud";
    @NonNls
    public static final String CONFIG_FILE_EXTENSION = ".config";
    @NonNls
    public static final String ASSETS_DIR_EXTENSION = ".assets";
    @NonNls
    public static final String JSON_DOC_FILE_EXTENSION = ".json";
    @NonNls
    public static final String XML_FILE_EXTENSION = ".xml";
    // example file internal check: E.g. name="StageName" etc.
    private static final List<String> NEEDS_INTERNAL_RENAME = Arrays.asList(MARI_FILE_EXTENSION, TEST_FILE_EXTENSION, RESPONSE_FILE_EXTENSION, VSM_FILE_EXTENSION, VSI_FILE_EXTENSION, SUITE_FILE_EXTENSION, STAGING_DOC_FILE_EXTENSION, AUDIT_DOC_FILE_EXTENSION);

    // --------------- Property substitution constants ----------------//
    @NonNls
    public static final String CURLY_LISA_HOME = "{{LISA_HOME}}";
    public static final String CURLY_LISA_RELATIVE_PROJ = "{{LISA_RELATIVE_PROJ_ROOT}}";
    public static final String CURLY_LISA_RELATIVE_PROJ_PATH = "{{LISA_RELATIVE_PROJ_PATH}}";
    public static final String CURLY_LISA_RELATIVE_PROJ_URL = "{{LISA_RELATIVE_PROJ_URL}}";
    public static final String CURLY_LISA_PROJ = "{{LISA_PROJ_ROOT}}";
    public static final String CURLY_LISA_PROJ_PATH = "{{LISA_PROJ_PATH}}";
    public static final String CURLY_LISA_PROJ_URL = "{{LISA_PROJ_URL}}";
    @NonNls
    public static final String CURLY_USER_HOME = "{{user.home}}";
    public static final String CURLY_LISA_TC_PATH = "{{LISA_TC_PATH}}";

    // --------------- Valid Project VS File Types ----------------//
    public static final Icon PROJECT_ICON = ModuleLegacy.resources.getIcon("project.icon");
    public static final String VALID_PROJECT_FILE_EXTENSIONS[] = new String[] { MARI_FILE_EXTENSION, TEST_FILE_EXTENSION, VSM_FILE_EXTENSION, VSI_FILE_EXTENSION, VRS_FILE_EXTENSION, SUITE_FILE_EXTENSION, STAGING_DOC_FILE_EXTENSION, AUDIT_DOC_FILE_EXTENSION, CONFIG_FILE_EXTENSION };

    // Default names
    @NonNls
    public static final String DEF_AUDIT_DOC_BASENAME = "DefaultAudit";
    @NonNls
    public static final String DEF_STAGING_DOC_BASENAME = "Run1User1Cycle";
    @NonNls
    public static final String ALL_TESTS_SUITE_BASENAME = "AllTestsSuite";

    // --------------- Properties & Preference Constants ----------------//
    public static final String LAST_PROJECT_PATH_KEY = "lisa.project.lastPath";
    public static final String MAR_LIST_KEY = "lisa.project.marList";

    // --------------- Project Constants ----------------//
    public static final String LISA_PROJECT_IGNORE = DOT_PROJECT_FILE + "|" + SETTINGS_DIR + "|.*\\" + RESPONSE_FILE_EXTENSION;

    public static final String TESTCASE_XML_ELEMENT_UID = "uid";
    public static final String TESTCASE_XML_ELEMENT_ID = "id";

    @Deprecated
    public static final ProjectVersion LATEST_VERSION = ProjectVersion.getLatest();

    public final static java.io.FilenameFilter projectFilesFilter = new java.io.FilenameFilter() {
        @Override
        public boolean accept(File dir, String fileName) {
            // The same set as VALID_PROJECT_FILE_EXTENSIONS, tested by suffix. The name alone is
            // checked, and dir is not used.
            return fileName.endsWith(MARI_FILE_EXTENSION) || fileName.endsWith(TEST_FILE_EXTENSION) || fileName.endsWith(VSM_FILE_EXTENSION) || fileName.endsWith(VSI_FILE_EXTENSION) || fileName.endsWith(VRS_FILE_EXTENSION) || fileName.endsWith(SUITE_FILE_EXTENSION) || fileName.endsWith(STAGING_DOC_FILE_EXTENSION) || fileName.endsWith(CONFIG_FILE_EXTENSION) || fileName.endsWith(AUDIT_DOC_FILE_EXTENSION);
        }
    };

    public final static java.io.FilenameFilter directoriesFilter = new java.io.FilenameFilter() {
        @Override
        public boolean accept(File dir, String fileName) {
            return new File(dir, fileName).isDirectory();
        }
    };

    private static FileFilter projectOrFolderFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            // Keeps folders so the scan can descend, plus the lisa.project marker that identifies
            // a project folder.
            return pathname.isDirectory() || pathname.isFile() && pathname.getName().equals(DOT_PROJECT_FILE);
        }
    };

    private static ProjectManager currentProjectManager;

    /**
     * Getter method for the singleton {@link ProjectManager} instance. The
     * instance will not be initialized until
     * {@link #setCurrentProjectVersion(ProjectVersion)} is called.
     * 
     * @return the current instance of {@link ProjectManager}
     * @throws NullPointerException
     *             when it hasn't been initialized
     */
    public static ProjectManager getInstance() {
        // Callers must set a version first. Until then this throws rather than returning null.
        if (currentProjectManager == null) {
            throw new NullPointerException(ModuleCore.resources.get("repo.ProjectManager.nullProjectManager"));
        }
        return currentProjectManager;
    }

    /**
     * Setter method for the singleton {@link ProjectManager} instance. The
     * instance will not be initialized until this method is called.
     * 
     * @param pv
     *            {@link ProjectVersion} to set as active, V1 when null
     */
    public static void setCurrentProjectVersion(ProjectVersion pv) {
        // A null version falls back to V1, not to the latest version.
        if (pv == null) {
            pv = ProjectVersion.V1;
        }
        log.debug("setting currentProjectManager version to " + pv.getProjectManager().getClass().getSimpleName());
        currentProjectManager = pv.getProjectManager();
    }

    // ----- ABSTRACT METHODS -----

    public abstract String getVSModelDir();

    public abstract String getStagingDocDir();

    public abstract String getSuiteDir();

    public abstract String getSubprocessesDir();

    public abstract String getAuditDocDir();

    public abstract String getStagingDocName();

    public abstract String getSuiteName();

    public abstract String getSubprocessesName();

    public abstract String getAuditDocName();

    public String getVSImageDir() {
        return getVSModelDir() + "/" + IMAGES_DIR;
    }

    public String getVSVRSDir() {
        return getVSModelDir() + "/" + VSCENARIOS_DIR;
    }

    public String getVSSuitesDir() {
        return getVSModelDir() + "/" + VSSUITES_DIR;
    }

    /**
     * Returns a <strong>project-relative</strong> path to the default staging
     * doc, Run1User1Cycle.stg.
     * 
     * @return project-relative path to Run1User1Cycle.stg
     */
    public String getDefaultStagingDoc() {
        // This yields "{{LISA_RELATIVE_PROJ_ROOT}}/<staging doc dir>/Run1User1Cycle.stg". The
        // directory part comes from the active version's subclass.
        return "{{LISA_RELATIVE_PROJ_ROOT}}/" + getStagingDocDir() + "/" + DEF_STAGING_DOC_BASENAME + STAGING_DOC_FILE_EXTENSION;
    }

    /**
     * Returns a <strong>project-relative</strong> path to the default audit doc,
     * DefaultAudit.aud.
     * 
     * @return project-relative path to DefaultAudit.aud
     */
    public String getDefaultAuditDoc() {
        // This yields "{{LISA_RELATIVE_PROJ_ROOT}}/<audit doc dir>/DefaultAudit.aud".
        return "{{LISA_RELATIVE_PROJ_ROOT}}/" + getAuditDocDir() + "/" + DEF_AUDIT_DOC_BASENAME + AUDIT_DOC_FILE_EXTENSION;
    }

    /**
     * Create a default project using LISA_HOME.
     * 
     * @return The default project, or null if no examples directory exists
     * @throws IllegalArgumentException
     *             if the project path is empty
     */
    public static Project createDefaultProject() throws IllegalArgumentException {
        if (new File(LISA_EXAMPLES_DIR).exists()) {
            return createNewProjectFromDir(LISA_EXAMPLES_DIR, true);
        } else if (new File(LISA_EXAMPLES_DIR_DEV).exists()) {
            return createNewProjectFromDir(LISA_EXAMPLES_DIR_DEV, true);
        }
        return null;
    }

    /**
     * This builds the directory structure specific to this version of LISA
     * inside {projectPath}/{projectName}.
     * 
     * @param projectName
     *            the project name
     * @param projectPath
     *            the path location of the new project (may contain lisa
     *            properties)
     */
    public static Project createNewProject(String projectName, String projectPath) throws IllegalArgumentException {
        // project's root directory
        File dir = null;

        if (StrUtil.isEmpty(projectPath)) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.repo.ProjectManager.str.22"));
        }

        // LISA properties in the path are expanded before any file access, so
        // "{{LISA_HOME}}"-style input resolves to a real directory.
        projectPath = TestExec.parseInState(projectPath, Environment.lisaProps);

        dir = new File(projectPath);
        if (!dir.exists()) {
            boolean fileCreated = dir.mkdirs();
            if (!fileCreated) {
                throw new RuntimeException(ModuleCore.resources.get("autogen.repo.ProjectManager.str.23", new String[] { dir.getPath() }));
            }
        }

        File projectDir;
        try {
            projectDir = new File(dir, projectName);
            // mkdir, not mkdirs, and it fails when the folder already exists, so an existing
            // project name is reported as a SecurityException rather than reused.
            boolean fileCreated = projectDir.mkdir();
            if (fileCreated) {
                // The active ProjectManager must be set before the sub-directories are created,
                // because those helpers call getInstance(). Without this, getInstance() throws a
                // NullPointerException on a fresh start.
                setCurrentProjectVersion(ProjectVersion.getLatest());
                // add the necessary files to the new project directory
                createStandardProjectSubDirectories(projectDir);
                createOtherProjectSubDirectories(projectDir);
            } else {
                throw new SecurityException(ModuleLegacy.resources.get("editor.tced.noFilePermMsg") + " " + projectDir.getPath());
            }
        } catch (SecurityException exp) {
            throw exp;
        } catch (Exception exp) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.repo.ProjectManager.str.24"), exp);
        }
        // The default files are added only after the Project exists, because their paths are
        // derived from project.getProjectDir().
        Project project = Project.createNewProject(projectDir);
        addDefaultConfigToProject(project);
        addDefaultStagingDocToProject(project);
        addDefaultAuditDocToProject(project);
        addDefaultSuiteToProject(project);

        return project;
    }

    /**
     * Used to create a new project in an existing or new folder. The project
     * location is fully qualified.
     * 
     * @param projectPath
     *            the path location of the new project (may contain lisa
     *            properties)
     * @param createSubDirs
     *            true = create standard sub-folders, false = only project root
     * @throws IllegalArgumentException
     *             if the project path is empty
     */
    public static Project createNewProjectFromDir(String projectPath, boolean createSubDirs) throws IllegalArgumentException {
        // project's root directory
        File projectDir = null;

        if (StrUtil.isEmpty(projectPath)) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.repo.ProjectManager.str.22"));
        }
        projectPath = TestExec.parseInState(projectPath, Environment.lisaProps);
        projectDir = new File(projectPath);

        try {
            // An existing folder is accepted and turned into a project. A missing one is created
            // with mkdir, so its parent must already exist.
            if (!projectDir.exists()) {
                boolean fileCreated = projectDir.mkdir();
                if (!fileCreated) {
                    throw new SecurityException(ModuleLegacy.resources.get("editor.tced.noFilePermMsg") + " " + projectDir.getPath());
                }

            }
            // As in createNewProject, this must come before the directory helpers that use
            // getInstance().
            setCurrentProjectVersion(ProjectVersion.getLatest());
            // create the necessary project dirs and files
            createStandardProjectSubDirectories(projectDir);
            if (createSubDirs) {
                createOtherProjectSubDirectories(projectDir);
            }
        } catch (SecurityException exp) {
            throw exp;
        } catch (Exception exp) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.repo.ProjectManager.str.24"), exp);
        }

        Project project = Project.createNewProject(projectDir);
        addDefaultConfigToProject(project);
        // With createSubDirs false the project holds only lisa.project, Configs/project.config and
        // .settings, and no staging doc, audit doc or suite.
        if (createSubDirs) {
            addDefaultStagingDocToProject(project);
            addDefaultAuditDocToProject(project);

            addDefaultSuiteToProject(project);
        }
        return project;
    }

    /**
     * These three items are what every project has: the marker file, the Configs folder and the
     * IDE settings folder.
     */
    private static void createStandardProjectSubDirectories(File projectDir) throws IOException {
        createDotProjectFile(projectDir);
        createConfigsDir(projectDir);
        // add IDE support directory
        createSettingsDir(projectDir);
    }

    private static void createOtherProjectSubDirectories(File projectDir) {
        createVSModelsDir(projectDir);
        createVSImagesDir(projectDir);
        createVSScenariosDir(projectDir);
        createTestsDir(projectDir);
        createSubprocessesDir(projectDir);
        createAuditDocsDir(projectDir);
        createSuitesDir(projectDir);
        createStagingDocsDir(projectDir);
        createDataDir(projectDir);
    }

    private static void createSettingsDir(File projectDir) {
        createProjectDir(projectDir, SETTINGS_DIR);
    }

    private static void createSuitesDir(File projectDir) {
        createProjectDir(projectDir, getInstance().getSuiteDir());
    }

    static void createStagingDocsDir(File projectDir) {
        createProjectDir(projectDir, getInstance().getStagingDocDir());
    }

    static void createAuditDocsDir(File projectDir) {
        createProjectDir(projectDir, getInstance().getAuditDocDir());
    }

    private static void createVSModelsDir(File projectDir) {
        createProjectDir(projectDir, getInstance().getVSModelDir());
    }

    static void createVSImagesDir(File projectDir) {
        createProjectDir(projectDir, getInstance().getVSImageDir());
    }

    static void createVSScenariosDir(File projectDir) {
        createProjectDir(projectDir, getInstance().getVSVRSDir());
    }

    private static void createDataDir(File projectDir) {
        createProjectDir(projectDir, DATA_DIR);
    }

    private static void createTestsDir(File projectDir) {
        createProjectDir(projectDir, TEST_DIR);
    }

    private static void createSubprocessesDir(File projectDir) {
        createProjectDir(projectDir, getInstance().getSubprocessesDir());
    }

    private static void createConfigsDir(File projectDir) {
        createProjectDir(projectDir, CONFIGURATION_DIR);
    }

    /**
     * mkdirs creates nested levels such as "<model>/Images" in one call. An existing directory is
     * left alone, and a failed create throws.
     */
    private static void createProjectDir(File projectDir, String newDirPath) {
        File newDir = new File(projectDir, newDirPath);
        if (!newDir.exists()) {
            boolean fileCreated = newDir.mkdirs();
            if (!fileCreated) {
                throw new RuntimeException(ModuleLegacy.resources.get("project.directory.create.error", newDir.getAbsolutePath()));
            }
        }
    }

    private static String buildProjDir(Project project, String newDirPath) {
        return buildProjDir(project.getAbsoluteProjectPath(), newDirPath);
    }

    /**
     * Paths.get joins the two parts with the platform separator.
     */
    private static String buildProjDir(String projectDir, String newDirPath) {
        return Paths.get(projectDir, newDirPath).toString();
    }

    /**
     * An empty lisa.project file is what marks a folder as a project (see isAProject and
     * getProjectRoot). An existing file is kept.
     */
    private static void createDotProjectFile(File projectDir) throws IOException {
        File metaFile = new File(projectDir, DOT_PROJECT_FILE);
        if (!metaFile.exists()) {
            boolean fileCreated = metaFile.createNewFile();
            if (!fileCreated) {
                throw new RuntimeException(ModuleCore.resources.get("autogen.repo.ProjectManager.str.25"));
            }
        }
    }

    private static void addDefaultConfigToProject(Project project) {
        // create the new Config file
        File defaultConfig = new File(getConfigsPath(project), DEFAULT_CONFIG_FILE);

        addConfigFileToProject(defaultConfig);
    }

    /**
     * @param config
     *            file to create
     */
    private static void addConfigFileToProject(File config) {
        try {
            // An existing config file is left untouched. Both a false return from createNewFile
            // and an I/O error surface as the same RuntimeException.
            if (!config.exists() && !config.createNewFile()) {
                throw new RuntimeException(ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.8"));
            }
        } catch (Exception e) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.8"), e);
        }
    }

    /**
     * Unlike the Project overload, this creates Configs itself when it is missing, but only one
     * level deep, since it uses mkdir. It returns the config file even if it already existed.
     */
    public static File addDefaultConfigToProject(String projectRoot) {
        File configDir = new File(projectRoot + File.separator + CONFIGURATION_DIR);
        if (!configDir.exists()) {
            boolean fileCreated = configDir.mkdir();
            if (!fileCreated) {
                throw new RuntimeException(ModuleCore.resources.get("autogen.repo.ProjectManager.str.26", new String[] { configDir.toString() }));
            }
        }
        File defaultConfig = new File(configDir, DEFAULT_CONFIG_FILE);
        addConfigFileToProject(defaultConfig);
        return defaultConfig;
    }

    private static void addDefaultSuiteToProject(Project project) {
        File dir = new File(getSuitesPath(project));
        // create suite with a default entry to tests folder and defaultAudit and defaultStaging
        // the suite editor is used as it has an easy means to write out the file
        SuiteInfo si = new SuiteInfo();
        String name = ALL_TESTS_SUITE_BASENAME;
        File suiteFile = new File(dir, name + SUITE_FILE_EXTENSION);

        setSuiteDefaults(project, si, name);

        String s = SuiteEditor.writeToString(si);
        try {
            // If createNewFile returns false the method returns without writing or registering the
            // suite. An IOException is only logged, and the path is still added to the prefill
            // list.
            if (!suiteFile.exists()) {
                boolean fileCreated = suiteFile.createNewFile();
                if (!fileCreated) {
                    return;
                }
            }
            StreamHelp.writeFileOfString(suiteFile.getPath(), s);
        } catch (IOException e) {
            log.debug("Couldn't add default suite to project " + project.getProjectDir(), e);
        }
        PrefillCombo.addPrefillEntry("Suite", LisaPrefs.getLisaPrefsObj(), suiteFile.getPath());
    }

    /**
     * Set the default project-relative location for a suite.
     * 
     * @param project
     *            the target project
     * @param si
     *            the suite object
     * @param name
     *            the suite name
     */
    public static void setSuiteDefaults(Project project, SuiteInfo si, String name) {
        si.setName(name);
        // This uses the project dir path as held, while the spec above is built from the absolute
        // project path.
        si.setProjectRoot(project.getProjectDir().getPath());
        si.setDefStaging(getInstance().getDefaultStagingDoc());
        si.setDefAudit(getInstance().getDefaultAuditDoc());

        SuiteEntry entry = new SuiteEntry();
        entry.setType("dirTree");
        // get global LISA path to Tests directory and set it as ${prop} corresponding to project's root
        entry.setSpec(convertPathToPropertyString(getTestsPath(project), project.getAbsoluteProjectPath()));
        si.addSuiteEntry(entry);
    }

    static void addDefaultStagingDocToProject(Project project) {
        File dir = new File(getStagingDocsPath(project));
        String name = DEF_STAGING_DOC_BASENAME + STAGING_DOC_FILE_EXTENSION;
        File target = new File(dir, name);
        if (!target.isFile()) {
            copy("com.obvelor.lisa.files." + name, target);
        }

        // A second staging doc, Run1User1CyclePF.stg, is installed next to the default one under
        // the same rule.
        name = "Run1User1CyclePF" + STAGING_DOC_FILE_EXTENSION;

        target = new File(dir, name);
        if (!target.isFile()) {
            copy("com.obvelor.lisa.files." + name, target);
        }
    }

    static void addDefaultAuditDocToProject(Project project) {
        File dir = new File(getAuditDocsPath(project));
        String name = DEF_AUDIT_DOC_BASENAME + AUDIT_DOC_FILE_EXTENSION;
        File target = new File(dir, name);
        if (!target.isFile()) {
            copy("com.obvelor.lisa.files." + name, target);
        }
    }

    /**
     * Failures are only logged at debug level and reported through the false return value.
     */
    static boolean copy(String source, File target) {
        try {
            InputStream in = StreamHelp.fileOpener(source);
            OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
            StreamHelp.copy(in, out);
            return true;
        } catch (IOException e) {
            log.debug("Couldn't copy the " + source + " file " + target, e);
        }
        return false;
    }

    static boolean copy(File source, File target) {
        try {
            StreamHelp.copy(source, target);
            return true;
        } catch (IOException e) {
            log.debug("Couldn't copy the " + source + " file " + target, e);
        }
        return false;
    }

    /**
     * Copies recursively and merges into directories that already exist under toDir. A null
     * argument does nothing, and a directory that cannot be created is skipped with a debug log.
     */
    public static void copyFiles(File[] files, File toDir) {
        if (files == null || toDir == null) {
            return;
        }

        for (File file : files) {
            if (file.isFile()) {
                copy(file, new File(toDir, file.getName()));
            }
            if (file.isDirectory()) {
                File dir = new File(toDir, file.getName());
                if (dir.isDirectory() || dir.mkdir()) {
                    copyFiles(file.listFiles(), dir);
                } else {
                    log.debug("Count not create the " + dir + " directory.");
                }

            }
        }
    }

    /**
     * @param project
     *            the target project
     * @param name
     *            the string name
     * @return the config
     */
    public static File addNewConfigToProject(Project project, String name) {
        // create the new Config file
        File configFile = new File(getConfigsPath(project), name + (name.endsWith(CONFIG_FILE_EXTENSION) ? "" : CONFIG_FILE_EXTENSION));
        addConfigFileToProject(configFile);
        return configFile;
    }

    public static boolean defaultProjectExists() {
        File file = new File(LISA_EXAMPLES_DIR);

        // A default project is an examples folder that contains lisa.project. The installed
        // location is tried before the development one.
        boolean exists = file.exists() && file.isDirectory() && new File(file, DOT_PROJECT_FILE).exists();

        if (!exists) {
            file = new File(LISA_EXAMPLES_DIR_DEV);
            exists = file.exists() && file.isDirectory() && new File(file, DOT_PROJECT_FILE).exists();
        }

        return exists;
    }

    /**
     * @param hardopen
     *            if true the project is loaded through {@link #loadProject(File)},
     *            which migrates it when needed
     * @return the default tester project
     */
    public static Project getDefaultProject(boolean hardopen) {
        File file = new File(LISA_EXAMPLES_DIR);
        if (file.isDirectory() && new File(LISA_EXAMPLES_DIR, DOT_PROJECT_FILE).exists()) {
            // hardopen routes through loadProject, which migrates old versions. The plain path
            // loads the project as stored.
            return hardopen ? loadProject(file) : Project.loadProject(file);
        }
        // developer's build
        file = new File(LISA_EXAMPLES_DIR_DEV);
        if (file.isDirectory() && new File(file, DOT_PROJECT_FILE).exists()) {
            return hardopen ? loadProject(file) : Project.loadProject(file);
        }
        return null;
    }

    /**
     * Delete a project file. Also deletes the response file of a test or VS
     * model and the assets directory of a config.
     * 
     * @param file
     *            the target file
     * @param project
     *            the project
     * @return delete status
     */
    public static boolean deleteProjectFile(File file, Project project) {
        // The companion files are resolved before the delete because their validity checks call
        // isFile(), which is false once the file is gone. Moving this below the delete would leave
        // .rsp and .assets files behind.
        File responseFile = convertTestFileToResponseFile(project, file);
        File assetDir = convertConfigFileToAssetFile(project, file);
        boolean fileDeleted = file.delete();
        if (fileDeleted) {
            if (log.isDebugEnabled()) {
                log.debug("File " + file.getAbsolutePath() + " successfully deleted");
            }
        } else {
            log.error("Couldn't delete file: " + file.getAbsolutePath());
        }

        // Companion files are removed only when the main file was deleted, so a failed delete
        // leaves the set intact.
        if (fileDeleted && responseFile != null) {
            boolean responseFileDeleted = responseFile.delete();
            if (responseFileDeleted) {
                if (log.isDebugEnabled()) {
                    log.debug("File " + responseFile.getAbsolutePath() + " successfully deleted");
                }
            } else {
                log.error("Couldn't delete response file: " + responseFile.getAbsolutePath());
            }
        }
        if (fileDeleted && assetDir != null) {
            if (!StreamHelp.delete(new File[] { assetDir })) {
                log.error("Couldn't delete asset directory: " + assetDir.getAbsolutePath() + " for config " + file.getAbsolutePath());
            }
        }

        return fileDeleted;
    }

    /**
     * Constructs File object of the assets directory associated with the
     * selected config file. If the given file resides outside of the Configs
     * directory, the method will immediately return null. Otherwise, the file
     * name of the returned directory will replace the .config file extension
     * with .assets.
     * 
     * @param project
     *            the target project
     * @param file
     *            the selected config File
     * @return the file object
     */
    public static File convertConfigFileToAssetFile(Project project, File file) {
        if (isValidProjectConfigFile(file, project)) {
            // Only files passing isValidProjectConfigFile get a companion directory. For example,
            // "Configs/dev.config" maps to "Configs/dev.assets", and anything else returns null.
            return new File(file.getParentFile(), getFileNameNoExtension(file) + ASSETS_DIR_EXTENSION);
        }

        return null;
    }

    /**
     * Constructs File object of the response file associated with the selected
     * test or VS simulation model file. If the given file is not a test or VS
     * model file inside the project directory, the method will immediately
     * return null.
     * 
     * @param project
     *            the target project
     * @param file
     *            the test or VS simulation model file
     * @return the file object
     */
    public static File convertTestFileToResponseFile(Project project, File file) {
        if (isValidProjectTestFile(file, project) || isValidProjectVSMFile(file, project)) {
            // Tests and VS models share the response-file rule. For example, "Tests/login.tst"
            // maps to "Tests/login.rsp".
            return new File(file.getParentFile(), getFileNameNoExtension(file) + RESPONSE_FILE_EXTENSION);
        }

        return null;
    }

    /**
     * Rename project to the newName.
     * 
     * @param project
     *            the target project
     * @param newName
     *            the new name
     */
    public static void renameProject(Project project, String newName) {
        try {
            File newProjectDir = new File(project.getProjectDir().getParentFile(), newName);
            // The project folder is renamed first. The config location and project dir are updated
            // only after renameTo succeeds.
            boolean renamed = project.getProjectDir().renameTo(newProjectDir);
            if (renamed) {
                // This must run before setProjectDir, because it reads the old directory from the
                // project to build the replacement.
                checkAndSetConfig(project, newProjectDir);
                project.setProjectDir(newProjectDir);
                project.saveProject();

            } else {
                throw new RuntimeException(ModuleCore.resources.get("autogen.repo.ProjectManager.str.28"));
            }
        } catch (Exception e) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.repo.ProjectManager.str.28"), e);
        }
    }

    private static void checkAndSetConfig(Project project, File newDir) {
        Configuration conf = project.getActiveConfig();
        if (conf != null) {
            File oldDir = project.getProjectDir();
            String confLocation = conf.getLocation();
            // Only plain paths under the old folder are rewritten. Locations holding a "{{...}}"
            // property already resolve relative to the project and are left as they are.
            if (!containsLisaProperty(confLocation) && confLocation.startsWith(oldDir.getPath())) {
                confLocation = confLocation.replace(oldDir.getPath(), newDir.getPath());
                conf.setLocation(confLocation);
                project.setActiveConfig(conf);
            }
        }
    }

    /**
     * @param str
     *            check this
     * @return true if the current string contains a LISA property
     */
    private static boolean containsLisaProperty(String str) {
        int indexOfOpenBraces = 0;

        // This is true when "{{" appears with a "}}" somewhere after it. For example,
        // "{{LISA_HOME}}x" is true and "}}a{{" is false.
        if ((indexOfOpenBraces = str.indexOf("{{")) != -1 && str.substring(indexOfOpenBraces).indexOf("}}") != -1) {
            return true;
        }

        return false;
    }

    /**
     * Renames project file to the newName. If the renaming is not supported by
     * the underlying file system, then the method tries to copy the file to the
     * target and delete source.
     * 
     * @param file
     *            the target file
     * @param newName
     *            the new name
     */
    public static void renameProjectFile(File file, String newName) {
        if (file == null) {
            return;
        }

        // The original extension is kept, so newName must not include it. For example, "a.tst"
        // renamed to "b" becomes "b.tst".
        String extension = getFileExtension(file);
        String newFileName = newName + extension;
        File newFile = new File(file.getParentFile(), newFileName);

        // Renaming to the same path is a no-op, so the internal XML is not rewritten either.
        if (newFile.getAbsolutePath().equals(file.getAbsolutePath())) {
            return;
        }

        if (file.renameTo(newFile)) {
            checkForDependentXMLRename(newFile, extension);
        } else {
            // If renameTo fails, as it can across file systems, the file is copied and the source
            // removed. Only when both steps succeed is the XML name updated; otherwise the method
            // throws.
            if (copyFile(file, newFile) && file.delete()) {
                checkForDependentXMLRename(newFile, extension);
            } else {
                throw new RuntimeException(ModuleCore.resources.get("autogen.repo.ProjectManager.str.29"));
            }
        }
    }

    /**
     * Make sure that the XML doc resets its id and uid fields.
     * 
     * @param doc
     *            the dom document
     * @throws IOException
     *             misc parse exception
     * @throws SAXException
     *             misc parse exception
     */
    public static void fixupXMLUid(org.w3c.dom.Document doc) throws IOException, SAXException {
        Element domElement = doc.getDocumentElement();
        NodeList idList = domElement.getElementsByTagName(TESTCASE_XML_ELEMENT_ID);

        // Only the first "id" element gets a fresh hex GUID, and its first child is expected to be
        // the text node holding the value.
        if (idList != null && idList.getLength() > 0) {
            Element idElement = (Element) idList.item(0);
            idElement.getChildNodes().item(0).setNodeValue(GUID.newGUIDHex());
        }

        // Change the UID's in the doc
        NodeList nodeList = domElement.getElementsByTagName("Node"); // for
                                                                     // TestCases
        if (nodeList != null) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    Node uidAttribute = element.getAttributeNode(TESTCASE_XML_ELEMENT_UID);
                    if (uidAttribute != null) {
                        uidAttribute.setNodeValue(GUID.newGUID());
                    } else { // does not have a uid - create one
                        Attr newUidAttr = doc.createAttribute(TESTCASE_XML_ELEMENT_UID);
                        newUidAttr.setNodeValue(GUID.newGUID());
                        element.setAttributeNode(newUidAttr);
                    }
                }
            }
        }
    }

    /**
     * Updates the internal name (e.g. a 'name=' entry) of a renamed file to
     * match its new file name.
     * 
     * @param file
     *            the renamed file
     * @param extension
     *            the file extension
     */
    public static void checkForDependentXMLRename(File file, String extension) {
        checkForDependentXMLRename(file, extension, false);
    }

    /**
     * Updates the internal references of a renamed file including: <br>
     * internal name (e.g. a 'name=' entries) <br>
     * guid (if fixUid is set)
     * 
     * @param file
     *            the renamed file
     * @param extension
     *            the file extension
     * @param fixUid
     *            set this true if the xml also has a GUID (e.g. TestCase)
     */
    public static void checkForDependentXMLRename(File file, String extension, boolean fixUid) {
        // Only the document types in NEEDS_INTERNAL_RENAME are touched. Missing files and other
        // extensions return without reading anything.
        if (NEEDS_INTERNAL_RENAME.contains(extension) && file.exists()) {
            String fileName = file.getName();
            // The new internal name is the file name up to its last dot. For example,
            // "Login.v2.tst" gives "Login.v2".
            String newDocName = fileName.substring(0, fileName.lastIndexOf('.'));

            List<String> nodeNames = new ArrayList<String>();
            List<String> attrNames = new ArrayList<String>();

            if (extension.equals(MARI_FILE_EXTENSION)) {
                nodeNames.add("name");
            } else if (extension.equals(TEST_FILE_EXTENSION)) {
                attrNames.add("name");
            } else if (extension.equals(RESPONSE_FILE_EXTENSION)) {
                attrNames.add("name");
            } else if (extension.equals(VSM_FILE_EXTENSION)) {
                attrNames.add("name");
            } else if (extension.equals(VSI_FILE_EXTENSION)) {
                attrNames.add("name");
                attrNames.add("serviceInfo");
            } else if (extension.equals(SUITE_FILE_EXTENSION)) {
                nodeNames.add("Name");
            } else if (extension.equals(STAGING_DOC_FILE_EXTENSION)) {
                attrNames.add("name");
            } else if (extension.equals(AUDIT_DOC_FILE_EXTENSION)) {
                nodeNames.add("Name");
            }

            try {
                org.w3c.dom.Document doc = XMLUtils.openXMLDoc(file.getAbsolutePath(), false);
                Element domElement = doc.getDocumentElement();

                // Only the first attribute present on the root element is set. For .vsi, "name"
                // wins over "serviceInfo", which is used only when "name" is absent.
                for (String attrName : attrNames) {
                    Node nameAttribute = domElement.getAttributeNode(attrName);
                    if (nameAttribute != null) {
                        nameAttribute.setNodeValue(newDocName);
                        break;
                    }
                }
                for (String nodeName : nodeNames) {
                    // The first element with this tag anywhere under the root gets the new text,
                    // even if it is nested.
                    Node node = domElement.getElementsByTagName(nodeName).item(0);
                    if (node != null) {
                        node.setTextContent(newDocName);
                        break;
                    }
                }

                if (fixUid) {
                    fixupXMLUid(doc);
                }

                // The whole file is rewritten from the edited DOM.
                StreamHelp.writeFileOfString(file.getAbsolutePath(), XMLUtils.toXML(domElement, false));
            } catch (Exception e) {
                // Failures are never thrown. They are shown as a dialog in the GUI and logged
                // otherwise, so a caller cannot tell whether the internal name was updated.
                String message = ModuleLegacy.resources.get("project.file.rename.document.error", fileName, newDocName);
                if (LicenseHelper.isGUI()) {
                    LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("project.file.rename.prompt.title"), message, e);
                } else {
                    log.error(message, e);
                }
            }
        }
    }

    /**
     * @param fromFile
     *            source
     * @param toFile
     *            target
     * @return true if the copy was successful
     */
    public static boolean copyFile(File fromFile, File toFile) {
        try {
            FileInputStream in = new FileInputStream(fromFile);
            FileOutputStream out = new FileOutputStream(toFile);

            BufferedInputStream inBuffer = new BufferedInputStream(in);
            BufferedOutputStream outBuffer = new BufferedOutputStream(out);

            int theByte;
            while ((theByte = inBuffer.read()) > -1) {
                outBuffer.write(theByte);
            }

            outBuffer.close();
            inBuffer.close();

            // Close the streams.
            out.close();
            in.close();

            // Test if the files have the same length, i.e. the copy process was successful.
            if (fromFile.length() == toFile.length())
                return true;

            // If not delete the destination file.
            if (toFile.delete())
                return false;

            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @param file
     *            source
     * @return extension including the period like ".tst"
     */
    public static String getFileExtension(File file) {
        // This is the text from the last dot onward. "a.b.tst" gives ".tst", and a name with no
        // dot gives "".
        if (file != null && file.getName() != null && file.getName().lastIndexOf('.') != -1) {
            return file.getName().substring(file.getName().lastIndexOf('.'), file.getName().length());
        } else {
            return "";
        }
    }

    /**
     * @param file
     *            source
     * @return string name but does not include the extension
     */
    public static String getFileNameNoExtension(File file) {
        // This is the name before the last dot. A name with no dot is returned whole, and null
        // gives "".
        if (file == null || file.getName() == null) {
            return "";
        } else if (file.getName().lastIndexOf('.') == -1) {
            return file.getName();
        } else {
            return file.getName().substring(0, file.getName().lastIndexOf('.'));
        }
    }

    /**
     * @param file
     *            File object to test
     * @return file or a parent file
     */
    public static File isAProject(File file) {
        if (file == null || !file.exists()) {
            return null;
        }

        // Accepts either the lisa.project file itself, which yields its folder, or a folder that
        // contains one. Missing paths yield null.
        if (file.isFile() && file.getName().equals(DOT_PROJECT_FILE)) {
            return file.getParentFile();
        } else if (file.isDirectory() && new File(file, DOT_PROJECT_FILE).exists()) {
            return file;
        } else {
            return null;
        }
    }

    /**
     * @param file
     *            File object
     * @param project
     *            the target project
     * @return true if the path is one of the standard directories
     */
    public static boolean isStandardProjectDirectory(File file, Project project) {
        String path = file.getPath();
        File projectDir = project.getProjectDir();
        ProjectManager pm = ProjectManager.getInstance();

        // This is an exact path match only. Subfolders of a standard directory are not standard
        // directories, unlike isStandardProjectDirectoryType, which also matches descendants.
        return file.isDirectory() && (path.equals(new File(projectDir, MARI_DIR).getPath()) || path.equals(new File(projectDir, TEST_DIR).getPath()) || path.equals(new File(projectDir, MONITORS_DIR).getPath()) || path.equals(new File(projectDir, SETUP_DIR).getPath()) || path.equals(new File(projectDir, pm.getVSModelDir()).getPath()) || path.equals(new File(projectDir, pm.getVSImageDir()).getPath()) || path.equals(new File(projectDir, pm.getVSVRSDir()).getPath()) || path.equals(new File(projectDir, pm.getVSSuitesDir()).getPath()) || path.equals(new File(projectDir, pm.getStagingDocDir()).getPath()) || path.equals(new File(projectDir, pm.getSuiteDir()).getPath()) || path.equals(new File(projectDir, pm.getSubprocessesDir()).getPath()) || path.equals(new File(projectDir, CONFIGURATION_DIR).getPath()) || path.equals(new File(projectDir, pm.getAuditDocDir()).getPath()) || path.equals(new File(projectDir, DATA_DIR).getPath()));
    }

    /**
     * @param file
     *            File object
     * @param project
     *            the target project
     * @return the name of the standard project directory type of a File. Note
     *         that the lisa.project file will not return a type (i.e. null).
     */
    public static String isStandardProjectDirectoryType(File file, Project project) {
        return isStandardProjectDirectoryType(file, project.getProjectDir());
    }

    /**
     * @param file
     *            File object
     * @param projectRoot
     *            the target projectRoot directory
     * @return the name of the standard project directory type of a File. Note
     *         that the lisa.project file will not return a type (i.e. null).
     */
    public static String isStandardProjectDirectoryType(File file, File projectRoot) {
        if (!file.isDirectory()) {
            return null;
        }

        ProjectManager pm = ProjectManager.getInstance();

        // note the order here matter as the resources directories can have dirs with the same names
        if (hasDirInPath(file, new File(projectRoot, SETUP_DIR))) {
            return SETUP_DIR;
        } else if (hasDirInPath(file, new File(projectRoot, MONITORS_DIR))) {
            return MONITORS_DIR;
        } else if (hasDirInPath(file, new File(projectRoot, MARI_DIR))) {
            return MARI_DIR;
        } else if (hasDirInPath(file, new File(projectRoot, pm.getAuditDocDir()))) {
            return pm.getAuditDocDir();
        } else if (hasDirInPath(file, new File(projectRoot, pm.getSubprocessesDir()))) {
            return pm.getSubprocessesDir();
        } else if (hasDirInPath(file, new File(projectRoot, pm.getStagingDocDir()))) {
            return pm.getStagingDocDir();
        } else if (hasDirInPath(file, new File(projectRoot, pm.getSuiteDir()))) {
            return pm.getSuiteDir();
        } else if (hasDirInPath(file, new File(projectRoot, TEST_DIR))) {
            return TEST_DIR;
        } else if (hasDirInPath(file, new File(projectRoot, CONFIGURATION_DIR))) {
            return CONFIGURATION_DIR;
        } else if (hasDirInPath(file, new File(projectRoot, pm.getVSImageDir()))) {
            return pm.getVSImageDir();
        } else if (hasDirInPath(file, new File(projectRoot, pm.getVSModelDir()))) {
            return pm.getVSModelDir();
        } else if (hasDirInPath(file, new File(projectRoot, pm.getVSVRSDir()))) {
            return pm.getVSVRSDir();
        } else if (hasDirInPath(file, new File(projectRoot, pm.getVSSuitesDir()))) {
            return pm.getVSSuitesDir();
        } else if (hasDirInPath(file, new File(projectRoot, DATA_DIR))) {
            return DATA_DIR;
        } else {
            return null;
        }
    }

    /**
     * @param file
     *            the target file
     * @param projectRoot
     *            target project root
     * @return true if the file is valid in the project root directory
     */
    public static boolean isValidProjectFile(File file, File projectRoot) {
        return isValidProjectMARIFile(file, projectRoot) || isValidProjectTestFile(file, projectRoot) || isValidProjectConfigFile(file, projectRoot) || isValidProjectVSMFile(file, projectRoot) || isValidProjectVSIFile(file, projectRoot) || isValidProjectSuiteFile(file, projectRoot) || isValidProjectStagingDocFile(file, projectRoot) || isValidProjectAuditDocFile(file, projectRoot) || isValidProjectVRSFile(file, projectRoot);
    }

    /**
     * Used to determine if a directory is part of a path to another file
     * directory
     * 
     * @param file
     *            the target file
     * @param dirToCheck
     *            the target directory
     * @return true if the dirToCheck is part of the passed file's path
     */
    public static boolean hasDirInPath(File file, File dirToCheck) {
        // Walks up the parents of file and compares path strings exactly, without normalising
        // them. "/p/Tests/x/a.tst" against "/p/Tests" is true. A file equal to dirToCheck also
        // counts, and null yields false.
        return (file != null && (file.getPath().equals(dirToCheck.getPath()) || hasDirInPath(file.getParentFile(), dirToCheck)));
    }

    /**
     * @param configFilePath
     *            the string path
     * @param project
     *            the target project
     * @return true if the configFile is the project's default project.config
     */
    public static boolean isDefaultProjectConfig(String configFilePath, Project project) {
        return (configFilePath == null) ? false : isDefaultProjectConfig(new File(configFilePath), project);
    }

    /**
     * @param configFile
     *            the File object
     * @param project
     *            the target project
     * @return true if the configFile is the project's default project.config
     */
    public static boolean isDefaultProjectConfig(File configFile, Project project) {
        // The path is compared as a string with getConfigsPath output, so the separators and
        // relative or absolute form must match exactly. The file must also exist.
        return (configFile == null) ? false : configFile.exists() && configFile.isFile() && configFile.getPath().equals(getConfigsPath(project) + File.separator + DEFAULT_CONFIG_FILE);
    }

    /**
     * @param file
     *            the target file
     * @param project
     *            the target project
     * @return true if the file is a valid .mari file in the project
     */
    public static boolean isValidProjectMARIFile(String file, Project project) {
        // Path.startsWith compares whole name elements, so "/w/p2/a.mari" is not under "/w/p". The
        // file need not exist, unlike the File overloads.
        Path pathOfFile = Paths.get(file);
        Path pathOfProj = Paths.get(project.getProjectDir().getPath());
        return pathOfFile.startsWith(pathOfProj) && file.endsWith(MARI_FILE_EXTENSION);
    }

    /**
     * @param file
     *            the target file
     * @param project
     *            the target project
     * @return true if the file is a valid original .mar file in the project
     */
    public static boolean isValidProjectMARFile(String file, Project project) {
        Path pathOfFile = Paths.get(file);
        Path pathOfProj = Paths.get(project.getProjectDir().getPath());
        return pathOfFile.startsWith(pathOfProj) && file.endsWith(MAR_FILE_EXTENSION);
    }

    /**
     * @param file
     *            the target file
     * @param project
     *            the target project
     * @return true if the file is a valid .tst file in the project
     */
    public static boolean isValidProjectTestFile(String file, Project project) {
        Path pathOfFile = Paths.get(file);
        Path pathOfProj = Paths.get(project.getProjectDir().getPath());
        return pathOfFile.startsWith(pathOfProj) && file.endsWith(TEST_FILE_EXTENSION);
    }

    /**
     * @param file
     *            the target file
     * @param project
     *            the target project
     * @return true if the file is a valid .vsm file in the project
     */
    public static boolean isValidProjectVSMFile(String file, Project project) {
        Path pathOfFile = Paths.get(file);
        Path pathOfProj = Paths.get(project.getProjectDir().getPath());
        return pathOfFile.startsWith(pathOfProj) && file.endsWith(VSM_FILE_EXTENSION);
    }

    /**
     * @param file
     *            the target file
     * @param project
     *            the target project
     * @return true if the file is a valid .vsi file in the project
     */
    public static boolean isValidProjectVSIFile(String file, Project project) {
        Path pathOfFile = Paths.get(file);
        Path pathOfProj = Paths.get(project.getProjectDir().getPath());
        return pathOfFile.startsWith(pathOfProj) && file.endsWith(VSI_FILE_EXTENSION);
    }

    /**
     * @param file
     *            the target file
     * @param project
     *            the target project
     * @return true if the file is a valid .vrs file in the project
     */
    public static boolean isValidProjectVRSFile(String file, Project project) {
        Path pathOfFile = Paths.get(file);
        Path pathOfProj = Paths.get(project.getProjectDir().getPath());
        return pathOfFile.startsWith(pathOfProj) && file.endsWith(VRS_FILE_EXTENSION);
    }

    /**
     * @param file
     *            the target file
     * @param project
     *            the target project
     * @return true if the file is a valid .config file in the project
     */
    public static boolean isValidProjectConfigFile(File file, Project project) {
        return isValidProjectConfigFile(file, project.getProjectDir());
    }

    /**
     * @param file
     *            the target file
     * @param projectRoot
     *            the target projectRoot
     * @return true if the file is a valid .config file in the project
     */
    public static boolean isValidProjectConfigFile(File file, File projectRoot) {
        // Config files count only inside Configs, while the other types are accepted anywhere
        // under the project root.
        return isValidProjectFile(file, new File(projectRoot, CONFIGURATION_DIR), CONFIG_FILE_EXTENSION);
    }

    /**
     * @param file
     *            the target file
     * @param project
     *            the target project
     * @return true if the file is a valid .mari file in the project
     */
    public static boolean isValidProjectMARIFile(File file, Project project) {
        return isValidProjectMARIFile(file, project.getProjectDir());
    }

    /**
     * @param file
     *            the target file
     * @param projectRoot
     *            the target projectRoot
     * @return true if the file is a valid .mari file in the project
     */
    public static boolean isValidProjectMARIFile(File file, File projectRoot) {
        return isValidProjectFile(file, projectRoot, MARI_FILE_EXTENSION);
    }

    /**
     * @param file
     *            the target file
     * @param projectRoot
     *            the target projectRoot
     * @return true if the file is a valid original MAR file in the project
     */
    public static boolean isValidProjectMARFile(File file, File projectRoot) {
        return isValidProjectFile(file, projectRoot, MAR_FILE_EXTENSION);
    }

    /**
     * @param file
     *            the target file
     * @param project
     *            the target project
     * @return true if the file is a valid .tst file in the project
     */
    public static boolean isValidProjectTestFile(File file, Project project) {
        return isValidProjectTestFile(file, project.getProjectDir());
    }

    /**
     * @param file
     *            the target file
     * @param projectRoot
     *            the target projectRoot
     * @return true if the file is a valid .tst file in the project
     */
    public static boolean isValidProjectTestFile(File file, File projectRoot) {
        return isValidProjectFile(file, projectRoot, TEST_FILE_EXTENSION);
    }

    /**
     * @param file
     *            the target file
     * @param project
     *            the target project
     * @return true if the file is a valid .vsm file in the project
     */
    public static boolean isValidProjectVSMFile(File file, Project project) {
        return isValidProjectVSMFile(file, project.getProjectDir());
    }

    /**
     * @param file
     *            the target file
     * @param projectRoot
     *            the target projectRoot
     * @return true if the file is a valid .vsm file in the project
     */
    public static boolean isValidProjectVSMFile(File file, File projectRoot) {
        return isValidProjectFile(file, projectRoot, VSM_FILE_EXTENSION);
    }

    /**
     * @param file
     *            the target file
     * @param project
     *            the target project
     * @return true if the file is a valid .vsi file in the project
     */
    public static boolean isValidProjectVSIFile(File file, Project project) {
        return isValidProjectVSIFile(file, project.getProjectDir());
    }

    /**
     * @param file
     *            the target file
     * @param projectRoot
     *            the target projectRoot
     * @return true if the file is a valid .vsi file in the project
     */
    public static boolean isValidProjectVSIFile(File file, File projectRoot) {
        return isValidProjectFile(file, projectRoot, VSI_FILE_EXTENSION);
    }

    /**
     * @param file
     *            the target file
     * @param project
     *            the target project
     * @return true if the file is a valid .vrs file in the project
     */
    public static boolean isValidProjectVRSFile(File file, Project project) {
        return isValidProjectVRSFile(file, project.getProjectDir());
    }

    /**
     * @param file
     *            the target file
     * @param projectRoot
     *            the target projectRoot
     * @return true if the file is a valid .vrs file in the project
     */
    public static boolean isValidProjectVRSFile(File file, File projectRoot) {
        return isValidProjectFile(file, projectRoot, VRS_FILE_EXTENSION);
    }

    /**
     * @param file
     *            the target file
     * @param project
     *            the target project
     * @return true if the file is a valid .ste file in the project
     */
    public static boolean isValidProjectSuiteFile(File file, Project project) {
        return isValidProjectSuiteFile(file, project.getProjectDir());
    }

    /**
     * @param file
     *            the target file
     * @param projectRoot
     *            the target projectRoot
     * @return true if the file is a valid .ste file in the project
     */
    public static boolean isValidProjectSuiteFile(File file, File projectRoot) {
        return isValidProjectFile(file, projectRoot, SUITE_FILE_EXTENSION);
    }

    /**
     * @param file
     *            the target file
     * @param project
     *            the target project
     * @return true if the file is a valid .stg file in the project
     */
    public static boolean isValidProjectStagingDocFile(File file, Project project) {
        return isValidProjectStagingDocFile(file, project.getProjectDir());
    }

    /**
     * @param file
     *            the target file
     * @param projectRoot
     *            the target projectRoot
     * @return true if the file is a valid .stg file in the project
     */
    public static boolean isValidProjectStagingDocFile(File file, File projectRoot) {
        return isValidProjectFile(file, projectRoot, STAGING_DOC_FILE_EXTENSION);
    }

    /**
     * @param file
     *            the target file
     * @param project
     *            the target project
     * @return true if the file is a valid .aud file in the project
     */
    public static boolean isValidProjectAuditDocFile(File file, Project project) {
        return isValidProjectAuditDocFile(file, project.getProjectDir());
    }

    /**
     * @param file
     *            the target file
     * @param projectRoot
     *            the target projectRoot
     * @return true if the file is a valid .aud file in the project
     */
    public static boolean isValidProjectAuditDocFile(File file, File projectRoot) {
        return isValidProjectFile(file, projectRoot, AUDIT_DOC_FILE_EXTENSION);
    }

    /**
     * @param file
     *            the target file
     * @param pathToCheck
     *            the path to check
     * @return true if the file is a valid data file in the project
     */
    public static boolean isValidDataFile(File file, File pathToCheck) {
        return hasDirInPath(file, pathToCheck);
    }

    /**
     * @param file
     *            the target file
     * @param pathToCheck
     *            the path to check
     * @param extension
     *            the file extension
     * @return true if the file is a file with the given extension under the path
     */
    private static boolean isValidProjectFile(File file, File pathToCheck, String extension) {
        // The file must exist as a regular file. Directories named with the extension, and missing
        // paths, are rejected.
        return file.isFile() && hasDirInPath(file, pathToCheck) && file.getName().endsWith(extension);
    }

    /**
     * @param project
     *            target project
     * @return the full path to the Tests directory in a project
     */
    public static String getTestsPath(Project project) {
        // A null project or project dir yields null, and callers that build a File from the result
        // then receive a null path.
        return (project == null || project.getProjectDir() == null) ? null : project.getProjectDir().getPath() + File.separator + TEST_DIR;
    }

    /**
     * @param project
     *            target project
     * @return the full path to the Models directory in a project
     */
    public static String getVSModelsPath(Project project) {
        return (project == null || project.getProjectDir() == null) ? null : new File(project.getProjectDir().getPath(), getInstance().getVSModelDir()).getPath();
    }

    /**
     * @param project
     *            target project
     * @return the full path to the Models\Images directory in a project
     */
    public static String getVSImagesPath(Project project) {
        return (project == null || project.getProjectDir() == null) ? null : new File(project.getProjectDir().getPath(), getInstance().getVSImageDir()).getPath();
    }

    /**
     * @param project
     *            target project
     * @return the full path to the Models\VRScenarios directory in a project
     */
    public static String getVSScenariosPath(Project project) {
        return (project == null || project.getProjectDir() == null) ? null : new File(project.getProjectDir().getPath(), getInstance().getVSVRSDir()).getPath();
    }

    /**
     * @param project
     *            target project
     * @return the full path to the Models\VSSuites directory in a project
     */
    public static String getVSSuitesPath(Project project) {
        return (project == null || project.getProjectDir() == null) ? null : new File(project.getProjectDir().getPath(), getInstance().getVSSuitesDir()).getPath();
    }

    /**
     * @param project
     *            target project
     * @return the full path to the Suites directory in a project
     */
    public static String getSuitesPath(Project project) {
        return (project == null || project.getProjectDir() == null) ? null : new File(project.getProjectDir().getPath(), getInstance().getSuiteDir()).getPath();
    }

    /**
     * @param project
     *            target project
     * @return the full path to the StagingDocs directory in a project
     */
    public static String getStagingDocsPath(Project project) {
        return (project == null || project.getProjectDir() == null) ? null : new File(project.getProjectDir().getPath(), getInstance().getStagingDocDir()).getPath();
    }

    /**
     * @param project
     *            target project
     * @return the full path to the AuditDocs directory in a project
     */
    public static String getAuditDocsPath(Project project) {
        return (project == null || project.getProjectDir() == null) ? null : new File(project.getProjectDir().getPath(), getInstance().getAuditDocDir()).getPath();
    }

    /**
     * @param project
     *            target project
     * @return the full path to the Configs directory in a project
     */
    public static String getConfigsPath(Project project) {
        return (project == null || project.getProjectDir() == null) ? null : project.getProjectDir().getPath() + File.separator + CONFIGURATION_DIR;
    }

    /**
     * @param project
     *            target project
     * @return the full path to the .settings directory in a project
     */
    public static String getSettingsPath(Project project) {
        return (project == null || project.getProjectDir() == null) ? null : project.getProjectDir().getPath() + File.separator + SETTINGS_DIR;
    }

    /**
     * @param project
     *            target project
     * @return the full path to the lisa.project file in a project
     */
    public static String getDotProjectPath(Project project) {
        return (project == null || project.getProjectDir() == null) ? null : project.getProjectDir().getPath() + File.separator + DOT_PROJECT_FILE;
    }

    /**
     * @param project
     *            target project
     * @return a String Array of all of the MARInfo file paths
     */
    public static String[] getAllMARInfos(Project project) {
        return findFiles(project, MARI_FILE_EXTENSION, true);
    }

    /**
     * @param project
     *            target project
     * @return a String Array of all of the Test file paths
     */
    public static String[] getAllTests(Project project) {
        return findFiles(project, TEST_FILE_EXTENSION, true);
    }

    /**
     * @param project
     *            target project
     * @return a String Array of all of the VS Model file paths
     */
    public static String[] getAllVSModels(Project project) {
        return findFiles(project, VSM_FILE_EXTENSION, true);
    }

    /**
     * @param project
     *            target project
     * @return a String Array of all of the VS Image file paths
     */
    public static String[] getAllVSImages(Project project) {
        return findFiles(project, VSI_FILE_EXTENSION, true);
    }

    /**
     * @param project
     *            target project
     * @return a String Array of all of the VS Session file paths
     */
    public static String[] getAllVSSessions(Project project) {
        return findFiles(project, VRS_FILE_EXTENSION, true);
    }

    /**
     * @param project
     *            target project
     * @return a String Array of all of the Suite file paths
     */
    public static String[] getAllSuites(Project project) {
        return findFiles(project, SUITE_FILE_EXTENSION, true);
    }

    /**
     * @param project
     *            target project
     * @return a String Array of all of the AuditDocs file paths
     */
    public static String[] getAllAuditDocs(Project project) {
        return findFiles(project, AUDIT_DOC_FILE_EXTENSION, true);
    }

    /**
     * @param project
     *            target project
     * @return a String Array of all of the StagingDocs file paths
     */
    public static String[] getAllStagingDocs(Project project) {
        return findFiles(project, STAGING_DOC_FILE_EXTENSION, true);
    }

    /**
     * @param project
     *            target project
     * @return a String Array of all of the Configs file paths
     */
    public static String[] getAllConfigs(Project project) {
        return findFiles(project.getAbsoluteProjectPath(), CONFIGURATION_DIR, CONFIG_FILE_EXTENSION, buildProjDir(project, DATA_DIR));
    }

    /**
     * @param projectRoot
     *            project directory path
     * @return a String Array of all of the Configs file paths
     */
    public static String[] getAllConfigs(String projectRoot) {
        return findFiles(projectRoot, CONFIGURATION_DIR, CONFIG_FILE_EXTENSION, buildProjDir(projectRoot, DATA_DIR));
    }

    private static String[] findFiles(String projectRoot, String dirType, String ext, String dataDir) {
        return findFiles(Paths.get(projectRoot, dirType), ext, dataDir);
    }

    /**
     * @param project
     *            target project
     * @param ext
     *            file extension to include
     * @return a String Array of all of the files with the given extension in
     *         the project with data
     */
    public static String[] findFiles(Project project, String ext) {
        return findFiles(project.getProjectDir().toPath(), ext, false, buildProjDir(project, DATA_DIR));
    }

    /**
     * @param project
     *            target project
     * @param ext
     *            file extension
     * @param excludeData
     *            if true do not search the data directory
     * @return a String Array of all of the files with the given extension
     */
    public static String[] findFiles(Project project, String ext, boolean excludeData) {
        return findFiles(project.getProjectDir().toPath(), ext, excludeData, buildProjDir(project, DATA_DIR));
    }

    /**
     * @param dir
     *            start path
     * @param ext
     *            file extension
     * @param dataDir
     *            data directory to use
     * @return a String Array of all of the files with the given extension
     */
    public static String[] findFiles(Path dir, String ext, String dataDir) {
        return findFiles(dir, ext, false, dataDir);
    }

    /**
     * Recursively collects the files with the given extension below the
     * starting directory.
     * 
     * @param dir
     *            the starting directory
     * @param ext
     *            the file extension String to use
     * @param excludeData
     *            if true do not include the data dir
     * @param dataDir
     *            data directory to use
     * @return The array of files found
     */
    public static String[] findFiles(Path dir, String ext, boolean excludeData, final String dataDir) {
        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path entry) throws IOException {
                // Directories always pass so the walk can descend into them, except a directory
                // whose full path string equals dataDir when excludeData is set. Files pass on a
                // plain suffix match.
                return (Files.isDirectory(entry) && (!excludeData || !dataDir.equals(entry.toString()))) || (entry.toString().endsWith(ext));
            }
        };
        return addFilesFromParent(dir, filter);
    }

    /**
     * @param dir
     *            directory path
     * @param filter
     *            the directory filter for the stream
     * @return an array of strings representing the paths of interest
     */
    public static String[] addFilesFromParent(Path dir, DirectoryStream.Filter<Path> filter) {
        List<String> files = new ArrayList<String>();
        addFilesFromParent(files, dir, filter);
        return files.toArray(new String[files.size()]);
    }

    public static List<String> findFilePath(Project project, final Path filePath) {
        final List<String> foundPaths = new ArrayList<String>();
        Path projectPath = project.getProjectDir().toPath();
        try {
            Files.walkFileTree(projectPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // Records every directory, including the project root, in which the relative
                    // filePath resolves to something that exists.
                    if (Files.exists(dir.resolve(filePath))) {
                        foundPaths.add(dir.toString());
                    }
                    return super.preVisitDirectory(dir, attrs);
                }
            });
        } catch (IOException e) {
            log.debug(e.getMessage(), e);
        }

        return foundPaths;
    }

    /**
     * @param files
     *            current list of files
     * @param dir
     *            directory path
     * @param filter
     *            the directory filter for the stream
     */
    private static void addFilesFromParent(List<String> files, Path dir, DirectoryStream.Filter<Path> filter) {
        // An unreadable directory is logged and skipped, so the result can be a partial list
        // rather than an error.
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(dir, filter)) {
            for (Path file : paths) {
                if (Files.isDirectory(file)) {
                    addFilesFromParent(files, file, filter);
                } else {
                    files.add(file.toString());
                }
            }
        } catch (IOException e) {
            log.error("Unable to stream directory " + dir, e);
        }
    }

    /**
     * @param project
     *            target project
     * @return a String Array of all of the Directories in the project
     */
    public static String[] findDirectories(Project project) {
        List<String> directories = new ArrayList<String>();
        addDirectoriesFromParent(directories, project.getProjectDir().listFiles());
        return directories.toArray(new String[directories.size()]);
    }

    /**
     * @param dirs
     *            current list of directores
     * @param allFiles
     *            current list of all parent files
     */
    private static void addDirectoriesFromParent(List<String> dirs, File[] allFiles) {
        // listFiles returns null for unreadable folders, so those are skipped.
        if (allFiles == null) {
            return;
        }
        for (File file : allFiles) {
            if (file.isDirectory()) {
                dirs.add(file.getPath());
                addDirectoriesFromParent(dirs, file.listFiles());
            }
        }
    }

    /**
     * fills in the HashMap with name/path entries for each project
     * 
     * @param projectsNameFileMap
     *            target projects
     * @param root
     *            the root directory form which to collect the Map entries
     */
    public static void getAllProjectNameFileMap(HashMap<String, String> projectsNameFileMap, String root) {
        File rootDir;

        if (root == null) {
            log.info("Projects root is null");
            return;
        }

        if (projectsNameFileMap == null) {
            log.info("Projects name to path map is null");
            return;
        }

        rootDir = new File(root);

        if (!rootDir.exists() || !rootDir.isDirectory()) {
            log.info("The projects root " + rootDir + " is not a valid directory");
            return;
        }

        // The map is cleared only after the root has been validated. An invalid root leaves the
        // caller's previous entries in place.
        projectsNameFileMap.clear();

        File[] files = rootDir.listFiles(projectOrFolderFilter);

        if (files == null || files.length == 0) {
            log.info("There are no projects in the projects root directory");
            return;
        }

        ProjectManager.addProjectsFromArray(projectsNameFileMap, files);

        if (projectsNameFileMap.size() == 0) {
            log.info("No projects found");
        }
    }

    /**
     * @param projectsNameFileMap
     *            current list of projects
     * @param allFiles
     *            current list of all parent files
     */
    private static void addProjectsFromArray(HashMap<String, String> projectsNameFileMap, File[] allFiles) {
        if (allFiles == null || allFiles.length == 0) {
            return;
        }
        for (File file : allFiles) {
            try {
                if (file.isFile()) {
                    File project = file.getParentFile();
                    // The map is keyed by folder name, so two projects with the same name in
                    // different places keep only the one seen last.
                    projectsNameFileMap.put(project.getName(), ProjectManager.replaceBackSlashes(project.getAbsolutePath()));
                    log.debug("Added Project " + project.getName() + " , Path: " + project.getAbsolutePath());
                } else if (file.isDirectory()) {
                    // The recursion also descends into project folders, so nested projects are
                    // collected too.
                    addProjectsFromArray(projectsNameFileMap, file.listFiles(projectOrFolderFilter));
                }
            } catch (Exception exp) {
                log.debug("Exception while trying to add project name/path entry for " + file.getAbsolutePath(), exp);
            }
        }
    }

    /**
     * @param path
     *            current path
     * @return changes \ to / in the path
     */
    public static String replaceBackSlashes(String path) {
        if (path == null || path.length() == 0) {
            return path;
        }
        // Path separators become '/'. Null or empty input is returned as is.
        String escapedPath = StringUtils.replace(path, "\\", "/");
        return StringUtils.replace(escapedPath, "\\\\", "/");
    }

    /**
     * @param path
     *            full path
     * @return the name of the project from the path
     */
    public static String getProjectNameFromPath(String path) {
        // A backslash takes precedence over '/'. With no separator the result is null, and a
        // trailing separator gives "".
        int index = path.lastIndexOf("\\");

        if (index == -1) {
            index = path.lastIndexOf("/");
        }

        if (index > -1) {
            return path.substring(index + 1, path.length());
        }

        return null;
    }

    /**
     * @param projectRoot
     *            target project root
     * @param configFile
     *            the configuration file name
     * @return true id config file is the default project config file
     */
    public static boolean isDefaultProjectConfig(String projectRoot, String configFile) {
        File configDir = new File(projectRoot, CONFIGURATION_DIR);
        File file = new File(configFile);
        // An exact string comparison, so configFile must be spelled with the platform separator
        // and the same root as projectRoot.
        if (configDir.exists() && configDir.isDirectory() && file.exists() && file.isFile() && configFile.equals(configDir.getPath() + File.separator + DEFAULT_CONFIG_FILE)) {
            return true;
        }

        return false;
    }

    /**
     * @param filePath
     *            full path
     * @return a platform-neutral absolute path to the project's root file
     */
    public static String getProjectRoot(String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return null;
        }

        String projectRoot = null;
        File file = new File(filePath);
        // Relative paths return null.
        if (!file.isAbsolute() && !file.getPath().startsWith("/")) {
            return null;
        }
        File dotProject;
        // The search starts at the parent of filePath and climbs upward, so the nearest enclosing
        // project wins.
        while (file.getParentFile() != null) {
            dotProject = new File(file.getParentFile(), DOT_PROJECT_FILE);
            if (dotProject.exists()) {
                projectRoot = file.getParentFile().getAbsolutePath();
                break;
            }
            file = file.getParentFile();
        }
        if (projectRoot != null) {
            // This is converted only on a hit. When no ancestor holds lisa.project, the result is
            // null.
            projectRoot = FileHelper.getPlatformNeutralPath(projectRoot);
        }

        return projectRoot;
    }

    /**
     * Used for properties, which need to be stored in URL format. This function
     * utilizes the currently active project and is only supported with a GUI.
     * 
     * @param filePath
     *            full path to project
     * @return the path with property substitution
     */
    public static String convertPathToPropertyString(String filePath) {
        // This relies on the main frame's current project, so it works only in GUI mode and throws
        // otherwise.
        if (LicenseHelper.isGUI()) {
            return convertPathToPropertyString(filePath, LisaFrame.getLisaMainPanel().getCurrentProject());
        } else {
            String msg = "This method is only supported when there is a GUI.";
            throw new UnsupportedOperationException(msg);
        }
    }

    /**
     * Used for properties, which need to be stored in URL format.
     * 
     * @param filePath
     *            full path to project
     * @param project
     *            project to reference
     * @return the path with property substitution
     */
    public static String convertPathToPropertyString(String filePath, Project project) {
        String projPath;
        // The canonical path is preferred so that symlinked or "..".-containing roots match the
        // file paths. If that fails, the absolute path is used.
        try {
            projPath = project.getProjectDir().getCanonicalPath();
        } catch (IOException e) {
            projPath = project.getAbsoluteProjectPath();
        }
        return convertPathToPropertyString(filePath, projPath);
    }

    /**
     * Used for properties, which need to be stored in URL format.
     * 
     * @param filePath
     *            full path to project
     * @param projectRoot
     *            directory of project
     * @return the path with property substitution
     */
    public static String convertPathToPropertyString(String filePath, String projectRoot) {
        return convertPathToPropertyString(filePath, projectRoot, false);
    }

    /**
     * Used for properties, which need to be stored in URL format.
     * 
     * @param filePath
     *            full path to project
     * @param projectRoot
     *            directory of project
     * @param doUrl
     *            if true use the URL variable version for project root
     * @return the path with property substitution
     */
    public static String convertPathToPropertyString(String filePath, String projectRoot, boolean doUrl) {
        if (filePath == null) {
            return null;
        }

        // Backslashes are doubled first, and every search string below is doubled the same way, so
        // that matches line up. For example, "C:\p\Tests\a.tst" with root "C:\p" becomes
        // "C:\\p\\Tests\\a.tst". It then becomes "{{LISA_RELATIVE_PROJ_ROOT}}\\Tests\\a.tst", and
        // the last step turns that into "{{LISA_RELATIVE_PROJ_ROOT}}/Tests/a.tst".
        String escapedPath = StringUtils.replace(filePath, "\\", "\\\\");
        String escapedSubString = null;
        String replacement = null;

        if (projectRoot != null) {
            final String root = doUrl ? LisaDocInfo.calculateProjectURL(projectRoot) : projectRoot;

            if (root != null) {
                String projectRootParent = null;
                // Takes the last separator of either kind, so mixed-separator roots still yield a
                // parent. An index of 0, as for "/p", leaves the parent null, so the sibling
                // checks below are skipped.
                int idx = Math.max(root.lastIndexOf("/"), root.lastIndexOf("\\"));

                if (idx > 0) {
                    projectRootParent = root.substring(0, idx);
                }

                // Check if the path is in this project or a sibling
                if (filePath.contains(root)) {
                    escapedSubString = StringUtils.replace(root, "\\", "\\\\");
                    replacement = doUrl ? CURLY_LISA_RELATIVE_PROJ_URL : CURLY_LISA_RELATIVE_PROJ;
                } else if (StringUtils.replace(filePath, "\\", "/").contains(root)) {
                    escapedSubString = root;
                    escapedPath = StringUtils.replace(escapedPath, "\\\\", "/");
                    replacement = doUrl ? CURLY_LISA_RELATIVE_PROJ_URL : CURLY_LISA_RELATIVE_PROJ;
                } else if ((projectRootParent != null) && filePath.contains(projectRootParent)) {
                    escapedSubString = StringUtils.replace(projectRootParent, "\\", "\\\\");
                    // In both modes the sibling case appends "/.." to the project token.
                    replacement = (doUrl ? CURLY_LISA_RELATIVE_PROJ_URL : CURLY_LISA_RELATIVE_PROJ) + "/..";
                } else if ((projectRootParent != null) && StringUtils.replace(filePath, "\\", "/").contains(projectRootParent)) {
                    escapedSubString = projectRootParent;
                    escapedPath = StringUtils.replace(escapedPath, "\\\\", "/");
                    replacement = (doUrl ? CURLY_LISA_RELATIVE_PROJ_URL : CURLY_LISA_RELATIVE_PROJ) + "/..";
                }
            }
        } else if (filePath.contains(Environment.LISA_HOME)) {
            escapedSubString = StringUtils.replace(Environment.LISA_HOME, "\\", "\\\\");
            replacement = CURLY_LISA_HOME;
        } else if (filePath.contains(Environment.lisaProps.getProperty("user.home"))) {
            escapedSubString = StringUtils.replace(Environment.lisaProps.getProperty("user.home"), "\\", "\\\\");
            replacement = CURLY_USER_HOME;
        }

        // String.replace substitutes every occurrence of the matched prefix, not only the leading
        // one.
        if ((escapedSubString != null) && (replacement != null)) {
            filePath = escapedPath.replace(escapedSubString, replacement);
        } else {
            filePath = escapedPath;
        }

        // convert double slashes to single
        return StringUtils.replace(filePath, "\\\\", "/");
    }

    /**
     * This is the inverse of convertPathToPropertyString, but only the first matching token kind
     * in this chain is expanded. A null input returns null.
     */
    public static String convertPropertyStringToPath(String propString, String projectRoot) {
        String filePath = propString;

        if (filePath == null) {
            return null;
        }

        // The project tokens are expanded only when projectRoot is non-null. Otherwise the chain
        // falls through to the LISA_HOME and user.home tokens.
        if (propString.contains(CURLY_LISA_RELATIVE_PROJ_URL) && projectRoot != null) {
            String projectURL = LisaDocInfo.calculateProjectURL(projectRoot);
            filePath = filePath.replace(CURLY_LISA_RELATIVE_PROJ_URL, projectURL);
        } else if (propString.contains(CURLY_LISA_RELATIVE_PROJ) && projectRoot != null) {
            filePath = filePath.replace(CURLY_LISA_RELATIVE_PROJ, projectRoot);
        } else if (propString.contains(CURLY_LISA_PROJ) && projectRoot != null) {
            filePath = filePath.replace(CURLY_LISA_PROJ, projectRoot);
        } else if (filePath.contains(CURLY_LISA_HOME)) {
            filePath = filePath.replace(CURLY_LISA_HOME, Environment.LISA_HOME);
        } else if (filePath.contains(CURLY_USER_HOME)) {
            filePath = filePath.replace(CURLY_USER_HOME, Environment.lisaProps.getProperty("user.home"));
        }

        return filePath;
    }

    /**
     * Provided method to allow for type ahead values. Searches from
     * lowest-most-preferred path first to higher-most-preferred and finally to
     * to the full current path.
     * 
     * @param path
     *            given path
     * @param projectRoot
     *            current project root dir
     * @return preferred path
     */
    public static String parsePathAndFindInProjectRoot(String path, String projectRoot) {
        String transformedPath = path;
        String[] pathSteps = path.split("\\\\|\\/");

        boolean matched = false;
        File f = null;

        // Tries suffixes of the path, shortest first. For example, "a/b/c.tst" tries root/c.tst,
        // then root/b/c.tst, then root/a/b/c.tst, and the first one that exists wins.
        for (int j = pathSteps.length - 1; !matched && j >= 0; j--) {
            f = new File(projectRoot);
            for (int k = j; k < pathSteps.length; k++) {
                f = new File(f, pathSteps[k]);
                System.out.println("Looking for " + f);
            }
            matched = f.exists();
        }

        // With no match, the input path is returned unchanged.
        if (matched) {
            transformedPath = convertPathToPropertyString(f.getAbsolutePath(), projectRoot);
        }

        return transformedPath;
    }

    /**
     * Makes the project config with given name active for the project. Updates
     * the icons of the old active config and of the new config.
     * 
     * @param project
     *            the target project
     * @param configFilename
     *            - name of the config to activate
     */
    public static void activateConfig(Project project, String configFilename) {
        if (configFilename == null) {
            return;
        }

        // The project must already have an active config, since its location is read without a
        // null check.
        String oldConfigLocation = project.getActiveConfig().getLocation();
        if (!oldConfigLocation.equals(configFilename)) {
            // Set the icon for the tab for the old active config file
            File oldConfigFile = new File(oldConfigLocation);
            PropertiesEditor oldPropertiesEditor = PropertiesEditor.findExistingEditor(oldConfigFile);
            LisaFrame.getLisaMainPanel().getCurrentActiveAppPanel();
            // The new active config is set before the old editor's icon is recomputed, so the old
            // tab shows as inactive.
            project.setActiveConfig(Configuration.loadConfig(project.getProjectDir().getPath(), configFilename, null));
            if (oldPropertiesEditor != null) {
                IControlPanel controlPanel = LisaFrame.getLisaMainPanel().getControlPanel();
                controlPanel.setIconFor(oldPropertiesEditor, ProjectTreePanel.getConfigIcon(project, oldConfigFile));
                controlPanel.repaintTabs();
            }
            // Set the new active icon for the tab for the config file
            File newConfigFile = new File(configFilename);
            PropertiesEditor newPropertiesEditor = PropertiesEditor.findExistingEditor(newConfigFile);
            if (newPropertiesEditor != null) {
                IControlPanel controlPanel = LisaFrame.getLisaMainPanel().getControlPanel();
                controlPanel.setIconFor(newPropertiesEditor, ProjectTreePanel.getConfigIcon(project, newConfigFile));
                controlPanel.repaintTabs();
            }
        }
        // set the active config in all the open testcase editors
        for (Component comp : LisaFrame.getLisaMainPanel().getControlPanel().getComponents()) {
            if (comp instanceof TestCaseEditor) {
                TestCaseEditor tce = (TestCaseEditor) comp;
                tce.getTestCaseInfo().setConfig(project.getActiveConfig());
            }
        }
    }

    /**
     * Loads a project and migrates it when it has no version or is version V1.
     * 
     * @param projectDir
     *            directory location of project
     * @return the project
     */
    public static Project loadProject(File projectDir) {
        Project project = Project.loadProject(projectDir);
        // A project with no version, or with V1, is migrated on load. Later versions are returned
        // as stored.
        if ((project.getVersion() == null) || ProjectVersion.V1.equals(project.getVersion())) {
            ProjectMigrator.migrate(project);
        }

        return project;
    }

    @NonNls
    public static void main(String[] args) {
        System.out.println("creating.....");
        Project project = ProjectManager.createNewProject("MyProject4", "/Users/exampleuser/Projects/TempProjects");
        System.out.println("done.");
        System.out.println("Test Dir = " + getTestsPath(project));
    }

    /**
     * @param path
     *            the assets directory name to convert
     * @return the Path object for the new file
     */
    public static Path convertAssetDirPathToConfigFilePath(Path path) {
        return swapExtension(path, ASSETS_DIR_EXTENSION, CONFIG_FILE_EXTENSION);
    }

    /**
     * @param srcFile
     *            the config file used to find the assets dir
     * @return the Path object for the assets directory
     */
    public static Path convertConfigFileToAssetDirPath(File srcFile) {
        return swapExtension(srcFile.toPath(), CONFIG_FILE_EXTENSION, ASSETS_DIR_EXTENSION);
    }

    /**
     * @param srcFile
     *            the test or VS simulation model file
     * @param srcExtension
     *            the source Extension
     * @return the Path object for the response file
     */
    public static Path convertTestFileToResponseFile(File srcFile, String srcExtension) {
        return swapExtension(srcFile.toPath(), srcExtension, RESPONSE_FILE_EXTENSION);
    }

    private static Path swapExtension(Path path, String srcExtension, String targetExtension) {
        String name = path.getFileName().toString();
        // The suffix is cut by the length of srcExtension without checking that the name really
        // ends with it. For example, "dev.config" with ".config" becomes "dev" + ".assets" =
        // "dev.assets".
        return path.getParent().resolve(name.substring(0, name.length() - srcExtension.length()) + targetExtension);
    }

}
