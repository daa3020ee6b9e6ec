package com.obvelor.lisa.dynexec;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * our custom tree node contents in the tree
 */
abstract class CustomTreeNode extends  DefaultMutableTreeNode {

   /** the node types */
   static final public int TYPE_ROOT = 0;
   /**
    * Values 1 through 7 pair executed and unexecuted states for constructors and methods. Nodes
    * pass these codes to the constructor.
    */
   static final public int TYPE_CONSTRUCTOREXECED = 1;
   static final public int TYPE_CONSTRUCTORUNEXECED = 2;
   static final public int TYPE_METHODEXECED = 3;
   static final public int TYPE_METHODNONEXECED = 4;
   static final public int TYPE_PARAMETER = 5;
   static final public int TYPE_RETURN = 6;
   static final public int TYPE_METHODFAILEDEXED = 7;
   /**
    * -1 is never a valid type. The constructor always overwrites it, so it is only seen during
    * field initialization.
    */
   protected int           type         = -1;

   public CustomTreeNode(int type) {
      this.type = type;
   }

   /**
    * getter
    */
   public int getType() {
      return type;
   }
   /**
    * can we be edited?
    */
   public boolean isEditable() {
      // Every node is editable by default; subclasses may override this.
      return true;
   }
   
   /**
    * return the user object's text as the tooltip
    */
   public String getToolTip() {
      // default - user object may or may not have text type data
      if (getUserObject() != null) {
         // Falls back to the user object's toString, which may not be meaningful text.
         return getUserObject().toString();
      }
      return null; // no user object
   }

}
