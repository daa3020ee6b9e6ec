package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.remoteproxy.common.RemoteProxy;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;

/**
 * This class is a place to keep static functions that are used elsewhere around in the private DynExec
 * classes in this package.
 */
public class Utilities {

  /** Call at start of any main-like entry point, just makes sure errors show */
  public static void debugRunSetup() {
      // Configures log4j only when no root appender exists, so an existing setup is kept.
      if (!Category.getRoot().getAllAppenders().hasMoreElements()) {
          BasicConfigurator.configure();
      }
  }

  /**
   * Take a throwable probably from DynObject reconstituteClass() and return any class name we can from it.
   * Not perfect but it works.
   * @param tw throwable to look at
   * @return class name string which is all or part of what we started in reconstituteClass() with
   */
  public static String parseForClassString(Throwable tw) {
    // A DynExecEx is unwrapped to the exception it caught, when there is one.
    if (tw instanceof DynExecEx) {
        DynExecEx dex = (DynExecEx)tw;
        if (dex.getCaught() != null)
          tw = dex.getCaught();
    }
    String msg = tw.getMessage();
    if (msg == null)
      return "";
    // For class loading errors the message is taken as the class name, e.g. "a.B" gives
    // "a.B.class".
    if (tw instanceof NoClassDefFoundError)
      return msg+".class";
    if (tw instanceof ClassNotFoundException)
      return msg+".class";        
    
    // Otherwise the second space-separated word of the message is returned, e.g. "bad a.B here"
    // gives "a.B"; fewer than two words give "".
    StringTokenizer st = new StringTokenizer(msg," ");
    if (st.countTokens() < 2)
      return "";
    st.nextToken();
    return st.nextToken();
  }

  /**
   * Determine if the Throwable represents some kind of ClassNotFoundException
   * @param tw Throwable to query
   * @return true if it is a classloading error
   */
  public static boolean isClasspathIssue(Throwable tw) {
    // try to strip off the DynExecEx wrapper
    if (tw instanceof DynExecEx) {
        DynExecEx dex = (DynExecEx)tw;
        if (dex.getCaught() != null)
          tw = dex.getCaught();
    }

    // see if we have a ClassNotFound type exception
    if ((tw instanceof ClassNotFoundException) ||
        (tw instanceof NoClassDefFoundError) ||
        (tw instanceof ClassNotFoundException)) {
      return true;
    }
    
    // the classloading error may be wrapped, so check the cause as well
    if (com.obvelor.util.Utilities.isJVMVersion14Plus() && tw.getCause() != null) {
        tw = tw.getCause();
        if ((tw instanceof ClassNotFoundException) ||
            (tw instanceof NoClassDefFoundError) ||
            (tw instanceof ClassNotFoundException)) {
          return true;
        }
    }

    return false;
  }

  /**
   * Since DynObjects can be redeclared during assignment, we have to make sure that they
   * have both the same type and subtypes are all the same. This checks that what is there (baseClass)
   * and what is coming (subClass) are all the same class (primitive) or the "same"
   * or the same type of thing (in the type hierarchy)
   * @param baseClass existing class type
   * @param subClass possibly derived/same/sibling class type
   * @return true on compatibility
   */
  public static boolean areClassesCompatible(Class baseClass, Class subClass) {
    // remote proxies are always treated as compatible
    if (RemoteProxy.class.isAssignableFrom(baseClass))
      return true;
    else
      return baseClass.isAssignableFrom(subClass);
  }


  /**
   * Self check: prints a "Bad" line for each pair whose compatibility differs from what is
   * expected.
   */
  @NonNls public static void main(String[] args) {
    try {
      Class c1 = Object.class;
      Class c2 = InputStream.class;
      Class c3 = DataInputStream.class;
      Class n1 = String.class;
      Class n2 = Object.class;
      Class n3 = TPSimple.class;
      PrintStream out = System.out;
      
      if (!areClassesCompatible(c1, c2)) {
        out.println("Bad on c1, c2");
      }
      if (!areClassesCompatible(c2, c3)) {
        out.println("Bad on c2, c3");
      }
      if (areClassesCompatible(n1, n2)) {
        out.println("Bad on n1, n2");
      }
      if (areClassesCompatible(n1, n3)) {
        out.println("Bad on n1, n3");      
      }
      out.println("Done, see any Bads?");
    }
    catch (Exception x) {
      x.printStackTrace();
    }
    
  }


  
}
