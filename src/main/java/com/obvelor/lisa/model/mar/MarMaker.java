/*
 * Command-line tool that either prints what a MAR or MARI file holds or builds MAR archives from
 * MARI descriptions. main parses the arguments against the shared CMD_LINE_ARGS set and handles
 * each in command-line order: show goes to showFileInfo, and create goes to createMARFiles.
 * createMARFiles checks its dependent options in validate, then builds either one archive from a
 * single MARI file or one archive per matching MARI file found under a source directory. Every
 * error path prints a message and calls System.exit unless doNotSystemExit is set.
 */
package com.obvelor.lisa.model.mar;

import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.FileArgument;
import com.obvelor.util.FlagArgument;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.StringArgument;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

/**
 * A tool for creating and reading the information on MAR files (which are used to carry a RuntimeModel).
 *
 */
public final class MarMaker {

  @NonNls
  public static final String copyrightNotice = "Copyright 2013 Sample Vendor.  All rights reserved";

  /**
   * The help texts are fetched once, at class load, from the module resource bundle and passed to
   * the argument definitions below.
   */
  private final static String SHOW_HELP=ModuleCore.resources.get("autogen.model.mar.MarMaker.str.0",new String[0]);
  private final static String CREATE_HELP=ModuleCore.resources.get("autogen.model.mar.MarMaker.str.1",new String[0]);
  private final static String MARI_HELP=ModuleCore.resources.get("autogen.model.mar.MarMaker.str.2",new String[0]);
  private final static String ARCHIVE_HELP=ModuleCore.resources.get("autogen.model.mar.MarMaker.str.3",new String[0]);
  private final static String SOURCE_HELP=ModuleCore.resources.get("autogen.model.mar.MarMaker.str.4",new String[0]);
    private final static String TARGET_HELP=ModuleCore.resources.get("autogen.model.mar.MarMaker.str.5",new String[0]);

  @NonNls
  private final static CmdLineArgument SHOW = new FileArgument('s', "show", 10, SHOW_HELP);
  @NonNls
  private final static CmdLineArgument CREATE = new FlagArgument('c', "create", CREATE_HELP);
  @NonNls
  private final static CmdLineArgument MARI = new StringArgument('m', "marinfo", "mar-info-name", MARI_HELP);
  @NonNls
  private final static FileArgument ARCHIVE = new FileArgument('a', "archive", 1, "archive-file", ARCHIVE_HELP);
  @NonNls
  private final static FileArgument SOURCE = new FileArgument('d', "source-dir", 6, "directory", SOURCE_HELP);
  @NonNls
  private final static FileArgument TARGET = new FileArgument('t', "target-dir", 6, "output-directory", TARGET_HELP);

  /**
   * The static block below appends HEADERS to this set's usage text, so the set must exist before
   * that block runs.
   */
  private final static CmdLineArgumentSet CMD_LINE_ARGS=new CmdLineArgumentSet(new CmdLineArgument[] {new CmdLineArgument.Help(), SHOW, CREATE, MARI, SOURCE, TARGET, ARCHIVE});
    private final static String[] HEADERS={ModuleCore.resources.get("autogen.model.mar.MarMaker.str.14",new String[0]),ModuleCore.resources.get("autogen.model.mar.MarMaker.str.15",new String[0]),""};

  static {
    CMD_LINE_ARGS.addUsage(HEADERS);
  }

  /**
   * A one-shot switch: each place that would exit clears it instead, so a test must set it again
   * before every exit it expects to suppress.
   */
  private static boolean doNotSystemExit = false;

  /**
   * Defeats the System.exit calls to allow callers such as JUnit tests to verify the
   * results.
   * 
   * @param doNotSystemExit defeat the system exit
   */
  public static void setDoNotSystemExit(boolean doNotSystemExit) {
    MarMaker.doNotSystemExit = doNotSystemExit;
  }

  /**
   * Executes the maker, creating or inspecting MAR files, depending upon user options.
   * 
   * @param args command line arguments
   */
  public static void main(final String[] args) {
    new Environment("MarMaker");
    Environment.banner("MarMaker");

    LisaProductInfo.welcome();
    System.out.println();

    // If parsing reports a problem, isAllOk is false and main returns without handling any
    // argument.
    CmdLineArgumentHandler cmdLine = new CmdLineArgumentHandler(CMD_LINE_ARGS,args,true);

    if (cmdLine.isAllOk()) {

      try {

        // Arguments are taken one at a time in the order given, so several show or create options
        // in one call all run, one after another.
        CmdLineArgumentHandler.Argument arg=cmdLine.getNextArgument();
        while (arg!=null) {

          CmdLineArgument spec=arg.getArgument();
          if (SHOW.equals(spec)) {
            showFileInfo((File)arg.getValue());

          } else if (CREATE.equals(spec)) {
            createMARFiles(cmdLine);

          } else if (CmdLineArgumentSet.VERSION_ARGUMENT.equals(spec)) {
            // The version argument exits with status 0; when exits are suppressed the loop instead
            // carries on with the next argument.
            if (!doNotSystemExit) {
              System.exit(0);
            } else {
              doNotSystemExit = false;
            }
          } else {
            // Any parsed argument other than show, create or version is reported here as a bad
            // parameter.
            badParamExit(ModuleCore.resources.get("autogen.model.mar.MarMaker.str.17",new String[]{spec.getLongForm()}));
          }

          arg=cmdLine.getNextArgument();
        }

      } catch (Throwable ex) {
        System.out.println(ModuleCore.resources.get("autogen.model.mar.MarMaker.str.18",new String[]{ex.getMessage()}));
        ex.printStackTrace();
        if (!doNotSystemExit) {
          System.exit(255);
        } else {
          doNotSystemExit = false;
        }
      }
    }
  }

  private static void showFileInfo(File file) throws IOException, SAXException {
    // Lower-casing first makes the suffix check case-insensitive, so "Model.MAR" counts as a MAR
    // file.
    String name = file.getName().toLowerCase();
    if (name.endsWith(".mar")) {
      showMarInfo(file);
    } else if (name.endsWith(".mari")) {
      showMariInfo(file);
    } else {
      badParamExit(ModuleCore.resources.get("autogen.model.mar.MarMaker.str.20",new String[]{file.getName()}));
    }
  }

  private static void showMarInfo(File marFile) throws IOException, SAXException {
    ModelArchive archive = new ModelArchive(marFile);
    StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024);
    // The MAR info XML comes first, then the audit XML inside an audit element; both go into one
    // buffer that is printed in a single call.
    archive.getMARInfo().writeXML(bw.getPW());
    bw.getPW().println("<audit>");
    archive.getAuditInfo().writeXML(bw.getPW());
    bw.getPW().println("</audit>");
    String info = bw.close();
    System.out.println(info);
  }

  private static void showMariInfo(File mariFile) throws IOException, SAXException {
    String info = StreamHelp.readFileIntoString(mariFile.getAbsolutePath());
    System.out.println(info);
  }

  private static void createMARFiles(CmdLineArgumentHandler cmdLine) {
    // Options that were not given come back as null in this map.
    Map<CmdLineArgument,Object> dependents = cmdLine.getDependentArguments(new CmdLineArgument[]{MARI, ARCHIVE, SOURCE, TARGET});

    String marInfo=(String)dependents.get(MARI);
    File archive=(File)dependents.get(ARCHIVE);
    File source=(File)dependents.get(SOURCE);
    File target=(File)dependents.get(TARGET);

    // validate returns null when a source directory was given, which selects the multi-file
    // search; otherwise it returns the single MARI file.
    File sourceMARInfo=validate(marInfo,archive,source,target);
    if (sourceMARInfo==null) {

      // With no filter, the search defaults to every file ending in .mari.
      if (StrUtil.isEmpty(marInfo)) marInfo="*.mari";

      List<File> fileList=findMARInfoFiles(source,marInfo);
      for (File mariFile:fileList) {
        createMARFile(mariFile,target);
      }
    } else {
      // The output location is chosen in this order: the target directory, then the archive file,
      // then the current directory.
      File theTarget=null;
      if (target!=null) {
        theTarget=target;
      } else if (archive!=null) {
        theTarget=archive;
      } else {
        theTarget=new File("./");
      }
      createMARFile(sourceMARInfo,theTarget);
    }
  }

  /**
   * Ensures that the command line arguments are consistent.
   *
   * @param marInfo filters list of MARI info for multifile creation
   * @param archive defines archive for non-multifile creation
   * @param source defines source directory
   * @param target defines target output directory
   * @return non-null file if MARI info defined by a single file
   */
  private static File validate(String marInfo,File archive,File source,File target) {
    // These rules keep the two modes apart: an archive cannot be combined with a source or a
    // target directory, and a source directory needs a target.
    if (archive!=null && source!=null) {
      badParamExit(ModuleCore.resources.get("autogen.model.mar.MarMaker.str.24",new String[0]));
    }
    if (archive!=null && target!=null) {
      badParamExit(ModuleCore.resources.get("autogen.model.mar.MarMaker.str.25",new String[0]));
    }
    if (source!=null && target==null) {
      badParamExit(ModuleCore.resources.get("autogen.model.mar.MarMaker.str.26",new String[0]));
    }

    File result=null;
    // In single-file mode, marInfo must name an existing MARI file.
    if (source==null) {
      if (StrUtil.isEmpty(marInfo)) {
        badParamExit(ModuleCore.resources.get("autogen.model.mar.MarMaker.str.27",new String[0]));
      }
      result=FileArgument.asFile(marInfo);
      if (!result.isFile()) {
        badParamExit(ModuleCore.resources.get("autogen.model.mar.MarMaker.str.28",new String[]{marInfo}));
      }
    }
    return result;
  }

  //
  // For each filename give, we need to convert it to a pattern.  First, quote all '.'
  // characters and then turn all '*' characters into pattern equivilant.

  private static List<File> findMARInfoFiles(File sourceDir,String patternText) {
    // Worked example: "*.mari" becomes "*\.mari", then ".*?\.mari", and matches() tests the whole
    // name, so "Demo.MARI" matches but "demo.mari.bak" does not.
    patternText=patternText.replaceAll("\\Q.\\E","\\\\.");
    patternText=patternText.replaceAll("\\Q*\\E",".*?");
    Pattern pattern=Pattern.compile(patternText,Pattern.CASE_INSENSITIVE);
    List<File> files=new LinkedList<File>();
    gatherMARInfoFiles(sourceDir,pattern,files);
    return files;
  }

  private static void gatherMARInfoFiles(File sourceDir,Pattern pattern,List<File> files) {
    // The walk recurses into each subdirectory, so matching files at any depth are collected into
    // the same list.
    for (File file:sourceDir.listFiles()) {
      if (file.isDirectory()) {
        gatherMARInfoFiles(file,pattern,files);
      } else if (file.isFile() && pattern.matcher(file.getName()).matches()) {
        files.add(file);
      }
    }
  }

  //
  // Create a MAR file using the referenced MARI...
  // if dest is a directory, the file gets the MARI's name with a *.mar suffix,
  // numbered when that name is already taken.
  //

  private static void createMARFile(File mariFile,File dest) {
    ModelArchive archive=new ModelArchive(mariFile.getAbsolutePath());

    // Worked example: for "orders.mari", the first name tried is "orders.mar"; if that exists,
    // "orders_1.mar", then "orders_2.mar", and so on. A name with no dot is kept whole.
    if (dest.isDirectory()) {
      String name = mariFile.getName();
        int dot = name.lastIndexOf('.');
        int suffix = 1;
        if (dot >= 0) {
          name = name.substring(0,dot);
        }
        File file = new File(dest,name + ".mar");
        while (file.exists()) {
          file = new File(dest,name + "_" + suffix + ".mar");
          ++suffix;
        }
        dest = file;
    }
    // When dest is not a directory, it is written to as the archive file itself.
    archive.writeModelArchive(dest);
  }

  /**
   * When exits are suppressed, this returns to its caller, which keeps running after the error
   * message.
   */
  private static void badParamExit(String message) {
    System.out.println(message);
    if (!doNotSystemExit) {
      System.exit(1);
    } else {
      doNotSystemExit = false;
    }
  }

}
