/*
 * First step of the constructor wizard: it lists the constructors available for the object's class
 * in a table and, on save, puts the selected callable into the wizard's shared state map under the
 * "ctor" key, where the second step reads it. The table is built once, in the constructor.
 * Double-clicking a row with a selection moves the wizard forward.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.tree.DocoPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Map;

import javax.swing.JTable;

class ComplexObjFactoryStep1PickCtor extends WizardStep {
   /**
    * Same key that the second step reads and casts to CallCtorCommon.
    */
   static final String CTOR_KEY = "ctor";
   private WizardPanel wp = null;
   private ComplexObj co = null;
   private ComplexObjDisplayPanel cod = null;
   private DocoPanel hdr;

   public ComplexObjFactoryStep1PickCtor(WizardPanel wp, ComplexObj co) {
      // Header text comes from the module's resource bundle.
      this.hdr = new DocoPanel((String)null, ModuleLegacy.resources.get("dynexec.covf.selectctor", new String[0]));
      this.wp = wp;
      this.co = co;
      this.setup();
   }

   public void activate() {
   }

   public Component getHeaderComponent() {
      return this.hdr;
   }

   private void setup() {
      this.removeAll();
      this.setLayout(new BorderLayout());

      try {
         // If the constructor list cannot be read, the error is shown, cod stays null and nothing
         // is added to the panel.
         this.cod = new ComplexObjDisplayPanel(this.co.getAvailableConstructors(), false, true);
         this.cod.getTable().setBth(new BrandedTableHandlerAdapter() {
            public void dblClick(JTable onTable, int row, int col) {
               Callable callable = ComplexObjFactoryStep1PickCtor.this.cod.getCurrentCall();
               // A double-click with no current call does nothing.
               if (callable == null) {
               } else {
                  ComplexObjFactoryStep1PickCtor.this.wp.next(false);
               }
            }
         });
         this.cod.removeFirstColumn();
         this.add(this.cod, "Center");
      } catch (Exception ex) {
         LisaGuiPanel.errorMsg(this, ComplexObjValueFactory.title, ModuleLegacy.resources.get("dynexec.covf.badreadclassMsg", new String[0]) + " " + DynObject.explainException(ex), ex);
      }

      // Needed because removeAll and add change the component tree after it may already be shown.
      SwingMisc.repaintContainer(this);
   }

   /**
    * Returns false, after telling the user, when no constructor is selected or the lookup fails;
    * returns true only once the callable is stored.
    */
   public boolean save() {
      Map state = this.wp.getState();

      try {
         Callable callable = this.cod.getCurrentCall();
         if (callable == null) {
            LisaGuiPanel.errorMsg(this, ComplexObjValueFactory.title, ModuleLegacy.resources.get("dynexec.covf.selectctorMsg", new String[0]));
            return false;
         } else {
            state.put("ctor", callable);
            return true;
         }
      } catch (Exception ex) {
         LisaGuiPanel.errorMsg(this, ComplexObjValueFactory.title, ModuleLegacy.resources.get("dynexec.covf.badsaveMsg", new String[0]) + " " + ex.toString(), ex);
         return false;
      }
   }
}
