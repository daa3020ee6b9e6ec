/*
 * Reports the product banner and the installed patches. When the class loads, it scans the JVM
 * class path for entries under the patches folders of the bin and lib directories below
 * Environment.LISA_HOME and wraps each one in a Patch. welcome then echoes a brand and version
 * line, followed by lines for each patch, to both the log and standard output. The patch list is
 * built once and shared through getPatches.
 */
package com.obvelor.lisa;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.patches.Patch;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Welcome words!
 */
public final class LisaProductInfo {
  @SuppressWarnings({"StringBufferField"})
  private static final Logger log = LoggerFactory.getLogger(LisaProductInfo.class);

  /**
   * Entries under bin/patches come before those under lib/patches, and each group keeps class path
   * order. Both sides of each comparison pass through normalize, so a relative or differently
   * spelled class path entry that resolves to, say, LISA_HOME/bin/patches/a.jar still matches the
   * bin root.
   */
  private static List<Patch> buildPatchList() {
    List<Patch> result = new ArrayList<Patch>();
    String[] classPath = System.getProperty("java.class.path").split(File.pathSeparator);

    String root = normalize(Environment.LISA_HOME + "bin" + File.separator + "patches" + File.separator);
    for (String path : classPath) {
      if (normalize(path).startsWith(root)) {
        result.add(new Patch(path));
      }
    }

    root = normalize(Environment.LISA_HOME + "lib" + File.separator + "patches" + File.separator);
    for (String path : classPath) {
      if (normalize(path).startsWith(root)) {
        result.add(new Patch(path));
      }
    }

    return result;
  }

  private static String normalize(String fileName) {
    File file = new File(fileName);
    try {
      return file.getCanonicalPath();
    } catch (IOException e) {
      return file.getAbsolutePath();
    }
  }

  private static final List<Patch> PATCHES = buildPatchList();

  public static void welcome() {
    String text = MessageFormat.format(ModuleCore.resources.get("lisa.product.info", new String[0]),
        new Object[]{Environment.getBrand(), Environment.getVersionString()});
    echo(text);

    if (PATCHES.isEmpty()) {
      echo(ModuleCore.resources.get("lisa.product.no.patches", new String[0]));
    } else {
      echo(ModuleCore.resources.get("lisa.product.patches", new String[0]));
      for (Patch patch : PATCHES) {
        // A GOOD patch prints its name, iteration and version, switching to a message key without
        // version text when the version is null. It then prints one line per issue entry. Any
        // other status prints the name together with the patch's exception.
        if (patch.getStatus() == Patch.Status.GOOD) {
          String version = patch.getVersion();
          String key = version == null ? "lisa.product.patch.unknown.version" : "lisa.product.patch";
          echo(ModuleCore.resources.get(key,
                  new Object[]{patch.getName(), patch.getIteration(), version}));
          for (Map.Entry<String, String> entry : patch.getIssues().entrySet()) {
            echo(ModuleCore.resources.get("lisa.product.patch.issue",
                    new String[]{entry.getKey(), entry.getValue()}));
          }
        } else {
          echo(ModuleCore.resources.get("lisa.product.bad.patch.file",
                  new Object[]{patch.getName(), patch.getException()}));
        }
      }
    }
  }

  /**
   * Sends every message to both the logger and stdout, so the console and the log show the same
   * banner.
   */
  private static void echo(String text) {
    if (log != null) {
      log.info(text);
    }

    System.out.println(text);
  }

  public static List<Patch> getPatches() {
    return PATCHES;
  }
}
