/*
 * Holds one settable string and, when asked, builds a JavaIntegrator whose current transaction is
 * given a build status, one property and one test event, then returns that integrator serialized
 * by its toXML call.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisaint.java.HasLisaIntegrator;
import com.obvelor.lisaint.java.JavaIntegrator;

class AnInnerIntegrator  
  implements HasLisaIntegrator
{

  public AnInnerIntegrator()
  {
    it = null;
  }

  public void setIt(String s)
  {
    it = s;
  }

  public String getIt()
  {
    return it;
  }

  public String toString()
  {
    return "AnInnerIntegrator and it=" + it;
  }

  public String getLisaIntegrator()
  {
    JavaIntegrator ji = new JavaIntegrator();
    ji.getCurTrans().setBuildStatus("S", ModuleCore.resources.get("autogen.dynexec.AnInnerIntegrator.str.1", new String[0]));
    ji.getCurTrans().setLISAProp("INNER", ModuleCore.resources.get("autogen.dynexec.AnInnerIntegrator.str.3", new String[0]));
    ji.getCurTrans().sendLISATestEvent(102, "short", "long");
    return ji.toXML();
  }

  String it;
}
