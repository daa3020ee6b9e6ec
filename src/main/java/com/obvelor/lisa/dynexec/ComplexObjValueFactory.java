/*
 * Entry point for giving a ComplexObj a value: it first tries to build the class's value directly
 * and, only when that yields null, runs a two-step wizard (pick a constructor, then execute it).
 * Both steps share one WizardPanel, so its state map carries the chosen constructor between them.
 * Any Throwable is logged at info level and reported as false.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.WizardPanel;

import java.awt.Component;

import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComplexObjValueFactory extends JPanel {
   /**
    * Dialog title shared by the wizard and both steps' error messages.
    */
   static final String title;
   static Log cat;

   /**
    * Defaults onlyOneCtor to true.
    */
   public static boolean factory(ComplexObj co, TestNodeInfo tni, Component owner) {
      return factory(co, tni, owner, true);
   }

   public static boolean factory(ComplexObj co, TestNodeInfo tni, Component owner, boolean onlyOneCtor) {
      try {
         // A non-null result means the value was built with no user input.
         Object v = ComplexObj.tryToBuildSimply(co.getValueClass(), false, onlyOneCtor);
         if (v != null) {
            co.setValue(v);
            return true;
         } else {
            WizardPanel wp = new WizardPanel();
            ComplexObjFactoryStep1PickCtor s1 = new ComplexObjFactoryStep1PickCtor(wp, co);
            ComplexObjFactoryStep2ExecCtor s2 = new ComplexObjFactoryStep2ExecCtor(wp, tni, co);
            // Add order sets the step order: pick before execute.
            wp.addPanel(s1);
            wp.addPanel(s2);
            return wp.doDialogWiz(owner, title);
         }
      } catch (Throwable tw) {
         cat.info(ModuleLegacy.resources.get("dynexec.covf.badfactbuild", new String[0]) + " " + tw.getMessage(), tw);
         return false;
      }
   }

   static {
      // Resolved once, when the class loads.
      title = ModuleLegacy.resources.get("dynexec.covf.title", new String[0]);
      cat = LogFactory.getLog("com.obvelor.lisa.dynexec.ComplexObjValueFactory");
   }
}
