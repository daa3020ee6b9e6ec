package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.javadoc.MethodDoc;

/**
 * The tree node for a constructor call.
 */
class CtorTN extends CustomTreeNode {

   /** wraps the given constructor call; the node type depends on whether the call was made */
   public CtorTN(CallCtorCommon o) {

      // The node type is fixed when the node is built. A later change to the call's made flag does
      // not change it unless a new node is created.
      super(o.isCallMade() ? CustomTreeNode.TYPE_CONSTRUCTOREXECED : CustomTreeNode.TYPE_CONSTRUCTORUNEXECED);
      setUserObject(o);
      setAllowsChildren(true);

   }

   /**
    * get the javadoc as a tooltip
    */
   public String getToolTip() {
      // The user object is assumed to be a Callable here, while toString casts the same object to
      // CallCtorCommon.
      Callable c = (Callable) getUserObject();
      try {
         MethodDoc md = c.getMethodInfo();
         // Returns no tooltip when no method documentation is found. A missing method or class
         // gives a fixed resource text instead.
         return md == null ? null : md.getFullJavaDocHTML();
      } catch (NoSuchMethodException e) {
         return ModuleCore.resources.get("autogen.dynexec.ComplexObjDisplayPanel.str.0");
      } catch (ClassNotFoundException e) {
         return ModuleCore.resources.get("autogen.dynexec.ComplexObjDisplayPanel.str.0");
      }
   }

   @Override
   public String toString() {
      CallCtorCommon c = (CallCtorCommon) getUserObject();
      return c.toDisplayString();
   }

}
