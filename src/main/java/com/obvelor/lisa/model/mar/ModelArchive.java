package com.obvelor.lisa.model.mar;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.ParameterList;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * <P>Class for creating, reading, and storing a MAR (Model ARchive). A MAR
 * is used to store the project files needed to run a test, together with
 * audit information and the MAR info (metadata).</P>
 */
public final class ModelArchive implements Serializable {
    @NonNls
    public static final String copyrightNotice = "Copyright 2014 CA, Inc.  All rights reserved";
    private static final long serialVersionUID = -6656591202642999604L;
    private static final Logger log=Logger.getLogger(ModelArchive.class);

    /** sub directory in the tmp directory for doing work */
    @NonNls public static final String SUBDIR      = "lads";
    /** extension for mar files */
    @NonNls public static final String MAR_EXT = ".mar";

    /** key to use for prefilling the open dialog filechooser with proper
     * locations
     */ 
    public static final String MAR_FILES_PREFILL_KEY= "lisa.model.archive.files";
    /** collection of mar files */
    public static final SimpleFileFilter MAR_FILES = new SimpleFileFilter(new String[]{"mar" },
            ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.2"));

    private byte[] archive;
    private ModelArchiveAuditInfo auditInfo;
    private String submitterId; // store at time of creation

    /** returns the temporary extraction directory for the given staging id */
    public static String asProjectRoot(String uniqueStagingId) {
        return new File(new File(Environment.getTempDir(),SUBDIR), uniqueStagingId).getAbsolutePath();
    }
    /** returns the project root inside the temporary extraction directory for the given staging id */
    public static String asProjectRoot(String uniqueStagingId,String relativeProjectRoot) {
        if (StrUtil.isEmpty(relativeProjectRoot)) {
            return asProjectRoot(uniqueStagingId);
        }
        return new File(asProjectRoot(uniqueStagingId),relativeProjectRoot).getAbsolutePath();
    }

    /**
     * Builds a ModelArchive based on the information in some mari file.
     * @param marInfoFileName the mari file thats contains the info to build
     * the archive.
     * @throws IllegalArgumentException if the
     * specified file doesn't exist in a valid project folder.
     */
    public ModelArchive(String marInfoFileName) {
        ModelArchiveInfo marInfo=ModelArchiveInfo.load(new File(marInfoFileName));
        String projectRoot=ProjectManager.getProjectRoot(marInfoFileName);
        if(projectRoot==null) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.3"));
        }
        Project project=Project.loadProject(new File(projectRoot));
        buildArchive(project, marInfo,LisaSecurityManager.getCurrentUser());
    }
   /**
     * Constructs a ModelArchive by adding the project files to the archive.
     * @param project the project to archive.
     * @param marInfo the MAR info describing the archive
     */
    public ModelArchive(Project project, ModelArchiveInfo marInfo) {
        buildArchive(project, marInfo,LisaSecurityManager.getCurrentUser());
    }

    /**
     * Audit info is taken from the project directory first, then its parent; if neither has one,
     * or it cannot be parsed, a fresh record is made for the submitter, so the archive always
     * carries audit info.
     */
    private void buildArchive(Project project, ModelArchiveInfo marInfo, User submitter) {
        File projectDir = project.getProjectDir();
        File parentAuditInfoFile = new File(projectDir, ModelArchiveAuditInfo.ENTRY_NAME);
        if (!parentAuditInfoFile.exists()) {
            parentAuditInfoFile = new File(projectDir.getParent(), ModelArchiveAuditInfo.ENTRY_NAME);
        }
        if (parentAuditInfoFile.exists()) {
            try {
                this.auditInfo = 
                    new ModelArchiveAuditInfo(parentAuditInfoFile, project.getAbsoluteProjectPath());
            } catch (SAXException e) {
                log.warn(ModuleCore.resources.get("model.mar.ModelArchive.buildArchive.1", parentAuditInfoFile), e);
                this.auditInfo = new ModelArchiveAuditInfo(project.getAbsoluteProjectPath(), submitter);
            } catch (Exception e) {
                log.warn(ModuleCore.resources.get("model.mar.ModelArchive.buildArchive.1", parentAuditInfoFile), e);
                this.auditInfo = new ModelArchiveAuditInfo(project.getAbsoluteProjectPath(), submitter);
            }
        } else {
            this.auditInfo = new ModelArchiveAuditInfo(project.getAbsoluteProjectPath(), submitter);
        }
        // if the root is not known, make it the name of the project
        if(StrUtil.isEmpty(marInfo.getProjectRoot())) {
            marInfo.setProjectRoot(project.getName());
        }
        this.submitterId = submitter == null ? null : submitter.getUniqueId();
        ParameterList props = new ParameterList();
        project.getProjectConfigProps(props);
        // The project property forces a full archive even when the info asks for an optimized one.
        if (Boolean.parseBoolean(props.get("lisa.never.optimize.mar"))) {
            buildFullArchive(project, marInfo);
        } else {
            if (marInfo.isOptimized()) {
                buildOptimizedArchive(project, marInfo);
            } else {
                buildFullArchive(project, marInfo);
            }
        }
    }

    /** reads from the specified file the contents of the mar */
    public ModelArchive(File file) {
        readFileBytes(file);
        init();
    }

    /** use the specified bytes as the mar */
    public ModelArchive(byte[] bytes) {
        this.archive = bytes;
        init();
    }

    /**
     * Shared by both read constructors; an archive without an audit entry, or with one that cannot
     * be parsed, is rejected outright.
     */
    private void init() {
        // The submitter is the current user at load time, not the creator recorded in the
        // archive's audit info.
        User submitter = LisaSecurityManager.getCurrentUser();
        this.submitterId = submitter == null ? null : submitter.getUniqueId();
        InputStream in = openEntry(ModelArchiveAuditInfo.ENTRY_NAME);
        if (in == null) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.4"));
        }
        try {
            this.auditInfo = new ModelArchiveAuditInfo(in);
        } catch (Exception e) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.4"));
        }
    }

    private void readFileBytes(File file) {
        if (!file.isFile()) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.5", file));
        }
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            // The length is cast to int, so the whole file must fit in one array; the loop keeps
            // reading because one read may return fewer bytes than asked for.
            int remaining = (int) file.length();
            int offset = 0;
            archive = new byte[remaining];
            while (remaining > 0) {
                int count = in.read(archive, offset, remaining);
                // A negative count means the file ended before its reported length was read.
                if (count < 0) {
                    throw new EOFException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.6"));
                }
                remaining -= count;
                offset += count;
            }
        } catch (IOException ioe) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.7", file), ioe);
        } finally {
            StreamHelp.close(in);
        }
    }

    /**
     * Only the files the info needs, plus its extra files; a missing extra file is logged but
     * still listed, and duplicates are skipped.
     */
    private void buildOptimizedArchive(Project project, ModelArchiveInfo marInfo) {
        List<File> files = ModelArchiveUtils.determineRequiredFiles(project, marInfo, true);

        // now do the same for the extra files
        for (String extra: marInfo.getExtraFileNames()) {
            File file = ModelArchiveUtils.asFile(project, extra);
            if (!file.exists()) {
            	log.error("Missing File= " + file);
            }
            if (!files.contains(file)) {
                files.add(file);
            }
        }

        this.archive = ModelArchiveUtils.createArchive(project, auditInfo, marInfo, files);
    }

    // Gathers all the files that are under the top-level project directory, and then
    // all the subproject files (they may not be under the project top directory) too.
    private void buildFullArchive(Project project, ModelArchiveInfo marInfo) {
        // initialize and gather all the subproject file and project paths
        List<Project> subProjectList = new ArrayList<Project>();
        ModelArchiveUtils.getSubprojectProjectList(project, subProjectList);
        // get all the project top-level files
        List<File> fullFileList = ModelArchiveUtils.getFullFileList(project, true);

        // now get all the subproject files
        for (Project subProject: subProjectList) {
            List<File> projectFileList = ModelArchiveUtils.getFullFileList(subProject, true);
            if (!projectFileList.isEmpty()) {
                fullFileList.addAll(projectFileList);
            }
        }

        this.archive = ModelArchiveUtils.createArchive(project, auditInfo, marInfo, fullFileList);
    }

    /** returns the bytes of this archive */
    public byte[] getBytes() {
        return this.archive;
    }
    /** returns the submitter id for this archive */
    public String getSubmitter() {
        return this.submitterId;
    }
    /** returns the audit information  */
    public ModelArchiveAuditInfo getAuditInfo() {
        return this.auditInfo;
    }

    /**
     * Cached after the first successful read; a failed read leaves it null so a later call
     * retries.
     */
    ModelArchiveInfo mari=null;
    /** returns the meta data information, read once and then cached */
    public ModelArchiveInfo getMARInfo() {
    	if (mari!=null) {
    		return mari;
    	}
        InputStream in = openEntry(".marinfo");
        if (in == null) {
            throw new IllegalStateException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.9"));
        }
        try {
            mari= ModelArchiveInfo.readAsXML(in);
            return mari;
        } catch (Throwable th) {
            throw new IllegalStateException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.9"), th);
        }
    }

    /**
     * Adds best effort information to the launch state info.
     * @param launchState the launch state to add our internal data to.
     */
    public void addToLaunchState(Map<String, Object> launchState) {
        this.auditInfo.addToLaunchState(launchState);
    }

    /**
     * extracts the mar to a temporary directory, and returns the path to that
     * tmp directory.  Only extracts once and does a simple ref count on the
     * uniqueStagingId saying how many times this directory is needed (still
     * accessed).  To allow for simple (less working dir cleanup later).  If
     * the project artifacts are needed after this is called @see extractTo to
     * e.g. a users saved tmp directory.
     * @param uniqueStagingId must be a unique identifier among all calls to
     * extractToTmp made by an jvm
     * @return the extracted directory (where the root is 'asProjectRoot(uniqueStagingId)')
     */
    public String extractToTmp(String uniqueStagingId) throws LisaException {
        // Must match asProjectRoot(uniqueStagingId), which removeFromTmp uses to delete the same
        // directory.
        File extractedArchiveRoot = new File(new File(Environment.getTempDir(),SUBDIR),uniqueStagingId);
        // The class lock makes the directory check, creation and count update atomic for all
        // instances in this JVM.
        synchronized(getClass()) {
            ReferenceCounter refCounter=new ReferenceCounter(extractedArchiveRoot);
            // Extraction happens only when the directory is absent; later callers with the same id
            // just add a reference to the existing files.
            if (!extractedArchiveRoot.isDirectory()) {
                try {
                    if(!extractedArchiveRoot.mkdirs()) {
                        throw new IOException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.10",extractedArchiveRoot.getAbsolutePath()));
                    }
                    // The count is raised before extraction, so if extraction fails the reference
                    // is still counted.
                    refCounter.increment();
                    extractTo(extractedArchiveRoot);
                } catch (Throwable th) {
                    throw new LisaException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.11"), th);
                }
            } else {
                refCounter.increment();
            }
        }
        return extractedArchiveRoot.getAbsolutePath();
    }

    /**
     * see extractToTmp
     * @param uniqueStagingId must be a unique identifier among all calls to
     * extractToTmp made by an jvm
     */
    public void removeFromTmp(String uniqueStagingId) {
        try {
            File extractedArchiveRoot = new File(new File(Environment.getTempDir(),SUBDIR),uniqueStagingId);
            ReferenceCounter refCounter=new ReferenceCounter(extractedArchiveRoot);
            // The directory is deleted only when the last reference is released; any failure is
            // logged and not rethrown.
            synchronized(getClass()) {
                if(refCounter.decrement()) { // decrement and if no refs
                    StreamHelp.removeDirectory(asProjectRoot(uniqueStagingId));
                }
            }
        } catch (Throwable th) {
            log.info("Could not clean up temporary extracted MAR: "+uniqueStagingId, th);
        }
    }

    /** extracts the mar to an arbitrary directory, such as what the user
     * wants
     */
    public void extractTo(File directory) {
        ModelArchiveUtils.unzip(this.archive,directory);
    }

    /** access to names in archive */
    public String[] getEntryNames() { return ModelArchiveUtils.getEntryNames(archive); }
    /** access to an entry in the archive as a stream */
    public InputStream openEntry(String entryName) { return ModelArchiveUtils.openEntry(archive,entryName); }

    /**
     * The archive bytes are replaced only when a new array comes back; the return value says
     * whether that happened.
     */
    public boolean replaceEntry(String art, IWriteXML content) {
        byte[] ret = ModelArchiveUtils.addOrReplaceEntry(this.archive, art, content);
        if (ret != null) {
            this.archive = ret;
        }
        return ret != null;
    }
    
    /** saves the mar to disk */
    public void writeModelArchive(File file) {
        String name=file.getName();
        // The extension check ignores case, so "x.MAR" is kept as is while "x" becomes "x.mar".
        if(!name.toLowerCase().endsWith(MAR_EXT)) {
            file=new File(file.getParentFile(),name+MAR_EXT);
        }
        try {
			try(FileOutputStream out=new FileOutputStream(file)) {
				out.write(this.archive);
			}
        }
        catch (IOException ioe) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.12"), ioe);
        }
    }

    /** return a string version of the contents of this mar */
    public String toString() {
        return ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.13",this.auditInfo);
    }

}
