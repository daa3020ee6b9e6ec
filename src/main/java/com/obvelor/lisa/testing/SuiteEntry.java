/*
 * Describes one entry of a test suite, which can be persisted as a SuiteEntry XML element, and
 * expands it into RegressionRunner objects for a StagedSuite. The type field decides how the spec
 * is read: as a single test file, a nested suite document, a model archive or its info file, or a
 * directory scanned flat or recursively for .tst and .mar files. addRegressionRunners is the entry
 * point. It resolves paths through the launch state and the suite base path, falls back to the
 * SuiteInfo defaults for staging, coordinator and audit documents, and appends runners to the
 * caller's list. A shared DirectedGraph of SuiteInfo vertices records which suites include which,
 * so nested suites that loop back are rejected.
 */
package com.obvelor.lisa.testing;

import com.obvelor.lisa.LisaDocument;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.graph.CycleDetector;
import com.obvelor.util.graph.DirectedGraph;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The loaders read the fields when runners are built, so a setter called afterwards affects only
 * later expansions.
 */
public class SuiteEntry implements Serializable {

  @NonNls
  public final static String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

  private static final long serialVersionUID = -7226670514451294799L;

  /**
   * Values of the type field. addRegressionRunners dispatches on them, and any other value,
   * including an empty one, is handled like TEST_CASE.
   */
  @NonNls public final static String MARI  = "mari";
  @NonNls public final static String TEST_CASE  = "test";
  @NonNls public final static String SUITE = "suite";  
  @NonNls public final static String MAR = "mar";  
  @NonNls public final static String DIRECTORY = "dir";  
  @NonNls public final static String DIRECTORY_TREE = "dirTree";
  
  /* SuiteEntry elements */
  public final static String SUITE_ENTRY_TAG = "SuiteEntry";
  /**
   * Child element names shared by writeXML and the Element constructor; STAGE_TAG, CS_TAG and
   * AUDIT_TAG also serve as parameter names for the String constructor.
   */
  public final static String TYPE_TAG = "type";
  public final static String SPEC_TAG = "spec";
  public final static String FSPEC_TAG = "filespec";
  public final static String STAGE_TAG = "run";
  public final static String CS_TAG = "cs";
  public final static String AUDIT_TAG = "audit";
  public final static String ACTIVE_TAG = "active";

  
  /**
   * Spec given to entries built with the no-argument constructor.
   */
  public static final String DEFAULT_ENTRY_SPEC = ModuleCore.resources.get("testing.SuiteEntry.str.13");
  /**
   * One of the type constants above; null is tolerated and handled as a test case.
   */
  private String type;
  /**
   * Path of the test, suite, archive or info file, or the directory for the two directory types;
   * launch-state references in it are resolved only when runners are built.
   */
  private String spec;
  /**
   * Optional regular expression that filters directory entries; the other types ignore it.
   */
  private String fspec;
  /**
   * stagingDoc, csName and auditDoc override the SuiteInfo defaults; an empty value means the
   * default is used at load time.
   */
  private String stagingDoc;
  private String csName;
  private String auditDoc;
  /**
   * Inactive archive, suite and directory entries produce a not-active event instead of runners,
   * while test-case entries still create a runner that carries this flag.
   */
  private boolean active=true;
  
  /**
   * Receives the cycle report and the warnings for directory files that cannot be opened, parsed
   * or loaded.
   */
  private static Log LOGGER = LogFactory.getLog(SuiteEntry.class);

  
  public SuiteEntry() {
      type = TEST_CASE;
      spec = DEFAULT_ENTRY_SPEC;
      fspec = "";
  }

  
  /**
   *  Backwards compatible
   */
  @NonNls
  public final static String TEST_CASE_PARAM_NAME = "testCase";
  /**
   * When the parameter string carries a type, the whole string is kept as the spec. Without a type
   * the entry becomes a test case whose spec is the value of the testCase parameter. Active stays
   * true because the string is never read for it.
   */
  public SuiteEntry(String argString) {
      ParameterList p = new ParameterList(argString);
      type = p.getParameterValue(TYPE_TAG);
      spec = argString;
      fspec = "";
      stagingDoc = p.getParameterValue(STAGE_TAG);
      csName = p.getParameterValue(CS_TAG);
      auditDoc = p.getParameterValue(AUDIT_TAG);
      if (StrUtil.isEmpty(type)) {
        type = TEST_CASE;  
        spec = p.getParameterValue(TEST_CASE_PARAM_NAME);
      }
  }

  
  /**
   *  Create a test case entry
   */
  public SuiteEntry(String stagingDoc,
                    String testCase,
                    String csName,
                    String taDoc) {
      type = TEST_CASE;
      spec = testCase;
      fspec = "";
      this.stagingDoc = stagingDoc;
      this.csName = csName;
      this.auditDoc = taDoc;
  }

  
  /**
   *  Load from document element
   */
  public SuiteEntry(Element se) {
      // A missing type child marks the older layout, in which the test path sits under a testCase
      // child rather than spec; any filespec read above is kept.
      type = XMLUtils.findChildGetItsText(se, TYPE_TAG);
      spec = XMLUtils.findChildGetItsText(se, SPEC_TAG);
      fspec = XMLUtils.findChildGetItsText(se, FSPEC_TAG);
      if (StrUtil.isEmpty(type)) {
          type = TEST_CASE;
          spec = XMLUtils.findChildGetItsText(se, TEST_CASE_PARAM_NAME);
       }
       
       stagingDoc = XMLUtils.findChildGetItsText(se, STAGE_TAG);
       csName = XMLUtils.findChildGetItsText(se, CS_TAG);
       auditDoc = XMLUtils.findChildGetItsText(se, AUDIT_TAG);
       // Active keeps its default of true when there is no active child; any text other than a
       // case-insensitive "true" turns it off.
       String tmp = XMLUtils.findChildGetItsText(se,ACTIVE_TAG);
       if (!StrUtil.isEmpty(tmp)) {
           active = (new Boolean(tmp)).booleanValue();
       }
  }


  public String toString() {
      return (new StringBuilder(this.getClass().getSimpleName())).append("@")
       .append(Integer.toHexString(System.identityHashCode(this))).append("[ ")
       .append("type=").append(type)
       .append(" spec=").append(spec)
       .append(" fspec=").append(fspec)
       .append(" stagingDoc=").append(stagingDoc)
       .append(" csName=").append(csName)
       .append(" auditDoc=").append(auditDoc)
       .append(" active=").append(active)
       .append(" ]").toString();
  }

  /**
   * Empty fields are omitted, so the Element constructor finds no child for them. Active is always
   * written, so an inactive entry survives the round trip.
   */
  protected void writeXML(PrintWriter pw) {
      XMLUtils.streamOpenTag(pw, SUITE_ENTRY_TAG);
      writeTag(pw, TYPE_TAG, type);
      writeTag(pw, SPEC_TAG, spec);
      writeTag(pw, FSPEC_TAG, fspec);
      writeTag(pw, STAGE_TAG, stagingDoc);
      writeTag(pw, CS_TAG, csName);
      writeTag(pw, AUDIT_TAG, auditDoc);
      writeTag(pw, ACTIVE_TAG, String.valueOf(active));
      XMLUtils.streamCloseTag(pw, SUITE_ENTRY_TAG);
   }

   /**
    * Skips empty text, so absent fields produce no element at all.
    */
   private void writeTag(PrintWriter pw, String tag, String text) {
       if (!StrUtil.isEmpty(text)) {
           XMLUtils.streamTagAndChild(pw, tag, text);
       }
   }


   /**
    * @return Returns the type.
    */
   public String getType() {
      return type;
   }
   
   public boolean isTypeMARInfo() {
      return StrUtil.safeString(type).equals(MARI);
  }

  public boolean isTypeTestCase() {
      return StrUtil.safeString(type).equals(TEST_CASE);
  }
  
  public boolean isTypeSuite() {
      return StrUtil.safeString(type).equals(SUITE);
  }

  public boolean isTypeMAR() {
      return StrUtil.safeString(type).equals(MAR);
  }

  public boolean isTypeDir() {
      return StrUtil.safeString(type).equals(DIRECTORY);
  }

  public boolean isTypeDirTree() {
      return StrUtil.safeString(type).equals(DIRECTORY_TREE);
  }

  /**
   * @param type
   *          The type to set.
   */
  public void setType(String type) {
      this.type = type;
  }

  /**
   * @return Returns the spec.
   */
  public String getSpec() {
      return spec;
  }

  /**
   * @param spec
   *          The spec to set.
   */
  public void setSpec(String spec) {
      this.spec = spec;
  }

  public String getFileSpec() {
      return fspec;
  }

  public void setFileSpec(String fspec) {
      this.fspec = fspec;
  }
  
  /**
   * @return Returns the stagingDoc.
   */
  public String getStagingDoc() {
      return stagingDoc;
  }

  /**
   * @param stagingDoc
   *          The stagingDoc to set.
   */
  public void setStagingDoc(String stagingDoc) {
      this.stagingDoc = stagingDoc;
  }

  /**
   * @return Returns the csName.
   */
  public String getCsName() {
      return csName;
  }

  /**
   * @param csName
   *          The csName to set.
   */
  public void setCsName(String csName) {
      this.csName = csName;
  }

  /**
   * @return Returns the auditDoc.
   */
  public String getAuditDoc() {
      return auditDoc;
  }

  /**
   * @param auditDoc
   *          The auditDoc to set.
   */
  public void setAuditDoc(String auditDoc) {
      this.auditDoc = auditDoc;
  }


  /**
   * 
   * @return whether active
   */
  public boolean isActive() {
    return active;
  }

  /**
   * 
   * @param br the active to set
   */
  public void setActive(boolean br) {
    this.active = br;
  }
  
  
  
  /**
   * Expands this entry into runners appended to l. The current suite is added to visited first, so
   * the cycle check in loadByMARInfo can see it. For non-test-case types an inactive entry only
   * fires a not-active event, and that event is dropped when suiteEventSink is null. Any failure
   * other than a TestDefException, including the RuntimeException thrown by the archive loaders,
   * is wrapped into a TestDefException that names the spec.
   */
  public void addRegressionRunners( List<RegressionRunner> l, StagedSuite ss, SuiteInfo si
                                 ,   String configFile, GenericEventSink suiteEventSink, DirectedGraph<SuiteInfo> visited) 
  throws TestDefException {
    visited.addVertex(si);
    try {
        // The normalized value is written back into the field, so the entry keeps it after this
        // call.
        type = StrUtil.safeString(type);
        if (type.equals(MARI)) {
            if (!active) {
              fireSuiteEntryNotActiveEvent(ss,suiteEventSink);
            } else {
              loadByMARInfo(l, ss, si, spec, visited);
            }
        } else if (type.equals(SUITE)) {
            if (!active) {
              fireSuiteEntryNotActiveEvent(ss,suiteEventSink);
            } else {
              loadSuite(l, ss, spec, configFile,  si.getLaunchState(), si, visited);
            }
        } else if (type.equals(MAR)) {
            if (!active) {
              fireSuiteEntryNotActiveEvent(ss,suiteEventSink);
            } else {
              loadByMAR(l, ss, si, spec, visited);
            }
        } else if (type.equals(DIRECTORY)) {
            if (!active) {
              fireSuiteEntryNotActiveEvent(ss,suiteEventSink);
            } else {
              // The filter is resolved against the launch state before compiling, so it may hold
              // state references; a malformed expression throws and is wrapped below.
              // patternMatchFileExt is true only when fspec itself ends in .tst or .mar, and in
              // that case names are matched with their extension.
              Pattern pattern = StrUtil.isEmpty(fspec) ? null : Pattern.compile(TestExec.parseInState(fspec, si.getLaunchState()));
              boolean patternMatchFileExt = isStringSuffixAsTstOrMar(fspec);
              loadDirectory(l, ss, si, configFile,  spec, pattern, patternMatchFileExt, false, visited);
            }
        } else if (type.equals(DIRECTORY_TREE)) {
            if (!active) {
              fireSuiteEntryNotActiveEvent(ss,suiteEventSink);
            } else {
              Pattern pattern = StrUtil.isEmpty(fspec) ? null : Pattern.compile(TestExec.parseInState(fspec, si.getLaunchState()));
              boolean patternMatchFileExt = isStringSuffixAsTstOrMar(fspec);
              loadDirectory(l, ss, si, configFile,  spec, pattern, patternMatchFileExt, true, visited);
            }
        } else { 
            // This branch also covers unknown types. It ignores active and passes it on to the
            // runner instead.
            loadTest(l, ss, si, configFile,  spec);
        }
    } catch (TestDefException tde) {
        throw tde;
    } catch (Throwable tw) {
        throw new TestDefException(ModuleCore.resources.get("autogen.testing.SuiteEntry.str.9", spec, tw.getMessage()), tw);
    }
  } 


  /**
   *  Fire an event stating this entry was skipped.
   * @param ss
   * @param suiteEventSink
   */
  private void fireSuiteEntryNotActiveEvent(StagedSuite ss, GenericEventSink suiteEventSink) {
    // Without a sink the skipped entry leaves no trace.
    if (suiteEventSink == null) {
      return;
    }
      StagedSuite.SuiteEvent se = new StagedSuite.SuiteEvent(ss, TestEvent.EVENT_TEST_NOT_ACTIVE);
      suiteEventSink.pushEvent(se);
    
  }

  /**
   * Resolves fileSpec, loads the archive info file and builds runners from its deployment
   * parameters. The coordinator is chosen in this order: this entry's csName, then the
   * CoordinatorServerName parameter, then the suite default. The audit document is this entry's
   * own or else the suite default. A TEST archive adds one runner, a SUITE archive loads its
   * primary asset as a nested suite document with the Configuration parameter as config file, and
   * any other type throws IllegalArgumentException.
   */
  private void loadByMARInfo(List<RegressionRunner> l, StagedSuite ss, SuiteInfo si, String fileSpec, DirectedGraph<SuiteInfo> visited)
         throws TestDefException   {
      
     fileSpec = TestExec.parseInState(fileSpec, si.getLaunchState());
     fileSpec = applyBasePath(si.getBasePath(), fileSpec);
     ModelArchiveInfo marInfo = ModelArchiveInfo.load(new File(fileSpec));    

     String cs = StrUtil.isEmpty(csName) ? marInfo.getDeploymentParameter("CoordinatorServerName") : csName;
     String projectRoot = ProjectManager.getProjectRoot(fileSpec);
     // The primary asset and the configuration are stored relative to the project root found from
     // the info file's location.
     String assetFile = ModelArchiveUtils.asFileName(projectRoot, marInfo.getDeploymentParameter("PrimaryAsset"));
     String audit = StrUtil.isEmpty(auditDoc) ? si.getDefAudit() : auditDoc;
     
     if (StrUtil.isEmpty(cs)) {
         cs = si.getDefCS();
     }
     cs = TestExec.parseInState(cs, si.getLaunchState());
     audit = TestExec.parseInState(applyBasePath(si.getBasePath(), audit), si.getLaunchState());

    
     switch (marInfo.getType())  {
        case TEST:
            l.add(new RegressionRunner(ss, fileSpec, cs, audit, si.getSuiteDocPath(), active));
            break;
          
        case SUITE: {
            String configFile = ModelArchiveUtils.asFileName(projectRoot, marInfo.getDeploymentParameter("Configuration"));
            try {
                 // The edge from the including suite to the nested one is added before recursing,
                 // and the whole graph is checked. A suite that directly or indirectly includes
                 // itself therefore fails here with a circular dependency error instead of
                 // recursing without end.
                 SuiteInfo nestedSI = new SuiteInfo(new LisaDocument(assetFile, ".ste"));
                 visited.addVertex(si);
                 visited.addVertex(nestedSI);
                 visited.addEdge(si, nestedSI);
                 CycleDetector<SuiteInfo> checker = new CycleDetector<SuiteInfo>(visited);
                 if (checker.hasCycles()) {
                   checker.logError(LOGGER, SuiteInfoToStringConverter.buildSuiteInfoConverter());
                   throw new TestDefException(ModuleCore.resources.get("error.circularDependency"), 
 new Exception(ModuleCore.resources.get("error.circularDependency")));
                 }
                 // The nested suite's own launch state resolves its document name, while si is
                 // passed on as the parent.
                 loadSuite(l, ss, assetFile, configFile, nestedSI.getLaunchState(), si, visited);
            } catch (TestDefException tde) {
               throw tde;
            } catch (Throwable th) {
               String error = ModuleCore.resources.get("autogen.testing.SuiteEntry.str.10", assetFile);
               // Failures that are not definition errors leave as RuntimeException;
               // addRegressionRunners turns them into a TestDefException.
               throw new RuntimeException(error, th);  
            }
          }
          break;
            
        default:
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.testing.SuiteEntry.str.11"));
     }
 }
  
  /**
   * Opens the archive and lets the staged suite queue its execution. It then continues from the
   * .marinfo file in the project root returned by queueMARExecution, and that path goes through
   * loadByMARInfo's launch-state and base-path resolution again.
   */
  private void loadByMAR(List<RegressionRunner> l, StagedSuite ss, SuiteInfo si, String fileSpec, DirectedGraph<SuiteInfo> visited)
    throws TestDefException   {
    
      fileSpec = TestExec.parseInState(fileSpec, si.getLaunchState());
      fileSpec = applyBasePath(si.getBasePath(), fileSpec);
      try {
          ModelArchive ma = new ModelArchive(new File(fileSpec));
          String projectRoot= ss.queueMARExecution(ma);
          String mariSpec = ModelArchiveUtils.asFileName(projectRoot, ".marinfo");
          loadByMARInfo(l, ss, si, mariSpec, visited);
      } catch (TestDefException tde) {
          throw tde;
      } catch (Throwable th) {
          String error = ModuleCore.resources.get("autogen.testing.SuiteEntry.str.12", fileSpec);
          throw new RuntimeException(error, th);
      }
  }

  /**
   * Adds one runner for a test file. The test path is resolved against the launch state before the
   * base path is applied, while the staging and audit documents get the base path first and are
   * resolved afterwards. Empty staging, coordinator or audit values fall back to the SuiteInfo
   * defaults.
   */
  private void loadTest(List<RegressionRunner> l, StagedSuite ss, SuiteInfo si, String configFile, String fileSpec) {
      fileSpec = TestExec.parseInState(fileSpec, si.getLaunchState());
      fileSpec = applyBasePath(si.getBasePath(), fileSpec);

      String stg = StrUtil.isEmpty(stagingDoc) ? si.getDefStaging() : stagingDoc;
      stg = TestExec.parseInState(applyBasePath(si.getBasePath(), stg), si.getLaunchState());
      
      String cs = TestExec.parseInState(StrUtil.isEmpty(csName) ? si.getDefCS() : csName, si.getLaunchState());
      String audit = StrUtil.isEmpty(auditDoc) ? si.getDefAudit() : auditDoc;
      audit = TestExec.parseInState(applyBasePath(si.getBasePath(), audit), si.getLaunchState());
      l.add(new RegressionRunner(ss, stg, fileSpec, configFile, cs, audit, si.getSuiteDocPath(), active));
  }  

  /**
   * Resolves dir against the launch state and loads its matching files. With subsToo it then
   * recurses depth first into every subdirectory, using the same filter and graph. Subdirectory
   * paths are absolute, so the base-path fallback below only matters for the starting path.
   */
  private void loadDirectory( final List<RegressionRunner> l, final StagedSuite ss, final SuiteInfo si,
              final String configFile, String dir, final Pattern pattern, final boolean patternMatchFileExt
                , final boolean subsToo, final DirectedGraph<SuiteInfo> visited)
      throws Exception {
      dir = TestExec.parseInState(dir, si.getLaunchState());
      File fdir = new File(dir);
      // The fallback prefix comes from the staged suite's SuiteInfo rather than si, and it is
      // concatenated directly, so the base path needs its own trailing separator.
      if (!fdir.exists()) {
           //try and the default basepath prefix
           fdir = new File(ss.getSuiteInfo().getBasePath() + dir);
      }
      loadDirectory(l, ss, si, configFile, fdir, visited, pattern, patternMatchFileExt);
     
      if (!subsToo)
         return;
      
      // The overload called above has already thrown unless fdir is an existing, readable
      // directory.
      File[] dirs = fdir.listFiles(new FileFilter() {
          
          public boolean accept(File file) {
              return file.isDirectory();
          }
      });
      
      for (int i=0; i<dirs.length; i++)
         loadDirectory(l, ss, si, configFile, dirs[i].getAbsolutePath(), pattern, patternMatchFileExt, subsToo, visited);
  }


  /**
   * Throws IOException unless fdir exists, is a directory and is readable, then loads each .tst
   * and .mar file whose name passes the filter. Archives go through loadByMAR, and its failures
   * propagate. Test files are opened first so that subprocess tests can be skipped, and files that
   * cannot be opened, parsed or defined are logged and skipped instead of failing the whole
   * directory.
   */
  private void loadDirectory( List<RegressionRunner> l, StagedSuite ss, SuiteInfo si,
                       String configFile, File fdir, final DirectedGraph<SuiteInfo> visited
                     , final Pattern pattern, final boolean patternMatchFileExt)
       throws Exception {
       if (!fdir.exists()) {
           throw new IOException(ModuleCore.resources.get("autogen.util.StreamHelp.str.20", fdir.getAbsolutePath()));
       }

       if (!fdir.isDirectory()) {
           throw new IOException(ModuleCore.resources.get("autogen.util.StreamHelp.str.21", fdir.getAbsolutePath()));
       }

       if (!fdir.canRead()) {
          throw new IOException(ModuleCore.resources.get("autogen.util.StreamHelp.str.22", fdir.getAbsolutePath()));
       }

       // The extension check runs first, so the regex only sees test and archive names. For
       // example, with fspec "login.*" the file "login2.tst" is tested as "login2" and accepted,
       // while "notes.txt" never reaches the regex.
       File tests[] = fdir.listFiles(new FilenameFilter() {
           public boolean accept(File path, String fname) {
               boolean rc = isStringSuffixAsTstOrMar(fname);
               if (rc) {
                   rc = isFileTypeMatchRegex(pattern, patternMatchFileExt, fname);
               }
               return rc;
           }
       });
        
       // An empty listing returns with nothing added; only a null listing reaches the exception at
       // the end.
       if (tests != null) {
           for (int i=0; i<tests.length; i++) {
               File test = tests[i];
               String fileSpec = test.getAbsolutePath();
               if (test.getName().endsWith(".mar")) {
                   loadByMAR(l, ss, si, test.getAbsolutePath(), visited);
               } else {
                   try {
                       TestCaseDocument doc = TestCase.openTestCaseDoc(fileSpec);
                       // The test case is loaded only to read its subprocess flag; loadTest then
                       // builds the runner from the path alone.
                       TestCase tc = TestCase.loadTestCase(doc, null);
                       if (tc.isSubProcess()) {
                           if (LOGGER.isInfoEnabled()) {
                               LOGGER.info("Ignoring " + fileSpec + " because it is a subprocess");
                           }
                       } else {
                           loadTest(l, ss, si, configFile, test.getAbsolutePath());
                       }
                   } catch (IOException e) {
                       LOGGER.warn("Unable to open " + fileSpec, e);
                   } catch (SAXException e) {
                       LOGGER.warn("Unable to parse " + fileSpec, e);
                   } catch (TestDefException e) {
                       LOGGER.warn("Invalid test case " + fileSpec, e);
                   }
               }
           }
           return;
       }
       throw new Exception(ModuleLegacy.resources.get("suite.editor.errmsg.nofilesindir"));
   }
  
  /**
   * Resolves the suite document with the supplied launch state and the staged suite's base path.
   * It then calls StagedSuite.addRegressions with the same runner list and graph, and with parent
   * as the including suite.
   */
  private void loadSuite(List<RegressionRunner> l, StagedSuite ss, String suiteDoc, String configFile,
          Map<String,Object> launchState, SuiteInfo parent,DirectedGraph<SuiteInfo> visited) throws Exception {
      suiteDoc = TestExec.parseInState(suiteDoc, launchState);
      suiteDoc = applyBasePath(ss.getSuiteInfo().getBasePath(), suiteDoc);
      ss.addRegressions(l, suiteDoc, configFile, parent, visited);
  }
 
  
  /**
   *  If this path has a base path prefix it with it.  
   *  Try and find the file if yes return file is no return input.
   */
  
  public static String applyBasePath(String basePath, String in) {
      // A null input is returned as is. When basePath, parsed with no launch state, is not null,
      // the prefix is added unless the input already contains it, and the result is probed by
      // opening it. If that fails the prefix is forced, and if that also fails the input is
      // returned unchanged. Example: basePath "/p/" with "t/a.tst" gives "/p/t/a.tst" when that
      // file opens, otherwise "t/a.tst".
      String out = in;
      
      if (out == null)
          return out;
      basePath =  TestExec.parseInState(basePath, null);
      if (basePath != null) {
          if (!in.contains(basePath)) {
              out = basePath + in;
          }
          // The stream serves only as an existence probe and is closed in finally.
          InputStream i = null;
          try {
             i= StreamHelp.fileOpener(out);
          } catch (Exception e) {
              try {
                 out = basePath + in;
                 i = StreamHelp.fileOpener(out);
              } catch (Exception e2) {
                  out = in;
              }         
          } finally {
              StreamHelp.close(i);
          }
      }

      return out;
  }


   /**
    * @param suiteEl
    * @return a suite entry and file list
    */
   public static List<SuiteEntry> loadSuiteEntries(Element suiteEl) {
       // Builds one entry for each element returned for the SuiteEntry tag, keeping their order.
       List<SuiteEntry> ses = new ArrayList<SuiteEntry>();
       List<Element> l = XMLUtils.getChildNodeList(suiteEl, SUITE_ENTRY_TAG);

       for (int i = 0; i < l.size(); i++) {
           Element sel = l.get(i);
           SuiteEntry se = new SuiteEntry(sel);
           ses.add(se);
       }
       return ses;
   }

   
   
   /**
    * 
    * Write a list of SuiteEntry objects to an XML stream.
    */
   public static void writeSuiteEntries(PrintWriter pw, List<SuiteEntry> ses) {
       // Writes the entries in list order with no enclosing element of its own.
       for (int i = 0; i < ses.size(); i++) {
           SuiteEntry se = ses.get(i);
           se.writeXML(pw);
       }
   }

   
   
   /**
    * 
    * @param s
    * @return whether the string ends with a known lisa test file or model archive suffix
    */
   public static boolean isStringSuffixAsTstOrMar(String s) {
       // The comparison is case-sensitive, so "A.TST" is rejected.
       if (StrUtil.isEmpty(s))
           return false;
       
       return s.endsWith(".tst") || s.endsWith(".mar");
   }

   /**
    * 
    * @param pattern
    * @param matchFileExt
    * @param fname
    * @return whether the filename matches provided regex
    */
   public static boolean isFileTypeMatchRegex(final Pattern pattern, final boolean matchFileExt, final String fname) {
       // A null pattern accepts every name. Without matchFileExt the last four characters are cut
       // off, a length that fits both .tst and .mar, so "suite.mar" is matched as "suite". The
       // whole remaining name must match, not just a part of it.
       if (pattern != null) {
           String name = fname;
           if (!matchFileExt) {
               name = fname.substring(0, fname.length()- ".tst".length());
           }
           if (!pattern.matcher(name).matches())
              return false;
       }
       return true;
   }
}
