package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.FullTypeExplain;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.model.ccp.AssertionCarrier;
import com.obvelor.lisa.editor.model.ccp.BaseCarrier;
import com.obvelor.lisa.editor.model.ccp.CCPHelper;
import com.obvelor.lisa.editor.model.ccp.DataFlavors;
import com.obvelor.lisa.test.Assertion;
import com.obvelor.lisa.test.Environment;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Editor for all the assertions in a step.
 * 
 */
final class AssertsEditor extends ControllerListEditor implements StepEditor {
   private static final Log log = LogFactory.getLog(AssertsEditor.class);
   
   private static final Map<String, List<FullTypeExplain>> TYPE_MAP;
   
   static {
      // get the list of all assert controllers in the system
      Map<String, List<FullTypeExplain>> details = AssertControllerBase.getAssertsDetails();
      // Loaded once per class load; every editor instance shares this map of assertion types.
      TYPE_MAP = details;
   }
   
   /**
    * We can only add local or global assertions in any UI instance
    */
   private boolean m_global;
   
   /**
    * c'tor
    * @param sg the group
    * @param ccpHelper the cut/copy/paste helper
    * @param global only local or global assertions displayed
    */
   AssertsEditor(SelectionGroup sg, CCPHelper ccpHelper, boolean global) {
      // Starts with an empty controller list; the real assertions arrive through setStepInfo.
      super(
            "model.editor.assert",
            null,
            EMPTY_CONTROLLER_LIST,
            true,
            true,
            "asserts", TYPE_MAP,
            ModuleLegacy.resources.get("model.editor.asserts.tips"),
            ccpHelper,
            DataFlavors.AssertionFlavor);
      m_global = global;
      // Joining the selection group links this list's selection to the others in the same group.
      sg.add(getSelectionModel());
   }
   
   /**
    * Need to set the step in so that we can create different types of assertions
    * for each step
    * @see com.obvelor.lisa.editor.model.StepEditor#setStepInfo(com.obvelor.lisa.editor.model.Step)
    */
   public void setStepInfo(Step si) {
      TestNodeInfo info = si.getInfo();
      // The step's results are used as the container for its assertions.
      setContainerInfo(info, info.results);
   }
   
   /* (non-Javadoc)
    * @see com.obvelor.lisa.editor.model.ControllerListEditor#canBeAdded(com.obvelor.lisa.editor.FullTypeExplain)
    */
   public boolean canBeAdded(FullTypeExplain type) {
      try {
         // An instance is created only to ask its scope, so each type must have a public no-arg
         // constructor.
         Class c = Class.forName(type.getType(), true, Environment.getClassLoader());
         Assertion conn = (Assertion)c.newInstance();
         // An editor shows only global or only local assertions, as set in the constructor.
         return m_global ? conn.isScopeGlobal() : conn.isScopeLocal();
      } catch(Throwable ex) {
         log.error("Unable to load assertion class " + type.getType(), ex);
      }
      return false;
   }
   
   protected BaseCarrier createCarrier(Controller con) {
      return new AssertionCarrier((AssertControllerBase)con);
   }

   protected Controller unloadCarrier(BaseCarrier carrier, TestCaseInfo info, TestNodeInfo parent) {
      return ((AssertionCarrier)carrier).getAssertion(info, parent);
   }

   protected boolean isTypeAppropriate(Controller con) {
      return con instanceof AssertControllerBase;
   }
}
