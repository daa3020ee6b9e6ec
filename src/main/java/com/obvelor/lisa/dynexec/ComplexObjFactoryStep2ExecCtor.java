/*
 * Second step of the constructor wizard: it builds an editor for the callable that step one stored
 * under "ctor", and on save executes that callable in the test's execution context. A successful
 * call puts the produced object in the shared state under "value" and also stores the constructor
 * and value on the ComplexObj. Step one's save must run before this step is activated.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.tree.DocoPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Map;

class ComplexObjFactoryStep2ExecCtor extends WizardStep {
   static final String VALUE_KEY = "value";
   private WizardPanel wp = null;
   private ComplexObj co = null;
   private TestNodeInfo tni = null;
   private DocoPanel hdr;

   public ComplexObjFactoryStep2ExecCtor(WizardPanel wp, TestNodeInfo tni, ComplexObj co) {
      this.hdr = new DocoPanel((String)null, ModuleLegacy.resources.get("dynexec.covf.fillparamsMsg", new String[0]));
      this.wp = wp;
      this.co = co;
      this.tni = tni;
   }

   public void activate() {
      // Built here rather than in the constructor because the chosen callable exists only after
      // step one saves, and each activation rebuilds for the current choice.
      this.setup();
   }

   public Component getHeaderComponent() {
      return this.hdr;
   }

   private void setup() {
      this.removeAll();
      this.setLayout(new BorderLayout());

      try {
         // A missing or wrong-typed entry fails here and is caught below as a Throwable.
         CallCtorCommon callCtorCommon = (CallCtorCommon)this.wp.getState().get("ctor");
         CtorEditor cte = new CtorEditor(callCtorCommon, this.tni, true, false);
         this.add(cte, "Center");
      } catch (Throwable tw) {
         LisaGuiPanel.errorMsg(this, ComplexObjValueFactory.title, ModuleLegacy.resources.get("dynexec.covf.badbuildctoredMsg", new String[0]) + " " + tw.getMessage(), tw);
      }

      SwingMisc.repaintContainer(this);
   }

   public boolean save() {
      Map state = this.wp.getState();

      try {
         CallCtorCommon callCtorCommon = (CallCtorCommon)state.get("ctor");
         // Runs against the executor of the test case behind tni.
         callCtorCommon.execute(this.tni.getTestCaseInfo().getTestExec());
         if (callCtorCommon.didCallThrowEx()) {
            LisaGuiPanel.errorMsg(this, ComplexObjValueFactory.title, ModuleLegacy.resources.get("dynexec.covf.ctorexMsg", new String[0]) + " " + callCtorCommon.getCallEx().getMessage(), callCtorCommon.getCallEx());
            // Clears the call-made flag so the failed call is not recorded as made.
            callCtorCommon.setIsCallMade(false);
            return false;
         } else {
            // A Ctor yields its object through getConception; any other CallCtorCommon is cast to
            // StaticCtor, and a different subtype would be reported through the catch below.
            if (callCtorCommon instanceof Ctor) {
               Ctor ctor = (Ctor)callCtorCommon;
               state.put("value", ctor.getConception());
               this.co.setConstructor(ctor);
               this.co.setValue(ctor.getConception());
            } else {
               StaticCtor staticCtor = (StaticCtor)callCtorCommon;
               state.put("value", staticCtor.getExecuteResult());
               this.co.setStaticConstructor(staticCtor);
               this.co.setValue(staticCtor.getExecuteResult());
            }

            return true;
         }
      } catch (Exception ex) {
         LisaGuiPanel.errorMsg(this, ComplexObjValueFactory.title, ModuleLegacy.resources.get("dynexec.covf.call2ctorfailedMsg", new String[0]) + " " + ex.toString(), ex);
         return false;
      }
   }
}
