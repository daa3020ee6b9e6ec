package com.obvelor.lisa.model.mar;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.RunDocument;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.FileHelper;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

/**
 * Describes a MAR: its name, type, project root, deployment parameters, extra files and notes.
 * Written as the XML entry ENTRY_NAME. The constructor registers the instance as its own in-memory
 * file, so every MAR carries its own description.
 */
public final class ModelArchiveInfo
        implements IWriteXML, Serializable {
    private static final long serialVersionUID = 8390668011536918495L;
    
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor, Inc.  All rights reserved";

    public static final String DOC_TAG = "MarInfo";

    private static final String NAME_TAG = "name";

    private static final String TYPE_TAG = "type";

    private static final String PROJECT_ROOT_TAG = "projectRoot";

    private static final String OPTIMIZED_TAG = "optimized";

    private static final String PARAMETERS_TAG = "deployInfo";

    private static final String EXTRA_FILE_TAG = "extraFile";

    private static final String NOTES_TAG = "notes";
    
    /**
     * Name of the deployment parameter containing the primary asset of the MAR. 
     */
    @NonNls
    public static final String PRIMARY_ASSET = "PrimaryAsset";
    
    /**
     * Name of the deployment parameter containing the configuration file. 
     */
    @NonNls
    public static final String CONFIGURATION = "Configuration";
    
    /**
     * Name of the deployment parameter containing the staging document file. 
     * @see #IS_QUICK_STAGED
     */
    @NonNls
    public static final String STAGING_DOCUMENT = "StagingDocument";

    /**
     * Name of the deployment parameter containing the name of the coordinator to contact to run
     * this test.
     */
    @NonNls
    public static final String COORD_SERVER_NAME = "CoordinatorServerName";
    /**
     * If {@code true}, the staging document is a synthetic one held in memory. 
     * @see #STAGING_DOCUMENT 
     */
    @NonNls
    public static final String IS_QUICK_STAGED = "IsQuickStaged";
    
    /**
     * Name of the deployment parameter containing the number of executors to run the virtual service
     * with.
     */
    @NonNls
    public static final String CONCURRENT_CAPACITY = "ConcurrentCapacity";
    
    /**
     * Name of the deployment parameter containing the think-time percentage 
     */
    @NonNls
    public static final String THINK_TIME_PERCENT = "ThinkTimePercent";
    
    @NonNls
    public static final String AUTO_RESTART = "AutoRestart";
    
    @NonNls
    public static final String START_ON_DEPLOY = "StartOnDeploy";
    
    @NonNls
    public static final String GROUP_TAG = "GroupTag";

    /**
     * Name of the deployment parameter containing the service name.
     */
    @NonNls
    public static final String SERVICE_NAME = "ServiceName";

    /**
     * Name of the deployment parameter containing the e-mail to notify.
     */
    @NonNls
    public static final String NOTIFY_EMAIL = "NotifyEMail";

    /**
     * Priority for given test
     */
    @NonNls
    public static final String PRIORITY = "Priority";

    /**
     * Name of the deployment parameter containing the CRON expression specifying the schedule.
     */
    @NonNls
    public static final String CRON_INFO = "CRONInfo";

    @NonNls
    public static final String ENTRY_NAME = ".marinfo";

    @NonNls
    private static final String QUICK_STAGE_DOC_ENTRY_NAME = "/_quick_stage_document_.stg";
    
    private String name;

    private ModelArchiveInfoType type;

    private String projectRoot;

    private boolean optimized;

    /**
     * Is my primary asset an in-memory file? If <code>true</code> then the primary asset is in my
     * <code>inMemoryFiles</code> collection.
     */
    private boolean primaryAssetInMemory;

    private ParameterList parameters;

    /**
     * Not serialized.
     */
    private transient Map<String, IWriteXML> inMemoryFiles;

    private List<String> extras;

    private String notes;

    /**
     * Builds the MAR info for a test whose test case is held in memory as the primary asset. If the staging
     * document has no file name, it is added to the MAR as an in-memory quick-staged document.
     *
     * @param project is the project the test is deployed from.
     * @param testCaseAsset is the project-relative name of the asset
     * @param testCase is the test case contents.
     * @param configurationFileName is the name of the configuration file.
     * @param stagingDocument is the staging document.
     * @return a fully constructed MAR.
     */
    static ModelArchiveInfo createTestMARInfo(Project project, String testCaseAsset, IWriteXML testCase, String configurationFileName, RunDocument stagingDocument) {
        String name;
        String stagingFileName;
        String tcProjectPath;
        String cfgProjectPath;
        String stgProjectPath;
        ModelArchiveInfo marInfo;
        // Strips a ".tst" suffix, so "tests/Login.tst" gives the MAR name "Login".
        name = StreamHelp.stripNameAway(testCaseAsset, ".tst");
        // A staging document with no file name is later added as an in-memory quick-staged
        // document rather than referenced by path.
        stagingFileName = (null == stagingDocument.getFileName()) ? null : stagingDocument.getPathAndFile();
        tcProjectPath = project.getAbsoluteProjectPath();
        cfgProjectPath = (StrUtil.isEmpty(configurationFileName)) ? null : ProjectManager.getProjectRoot(configurationFileName);
        stgProjectPath = (StrUtil.isEmpty(stagingFileName)) ? null : ProjectManager.getProjectRoot(stagingFileName);

        marInfo = new ModelArchiveInfo(name, ModelArchiveInfoType.TEST);
        // Here the project root is the project directory's own name, not the full path.
        marInfo.projectRoot = project.getProjectDir().getName();
        // assure we have a full path:
        if (null != configurationFileName) {
            configurationFileName = (new File(configurationFileName)).getAbsolutePath();
        }
        if (null != stagingFileName) {
            stagingFileName = (new File(stagingFileName)).getAbsolutePath();
        }

        if (null != cfgProjectPath) {
            // The configuration must live in the test's project, because it is stored as an asset
            // relative to that project. This branch and the staging check below compare with
            // FileHelper.arePathsEqual.
            if (!FileHelper.arePathsEqual(tcProjectPath, cfgProjectPath)) {
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.14", new String[] {
                    testCaseAsset, configurationFileName
                }));
            }
            configurationFileName = ModelArchiveUtils.asAsset(tcProjectPath, configurationFileName);
        }
        if (null != stgProjectPath) {
            if (!FileHelper.arePathsEqual(tcProjectPath, stgProjectPath)) {
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.15", new String[] {
                    testCaseAsset, stagingFileName
                }));
            }
            stagingFileName = ModelArchiveUtils.asAsset(tcProjectPath, stagingFileName);
        }

        marInfo.setName(name);
        // Sets PrimaryAsset and registers the test case in memory under "<projectRoot>/<asset>",
        // which marks the primary asset as in-memory.
        marInfo.setPrimaryAsset(testCaseAsset, testCase);
        
        if (null != cfgProjectPath) {
            marInfo.setDeploymentParameter("Configuration", configurationFileName);
        }
        if (StrUtil.isEmpty(stagingFileName)) {
            // stage it for the consumer
            try {
                // The entry path includes the project name so the synthetic staging document sits
                // inside the project's staging directory in the archive. The StagingDocument
                // parameter below leaves out the project prefix and stays project-relative.
                marInfo.addInMemoryFile(project.getName() + '/' +
                                        ProjectManager.getInstance().getStagingDocDir() + QUICK_STAGE_DOC_ENTRY_NAME, new RunInfo(stagingDocument));
                marInfo.setDeploymentParameter("StagingDocument", ProjectManager.getInstance().getStagingDocDir() + QUICK_STAGE_DOC_ENTRY_NAME);
                // Tells the consumer that the staging document is the synthetic in-memory one, not
                // a file from the project.
                marInfo.setDeploymentParameter("IsQuickStaged", "true");
            } catch (TestDefException tde) {
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.16", new String[0]), tde);
            }
        } else {
            marInfo.setDeploymentParameter("StagingDocument", stagingFileName);
        }

        return marInfo;
    }

    /**
     * Uses the name of the test case's project root as the project name.
     */
    static ModelArchiveInfo createTestMARInfo(String testCaseFileName, String configurationFileName, RunDocument stagingDocument) {
        return createTestMARInfo(testCaseFileName, configurationFileName, stagingDocument, new File(ProjectManager.getProjectRoot(testCaseFileName)).getName());
    }

    static ModelArchiveInfo createTestMARInfo(String testCaseFileName, String configurationFileName, RunDocument stagingDocument, String projectName) {
        // Paths are made platform-neutral first, so the '/'-based substring below finds the last
        // path segment on every platform.
        testCaseFileName = FileHelper.getPlatformNeutralPath(testCaseFileName);
        configurationFileName = FileHelper.getPlatformNeutralPath(configurationFileName);
        String stagingFileName = (null == stagingDocument.getFileName()) ? null : stagingDocument.getPathAndFile();
        // Builds the path-based info first. A null staging name leaves StagingDocument unset here,
        // and it is filled in below with the quick-stage entry.
        ModelArchiveInfo marInfo = createTestMARInfo(testCaseFileName, configurationFileName, stagingFileName);
        if (null == stagingFileName) {
            try {
                marInfo.addInMemoryFile(projectName + '/' +
                                        ProjectManager.getInstance().getStagingDocDir() + QUICK_STAGE_DOC_ENTRY_NAME, new RunInfo(stagingDocument));
                marInfo.setDeploymentParameter("StagingDocument", ProjectManager.getInstance().getStagingDocDir() + QUICK_STAGE_DOC_ENTRY_NAME);
                marInfo.setDeploymentParameter("IsQuickStaged", "true");
            } catch (TestDefException tde) {
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.16", new String[0]), tde);
            }
        }
        return marInfo;
    }

    static ModelArchiveInfo createTestMARInfo(String testCaseFileName, String configurationFileName, String stagingFileName) {
        String name = StreamHelp.stripNameAway(testCaseFileName, ".tst");
        String tcProjectPath = ProjectManager.getProjectRoot(testCaseFileName);
        String cfgProjectPath = (StrUtil.isEmpty(configurationFileName)) ? null : ProjectManager.getProjectRoot(configurationFileName);
        String stgProjectPath = (StrUtil.isEmpty(stagingFileName)) ? null : ProjectManager.getProjectRoot(stagingFileName);
        ModelArchiveInfo marInfo = new ModelArchiveInfo(name, ModelArchiveInfoType.TEST);
        // With no project root, the asset cannot be made project-relative, so the call fails here
        // before anything else uses the path.
        if (null == tcProjectPath) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.17", new String[] {
                testCaseFileName
            }));
        }
        // Keeps the last '/' segment of the root, so "/work/MyProj" gives "MyProj". A root with no
        // '/' is kept whole because lastIndexOf returns -1.
        marInfo.projectRoot = tcProjectPath.substring(tcProjectPath.lastIndexOf("/") + 1);

        // assure we have a full path:
        if (!StrUtil.isEmpty(testCaseFileName)) {
            testCaseFileName = (new File(testCaseFileName)).getAbsolutePath();
        }
        if (!StrUtil.isEmpty(configurationFileName)) {
            configurationFileName = (new File(configurationFileName)).getAbsolutePath();
        }
        // Names starting with this prefix are kept as they are instead of being resolved to
        // absolute file paths.
        if (!StrUtil.isEmpty(stagingFileName) && !stagingFileName.startsWith("com.obvelor.lisa.files.")) {
            stagingFileName = (new File(stagingFileName)).getAbsolutePath();
        }

        if (null != cfgProjectPath) {
            if (!tcProjectPath.equals(cfgProjectPath)) {
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.14", new String[] {
                    testCaseFileName, configurationFileName
                }));
            }
            configurationFileName = ModelArchiveUtils.asAsset(tcProjectPath, configurationFileName);
        }
        if (null != stgProjectPath) {
            if (!tcProjectPath.equals(stgProjectPath)) {
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.15", new String[] {
                    testCaseFileName, stagingFileName
                }));
            }
            stagingFileName = ModelArchiveUtils.asAsset(tcProjectPath, stagingFileName);
        }

        marInfo.setName(name);
        // Stores the test case as a path relative to the project root, so it can be resolved from
        // the project when deployed.
        marInfo.setDeploymentParameter("PrimaryAsset", ModelArchiveUtils.asAsset(tcProjectPath, testCaseFileName));

        if (null != cfgProjectPath) {
            marInfo.setDeploymentParameter("Configuration", configurationFileName);
        }
        // Empty or null staging names leave the parameter unset; setDeploymentParameter would
        // remove it anyway.
        if (!StrUtil.isEmpty(stagingFileName)) {
            marInfo.setDeploymentParameter("StagingDocument", stagingFileName);
        }

        return marInfo;
    }

    /**
     * Return the MarInfo for an suite with the given path to the suite and the given path to the configuration.
     * @param suiteFileName the path to the suite (with the project)
     * @param configurationFileName the path to the configuration
     * @return the MarInfo for this suite
     */
    public static ModelArchiveInfo createSuiteMARInfo(String suiteFileName, String configurationFileName) {
        // Strips the ".ste" suffix for the MAR name, so "suites/All.ste" gives "All".
        String name = StreamHelp.stripNameAway(suiteFileName, ".ste");
        String suiteProjectPath = ProjectManager.getProjectRoot(suiteFileName);
        String cfgProjectPath = (StrUtil.isEmpty(configurationFileName)) ? null : ProjectManager.getProjectRoot(configurationFileName);
        ModelArchiveInfo marInfo = new ModelArchiveInfo(name, ModelArchiveInfoType.SUITE);
        if (null == suiteProjectPath) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.18", new String[] {
                suiteFileName
            }));
        }
        marInfo.projectRoot = suiteProjectPath.substring(suiteProjectPath.lastIndexOf("/") + 1);

        if (null != cfgProjectPath) {
            if (!suiteProjectPath.equals(cfgProjectPath)) {
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.19", new String[] {
                    suiteFileName, configurationFileName
                }));
            }
            configurationFileName = ModelArchiveUtils.asAsset(suiteProjectPath, configurationFileName);
        }

        marInfo.setName(name);
        marInfo.setDeploymentParameter("PrimaryAsset", ModelArchiveUtils.asAsset(suiteProjectPath, suiteFileName));

        if (null != cfgProjectPath) {
            marInfo.setDeploymentParameter("Configuration", configurationFileName);
        }

        return marInfo;
    }

    /**
     * <em>Deprecated.</em>
     *
     * @param vsModelFileName the path to the model (with the project)
     * @param configurationFileName the path to the configuration
     * @return the MarInfo for this virtual service
     */
    @Deprecated
    public static ModelArchiveInfo createVSMARInfo(String vsModelFileName, String configurationFileName, int capacity, int thinkScale, boolean autoRestart) {
        return createVSMARInfo(vsModelFileName, configurationFileName, capacity, thinkScale, autoRestart, false, "");
    }

    /**
     * <em>Deprecated.</em>
     *
     * @param   vsModelFileName     The path to the model (with the project)
     * @param   configurationFileName   The path to the configuration
     * @param   capacity    The number of executors to run the virtual service with.
     * @param   thinkScale  The think-time percentage
     * @param   autoRestart Whether to auto-restart the virtual service on error.
     * @param   groupTag    The group within which the services will live.
     *
     * @return the MarInfo for this virtual service
     */
    @Deprecated
    public static ModelArchiveInfo createVSMARInfo(String vsModelFileName, String configurationFileName, int capacity, int thinkScale, boolean autoRestart, String groupTag) {
        return createVSMARInfo(vsModelFileName, configurationFileName, capacity, thinkScale, autoRestart, false, groupTag);
    }

    /**
     * <em>Deprecated.</em>
     *
     * @param vsModelFileName the path to the model (with the project)
     * @param configurationFileName the path to the configuration
     * @param capacity int with the number of executors to run the virtual service with.
     * @param thinkScale int with the think-time percentage
     * @param autoRestart boolean indicating whether to auto-restart the virtual service on error.
     * @param startOnDeploy boolean indicating whether the service gets started right away or not
     * @return the MarInfo for this virtual service
     */
    @Deprecated
    public static ModelArchiveInfo createVSMARInfo(String vsModelFileName, String configurationFileName, int capacity, int thinkScale, boolean autoRestart, boolean startOnDeploy) {
        return createVSMARInfo(vsModelFileName, configurationFileName, capacity, thinkScale, autoRestart, startOnDeploy, null);
    }

    /**
     * Return the MarInfo for this virtual service.
     *
     * @param   vsModelFileName     the path to the model (with the project)
     * @param   configurationFileName   the path to the server configuration
     * @param   capacity    int with the number of executors to run the virtual service with
     * @param   thinkScale  int with the think-time percentage
     * @param   autoRestart boolean indicating whether to auto-restart the virtual service on error
     * @param   startOnDeploy   boolean indicating whether the service gets started right away or not
     * @param   groupTag    the group the service lives within
     * 
     * @return the MarInfo for this virtual service
     */
    static ModelArchiveInfo createVSMARInfo(String vsModelFileName, String configurationFileName, int capacity, int thinkScale, boolean autoRestart, boolean startOnDeploy, String groupTag) {
        // Strips the ".vsm" suffix for the MAR name.
        String name = StreamHelp.stripNameAway(vsModelFileName, ".vsm");
        String vsProjectPath = ProjectManager.getProjectRoot(vsModelFileName);
        String cfgProjectPath = (StrUtil.isEmpty(configurationFileName)) ? null : ProjectManager.getProjectRoot(configurationFileName);
        ModelArchiveInfo marInfo = new ModelArchiveInfo(name, ModelArchiveInfoType.VIRTUAL_SERVICE);
        if (null == vsProjectPath) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.20", new String[] {
                vsModelFileName
            }));
        }
        marInfo.projectRoot = vsProjectPath.substring(vsProjectPath.lastIndexOf("/") + 1);

        if (null != cfgProjectPath) {
            if (!vsProjectPath.equals(cfgProjectPath)) {
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.21", new String[] {
                    vsModelFileName, configurationFileName
                }));
            }
            configurationFileName = ModelArchiveUtils.asAsset(vsProjectPath, configurationFileName);
        }

        marInfo.setName(name);
        marInfo.setDeploymentParameter("PrimaryAsset", ModelArchiveUtils.asAsset(vsProjectPath, vsModelFileName));

        if (null != cfgProjectPath) {
            marInfo.setDeploymentParameter("Configuration", configurationFileName);
        }
        // Numeric and boolean settings are stored as strings because deployment parameters only
        // hold string values. For example, capacity 5 is stored as "5".
        marInfo.setDeploymentParameter(CONCURRENT_CAPACITY, Integer.toString(capacity));
        marInfo.setDeploymentParameter(THINK_TIME_PERCENT, Integer.toString(thinkScale));
        marInfo.setDeploymentParameter(AUTO_RESTART, autoRestart ? "true" : "false");
        marInfo.setDeploymentParameter(START_ON_DEPLOY, startOnDeploy ? "true" : "false");
        // A blank or null group tag is not stored at all. Otherwise the tag is lower-cased and
        // trimmed, so " Team A " is stored as "team a".
        if(StringUtils.trimToNull(groupTag) != null) {
            marInfo.setDeploymentParameter(GROUP_TAG, StringUtils.trimToNull(groupTag.toLowerCase()));
        }
        return marInfo;
    }

    /**
     * Load a MAR info by name and return its type.
     * @param fileName the path to the file
     * @return the MarInfoType
     */
    public static ModelArchiveInfoType getType(String fileName) {
        ModelArchiveInfo marInfo = load(new File(fileName));
        return marInfo.getType();
    }

    /**
     * Load a MAR info by name and return the primary asset.
     * @param fileName the path to the file
     * @return the primary asset
     */
    public static String getPrimaryAsset(String fileName) {
        ModelArchiveInfo marInfo = load(new File(fileName));
        return marInfo.getDeploymentParameter(PRIMARY_ASSET);
    }

    /**
     * Any failure, including a missing file or bad XML, is turned into an IllegalArgumentException
     * that names the file.
     */
    public static ModelArchiveInfo load(File file) {
        try {
            try (final FileInputStream fis = new FileInputStream(file)) {
                return ModelArchiveInfo.load(fis);
            }
        } catch (Throwable ex) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.22", new Object[] {
                file
            }), ex);
        }
    }

    public static ModelArchiveInfo load(InputStream is) throws Exception {
        // The buffered wrapper is closed by try-with-resources, which also closes the caller's
        // stream.
        try (final BufferedInputStream in = new BufferedInputStream(is)) {
            return readAsXML(in);
        }
    }

    static ModelArchiveInfo readAsXML(InputStream in) throws Exception {
        return fromXML(XMLUtils.openXMLDoc(in, false).getDocumentElement());
    }

    static ModelArchiveInfo fromXML(Element element) {
        String name = XMLUtils.findChildGetItsText(element, NAME_TAG);
        // The type text must exactly match an enum constant name, because valueOf uses the names
        // written by writeXML, not the display text. A missing or unknown type throws.
        ModelArchiveInfoType type = ModelArchiveInfoType.valueOf(XMLUtils.findChildGetItsText(element, TYPE_TAG));
        ModelArchiveInfo mari = new ModelArchiveInfo(name, type);
        mari.projectRoot = XMLUtils.findChildGetItsText(element, PROJECT_ROOT_TAG);
        // A missing optimized element defaults to true, the same default the constructor uses.
        mari.optimized = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(element, OPTIMIZED_TAG), true);
        // Loaded parameters are added to the empty list the constructor created.
        mari.parameters.addAll(new ParameterList(XMLUtils.findChildElement(element, PARAMETERS_TAG)));
        for (Element child : XMLUtils.getChildNodeList(element, EXTRA_FILE_TAG)) {
            mari.extras.add(XMLUtils.getChildText(child));
        }
        mari.setNotes(XMLUtils.findChildGetItsText(element, NOTES_TAG));
        return mari;
    }

    private ModelArchiveInfo(String name, ModelArchiveInfoType type) {
        this.name = name;
        this.type = type;
        optimized = true;
        parameters = new ParameterList(false);
        inMemoryFiles = new LinkedHashMap<String, IWriteXML>();
        extras = new LinkedList<String>();
        notes = null;

        // Registers this object under ENTRY_NAME so the description is always among the in-memory
        // files. Because the map is transient, a deserialized instance has no map and none of its
        // in-memory files.
        addInMemoryFile(ENTRY_NAME, this);
    }

    /**
     * Get the name associated with the MAR.
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the new name to associate with the MAR.
     * @param name the name to associate with the MAR.
     */
    public void setName(String name) {
        // An empty name is stored as null.
        this.name = (StrUtil.isEmpty(name)) ? null : name;
    }

    /**
     * Get the project root for the non-primary assets, config files, etc.
     * @return the project root.
     */
    public String getProjectRoot() {
        return projectRoot;
    }

    /**
     * Set the project root for the non-primary assets, config files, etc.
     * @param projectRoot the new project root.
     */
    public void setProjectRoot(String projectRoot) {
        this.projectRoot = projectRoot;
    }

    /**
     * Get the type of the MAR.
     * @return the MarInfoType
     */
    public ModelArchiveInfoType getType() {
        return type;
    }

    /**
     * Set the new type of the MAR.
     * @param type the new MarInfoType
     */
    public void setType(ModelArchiveInfoType type) {
        if (null == type) {
            throw new NullPointerException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.23", new String[0]));
        }
        this.type = type;
    }

    /**
     * Is this an optimized MAR?
     * @return <code>true</code> if the MAR was optimized.
     */
    public boolean isOptimized() {
        return optimized;
    }

    /**
     * Set whether this MAR was optimized. A non-optimized MAR has no extra files.
     * @param optimized <code>true</code> if the caller claims the MAR to be optimized.
     */
    public void setOptimized(boolean optimized) {
        // Turning optimization off discards every recorded extra file. Turning it back on does not
        // restore them.
        this.optimized = optimized;
        if (!optimized) {
            extras.clear();
        }
    }

    boolean isPrimaryAssetInMemory() {
        return primaryAssetInMemory;
    }

    void setPrimaryAsset(String assetName, IWriteXML asset) {
        setDeploymentParameter(PRIMARY_ASSET, assetName);
        // Uses the current projectRoot, so projectRoot must be set before this call or the entry
        // key starts with "null/".
        addInMemoryFile(getProjectRoot() + '/' + assetName, asset);
        primaryAssetInMemory = true;
    }
    
    public String getPrimaryAsset() {
        return getDeploymentParameter(PRIMARY_ASSET);
    }

    public void clearDeploymentParameters() {
        parameters.clear();
    }

    public Iterable<Parameter> getDeploymentParameters() {
        return parameters;
    }

    public String getDeploymentParameter(String name) {
        return parameters.get(name);
    }

    public void setDeploymentParameter(String name, String value) {
        // An empty or null value removes the parameter instead of storing an empty string. Callers
        // use this to clear values.
        if (StrUtil.isEmpty(value)) {
            parameters.removeParameter(name);
        } else {
            parameters.put(name, value);
        }
    }

    public Map<String, IWriteXML> getInMemoryFiles() {
        return inMemoryFiles;
    }

    /**
     * Add an in-memory file to the MAR.
     * @param entryName the name of the entry the file is stored under (a path within the MAR)
     * @param file the contents.
     */
    public void addInMemoryFile(String entryName, IWriteXML file) {
        // A null name or a null file is silently ignored. Repeating an entry name replaces the
        // earlier file.
        if ((null != entryName) && (null != file)) {
            inMemoryFiles.put(entryName, file);
        }
    }

    /**
     * Get the list of extra files this MAR depends on. For non-optimized MARs, this is empty.
     * @return the list of assets this MAR depends on. Each asset is project-relative.
     */
    public List<String> getExtraFileNames() {
        return extras;
    }

    /**
     * Add a new extra file to the MAR.
     * @param file the new file to explicitly put into the MAR.
     */
    public void addExtraFile(Project project, File file) {
        extras.add(ModelArchiveUtils.asAsset(project, file));
    }

    /**
     * Get the extra notes associated with this MAR.
     * @return the extra notes associated with this MAR.
     */
    public String getNotes() {
        return notes;
    }

    /**
     * Set the extra notes associated with this MAR.
     * @param newNotes the extra notes associated with this MAR; empty notes are stored as <code>null</code>.
     */
    public void setNotes(String newNotes) {
        notes = StrUtil.isEmpty(newNotes) ? null : newNotes;
    }

    /**
     * Save the MAR to File <code>file</code>.
     *
     * @param file the file to store the MAR into.
     */
    public void save(File file) {
        // Create the stream to write to
        FileWriter writer = null;
        try {
            // An open failure is rethrown unchecked. Write errors after this point are not
            // reported, because PrintWriter swallows IOExceptions.
            writer = new FileWriter(file);
        } catch (IOException ioe) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.24", new Object[] {
                file
            }), ioe);
        }

        // Use my writeXML method
        PrintWriter out = new PrintWriter(writer);
        writeXML(out);
        out.close();
    }

    public void checkUsable(Project currentProject) {
        String primaryAsset = getDeploymentParameter(PRIMARY_ASSET);
        // Usable only when the primary asset exists as a file in the given project, so a MAR with
        // an in-memory primary asset that has not been written out fails this check.
        File primaryAssetFile = ModelArchiveUtils.asFile(currentProject, primaryAsset);
        if (!primaryAssetFile.exists()) {
            throw new RuntimeException(ModuleCore.resources.get("model.mar.ModelArchiveInfo.not.usable", new String[0]));
        }
    }

    // ------------------------ Methods from IWriteXML interface -----------------------

    @Override
    public void writeXML(PrintWriter out) {
        XMLUtils.streamXMLHeader(out);
        XMLUtils.streamOpenTag(out, DOC_TAG);
        XMLUtils.streamTagAndChild(out, NAME_TAG, name);
        // Writes the enum name, not the display text, so fromXML can read it back with valueOf.
        XMLUtils.streamTagAndChild(out, TYPE_TAG, type.name());
        XMLUtils.streamTagAndChild(out, PROJECT_ROOT_TAG, projectRoot);
        XMLUtils.streamTagAndChild(out, OPTIMIZED_TAG, String.valueOf(optimized));
        XMLUtils.streamOpenTag(out, PARAMETERS_TAG);
        parameters.writeSimpleUnsafeXML(out, 4);
        XMLUtils.streamCloseTag(out, PARAMETERS_TAG);
        for (String extraFile : extras) {
            XMLUtils.streamTagAndChild(out, EXTRA_FILE_TAG, extraFile);
        }
        // Notes are written only when present. fromXML then reads a missing element back as null.
        if (!StrUtil.isEmpty(notes)) {
            XMLUtils.streamTagAndChild(out, NOTES_TAG, notes);
        }
        XMLUtils.streamCloseTag(out, DOC_TAG);
    }
}
