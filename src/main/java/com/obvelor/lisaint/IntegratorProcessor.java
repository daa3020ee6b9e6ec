/*
 * Publishes an Integrator's results into a running test and decides whether the test flow must be
 * redirected. It stores the integrator and its XML in test state under "lisa.<current
 * node>.lisaint" and raises an integration event. It then walks each transaction: its component
 * tree first (errors, properties, events, children, build status), then the transactions of child
 * integrators, then the test-ending and forced-node flags. The boolean that comes back up through
 * process() is true when some step chose the next node.
 */
package com.obvelor.lisaint;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The post-build processing of an Integrator converted to an object.
 *
 */
public class IntegratorProcessor
{
  private static Log cat = LogFactory.getLog("com.obvelor.lisaint.IntegrationProcessor");
  private TestExec ts = null;
  private Integrator ig = null;

  /**
   * The ctor.
   * @param ts .
   * @param ig .
   */
  public IntegratorProcessor(TestExec ts,Integrator ig)
  {
    this.ts=ts;
    this.ig=ig;
  }

  /**
   * Process the integrator.
   * @return true if the test was terminated.
   */
  public boolean process()
  {
    // Uses the pair fixed by the constructor; each call stores the state again and raises the
    // integration event again.
    return processIntegrator(this.ts,this.ig);
  }

  /**
   * Get the name for the integration.
   * @param ts .
   * @return the name.
   */
  public static String propNameForIntegration(TestExec ts)
  {
    return "lisa."+ts.getCurrentNodeName()+".lisaint";
  }

  /**
   * Get the XML attribute for a given comp info step.
   * @param stepName .
   * @return the name.
   */
  public static String propNameForIntegrationXML(String stepName)
  {
    return "lisa."+stepName+".lisaint.xml";
  }

  private static boolean processIntegrator(TestExec ts,Integrator ig)
  {
    String xml=ig.toXML();
    ts.setStateObject(propNameForIntegration(ts),ig);
    ts.setStateObject(propNameForIntegration(ts)+".xml",xml);
    ts.raiseEvent(TestEvent.EVENT_INTEGRATION, ts.getCurrentNodeName(),"",false,false,ts.getCurrentNodeName(),ts.getCurrentNodeUid());
    // Once set, tripwire stays true, but the loop keeps going, so a later transaction may call
    // setNextNode again and replace the earlier choice.
    boolean tripwire=false;
    List transInfos=ig.getTransactionList();
    for(Object transInfo : transInfos)
    {
      TransInfo trans=(TransInfo)transInfo;
      if (processTransInfo(ts,trans))
        tripwire=true;
    }
    return tripwire;
  }

  private static boolean processTransInfo(TestExec ts,TransInfo trans)
  {
    if (trans==null)
    {
      cat.debug("There was no current transaction, so we won't run.");
      return false;
    }
    if (processComp(ts,trans)) // props are set by processComp before the build status can end the step
      return true;
    // Child integrators are handled recursively only for their side effects; their return values
    // are dropped, so a child's redirect does not make this method return true, though the next
    // node it set remains unless replaced.
    Iterator i=trans.getChildIntegrators().iterator();
    while(i.hasNext())
    {
      Integrator chi=(Integrator)i.next();
      for (Object childTrans : chi.getTransactionList())
        processTransInfo(ts,(TransInfo)childTrans);
    }

    if (trans.isTestEnding()) // the order of this check matters.  Take what you get
    {
      if (trans.isTestFailed())
      {
        ts.raiseEvent(TestEvent.EVENT_ERROR, ts.getCurrentNode().getName(),  trans.getFailTestMsg());
        ts.setNextNode("fail");
      }
      else
      {
        ts.raiseEvent(TestEvent.EVENT_NODEMSG, ts.getCurrentNode().getName(),  trans.getEndTestMsg());
        ts.setNextNode("end");
      }
      return true;
    }
    // Reached only when the transaction is not ending the test, so an end or fail decision always
    // wins over a forced node.
    if (trans.getForcedNode()!=null)
    {
      ts.setNextNode(trans.getForcedNode());
      return true;
    }
    return false;
  }

  /**
   * A TransInfo is passed here as a CompInfo. Properties and events of a component are applied
   * before its children are visited. The children's build-status results are ignored; only this
   * component's status is returned.
   */
  private static boolean processComp(TestExec ts,CompInfo comp)
  {
    if (comp.getException()!=null)
    {
      ts.raiseEvent(TestEvent.EVENT_ERROR, StrUtil.safeString(comp.getName()), comp.getException().toString(),false);
    }
    if (comp.isTransFailed())
      ts.raiseEvent(TestEvent.EVENT_ERROR, StrUtil.safeString(comp.getName()),  comp.getBuildStatusMsg(),false);

    processPropSets(ts,comp);
    processTestEvents(ts,comp);
    Iterator i=comp.getChildren().iterator();
    while(i.hasNext())
    {
      CompInfo childComp=(CompInfo)i.next();
      processComp(ts,childComp);
    }
    return processBuildStatus(ts,comp);
  }

  private static boolean processBuildStatus(TestExec ts, CompInfo comp)
  {
    String bs=StrUtil.safeString(comp.getBuildStatus());
    if (!StrUtil.isEmpty(comp.getBuildStatusMsg()))
      ts.raiseEvent(TestEvent.EVENT_NODEMSG, ModuleCore.resources.get("autogen.lisaint.IntegratorProcessor.str.2"),  comp.getBuildStatusMsg());

    // Any status contained in "SU" (for example "S" or "U") lets the step continue.
    if ("SU".contains(bs))
      return false;
    // This test runs before the abort test, so "J" or "E" alone leads to "fail"; "I" alone leads
    // to "abort".
    if ("JFE".contains(bs))
    {
      ts.raiseEvent(TestEvent.EVENT_NODEMSG, ModuleCore.resources.get("autogen.lisaint.IntegratorProcessor.str.3"), comp.getBuildStatusMsg());
      ts.setNextNode("fail");
      return true;
    }

    if ("IEJ".contains(bs))
    {
      ts.raiseEvent(TestEvent.EVENT_NODEMSG, ModuleCore.resources.get("autogen.lisaint.IntegratorProcessor.str.4"), comp.getBuildStatusMsg());
      ts.setNextNode("abort");
      return true;
    }

    return false;
  }

  private static void processTestEvents(TestExec ts, CompInfo comp)
  {
    if (comp.getLISATestEvents()==null)
      return;
    Iterator i=comp.getLISATestEvents().iterator();
    while(i.hasNext())
    {
      LisaEventInfo e=(LisaEventInfo)i.next();
      LSLisaEventInfo.fire(ts, e);
    }
  }

  private static void processPropSets(TestExec ts, CompInfo comp)
  {
    if (comp.getLISAProps() == null)
      return;
    if (comp.getLISAProps().size() == 0)
      return;

    // Each property is stored under its key, even when the value is null.
    for(Object o : comp.getLISAProps())
    {
      LisaProp lp = (LisaProp)o;
      Object val = lp.getVal();
      ts.setStateValue(lp.getKey().toString(),val);
      // String values are stored as they are. Any other non-null value that has an XML
      // representation also gets key + ".xml": an XML declaration, a resource-text wrapper around
      // the key and the value's class name, then the XML itself.
      if (val != null && !val.getClass().equals(String.class))
      {
        String xml = lp.getXmlRep();
        if (xml != null)
        {
          // The extra 100 characters leave room for the declaration and the wrapper around the
          // XML.
          StringBuilder sb = new StringBuilder(xml.length()+100);
          sb.append("<?xml version=\"1.0\" ?>\n");
          sb.append(ModuleCore.resources.get("autogen.lisaint.IntegratorProcessor.str.6")).append((Object)lp.getKey())
                  .append(ModuleCore.resources.get("autogen.lisaint.IntegratorProcessor.str.7")).append(val.getClass().getName())
                  .append(ModuleCore.resources.get("autogen.lisaint.IntegratorProcessor.str.8"));

          sb.append(xml);
          ts.setStateValue(lp.getKey().toString()+".xml",sb.toString());
        }
      }
    }
  }
}
