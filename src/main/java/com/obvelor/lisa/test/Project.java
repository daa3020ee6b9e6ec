/*
 * Keeps a project directory's settings in memory and mirrors them to an XML descriptor whose path
 * comes from ProjectManager.getDotProjectPath. Those settings are the name, version, notes, active
 * configuration and a table of serializable preferences. loadProject builds an instance from the
 * directory and parses the descriptor. createNewProject and every mutator rewrite the whole file
 * from the in-memory fields, so once loaded the fields are what counts. The default configuration
 * is found or created through ProjectManager and cached, and the active one falls back to it. The
 * active configuration's path is stored with the project directory replaced by a placeholder, and
 * that placeholder is expanded again on load.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.repo.ProjectVersion;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Represents a project on disk.
 */
public class Project implements Serializable {

    @NonNls public static final String copyrightNotice = "Copyright 2014 Example Vendor.  All rights reserved";
    private static final long serialVersionUID = -3273206852313344158L;
    static Log log = LogFactory.getLog("com.obvelor.lisa.test.Project");
	
	public static final String PROJECT_TAG = "Project"; 
	public static final String NAME_TAG = "Name";
	public static final String VERSION_TAG = "Version";
	public static final String ACTIVE_CONFIG_TAG = "ActiveConfig";
	public static final String NOTES_TAG = "Notes"; 
	public static final String PROJECT_PREFS_TAG = "ProjectPrefs";
	public static final String PREF_TAG = "Pref";
	public static final String KEY_TAG = "Key";
	public static final String VALUE_TAG = "Value";
	public static final String CURLY_LISA_RELATIVE_PROJ = "{{LISA_RELATIVE_PROJ_ROOT}}";
	public static final String CURLY_LISA_PROJ = "{{LISA_PROJ_ROOT}}";
    /**
     * Canonical or absolute after construction; getName and the placeholder substitution for the
     * active configuration's path are both derived from it.
     */
    private File projectDir;
    private Configuration defaultConfig;
    private Configuration activeConfig;
    private String notes;
    /**
     * Starts at the latest version, so a new project is written with it; loadProject replaces it
     * with the file's Version tag, or with V1 when that tag is absent.
     */
    private ProjectVersion version = ProjectVersion.getLatest();
    /**
     * Stays null until a preference is loaded or added; null and empty both mean no ProjectPrefs
     * element is written.
     */
    private Hashtable<String, Serializable> projectPrefs = null;
    
    private Project(File pDir) {
        try {
            // Canonicalizing resolves relative segments and links; if that fails the absolute path
            // is used, so the constructor never stores a relative path.
            pDir = pDir.getCanonicalFile();
		} catch (IOException e1) {
            log.debug("Error converting the project path to canonical form", e1);
            pDir = pDir.getAbsoluteFile();
		}
        this.projectDir = pDir;
        // Resolved eagerly while activeConfig is still null; getDefaultConfig may ask
        // ProjectManager to add a default configuration to the directory when none is found.
        defaultConfig = getDefaultConfig();
    }

    public File getProjectDir() {
        return projectDir;
    }

    public String getAbsoluteProjectPath() {
    	return projectDir.getAbsolutePath();
    }
    
    /**
     * Unlike the constructor, stores the file as given without canonicalizing it, and does not
     * rewrite the descriptor.
     */
    public void setProjectDir(File projectDir) {
        this.projectDir = projectDir;
    }

    public Configuration getActiveConfig() {
        // Falls back lazily to the default configuration and keeps it; until then the field stays
        // null, and writeHeader reads the field directly to decide whether to write ActiveConfig.
        if (activeConfig == null) {
            activeConfig = getDefaultConfig();
        }
        
        return activeConfig;
    }
    
    /**
     * Each of these setters rewrites the whole descriptor at once; a write failure is only logged,
     * so the in-memory value and the file can then differ.
     */
    public void setActiveConfig(Configuration activeConfig) {
        this.activeConfig = activeConfig;
        writeDotProjectXml();
    }
    
    public void setNotes(String s) {
        notes = s;
        writeDotProjectXml();
    }
    
    public String getNotes() {
        return notes;
    }
    
    public void setVersion(ProjectVersion s) {
        version = s;
        writeDotProjectXml();
    }
    
    public ProjectVersion getVersion() {
        return version;
    }
    
    public String getName() {
        return projectDir.getName();
    }
    
    /**
     * Returns the first entry of getAllConfigs that ProjectManager reports as the project default.
     * When the list is null, empty or has no such entry, ProjectManager adds a default
     * configuration and its path is returned, so this call can create a file.
     */
    public String getDefaultConfigFile() {
        String rv = null;
        
        String[] configs = getAllConfigs();
        if (configs == null || configs.length == 0) {
            rv = ProjectManager.addDefaultConfigToProject(projectDir.getPath()).getPath();
        } else {
            for (String config : configs) {
                if (ProjectManager.isDefaultProjectConfig(projectDir.getPath(), config)) {
                    rv = config;
                    break;
                }
            }            
            if (rv == null) {
                rv = ProjectManager.addDefaultConfigToProject(projectDir.getPath()).getPath();
            }
        }
        
        return rv;
    }
    
    /**
     * Cached in defaultConfig after the first load; refreshConfigsFromFileSystem clears the cache
     * when the file is gone, so the next call finds or creates the default again.
     */
    public Configuration getDefaultConfig() {
        if (defaultConfig == null) {
            if (activeConfig != null && ProjectManager.isDefaultProjectConfig(activeConfig.getLocation(), this)) {
                defaultConfig = activeConfig;
            } 
            defaultConfig = Configuration.loadConfig(this.projectDir.getPath(), getDefaultConfigFile(), null);
        }
        
        return defaultConfig;
    }
    
    public String getSettingsDir() {
        return ProjectManager.getSettingsPath(this);
    }
    
    public String[] getAllConfigs() {
        return ProjectManager.getAllConfigs(this);
    }
    
    /**
     * Adds the default configuration's properties first, then the active one's unless it is the
     * project default, so the active set is applied after the defaults; any failure is rethrown as
     * a RuntimeException with a localized message.
     */
    public void getProjectConfigProps(ParameterList pl) {
        try {
            pl.addAll(this.getDefaultConfig().getProps(null), false);
            Configuration ac = this.getActiveConfig();
            if (ac != null && !ac.isProjectDefault()) {
                pl.addAll(ac.getProps(null), false);
            }
        } catch (Exception e) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.test.Project.str.0"), e);
        }
    }
    
    /**
     * Returns null when dir is null or does not exist. Otherwise the project is built and the
     * descriptor is parsed field by field; an error stops the rest of the parsing, but the project
     * is still returned with what was read and the defaults for the rest.
     */
    public static Project loadProject(File dir) {
        Project aProject = null;
        boolean shouldSave = false;
        if (dir != null && dir.exists()) {
            aProject = new Project(dir);
            try {
                Document doc = XMLUtils.openXMLDoc(ProjectManager.getDotProjectPath(aProject), false);
                if (doc != null) {
                    Element docRoot = doc.getDocumentElement();
                    if (docRoot != null) {     
                        String activeConfigFile = getActiveConfigAbsolutePath(dir, docRoot);
                        if (activeConfigFile != null) {
                            // Only a path that differs from the default configuration's file is
                            // loaded separately; an equal path, or no ActiveConfig tag at all,
                            // reuses the default configuration object.
                            if (!activeConfigFile.trim().equals(aProject.getDefaultConfigFile())) { 
                                aProject.activeConfig = Configuration.loadConfig(dir.getPath(), activeConfigFile.trim(), null, true);
                                // When the named configuration cannot be loaded, activeConfig
                                // stays null and the descriptor is saved at the end; writeHeader
                                // then omits ActiveConfig, so the unusable reference is dropped
                                // from the file.
                                if (aProject.activeConfig == null) {
                                    shouldSave = true;
                                }
                            } else {
                                aProject.activeConfig = aProject.getDefaultConfig();
                            }
                        } else {
                            aProject.activeConfig = aProject.getDefaultConfig();
                        }
                         
                        aProject.notes = XMLUtils.findChildGetItsText(docRoot, NOTES_TAG);
                        String projv = XMLUtils.findChildGetItsText(docRoot, VERSION_TAG);
                        if (projv == null) {
                            aProject.version = ProjectVersion.V1;
                        } else {
                            // If valueOf throws for the stored text, the catch below takes it, and
                            // the preferences after it are then not read.
                            aProject.version = ProjectVersion.valueOf(projv);
                        }
                        Element topC = XMLUtils.findChildElement(docRoot, PROJECT_PREFS_TAG);
                        if (topC != null ) {
                            // getElementsByTagName matches Pref elements at any depth under
                            // ProjectPrefs, in document order.
                            NodeList nl = topC.getElementsByTagName(PREF_TAG);
                            if (nl != null && nl.getLength() > 0) {
                                aProject.projectPrefs = new Hashtable<String, Serializable>();
                                for (int i = 0; i < nl.getLength(); i++) {
                                    Element connEl = (Element) nl.item(i);
                                    String key = XMLUtils.findChildGetItsText(connEl, KEY_TAG);
                                    String value = XMLUtils.findChildGetItsText(connEl, VALUE_TAG);
                                    // Each preference is decoded on its own; a value that does not
                                    // decode to a Serializable, or whose decoding throws, is
                                    // logged and skipped while the others still load.
                                    try {
                                        Object valObject = XMLObjectSerialization.xmlToObject(value);
                                        if (valObject instanceof Serializable) {
                                            aProject.projectPrefs.put(key, (Serializable) valObject);
                                        } else {
                                            log.debug("The saved pref object was not a serializable. So, ignoring the pref "
                                                                + " with key \"" + key + "\"& moving on.");
                                        }
                                    } catch (RuntimeException e) {
                                        log.error("Unable to understand project preference " + key + " with value " + value, e);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException | SAXException | RuntimeException e) {
                log.debug("Error finding .project file", e);
            }
            // An empty lisa.project marks a project too: it keeps the latest version set above.
            ProjectManager.setCurrentProjectVersion(aProject.version);
        }
        // Runs after parsing so that the rewritten file reflects the dropped active configuration.
        if (shouldSave) {
            aProject.saveProject();
        }
        return aProject;
    }
    
    /**
     * Reads the ActiveConfig text and replaces the project-root placeholder with the project path,
     * using the absolute placeholder if present and otherwise the relative one. It then turns
     * backslashes into slashes and canonicalizes. Example:
     * {{LISA_RELATIVE_PROJ_ROOT}}/configs/dev.config with dir /home/u/proj gives
     * /home/u/proj/configs/dev.config. Returns null when the tag is absent.
     */
    private static String getActiveConfigAbsolutePath(File dir, Element docRoot) {
        String activeConfigFile = XMLUtils.findChildGetItsText(docRoot, ACTIVE_CONFIG_TAG);
        if (activeConfigFile != null) {
        	// Backslashes are doubled in both the text and the project path before substitution
        	// and collapsed again afterwards. With dir C:\p the text becomes
        	// C:\\p/configs/dev.config, then C:\p/configs/dev.config, then C:/p/configs/dev.config
        	// below.
        	String escapedPath = StringUtils.replace(activeConfigFile, "\\", "\\\\");
        	String replacement = StringUtils.replace(dir.getPath(), "\\", "\\\\");
        	if (replacement != null) {
        		if (activeConfigFile.contains(CURLY_LISA_PROJ)) {
        		    activeConfigFile = escapedPath.replace(CURLY_LISA_PROJ, replacement);
        		} else if (activeConfigFile.contains(CURLY_LISA_RELATIVE_PROJ)) {
        		    activeConfigFile = escapedPath.replace(CURLY_LISA_RELATIVE_PROJ, replacement);
        		}
        		activeConfigFile = StringUtils.replace(activeConfigFile, "\\\\", "\\");
        	}
        }
        activeConfigFile = StringUtils.replace(activeConfigFile, "\\", "/");
        // If canonicalizing fails, the slash-normalized, uncanonicalized path is returned.
        try {
        	if (activeConfigFile != null) {
        		activeConfigFile = (new File (activeConfigFile.trim())).getCanonicalPath();
        	}
		} catch (IOException e) {
		    log.debug("Error converting the active config path to canonical form", e);
		}
        return activeConfigFile;
    }
    
    /**
     * Loads the project through ProjectManager; a null list or a project that cannot be loaded is
     * silently ignored.
     */
    public static void getProjectConfigProps(String projectRoot, ParameterList pl) {
        if (pl == null) {
            return;
        }
        
        Project aProj = ProjectManager.loadProject(new File(projectRoot));
        if (aProj == null) {
            return;
        }
        
        aProj.getProjectConfigProps(pl);
    }
    
    /**
     * Writes the descriptor at once, so a new project gets a file with its name, the latest
     * version and empty notes; the directory itself is not checked.
     */
    public static Project createNewProject(File projDir) {
        Project aProject = new Project(projDir);
        aProject.writeDotProjectXml();
        return aProject;
    }
    
    public void saveProject() {
        writeDotProjectXml();
    }
    
    /**
     * Overwrites the descriptor (append is false) with header, preferences and footer, in that
     * order. The header opens the Project element and the footer closes it, so the preferences
     * land inside it. An IOException is only logged at debug level.
     */
    protected void writeDotProjectXml() {
        StreamHelp.FileWriter fw = null;
        try {
            fw = new StreamHelp.FileWriter(ProjectManager.getDotProjectPath(this), false, null);
            writeHeader(fw.getPW());
            writeProjectPrefs(fw.getPW());
            writeFooter(fw.getPW());
            fw.close();
        } catch (IOException e) {
            log.debug("Error in writing lisa.project file for project " + projectDir, e);
        }
    }
    
    private void writeHeader(PrintWriter ps) throws IOException {
        XMLUtils.streamXMLHeader(ps);
        XMLUtils.streamOpenTag(ps, PROJECT_TAG);
        XMLUtils.streamTagAndChild(ps, NAME_TAG, this.getName());
        // The Version tag is skipped when version is null; loadProject would then read the project
        // back as V1.
        if (this.getVersion() != null) {
            XMLUtils.streamTagAndChild(ps, VERSION_TAG, this.getVersion().toString());
        }
        XMLUtils.streamTagAndChild(ps, NOTES_TAG, (this.notes==null ? "" : this.notes.trim()));
        // Uses the field rather than getActiveConfig, so a project whose active configuration was
        // never set, or was cleared, writes no ActiveConfig tag.
        if (this.activeConfig != null) {
            XMLUtils.streamTagAndChild(ps, ACTIVE_CONFIG_TAG, getActiveConfigRelativePath());
        }
        ps.flush();
    }
    

    
    /**
     * Normalizes both the configuration location and the project path to forward slashes, then
     * replaces every occurrence of the project path with the relative placeholder. Example:
     * C:\p\proj\cfg\a.config under project C:\p\proj gives
     * {{LISA_RELATIVE_PROJ_ROOT}}/cfg/a.config. A location outside the project keeps its absolute,
     * slash-normalized form, and a null location yields null.
     */
    private String getActiveConfigRelativePath() {
    	String escapedPath = StringUtils.replace(activeConfig.getLocation(), "\\", "/");
    	String escapedSubString = StringUtils.replace(this.getProjectDir().getPath(), "\\", "/");
    	String replacement = CURLY_LISA_RELATIVE_PROJ;
    	String filePath = null;
    	if (escapedPath != null && escapedSubString != null && replacement != null) {
    		filePath = escapedPath.replace(escapedSubString, replacement);
    	}
    	return filePath;
    }
    
    /**
     * Clears each cached configuration whose file no longer exists, then saves. The active one is
     * skipped when it is the same object as a default that was kept. A cleared active
     * configuration disappears from the descriptor, and later calls fall back to the default.
     */
    public void refreshConfigsFromFileSystem() throws TestDefException {
    	if (defaultConfig != null && defaultConfig.getLocation() != null) {
           if (!(new File(defaultConfig.getLocation()).exists())) {
               defaultConfig = null;
           }
    	}
    	if (activeConfig != null && activeConfig != defaultConfig && activeConfig.getLocation() != null) {
            if (!(new File(activeConfig.getLocation()).exists())) {
                activeConfig = null;
            }
    	}
    	saveProject();
    }
    
    /**
     * Writes nothing when there are no preferences. Entries follow Hashtable iteration order,
     * which is unspecified, so their order in the file can change between saves.
     */
    private void writeProjectPrefs(PrintWriter ps) throws IOException{
        if (projectPrefs == null || projectPrefs.size() == 0) {
            return;
        }
        XMLUtils.streamOpenTag(ps, PROJECT_PREFS_TAG);
        Set<String> keys = projectPrefs.keySet();
        for (String key : keys) {
            Serializable object = projectPrefs.get(key);
            XMLUtils.streamOpenTag(ps, PREF_TAG);
            XMLUtils.streamTagAndChild(ps, KEY_TAG, (key==null ? "" : key));
            XMLUtils.streamTagAndChild(ps, VALUE_TAG, XMLObjectSerialization.safeObjectToXML(object));
            XMLUtils.streamCloseTag(ps, PREF_TAG);
        }
        XMLUtils.streamCloseTag(ps, PROJECT_PREFS_TAG);
        ps.flush();
    }
    
    private void writeFooter(PrintWriter ps) {
        XMLUtils.streamCloseTag(ps, PROJECT_TAG);
        ps.flush();
    }
    
    /**
     * Creates the table on first use, and a second put with the same key replaces the value.
     * Hashtable rejects a null key or value with NullPointerException before anything is saved.
     * Every add rewrites the whole descriptor.
     */
    public void addProjectPref(String key, Serializable value) {
        if (projectPrefs == null) {
            projectPrefs = new Hashtable<String, Serializable>();
        }
        projectPrefs.put(key, value);
        saveProject();
    }
    
    public Serializable getProjectPref(String key) {
        return projectPrefs == null ? null : projectPrefs.get(key);
    }

    /**
     * Returns the live table or null; changes made through it reach the file only at the next
     * save.
     */
    public Hashtable<String, Serializable> getAllProjectPrefs() {
        return projectPrefs;
    }

    /**
     * Does nothing, and does not save, when there are no preferences; otherwise removes the key if
     * present and rewrites the descriptor.
     */
    public void removeProjectPref(String p) {
        if (projectPrefs != null && projectPrefs.size() != 0) {
            synchronized (projectPrefs) {
                projectPrefs.remove(p);
            }
            saveProject();
        }
    }

}
