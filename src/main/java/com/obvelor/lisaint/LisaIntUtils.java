package com.obvelor.lisaint;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;

/**
 * Utilities to help out with LISA Integration.
 *
 */
public class LisaIntUtils
{
  /**
   * Make an outline representation of where we are in the hierarchy.
   * @param ci the info to string.
   * @return the outline string, e.g. 1.2.3.
   */
  public static String buildOutlineString(CompInfo ci)
  {
    // A component with no parent is the entry point and gets a fixed localized label instead of a
    // number.
    if (ci.getParent()==null)
      return ModuleLegacy.resources.get("pathf.entrypt");
    String out="";
    CompInfo c=ci;
    // Goes up to the root and puts the 1-based position of each level in front; a component that
    // is second under its parent, itself third under the root, gives "3.2".
    for(CompInfo p=ci.getParent();p!=null;c=p,p=c.getParent())
    {
      if (!StrUtil.isEmpty(out))
        out="."+out;
      // If the component is missing from its parent's children, indexOf gives -1 and that level
      // shows as 0.
      out=String.valueOf(p.getChildren().indexOf(c)+1)+out;
    }
    return out;
  }
}
