package com.obvelor.lisa.model.mar;

import com.obvelor.lisa.LisaDocInfo;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.SiteProperties;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.testing.SuiteEntry;
import com.obvelor.lisa.testing.SuiteInfo;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.FileHelper;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.documentparser.ChildTextContext;
import com.obvelor.util.documentparser.ForwardingContext;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utility methods for working with model archives.
 *
 */
public final class ModelArchiveUtils {

  @NonNls
  public static final String copyrightNotice = "Copyright 2014 Sample Vendor Ltd.  All rights reserved";
  private static final Log log = LogFactory.getLog(ModelArchiveUtils.class.getName());

  @NonNls
  private static final String LISA_TC_PATH = "{{LISA_TC_PATH}}";

  @NonNls
  private static final String LISA_TC_URL = "{{LISA_TC_URL}}";

  @NonNls
  private static final String SUBPROCESS_TAG = "Subprocess";

  /**
   * Markers that open a file reference in a scanned document. Each begins with "{{", which
   * findFileReferences checks first, so a marker that doesn't start with "{{" would never be
   * found.
   */
  private static final String[] STARTERS = new String[] { "{{LISA_PROJ_ROOT}}",
                                                          "{{LISA_PROJ_PATH}}",
                                                          "{{LISA_PROJ_URL}}",
                                                          "{{LISA_RELATIVE_PROJ_ROOT}}",
                                                          "{{LISA_RELATIVE_PROJ_PATH}}",
                                                          "{{LISA_RELATIVE_PROJ_URL}}",
                                                          LISA_TC_PATH,
                                                          LISA_TC_URL
                                                        };

  /**
   * Any of these ends an open reference. "</" closes the element text, "," and line breaks
   * separate list or property values, and "&amp;" stops a reference at an escaped ampersand.
   */
  @NonNls
  private static final String[] ENDERS = new String[] { "</", ",", "\r", "\n", "&amp;" };

  // optimize for substring lengths
  private static final int LONGEST_STARTER;
  private static final int LONGEST_ENDER;
  /**
   * Number of leading characters that getDirTreeDataSetEntries checks for a "<TestCase" or
   * "<VSModel" root. Shorter documents are never parsed as data sets.
   */
  private static final int TC_FILE_MIN_LENGTH = 50;

  static {
    // The lengths of the longest starter and ender are worked out once, so that matches() copies
    // only that many characters instead of the rest of the sequence.
    int sl = 0;
    int el = 0;

    for (String string : STARTERS) {
      sl = StrictMath.max(sl, string.length());
    }

    for (String string : ENDERS)
    {
      el = StrictMath.max(el, string.length());
    }

    LONGEST_STARTER = sl;
    LONGEST_ENDER = el;
  }

  /**
   * Return the fully qualified path the relative asset belongs to.
   *
   * @param projectRoot the project root.
   * @param asset the relative asset path.
   * @return the asset path.
   */
  public static String asFileName(String projectRoot, String asset) {
    // Handle strange case where it should work for /paths_with_slash on windows i.e. /attach.txt
    if (!File.separator.equals("/")) {
      asset = asset.replace("/", File.separator);
    }
    return projectRoot + File.separator + asset;
  }

  /**
   * Return the File corresponding to the relative asset.
   *
   * @param project the project.
   * @param asset an asset path.
   * @return the File.
   * @throws NullPointerException if project or asset is null, or project.getAbsoluteProjectPath() returns
   * null.
   */
  public static File asFile(Project project, String asset) {
    return new File(asFileName(project.getAbsoluteProjectPath(), asset));
  }

  /**
   * Return the File corresponding to the relative asset.
   *
   * @param project the project directory.
   * @param asset an asset path.
   * @return the File.
   * @throws NullPointerException if project is null.
   */
  public static File asFile(File project, String asset) {
    return new File(asFileName(project.getAbsolutePath(), asset));
  }

  /**
   * Return the relative asset corresponding to the file.  If the file is outside the project, return the
   * absolute path to the file.
   *
   * <p>If the file is within another project, the asset name is relative to the parent of that
   * project's root.</p>
   *
   * @param project the project.
   * @param file a relative asset file.
   * @return the asset name.
   * @throws NullPointerException if project or file is null, or project.getAbsoluteProjectPath()
   * returns null.
   */
  public static String asAsset(Project project, File file) {
    return asAsset(project.getAbsoluteProjectPath(), file.getAbsolutePath(), false);
  }

  /**
   * Return the relative asset corresponding to the file or throw IllegalArgumentException if the file
   * exists outside the project.
   *
   * @param project the project.
   * @param file a relative asset file.
   * @param forbidOutsideFiles whether the file must be inside the project.
   * @return the asset name.
   * @throws IllegalArgumentException if forbidOutsideFiles and the file is outside the project.
   * @throws NullPointerException if project or file is null, or project.getAbsoluteProjectPath()
   * returns null.
   */
  public static String asAsset(Project project, File file, boolean forbidOutsideFiles) {
    return asAsset(project.getAbsoluteProjectPath(), file.getAbsolutePath(), forbidOutsideFiles);
  }

  /**
   * Return the relative asset corresponding to the file.  If the file is outside the project, return the
   * absolute path to the file.
   *
   * @param projectRoot the project root of the file.
   * @param fileName a relative asset file.
   * @return the asset name.
   * @throws NullPointerException if project or file is null.
   */
  public static String asAsset(String projectRoot, String fileName) {
    return asAsset(projectRoot, fileName, false);
  }

  /**
   * Return the relative asset corresponding to the file or throw IllegalArgumentException if the file
   * exists outside the project.
   *
   * @param projectRoot the project root of the file.
   * @param fileName a relative asset file.
   * @param forbidOutsideFiles whether the file must be inside the project.
   * @return the asset name.
   * @throws IllegalArgumentException if forbidOutsideFiles and the file is outside the project.
   * @throws NullPointerException if project or file is null.
   */
  public static String asAsset(String projectRoot, String fileName, boolean forbidOutsideFiles) {
    // This check runs before any normalising, on the raw arguments. It compares the given root
    // with the root ProjectManager finds for the file.
    if (forbidOutsideFiles && !FileHelper.arePathsEqual(projectRoot, ProjectManager.getProjectRoot(fileName))) {
      throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveUtils.str.2", new String[] {projectRoot,fileName}));
    }
    if (log.isDebugEnabled()) {
      log.debug("asAsset() - projectRoot='" + projectRoot + "' fileName='" + fileName + "'");
    }

    // if project Root = filename return a asset name of the empty string.
    if (FileHelper.arePathsEqual(fileName, projectRoot)) {
      return "";
    }

    // Both sides use "/" from here on, so the prefix test and the returned asset name are the same
    // on every platform.
    if (!File.separator.equals("/")) {
      fileName = fileName.replace(File.separator, "/");
      projectRoot = projectRoot.replace(File.separator, "/");
    }

    // might be that the file name starts with the project root
    if (fileName.startsWith(projectRoot)) {
      fileName = fileName.substring(projectRoot.length());
      // Every leading slash is dropped, so "/p//a/b" with root "/p" gives "a/b".
      while (fileName.startsWith("/")) {
        fileName = fileName.substring("/".length());
      }
    }
    // might be that the file is a part of a different project root.
    else {
      // look for project root in the file name.
      projectRoot = ProjectManager.getProjectRoot(fileName);
      if (projectRoot != null) {
        // got it means that the file name starts with the subproject root.
        if (fileName.startsWith(projectRoot)) {
          // remove the sub project root leaving <proj-root-name>/<asset-path>
          File basepath = new File(projectRoot);
          // The cut falls at the length of the root's parent, so the project directory's name
          // stays in the result. For example, root "/w/other" and file "/w/other/a.tst" give
          // "other/a.tst". Because this branch didn't convert separators again, on Windows the
          // result keeps native separators after the project name.
          int len = basepath.getParent().length();
          fileName = fileName.substring(len);
          while (fileName.startsWith("/")) {
            fileName = fileName.substring("/".length());
          }
        }
      }
    }
    return fileName;
  }

  // given a project, examine all of the tests, building a list of project paths to the referenced subprocesses
  public static void getSubprojectProjectList(Project project, List<Project> subProjectList) {

    ProjectInfo projInfo = new ProjectInfo(project);
    List<File> projectFileList = getFullFileList(project, false);
    for (File file : projectFileList) {
      try {
        if (!file.isFile()) {
          continue;
        }
        // Only test files are scanned for <Subprocess> entries here.
        if (!file.getName().endsWith(".tst")) {
          continue;
        }

        List<String> subs;
        try (FileInputStream in = new FileInputStream(file))
        {
          subs = getSubprocessEntries(asCharSequence(in));
        }
        // The root markers are resolved through ProjectManager. The path and URL markers are
        // replaced by plain string concatenation with the project's values. Anything else is used
        // as it stands.
        for (String subprocess : subs) {
          if (subprocess.startsWith("{{LISA_PROJ_ROOT}}")
                  || subprocess.startsWith("{{LISA_RELATIVE_PROJ_ROOT}}")) {
            subprocess = ProjectManager.convertPropertyStringToPath(subprocess, projInfo.getProjectRoot());
          }
          else if (subprocess.startsWith("{{LISA_PROJ_PATH}}")) {
            subprocess = projInfo.getProjectPath() + subprocess.substring("{{LISA_PROJ_PATH}}".length());
          }
          else if (subprocess.startsWith("{{LISA_RELATIVE_PROJ_PATH}}")) {
            subprocess = projInfo.getProjectPath() + subprocess.substring("{{LISA_RELATIVE_PROJ_PATH}}".length());
          }
          else if (subprocess.startsWith("{{LISA_PROJ_URL}}")) {
            subprocess = projInfo.getProjectURL() + subprocess.substring("{{LISA_PROJ_URL}}".length());
          }
          else if (subprocess.startsWith("{{LISA_RELATIVE_PROJ_URL}}")) {
            subprocess = projInfo.getProjectURL() + subprocess
                            .substring("{{LISA_RELATIVE_PROJ_URL}}".length());
          }

          // if the subprocess lives in another project, collect that project and its subprojects
          String rootPath = ProjectManager.getProjectRoot(subprocess);
          if (rootPath != null) {
            File projRoot = new File(rootPath);
            String projRootPath = projRoot.getCanonicalPath();
            // The comparison ignores case because canonical paths may differ in case on
            // case-insensitive file systems. Only a different project is added and recursed into.
            // The current project is never added.
            if (projRootPath != null && !projRootPath.equalsIgnoreCase(projInfo.getProjectRoot())) {
              // Project has no equals, so a project already listed is found by its root path.
              // The recursion happens only after a new add, so every project is added and walked
              // only once, even when two projects refer to each other.
              boolean listed = false;
              for (Project p : subProjectList) {
                listed |= projRootPath.equalsIgnoreCase(p.getProjectDir().getCanonicalPath());
              }
              if (!listed) {
                Project subProject = Project.loadProject(projRoot);
                subProjectList.add(subProject);
                getSubprojectProjectList(subProject, subProjectList);
              }
            }
          }
        }
      }
      catch (IOException e) {
        log.warn("Failed to extract dependent subprocess files " + e);
      }
    }

    // Memory-mapped file buffers are released only by garbage collection. On Windows a mapped file
    // stays locked until then, so the mappings made by asCharSequence are released here.
    if (OSUtils.isWindows()) {
      // attempt to force GC of file reads
      System.gc();
    }
  }

  /**
   * Generate the list of files in the project.
   *
   * @return a list of files that are dependents.
   * @throws NullPointerException if the project or lisa project dir is null.
   */
  public static List<File> getFullFileList(Project project, boolean includeDotProject) {
    List<File> files = new ArrayList<File>();
    // The list holds regular files only. lisa.project is removed afterwards unless the caller asks
    // for it.
    gatherAllFiles(project.getProjectDir(), files);

    if (!includeDotProject) {
      files.remove(new File(project.getProjectDir(), "lisa.project"));
    }

    return files;
  }

  /**
   * Gather all files below the directory.
   *
   * <p>Recursively collects every regular file within the directory tree into the file list.
   * Directories themselves are not added.</p>
   */
  private static void gatherAllFiles(File directory, List<File> files) {
    File[] children = directory.listFiles();
    if (children != null) {
      for (File file : children) {
        if (file.isFile()) {
          files.add(file);
        }
        else if (file.isDirectory()) {
          gatherAllFiles(file, files);
        }
      }
    }
  }

  /**
   * Determine the list of files required to deploy the model archive.
   *
   * @return a list of files that are dependents.
   * @throws NullPointerException if the project or lisa project dir is null.
   */
  public static List<File> determineRequiredFiles(Project project, ModelArchiveInfo marInfo, boolean includeDotProject) {
    // The primary asset is read from disk only when it isn't held in memory. In-memory assets are
    // scanned separately through getInMemoryFiles().
    String assetName = marInfo.getDeploymentParameter("PrimaryAsset");
    File asset = assetName != null && !marInfo.isPrimaryAssetInMemory() ? asFile(project, assetName)
                                                                        : null;
    String stagingDocument = marInfo.getDeploymentParameter("StagingDocument");
    String configuration = marInfo.getDeploymentParameter("Configuration");

    List<File> files = determineRequiredFiles(project, asset, configuration, marInfo.getInMemoryFiles());

    // lisa.project is added after the dependency scan, and only once.
    if (includeDotProject) {
      File f = new File(project.getProjectDir(), "lisa.project");
      if (!files.contains(f)) {
        files.add(f);
      }
    }

    // The staging document and whatever it references are added only if it is an existing file not
    // already listed.
    if (stagingDocument != null) {
      File file = asFile(project, stagingDocument);
      if (!files.contains(file) && file.isFile()) {
        gatherDependentFiles(file, new ProjectInfo(project), files);
      }
    }

    // The result is sorted by path, so the order is the same whatever order the references were
    // found in.
    Collections.sort(files);

    if (OSUtils.isWindows()) {
      // attempt to force GC of file reads.
      System.gc();
    }
    return files;
  }

  /**
   * Collects the project's dependencies in this order: the default config, the active config, the
   * selected config and each config's asset directory, then the primary asset, the .settings
   * directory, each in-memory document, and finally the references found in the site properties.
   */
  private static List<File> determineRequiredFiles(Project project, File file, String configuration, Map<String, IWriteXML> inMemoryFiles) {
    ProjectInfo projectInfo = new ProjectInfo(project);
    File defaultConfig = new File(project.getDefaultConfigFile());

    File settingsDir = new File(project.getProjectDir(), ".settings");

    List<File> dependencies = new ArrayList<File>();
    gatherDependentFiles(defaultConfig, projectInfo, dependencies);
    gatherDependentConfigFiles(defaultConfig, projectInfo, dependencies);

    File activeConfig = new File(project.getActiveConfig().getLocation());
    gatherDependentFiles(activeConfig, projectInfo, dependencies);
    gatherDependentConfigFiles(activeConfig, projectInfo, dependencies);

    if (configuration != null) {
      File selectedConfig = asFile(project, configuration);
      gatherDependentFiles(selectedConfig, projectInfo, dependencies);
      gatherDependentConfigFiles(selectedConfig, projectInfo, dependencies);
    }

    if (file != null) {
      gatherDependentFiles(file, projectInfo, dependencies);
    }

    if (settingsDir.isDirectory()) {
      // .settings is walked one level deep, without a pattern. Its subdirectories are recorded but
      // not entered, because takeEntireDirectoryTree is false.
      processFileReference(settingsDir, null, false, projectInfo, dependencies, false);
    }

    for (Map.Entry<String, IWriteXML> entry : inMemoryFiles.entrySet()) {
      String name = entry.getKey();
      IWriteXML inMemoryFile = entry.getValue();

      // The in-memory name uses "/" separators. Its directory part is what the {{LISA_TC_PATH}}
      // and {{LISA_TC_URL}} references resolve against. For example, "Tests/a.tst" gives
      // "<root>/Tests", and a name without "/" gives "<root>/".
      int p = name.lastIndexOf('/');
      String parentPath = p < 0 ? "" : name.substring(0, p);

      gatherDependentFiles(inMemoryFile, projectInfo, projectInfo.getProjectRoot() + File.separator + parentPath, dependencies);
    }

    try {
      Properties siteProps = SiteProperties.getSiteProperties();
      StringWriter writer = new StringWriter();

      // Site properties are serialised to text so that the same reference scanner can find paths
      // in them. They are resolved relative to the primary asset's directory, or to "" when there
      // is no asset.
      if (siteProps != null) {
        siteProps.store(writer, null);
        gatherDependentFiles(writer.toString(), projectInfo, file != null ? file.getParent() : "", dependencies);
      }
    }
    catch (IOException e) {
      log.error("unable to load site.properties", e);
    }
    return dependencies;
  }

  private static void gatherDependentFiles(File file, ProjectInfo projectInfo, List<File> dependencies) {
    // The file is added to the list before its contents are scanned. That marks it as visited, so
    // documents that refer to each other don't recurse forever.
    if (dependencies.contains(file)) {
      return;
    }

    dependencies.add(file);

    try {
      FileInputStream in = new FileInputStream(file);
      try
      {
        gatherDependentFiles(asCharSequence(in), projectInfo, file.getParent(), dependencies);
      }
      finally
      {
        if (in != null) {
          in.close();
        }
      }
    }
    catch (Throwable th) {
      th.printStackTrace();
    }
  }

  private static void gatherDependentConfigFiles(File configFile, ProjectInfo projectInfo, List<File> dependencies) {
    File assetDir = AssetUtils.getAssetDirForConfig(configFile);
    if (assetDir.exists()) {
      processFileReference(assetDir, null, false, projectInfo, dependencies, false);
    }
  }

  /**
   * The file is mapped read-only and decoded as UTF-8. Bytes that aren't valid UTF-8 throw, and
   * the callers then treat the file as unreadable. The size is cast to int, so this covers files
   * up to 2 GB only.
   */
  private static CharSequence asCharSequence(FileInputStream in) throws IOException {
    FileChannel channel = in.getChannel();
    ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, (int) channel.size());
    return Charset.forName("UTF-8").newDecoder().decode(buffer);
  }

  private static void gatherDependentFiles(IWriteXML file, ProjectInfo projectInfo, String parentPath, List<File> dependencies) {
    try {
      gatherDependentFiles(asCharSequence(file), projectInfo, parentPath, dependencies);
    }
    catch (Throwable th) {
      th.printStackTrace();
    }
  }

  /**
   * Determine the list of file that could be dependents of a staging document.
   *
   * @param sequence the sub-project staging document (as a sequence of characters).
   * @param projectInfo the project that the document will be extracted into.
   * @param parentPath the real or assumed parent path to the document.
   * @param dependencies will receive the list of dependent files.
   */
  private static void gatherDependentFiles(CharSequence sequence, ProjectInfo projectInfo, String parentPath, List<File> dependencies) {
    List<String> subs = getSubprocessEntries(sequence);
    List<String> refs = findFileReferences(sequence);
    List<String> dirTreeFiles = getDirTreeSuiteEntries(sequence);
    dirTreeFiles.addAll(getDirTreeDataSetEntries(sequence));
    // Directory entries of a suite come paired as {spec, resolved fileSpec regex}, in the same
    // order as the references.
    List<String[]> dirOrDirTreeFiles = getDirOrDirTreeSuiteEntries(sequence, projectInfo.getProject());

    for (String ref : refs) {
      boolean takeEntireDirectoryTree = dirTreeFiles.contains(ref);
      boolean isSubprocess = subs.contains(ref);
      ProjectInfo currentProjectInfo = projectInfo;

      String filespec = null;
      // Only the head of the list is compared, and it is consumed when it matches. This relies on
      // the suite entries appearing in the same order as the scanned references. A spec that
      // doesn't line up stays at the head and blocks every later match.
      if (!dirOrDirTreeFiles.isEmpty()) {//skip the call to contains when there is no possibility to find the match
        if (dirOrDirTreeFiles.size() > 0) {
          String[] values = dirOrDirTreeFiles.get(0);
          if (ref.equals(values[0])) { //assumes the ref order is ok
            filespec = values[1];
            dirOrDirTreeFiles.remove(0);
          }
        }
      }

      // The test-case markers resolve against the document's own directory. Every other marker
      // resolves against the project of the document being scanned, even for subprocess
      // references.
      if (ref.startsWith(LISA_TC_URL)) {
        ref = parentPath + ref.substring(LISA_TC_URL.length());
      }
      else if (ref.startsWith(LISA_TC_PATH)) {
        ref = parentPath + ref.substring(LISA_TC_PATH.length());
      }
      else if (ref.startsWith("{{LISA_PROJ_ROOT}}")
               || ref.startsWith("{{LISA_RELATIVE_PROJ_ROOT}}")) {
        ref = ProjectManager.convertPropertyStringToPath(ref, projectInfo.getProjectRoot());
      }
      else if (ref.startsWith("{{LISA_PROJ_PATH}}")) {
        ref = projectInfo.getProjectPath() + ref.substring("{{LISA_PROJ_PATH}}".length());
      }
      else if (ref.startsWith("{{LISA_RELATIVE_PROJ_PATH}}")) {
        ref = projectInfo.getProjectPath() + ref.substring("{{LISA_RELATIVE_PROJ_PATH}}".length());
      }
      else if (ref.startsWith("{{LISA_PROJ_URL}}")) {
        ref = projectInfo.getProjectURL() + ref.substring("{{LISA_PROJ_URL}}".length());
      }
      else if (ref.startsWith("{{LISA_RELATIVE_PROJ_URL}}")) {
        ref = projectInfo.getProjectURL() + ref.substring("{{LISA_RELATIVE_PROJ_URL}}".length());
      }

      // strip a trailing property and take the whole tree
      if (ref.trim().endsWith("}}") && ref.contains("{{")) {
        log.debug("stripping ending from " + ref);

        ref = ref.substring(0, ref.lastIndexOf("{{"));

        takeEntireDirectoryTree = true;

        log.debug("                   to " + ref);
      }

      // grab the reference before the asset variable
      if (ref.contains("{{") && ref.substring(ref.indexOf("{{")).contains("}}")) {
        log.debug("stripping middle and end from " + ref);

        ref = ref.substring(0, ref.indexOf("{{"));

        takeEntireDirectoryTree = true;

        log.debug("                           to " + ref);
      }

      // check for ending *
      if (ref.trim().endsWith("*")) {
        log.debug("stripping * wildcardmiddle from " + ref);

        // The index from lastIndexOf comes from the untrimmed string while the substring is taken
        // from the trimmed one. The two agree only when there is no leading whitespace.
        ref = ref.trim().substring(0, ref.lastIndexOf("*"));

        takeEntireDirectoryTree = true;

        log.debug("                             to " + ref);
      }

      // in case the (possibly partial) path looks like a subproject root
      // and the current projectInfo isn't already the subproject
      if (isSubprocess) {
        String rootPath = ProjectManager.getProjectRoot(ref);
        if (rootPath != null) {
          File projRoot = new File(rootPath);
          try {
            String projRootPath = projRoot.getCanonicalPath();
            // A subprocess that belongs to another project brings in that project's lisa.project
            // and the asset directories of its configs. The reference itself is then stored
            // against that project, so it isn't skipped as outside.
            if (projRootPath != null && !projRootPath.equalsIgnoreCase(projectInfo.getProjectRoot())) {
              currentProjectInfo = new ProjectInfo(new File(projRootPath).getAbsolutePath());
              File file = new File(projRootPath, "lisa.project");
              if (file.exists() && !dependencies.contains(file)) {
                dependencies.add(file);
              }

              //now, the configs, active and default, of the sub-project
              Project subprocProj = currentProjectInfo.getProject();
              File defaultConfig = new File(subprocProj.getDefaultConfigFile());
              // The config asset directories are gathered against currentProjectInfo, so
              // storeDependentFile keeps the files under the sub-project root.
              gatherDependentConfigFiles(defaultConfig, currentProjectInfo, dependencies);
              File activeConfig = new File(subprocProj.getActiveConfig().getLocation());
              gatherDependentConfigFiles(activeConfig, currentProjectInfo, dependencies);

            }
          }
          catch (IOException e) {
            log.warn("Failed to get subprocess project path " + e);
          }
        }
      }

      // process the file reference
      Pattern pattern = StrUtil.isEmpty(filespec) ? null : Pattern.compile(filespec);
      boolean patternMatchFileExt = SuiteEntry.isStringSuffixAsTstOrMar(filespec);

      processFileReference(new File(ref), pattern, patternMatchFileExt, currentProjectInfo, dependencies,
                           takeEntireDirectoryTree);
    }
  }

  private static CharSequence asCharSequence(IWriteXML in) throws IOException {
    // XMLString already holds its text, so it isn't serialised again.
    if (in instanceof XMLString) {
      return ((XMLString) in).getXml();
    }

    StreamHelp.BufferWriter writer = new StreamHelp.BufferWriter(8192, null);
    in.writeXML(writer.getPW());

    return writer.close();
  }

  private static void processFileReference(File dependent, Pattern pattern, boolean patternMatchFileExt, ProjectInfo projectInfo, List<File> dependencies, boolean takeEntireDirectoryTree) {
    if (log.isDebugEnabled()) {
      log.debug("Processing file '" + dependent + "'");
    }

    // .app and .ipa are bundle directories. The whole tree is always taken so the bundle is
    // complete.
    if (dependent.toString().endsWith(".app") || dependent.toString().endsWith(".ipa")) {
      log.debug(dependent + " will gather everything");
      takeEntireDirectoryTree = true;
    }

    // The path is made canonical so that its prefix can be compared with the project root in
    // storeDependentFile. If that fails, the absolute path is used.
    try {
      dependent = dependent.getCanonicalFile();
    }
    catch (IOException ioe) {
      dependent = dependent.getAbsoluteFile();
    }

    if (dependent.isDirectory()) {
      // the directory itself is recorded too; directories outside the project are skipped.
      storeDependentFile(dependent, projectInfo, dependencies);

      // Files directly inside are filtered by the pattern. Subdirectories are entered only when
      // the whole tree is wanted, and if not, they are left out entirely.
      for (File child : dependent.listFiles()) {
        if (child.isFile()) {
          if (SuiteEntry.isFileTypeMatchRegex(pattern, patternMatchFileExt, child.getName())) {
            storeDependentFile(child, projectInfo, dependencies);
          }
        }
        else if (takeEntireDirectoryTree) {
          processFileReference(child, pattern, patternMatchFileExt, projectInfo, dependencies, takeEntireDirectoryTree);
        }
      }
    }
    else if (dependent.isFile()) {
      storeDependentFile(dependent, projectInfo, dependencies);
    }
    else {
      // Don't exist, but a parent directory does?
      if (!dependent.exists()) {
        if (dependent.getParentFile() != null && dependent.getParentFile().exists()) {
          storeDependentFile(dependent.getParentFile(), projectInfo, dependencies);
        }
      }
      if (log.isDebugEnabled()) {
        log.debug("Skipping addition of non-existent file reference " + dependent);
      }
    }
  }

  /**
   * Find all dependent files referenced in the sequence.
   *
   * @param sequence the sequence of characters to search for file references.
   * @return a list of file reference formatted strings.
   */
  private static List<String> findFileReferences(CharSequence sequence) {
    // Returns each reference from its marker up to the first ender that follows it. A reference
    // still open at the end of the sequence runs to the end.
    List<String> result = new ArrayList<String>();
    int max = sequence.length() - 1;
    int start = -1;

    // The loop stops one character early because it reads charAt(loop + 1). So an ender in the
    // very last character is never found, and that reference runs to the end instead.
    for (int loop = 0; loop < max; ++loop) {
      if (start >= 0) {
        if (matches(sequence, loop, ENDERS, LONGEST_ENDER)) {
          result.add(grabFileReference(sequence, start, loop));
          start = -1;
        }
      }
      else if (sequence.charAt(loop) == '{' && sequence.charAt(loop + 1) == '{') {
        // possible start of a property reference
        if (matches(sequence, loop, STARTERS, LONGEST_STARTER)) {
          start = loop;
        }
      }
    }

    if (start >= 0) {
      result.add(grabFileReference(sequence, start, sequence.length()));
    }

    return result;
  }

  private static List<String> getSubprocessEntries(CharSequence sequence) {
    List<String> fileReferences = new ArrayList<String>();

    if (sequence == null) {
      return fileReferences;
    }
    String stringSequence = sequence.toString();
    // This case-insensitive text check avoids a full XML parse of documents that have no
    // subprocess. The parse is non-validating, and element names are matched exactly as
    // "Subprocess".
    if (!org.apache.commons.lang.StringUtils.containsIgnoreCase(stringSequence, "<subprocess>")) {
      return fileReferences;
    }

    try {
      Document subprocessDoc = XMLUtils.openXMLDocFromStrBuffer(stringSequence, false);
      NodeList nList = subprocessDoc.getElementsByTagName(SUBPROCESS_TAG);
      for (int x = 0; x < nList.getLength(); x++) {
        Node node = nList.item(x);
        String subprocessName = node.getTextContent();
        if (subprocessName != null) {
          fileReferences.add(subprocessName);
        }
      }
    }
    catch (IOException | SAXException e) {
      log.warn("Failed to parse subprocess file " + e);
    }

    return fileReferences;
  }

  private static List<String> getDirTreeSuiteEntries(CharSequence sequence) {
    List<String> fileReferences = new ArrayList<String>();

    if (sequence == null) {
      return fileReferences;
    }

    String stringSequence = sequence.toString();
    if (!org.apache.commons.lang.StringUtils.containsIgnoreCase(stringSequence, "<Suite>")) {
      return fileReferences;
    }

    try {
      Document suiteDoc = XMLUtils.openXMLDocFromStrBuffer(stringSequence, false);
      SuiteInfo suiteInfo = new SuiteInfo(suiteDoc);

      List<SuiteEntry> suiteEntries = suiteInfo.getEntries();

      if (suiteEntries != null) {
        for (SuiteEntry suiteEntry : suiteEntries) {
          if (suiteEntry.isTypeDirTree()) {
            fileReferences.add(suiteEntry.getSpec());
          }
        }
      }
    }
    catch (IOException | SAXException | TestDefException e) {
      // be quiet because a perfect but not a suite.xml document can have <Suite> in it. E.g. a TC1+ test case with suit in its details.
      log.info(
                      "Failed to parse suite file, but it's possible that the charsequence had <Suite> in it, but doesn't represent a suite: " + e);
    }

    return fileReferences;
  }

  //return array of 2 values. first one is the tag value. second one (if any) is the fileSpec of the tag
  private static List<String[]> getDirOrDirTreeSuiteEntries(CharSequence sequence, Project project) {
    List<String[]> fileReferences = new ArrayList<String[]>();

    if (sequence == null) {
      return fileReferences;
    }

    String stringSequence = sequence.toString();
    if (!org.apache.commons.lang.StringUtils.containsIgnoreCase(stringSequence, "<Suite>")) {
      return fileReferences;

    }

    try {
      Document suiteDoc = XMLUtils.openXMLDocFromStrBuffer(stringSequence, false);
      SuiteInfo suiteInfo = new SuiteInfo(suiteDoc);

      // The project config properties go into the launch state so that fileSpec properties can be
      // resolved below. A value that still has {{…}} afterwards is logged and kept.
      suiteInfo.addProjectConfigPropsToLaunchState(project);

      List<SuiteEntry> suiteEntries = suiteInfo.getEntries();

      if (suiteEntries != null) {
        for (SuiteEntry suiteEntry : suiteEntries) {
          if (suiteEntry.isTypeDir() || suiteEntry.isTypeDirTree()) {

            String value = TestExec.parseInState(suiteEntry.getFileSpec(), suiteInfo.getLaunchState());
            if (!StrUtil.isEmpty(value) && value.contains("{{") && value.contains("}}")) {
              log.error("Failed to resolve regular expression for property : " + value);
            }

            fileReferences.add(new String[] { suiteEntry.getSpec(), value });
          }
        }
      }
    }
    catch (IOException | SAXException | LisaException e) {
      // be quiet because a perfect but not a suite.xml document can have <Suite> in it. E.g. a TC1+ test case with suit in its details.
      log.info(
                      "Failed to parse suite file, but it's possible that the charsequence had <Suite> in it, but doesn't represent a suite: " + e);
    }

    return fileReferences;
  }

  private static List<String> getDirTreeDataSetEntries(CharSequence sequence) {
    List<String> fileReferences = new ArrayList<String>();
    if (sequence == null || sequence.length() < TC_FILE_MIN_LENGTH) {
      return fileReferences;
    }

    String stringSequence = sequence.toString();
    String header = stringSequence.substring(0, TC_FILE_MIN_LENGTH);
    // Only documents whose first 50 characters name a test case or a VS model root are parsed as
    // data sets.
    if (!header.contains("<TestCase") && !header.contains("<VSModel")) {
      return fileReferences;
    }

    try {
      ChildTextContext childTextContext = new ChildTextContext(new String[] { "file-dirPath", "includeSubDirs" });

      Map<String, String> attrToMatch = new HashMap<String, String>();
      attrToMatch.put("type", "com.obvelor.lisa.test.DirectoryFilesDataSet");

      ForwardingContext dataSetContext = new ForwardingContext("DataSet", attrToMatch, childTextContext);
      DocumentParser parser = new DocumentParser();
      parser.parse(new StringReader(stringSequence), dataSetContext);
      List<String> dirPathList = childTextContext.getTexts("file-dirPath");
      List<String> subDirsList = childTextContext.getTexts("includeSubDirs");
      // The two text lists are paired by index. This assumes every data set has both children, and
      // they must appear in the same order.
      for (int i = 0; i < subDirsList.size(); i++) {
        if (Boolean.parseBoolean(subDirsList.get(i))) {
          fileReferences.add(dirPathList.get(i));
        }
      }
    }
    catch (SAXException e) {
      log.debug("Tried to parse a file that wasn't XML", e);
    }
    catch (ParserConfigurationException | IOException e) {
      log.warn("Problem attempting to parse test case while building MAR file", e);
    }

    return fileReferences;
  }

  /**
   * Check whether the sequence starts with any of the options.
   *
   * @param sequence the sequence to check.
   * @param offset the offset into the sequence to start the match.
   * @param strings the strings to test as substrings of the sequence at offset.
   * @param maxLen the maximum length of a test string.
   * @return true if the sequence starts with any string.
   */
  private static boolean matches(CharSequence sequence, int offset, String[] strings, int maxLen) {
    // The compare window is clipped at the end of the sequence, so a marker cut off at the end
    // doesn't match.
    int end = StrictMath.min(offset + maxLen, sequence.length());
    String test = sequence.subSequence(offset, end).toString();

    for (String string : strings) {
      if (test.startsWith(string)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Return a (hopefully) valuable URL string.
   */
  private static String grabFileReference(CharSequence sequence, int start, int end) {
    String name = sequence.subSequence(start, end).toString().trim();

    // test for % encoded Strings.  Returned by suite.xml files for instance
    int p = name.indexOf('%');
    if (p >= 0) {
      try {
        name = URLDecoder.decode(name, "UTF-8");
      }
      catch (Throwable th) {
        log.info("Failed to decode " + name, th);
      }
    }

    // Resolve XML escape strings (problems with amp codes in URLs)
    name = XMLUtils.decodeString(name);

    return name;
  }

  private static void storeDependentFile(File file, ProjectInfo projectInfo, List<File> dependencies) {
    String name = file.getName().toLowerCase();
    // The file is made relative to the root in the UNDER_BASE style, and then tested with a plain
    // prefix check against the root. Files outside the root are logged and dropped.
    file = FileHelper.getRelativePath(file, new File(projectInfo.getProjectRoot()), FileHelper.UNDER_BASE);
    String projectRoot = projectInfo.getProjectRoot();
    if (!file.getAbsolutePath().startsWith(projectRoot)) {
      log.warn("The file " + file + " does not belong to the " + projectInfo + " project and will be skipped.");
      log.warn("   comparing " + projectRoot + " to " + file.getAbsolutePath());
      return;
    }

    // ignore run status records
    if (name.endsWith(".rsp")) {
      // skip
    }
    else if (name.endsWith(".mari")) {
      gatherMARInfoDependencies(file, projectInfo, dependencies);
    }
    // gather test module dependencies
    else if (name.endsWith(".tst") || name.endsWith(".vsm") || name.endsWith(".ste") || name.endsWith(".xml")) {
      gatherDependentFiles(file, projectInfo, dependencies);
    }
    else if (!dependencies.contains(file)) {
      dependencies.add(file);
      if (name.endsWith(".json")) {
        gatherSeleniumJSONDependencies(file, projectInfo, dependencies);
      }
    }
  }

  /**
   * The .mari file is added first, to mark it visited. Any failure to load it is ignored, and then
   * only the file itself is added. Each parameter value or extra name that resolves to an existing
   * file under the root is stored.
   */
  private static void gatherMARInfoDependencies(File file, ProjectInfo projectInfo, List<File> dependencies) {
    if (dependencies.contains(file)) {
      return;
    }

    dependencies.add(file);

    Iterable<Parameter> parameters = null;
    List<String> extras = null;

    try {
      ModelArchiveInfo marInfo = ModelArchiveInfo.load(file);

      parameters = marInfo.getDeploymentParameters();
      extras = marInfo.getExtraFileNames();
    }
    catch (Throwable th) { // eat all throwable
    }

    if (parameters != null) {
      for (Parameter parameter : parameters) {
        File child = new File(asFileName(projectInfo.getProjectRoot(), parameter.getValue()));

        if (child.isFile()) {
          storeDependentFile(child, projectInfo, dependencies);
        }
      }
    }

    if (extras != null) {
      for (String extra : extras) {
        File child = new File(asFileName(projectInfo.getProjectRoot(), extra));

        if (child.isFile()) {
          storeDependentFile(child, projectInfo, dependencies);
        }
      }
    }
  }

  private static void gatherSeleniumJSONDependencies(File file, ProjectInfo projectInfo, List<File> dependencies) {
    try {
      String jsonContent = readSeleniumJSON(file);

      JSONObject scriptO;
      try {
        scriptO = new JSONObject(new JSONTokener(jsonContent));
      }
      catch (JSONException e) {
        // not legal JSON
        return;
      }

      if (!scriptO.has("type") || !scriptO.has("scripts")) {
        // not a Selenium script
        return;
      }

      String type = scriptO.getString("type");
      if (!type.equals("suite")) {
        // not a suite, nothing to do
        return;
      }

      JSONArray scriptLocations = scriptO.getJSONArray("scripts");

      for (int i = 0; i < scriptLocations.length(); i++) {
        JSONObject script = scriptLocations.getJSONObject(i);
        if (script.has("path")) {
          String path = script.getString("path");
          if (!StrUtil.isEmpty(path)) {
            if (path.startsWith("{{LISA_PROJ_ROOT}}")
                    || path.startsWith("{{LISA_RELATIVE_PROJ_ROOT}}")) {
              path = ProjectManager.convertPropertyStringToPath(path, projectInfo.getProjectRoot());
            }

            // if it's a path with separators that isn't in the current project, skip it
            if ((path.contains("/") || path.contains("\\")) && (
                            projectInfo.getProjectRoot() == null || !path.startsWith(projectInfo.getProjectRoot()))) {
              continue;
            }

            dependencies.add(isFullPath(path) ? new File(path) : new File(file.getParentFile(), path));

          }
        }
      }
    }
    catch (FileNotFoundException e) {
      log.warn("Cannot find script file " + file.getAbsolutePath(), e);
    }
    catch (IOException e) {
      log.warn("Error accessing script file : " + file.getAbsolutePath(), e);
    }
    catch (JSONException e) {
      log.warn("Error parsing script file : " + file.getAbsolutePath(), e);
    }
  }

  /*
   * return true if s looks like an absolute path (drive letter, leading slash or UNC prefix)
   */
  public static boolean isFullPath(String s) {
    // A string of 2 characters or fewer is never treated as a full path, so the charAt(1) calls
    // are in range. Because && binds tighter than ||, the UNC test is separate from the
    // drive-letter and slash tests.
    if (s.length() > 2) {
      if (s.charAt(1) == ':' || s.charAt(0) == '/' || s.charAt(0) == '\\' && s.charAt(1) == '\\') {
        return true;
      }
    }
    return false;
  }

  public static String readSeleniumJSON(File file) throws IOException {
    BufferedReader br = null;
    try
    {
      br = new BufferedReader(new FileReader(file));
      StringBuilder sb = new StringBuilder();
      String line = br.readLine();

      while (line != null) {
        sb.append(line);
        line = br.readLine();
      }
      String jsonContent = sb.toString();
      // Anything before the first '{', such as a BOM or a prefix, is dropped. The lines are joined
      // without line breaks.
      if (jsonContent.indexOf('{') > 0) {
        jsonContent = jsonContent.substring(jsonContent.indexOf('{'));
      }
      return jsonContent;
    }
    finally {
      try
      {
        if (br != null) {
          br.close();
        }
      }
      catch (IOException e) {
        log.warn("Error closing JSON script file : " + file.getAbsolutePath(), e);
      }
    }
  }

  /**
   * Create a new archive byte array for the given list of files.
   */
  static byte[] createArchive(Project project, ModelArchiveAuditInfo auditInfo, ModelArchiveInfo marInfo, List<File> files) {
    // The archive is built in memory. .maraudit is written first, then the in-memory assets, then
    // the files from disk in sorted order. Files missing from disk are logged, and writing them
    // still fails with a RuntimeException. Old audit and info files found on disk are skipped so
    // that they don't replace the new ones.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(65536);
    ZipOutputStream out = new ZipOutputStream(baos);
    Collections.sort(files);
    Set<File> written = new HashSet<File>();

    try {
      writeAuditInfo(out, auditInfo);
      writeMARInfo(out, marInfo);

      for (File file : files) {
        // Don't add old file names
        if (file.getName().endsWith(".maraudit") || file.getName().endsWith(".marinfo")) {
          continue;
        }

        if (!file.exists()) {
          log.error("Missing File: " + file);
        }

        if (!written.contains(file)) {
          writeFile(out, project, file);
          written.add(file);
        }
      }
    }
    catch (IOException ioe) {
      throw new RuntimeException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveUtils.str.3", new String[] {}), ioe);
    }
    finally {
      try {
        out.close();
      }
      catch (IOException ioe) {
        throw new RuntimeException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveUtils.str.4", new String[] {}), ioe);
      }
    }
    return baos.toByteArray();
  }

  private static void writeAuditInfo(ZipOutputStream zos, ModelArchiveAuditInfo auditInfo) throws IOException {
    ZipEntry entry = new ZipEntry(".maraudit");
    zos.putNextEntry(entry);
    PrintWriter out = new PrintWriter(zos);
    auditInfo.writeXML(out);
    // The writer is flushed but not closed, because closing it would close the zip stream.
    out.flush();
  }

  private static void writeMARInfo(ZipOutputStream zos, ModelArchiveInfo marInfo) throws IOException {
    for (String asset : marInfo.getInMemoryFiles().keySet()) {
      IWriteXML thing = marInfo.getInMemoryFiles().get(asset);
      ZipEntry entry = new ZipEntry(asset);
      zos.putNextEntry(entry);
      write(zos, thing);
    }
  }

  private static void write(ZipOutputStream zos, IWriteXML thing) {
    PrintWriter out = new PrintWriter(zos) {
      // The no-op close() lets writeXML close its writer without finishing the zip.
      @Override
      public void close() /* do not close, or zip stream breaks */ {
      }
    };
    thing.writeXML(out);
    out.flush();
  }

  private static void writeFile(ZipOutputStream zos, Project project, File file) throws IOException {
    String asset;
    try {
      // Entry names are relative to the parent of the project directory, so each one starts with
      // the project's name. Files from sibling projects keep their own project's name.
      asset = asAsset(project.getProjectDir().getParentFile().getAbsolutePath(), file.getCanonicalPath(), false);
    }
    catch (IllegalArgumentException iae)
    {
      log.warn(iae.getMessage() + "\nThe file is being ignored.");
      return;
    }
    // A trailing "/" marks a directory entry in the zip format. It has no data.
    if (file.isDirectory() && !asset.endsWith("/")) {
      asset += "/";
    }
    if (log.isDebugEnabled()) {
      log.debug("Adding " + asset + " to " + project.getName());
    }
    ZipEntry entry = new ZipEntry(asset);
    zos.putNextEntry(entry);

    if (!file.isDirectory()) {
      try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file)))
      {
        copy(in, zos);
      }
    }
  }

  /**
   * Return the names of entries in the zip stream.
   */
  static String[] getEntryNames(byte[] archive) {
    List<String> work = new ArrayList<String>();
    ByteArrayInputStream bais = new ByteArrayInputStream(archive);
    ZipInputStream in = new ZipInputStream(bais);

    try {
      ZipEntry entry;

      while ((entry = in.getNextEntry()) != null) {
        work.add(entry.getName());
      }
    }
    catch (IOException ioe) {
      // ignore partial lists
    }
    finally {
      StreamHelp.close(in);
    }

    String[] result = new String[work.size()];
    work.toArray(result);
    return result;
  }

  /**
   * Return the stream for the specific entry, or null if not found.
   */
  static InputStream openEntry(byte[] archive, String entryName) {
    ByteArrayInputStream bais = new ByteArrayInputStream(archive);
    ZipInputStream in = new ZipInputStream(bais);
    boolean ok = false;

    // one day, it might be necessary to use os.names to decide if to convert to / or \ ...
    if (File.separatorChar != '/') {
      entryName = entryName.replace(File.separator, "/");
    }

    try {
      ZipEntry entry;

      while ((entry = in.getNextEntry()) != null) {
        if (entry.getName().equals(entryName)) {
          ok = true;
          return in;
        }
      }

      return null; // not found
    }
    catch (IOException ioe) {
      return null; // zip format error
    }
    finally {
      if (!ok) {
        StreamHelp.close(in);
      }
    }
  }

  /**
   * Add or replace the file to the archive with the asset name.
   */
  static byte[] addOrReplaceEntry(byte[] archive, String entryName, IWriteXML file) {
    ByteArrayInputStream bais = new ByteArrayInputStream(archive);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    try
    {
      try (ZipInputStream in = new ZipInputStream(bais); ZipOutputStream out = new ZipOutputStream(baos))
      {
        ZipEntry entry;
        boolean found = false;

        while ((entry = in.getNextEntry()) != null) {
          if (entry.getName().equals(entryName)) {
            found = true;
            out.putNextEntry(new ZipEntry(entry.getName()));
            write(out, file);
          }
          else {
            out.putNextEntry(new ZipEntry(entry));
            if (!entry.isDirectory()) {
              copy(in, out);
            }
          }

          in.closeEntry();
          out.closeEntry();
        }

        if (!found) {
          out.putNextEntry(new ZipEntry(entryName));
          write(out, file);
          out.closeEntry();
        }
      }
    }
    catch (IOException ioe)   // zip + ByteArray stream format error
    {
      log.error("Unable to add/replace entry " + entryName + " in an archive.", ioe);
      return null;
    }

    return baos.toByteArray();
  }

  /**
   * Unzip the archive into the named directory.
   */
  static void unzip(byte[] archive, File directory) {
    if (!directory.isDirectory()) {
      throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveUtils.str.5", new Object[] {directory}));
    }

    String root = directory.getAbsolutePath();
    ByteArrayInputStream bais = new ByteArrayInputStream(archive);
    ZipInputStream in = new ZipInputStream(bais);

    try
    {
      // Entries are resolved canonically, so an entry such as "../x" or an absolute path can't be
      // written outside the directory. Such entries are logged and skipped.
      String canonicalRoot = directory.getCanonicalPath();
      String rootPrefix = canonicalRoot.endsWith(File.separator) ? canonicalRoot : canonicalRoot + File.separator;
      ZipEntry entry;

      while ((entry = in.getNextEntry()) != null) {
        File file = new File(asFileName(root, entry.getName()));

        // refuse entries that would be written outside the target directory
        String canonicalFile = file.getCanonicalPath();
        if (!canonicalFile.equals(canonicalRoot) && !canonicalFile.startsWith(rootPrefix)) {
          log.error("Skipping archive entry outside of " + directory + ": " + entry.getName());
          continue;
        }

        File parent = file.getParentFile();

        // A missing parent is created when the directory entry came later in the archive or never
        // appeared.
        if (!parent.isDirectory()) // shouldn't be since unzip should do first
        {
          if (!parent.mkdirs()) {
            throw new IOException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveUtils.str.6", new Object[] {parent}));
          }
        }

        if (entry.isDirectory()) {
          if (!file.mkdirs()) {
            log.error(ModuleCore.resources.get("autogen.model.mar.ModelArchiveUtils.str.8", new Object[] {file}));
          }
        }
        else {
          FileOutputStream out = null;

          try {
            out = new FileOutputStream(file);
            copy(in, out);
          }
          finally {
            StreamHelp.close(out);
          }
        }
      }
    }
    catch (IOException ioe) {
      throw new RuntimeException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveUtils.str.7", new Object[] {directory}), ioe);
    }
    finally {
      StreamHelp.close(in);
    }
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    int count = 0;

    // The loop reads until -1. Reads that return 0 bytes are skipped rather than treated as the
    // end.
    while ((count = in.read(buffer)) >= 0) {
      if (count > 0) {
        out.write(buffer, 0, count);
      }
    }
  }

  /**
   * Hide the constructor.
   */
  private ModelArchiveUtils() {
  }

  //keep this private class in case we need to add more things to this object

  /**
   * Class to store information about project and its path, url
   */
  private static class ProjectInfo
  {
    private Project project;
    private String projectRoot;
    private String projectPath;
    private String projectURL;

    public ProjectInfo(Project project) {
      this.project = project;
      projectRoot = LisaDocInfo.calculateProjectRoot(project);
      projectPath = LisaDocInfo.calculateProjectPath(projectRoot);
      projectURL = LisaDocInfo.calculateProjectURL(projectRoot);
    }

    /**
     * The project loads lazily from the root on the first getProject().
     */
    public ProjectInfo(String projectRoot) {
      this.projectRoot = projectRoot;
      projectPath = LisaDocInfo.calculateProjectPath(projectRoot);
      projectURL = LisaDocInfo.calculateProjectURL(projectRoot);
      project = null;
    }

    public Project getProject() {
      if (project == null) {
        project = Project.loadProject(new File(projectRoot));
      }
      return project;
    }

    public String getProjectRoot() {
      return projectRoot;
    }

    public String getProjectPath() {
      return projectPath;
    }

    public String getProjectURL() {
      return projectURL;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
      return projectRoot;
    }

  }
}
