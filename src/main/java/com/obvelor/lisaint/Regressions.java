/*
 * Runs an empty JUnit suite from the command line, setting up basic console logging first when
 * log4j has none.
 */
package com.obvelor.lisaint;

import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;

/**
* Regression test cases
*/
public class Regressions {

   private static Category cat = Category.getInstance("com.obvelor.lisaint.Regressions");

   public static TestSuite suite() {
      return new TestSuite();
   }

   public static void main(String[] ars) {
      // BasicConfigurator is applied only when the root logger has no appenders, so an existing
      // log4j setup is kept.
      if (!Category.getRoot().getAllAppenders().hasMoreElements()) {
         BasicConfigurator.configure();
      }
      cat.info("Running com.obvelor.util regressions");
      TestRunner.run(suite());
   }
}
