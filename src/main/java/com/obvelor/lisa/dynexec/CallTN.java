/*
 * Wraps a Call as a node of the call editor tree. The node type records whether the call has run
 * and whether it threw, and the renderer reads that type to choose the icon and colour. toString
 * builds the HTML label, and getToolTip supplies the method's Javadoc HTML.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.javadoc.MethodDoc;

/**
 * Call node for editor tree
 */
class CallTN extends CustomTreeNode {

  public CallTN(Call mc) {
    // The super call receives a provisional type based only on whether the call was made; the
    // three-way type computed below then overwrites it.
    super(mc.isCallMade() ? CustomTreeNode.TYPE_METHODEXECED : CustomTreeNode.TYPE_METHODNONEXECED);
    // 4 = unexecuted, 7 = executed with exception, 3 = executed
    int type = CustomTreeNode.TYPE_METHODNONEXECED;
    // The exception case is tested first because a call that threw also reports that it was made.
    if (mc.isCallMade() && mc.didCallThrowEx())
      type = CustomTreeNode.TYPE_METHODFAILEDEXED;
    else if (mc.isCallMade())
      type = CustomTreeNode.TYPE_METHODEXECED;
    this.type = type;
    setUserObject(mc);
    setAllowsChildren(true);
  }

  public String getToolTip() {
    // When the Javadoc lookup gives null, or throws either declared exception, the tooltip falls
    // back to the same resource text.
    Callable c = (Callable) getUserObject();
    try {
      MethodDoc md = c.getMethodInfo();
      if (md != null)
        return md.getFullJavaDocHTML();
      else
        return ModuleCore.resources.get("autogen.dynexec.ComplexObjDisplayPanel.str.0");
    } catch (NoSuchMethodException e) {
      return ModuleCore.resources.get("autogen.dynexec.ComplexObjDisplayPanel.str.0");
    } catch (ClassNotFoundException e) {
      return ModuleCore.resources.get("autogen.dynexec.ComplexObjDisplayPanel.str.0");
    }
  }

  public String toString() {
    Call call = (Call) getUserObject();
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("<html>");
    stringBuilder.append(call.toDisplayString());
    // An unexecuted call gets a grey bracketed note appended inside the HTML label.
    if (!call.isCallMade()) {
      stringBuilder.append(" <font color='#999999'>");
      stringBuilder.append(" [").append(ModuleLegacy.resources.get("dynexec.exectreepanel.callnotexec")).append("]");
      stringBuilder.append("</font>");

    }
    stringBuilder.append("</html>");

    return stringBuilder.toString();
  }

}
