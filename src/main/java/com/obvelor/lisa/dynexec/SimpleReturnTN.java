package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.javadoc.MethodDoc;

/**
 * a simple tree node for showing the return from call
 * and the tool tip from what the docs.
 */
class SimpleReturnTN extends CustomTreeNode
{

   // ========================================================================
   // Statics
   // ========================================================================

   private static final int DISPLAY_STRING_MAX_LENGTH = 252;

   // ========================================================================
   // Constructor(s)
   // ========================================================================

   /**
    * Construct
    * @param r 
    */
   public SimpleReturnTN(DynObject r)
   {
      // The number passed to the parent is the node type of a simple return holder.
      super(CustomTreeNode.TYPE_RETURN); // node type of a simple return holder

      String vs = ""; //$NON-NLS-1$
      try {
         // Primitive values go through makeString so a char shows as a character and a byte as
         // a quoted character when it is a letter or digit, else as a number.
         if(r.isPrimitive())
           vs = SimpleObj.makeString(r.getValue()); // handles byte and char values
         else 
            vs = String.valueOf(r.getValue());
      }
      catch (DynExecEx dynExecEx) {
         vs = ModuleLegacy.resources.get("dynexec.exectreepanel.badfetch", new String[0]); //$NON-NLS-1$
      }

      setUserObject(vs);
      setAllowsChildren(false);
   }

   // ========================================================================
   // Other Methods
   // ========================================================================

   public String getToolTip()
   {
      // Assumes the parent node holds the Callable whose return value this node shows.
      CustomTreeNode call = (CustomTreeNode) getParent();
      Callable c = (Callable) call.getUserObject();

      try {
         MethodDoc md = c.getMethodInfo();
         return md.getReturnDoc();
      }
      catch (NoSuchMethodException e) {
         return ModuleCore.resources.get("autogen.dynexec.ComplexObjDisplayPanel.str.0"); //$NON-NLS-1$
      }
      catch (ClassNotFoundException e) {
         return ModuleCore.resources.get("autogen.dynexec.ComplexObjDisplayPanel.str.0"); //$NON-NLS-1$
      }
   }

   public String toString()
   {
      String ts = (String) getUserObject();
      // Text longer than 252 characters is cut and marked with an ellipsis, so the label is at
      // most 255.
      if (ts.length() > DISPLAY_STRING_MAX_LENGTH)
         ts = ""+ts.substring(0, DISPLAY_STRING_MAX_LENGTH) + "..."; //$NON-NLS-1$ //$NON-NLS-2$
      return ts;
   }

}
