package com.obvelor.lisaint;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Assertion;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.FilterStepConnection;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

/**
 * Super class for web filters that process integration data.
 *
 */
@SuppressWarnings({"serial"})
public abstract class LisaIntFilterBase extends FilterBaseImpl
{
  private static Category cat = Category.getInstance("com.obvelor.lisaint.LisaIntFilterBase");

  @NonNls
  public static final String DEFFILTERTHENNODE="onErrorNode";
  public static final String DEFFILTERTHENNODE_DESC = ModuleCore.resources.get("autogen.lisaint.LisaIntFilterBase.str.0");
  @NonNls
  public static final String DEFWARNNODE="onWarning";
  public static final String DEFWARNNODE_DESC = ModuleCore.resources.get("autogen.lisaint.LisaIntFilterBase.str.2");
  // Names of the hidden assertions added to each step; the match uses a prefix test, so any
  // assertion named with this prefix counts as already present.
  private static final String OURHIDDENCHNAME="lisa.lisaint.hidden.checkmaxbuildtime.name";
  private static final String HIDDENCHWARNNAME="lisa.lisaint.hidden.checkwarning.name";
  // No method in this class reads this flag; it is only read and written through its getter and
  // setter.
  private boolean compContent=true;
  private CheckLisaIntMaxBuildTime defaultCBT=null;
  private CheckLisaIntWarnings defaultCW=null;
  @NonNls
  private String buildThenNode="fail";
  @NonNls
  private String buildWarnThenNode="continue";

  /**
   * State key marking that an output object was already processed, so only one is captured per step.
   */
  private final static String processedObjectKey="lisa.hidden.LisaFilterBase.processedObject";

  /**
   * Return the parameters of this filter.
   * @return parms of this guy.
   */
  @Override
  public ParameterList getParameters()
  {
    ParameterList p = new ParameterList();
    // Built on demand so parameters can be listed before initialize has run.
    if (defaultCBT==null)
      defaultCBT = new CheckLisaIntMaxBuildTime();
    ParameterList morePL = defaultCBT.getCustomParameters();
    p.addAll(morePL);
    p.addParameter(new Parameter(DEFFILTERTHENNODE_DESC, DEFFILTERTHENNODE, buildThenNode,TestNode.class));
    p.addParameter(new Parameter(DEFWARNNODE_DESC, DEFWARNNODE, buildWarnThenNode,TestNode.class));
    if (cat.isDebugEnabled())
      cat.debug("Sending from getParameters() "+p.toString());
    return p;
  }

  @Override
  public void gatherFilterStepConnections(String stepName,ParameterList params,Collection<StepConnection> stepConnections)
  {
    FilterStepConnection.onError(stepName, this, params, DEFFILTERTHENNODE,
            ModuleCore.resources.get("autogen.lisaint.LisaIntFilterBase.str.4"), stepConnections);
  }

  @Override
  public void initialize(Element e) throws TestDefException
  {
    // Without the license every field keeps its default and no hidden checks are built, so the
    // pre-filter does not add them.
    if (!FeatureMatrix.canLisaInt())
    {
      cat.debug("You are not licensed to execute LISA Integration features.  Please contact sales@vendor.example");
      return;
    }
    buildThenNode=XMLUtils.getAttributeOrChildText(e,DEFFILTERTHENNODE);
    // buildTimeMax falls back to 0 when it does not convert; any failure while building leaves the
    // check null, and it is then skipped.
    defaultCBT=buildDefCheckResult(e,buildThenNode);

    // a missing warning node means the warning is a non-failure
    buildWarnThenNode=XMLUtils.getAttributeOrChildText(e,DEFWARNNODE);
    if (StrUtil.isEmpty(buildWarnThenNode))
      buildWarnThenNode="continue";
    defaultCW=buildDefCheckWarnings(e,buildWarnThenNode);
  }

  // Final so subclasses cannot skip the hidden-check setup and the per-step reset; they extend
  // through preFilterExtend.
  @Override
  public final boolean subPreFilter(TestExec ts) throws TestRunException
  {
    if (FeatureMatrix.canLisaInt())
    {
      makeSureDefCheckWillExec(ts,defaultCBT);
      makeSureCheckWarningsWillExec(ts,defaultCW);
      ts.setStateValue(processedObjectKey,"false");
    }
    return preFilterExtend(ts);
  }


  /**
   * Will be called by our filter pre-filter bit.
   * @param ts the current test context.
   * @return true to break the cycle.
   * @throws TestRunException .
   */
  public boolean preFilterExtend(TestExec ts) throws TestRunException
  {
    return false;
  }

  /**
   * Process the integrator once per step.
   * @param ts the current test context.
   * @param ig the integrator to process.
   * @return true if the test flow was redirected.
   * @throws TestRunException if processing fails.
   */
  public boolean postFilter(TestExec ts,Integrator ig) throws TestRunException
  {
    if (!FeatureMatrix.canLisaInt())
      return false;
    try
    {
      // The state flag is checked and set inside the try, so any Throwable reaches the caller
      // wrapped in a TestRunException naming the current step.
      Environment.setCurrentThreadContextClassLoader();

      if (ts.getStateBoolean(processedObjectKey,false))
      {
        cat.debug("We've already processed an object, so we reject subsequent requests.");
        return false;
      }
      // Set before processing, so a failure part way through still blocks a second attempt in the
      // same step.
      ts.setStateValue(processedObjectKey,"true");
      return processIntegrator(ts,ig);
    }
    catch(Throwable tw)
    {
      cat.debug("postFilter get TRE",tw);
      throw new TestRunException(ModuleCore.resources.get("autogen.lisaint.LisaIntFilterBase.str.5"),ts.getCurrentNode().getName(),tw);
    }
  }

  /**
   * returns the integration object.
   * @param ts the current test context.
   * @param stepName the step.
   * @return the object.
   */
  public static Integrator getIntegratorForStep(TestExec ts,String stepName)
  {
    return (Integrator)ts.getStateObject("lisa."+stepName+".lisaint");
  }

  /**
   * Get the name for the integration.
   * @param ts the current test context.
   * @return the name.
   */
  public static String propNameForIntegration(TestExec ts)
  {
    return "lisa."+ts.getCurrentNodeName()+".lisaint";
  }

  /**
   * Get a state value XML describing the integration.
   * @param stepName the step
   * @return the name to get it at.
   */
  public static String propNameForIntegrationXML(String stepName)
  {
    return "lisa."+stepName+".lisaint.xml";
  }

  // Unlike IntegratorProcessor, build status is not read here, so a component status alone never
  // redirects the flow.
  private boolean processIntegrator(TestExec ts,Integrator ig)
  {
    String xml=ig.toXML();
    ts.setStateObject(propNameForIntegration(ts),ig);
    ts.setStateObject(propNameForIntegration(ts)+".xml",xml);

    ts.raiseEvent(TestEvent.EVENT_INTEGRATION, ts.getCurrentNodeName(),  "",false,false,ts.getCurrentNodeName(),ts.getCurrentNodeUid());
    boolean tripwire=false;
    List transInfos=ig.getTransactionList();
    for(int i=0;i<transInfos.size();i++)
    {
      TransInfo trans=(TransInfo)transInfos.get(i);
      if (processTransInfo(ts,trans))
        tripwire=true;
    }
    return tripwire;
  }

  private boolean processTransInfo(TestExec ts,TransInfo page)
  {
    if (page==null)
    {
      cat.debug("There was no current transaction, so we won't run.");
      return false;
    }
    // Event 22 is skipped when it is filtered or there is no current node; building the page
    // string costs nothing in that case.
    if (!TestEvent.isEventFiltered(ts,TestEvent.EVENT_NODEMSG) && ts.getCurrentNode()!=null)
      ts.raiseEvent(TestEvent.EVENT_NODEMSG, ts.getCurrentNode().getName(),  page.toString());
    // Props from the whole component tree are collected and written before any event fires, so
    // listeners see the new state values.
    processPropSets(ts, page);
    processComp(ts,page);
    // Only direct children get their exceptions and events raised; deeper descendants contribute
    // props only.
    Iterator i=page.getChildren().iterator();
    while(i.hasNext())
    {
      CompInfo comp=(CompInfo)i.next();
      processComp(ts,comp);
    }
    i=page.getChildIntegrators().iterator();
    while(i.hasNext())
    {
      Integrator chi=(Integrator)i.next();
      for (Object childTrans : chi.getTransactionList())
        processTransInfo(ts,(TransInfo)childTrans);
    }

    if (page.isTestEnding()) // the order of this check matters.  Take what you get
    {
      if (page.isTestFailed())
      {
        ts.raiseEvent(TestEvent.EVENT_ERROR, ts.getCurrentNode().getName(),  page.getFailTestMsg());
        ts.setNextNode("fail");
      }
      else
      {
        ts.raiseEvent(TestEvent.EVENT_NODEMSG, ts.getCurrentNode().getName(),  page.getEndTestMsg());
        ts.setNextNode("end");
      }
      return true;
    }
    if (page.getForcedNode()!=null)
    {
      ts.setNextNode(page.getForcedNode());
      return true;
    }
    return false;
  }

  /**
   * Get the comp content?.
   * @return true if we should be getting content.
   */
  public boolean isCompContent()
  {
    return compContent;
  }

  /**
   * Set the comp content.
   * @param compContent true to get content from the client.
   */
  public void setCompContent(boolean compContent)
  {
    this.compContent=compContent;
  }


  private static void processComp(TestExec ts,CompInfo comp)
  {
    if (comp.getException()!=null)
    {
      ts.raiseEvent(TestEvent.EVENT_ERROR, StrUtil.safeString(comp.getName()),  comp.getException().toString(),false);
    }
    if (comp.isTransFailed())
      ts.raiseEvent(TestEvent.EVENT_ERROR, StrUtil.safeString(comp.getName()),  comp.getBuildStatusMsg(),false);
    processTestEvents(ts,comp);
  }



  private static CheckLisaIntMaxBuildTime buildDefCheckResult(Element filterEl,String then)
  {
    try
    {
      CheckLisaIntMaxBuildTime r = new CheckLisaIntMaxBuildTime(TestExec.convertStateInt(XMLUtils.getAttributeOrChildText(filterEl,"buildTimeMax"),0),then);
      r.setName(OURHIDDENCHNAME);
      if (cat.isDebugEnabled())
        cat.debug("Build default CheckLisaIntMaxBuildTime: "+r.toString());
      return r;
    }
    catch(Throwable tw)
    {
      if (cat.isDebugEnabled())
        cat.debug("We got an exception trying to build CheckLisaIntMaxBuildTime, which is ok if there's nothing to check on.",tw);
    }
    return null;
  }

  private static CheckLisaIntWarnings buildDefCheckWarnings(Element filterEl,String then)
  {
    try
    {
      CheckLisaIntWarnings r = new CheckLisaIntWarnings(then);
      r.setName(HIDDENCHWARNNAME);
      if (cat.isDebugEnabled())
        cat.debug("Build default CheckLisaIntMaxBuildTime: "+r.toString());
      return r;
    }
    catch(Throwable tw)
    {
      if (cat.isDebugEnabled())
        cat.debug("We got an exception trying to build CheckLisaIntMaxBuildTime, which is ok if there's nothing to check on.",tw);
    }
    return null;
  }

  // Synchronized because the assertion list of a shared TestNode is read and then changed;
  // iterating over a copy leaves the live list free to be added to.
  private static synchronized void makeSureDefCheckWillExec(TestExec ts,CheckResult cr,String tag)
  {
    if (cr==null)
      return;
    TestNode tn=ts.getCurrentNode();
    List checkResults=new ArrayList(tn.getAssertions());
    Iterator i=checkResults.iterator(); // a copy
    while(i.hasNext())
    {
      Assertion tcr=(Assertion)i.next();
      if (tcr.getName()!=null && tcr.getName().startsWith(tag))
        return;
    }
    if (cat.isDebugEnabled())
      cat.debug("Didn't find our default check build status, so we're adding it to "+ts.getCurrentNode().getName());
    tn.getAssertions().add(cr);
  }

  private static void makeSureDefCheckWillExec(TestExec ts,CheckLisaIntMaxBuildTime cr)
  {
    makeSureDefCheckWillExec(ts,cr,OURHIDDENCHNAME);
  }

  private static void makeSureCheckWarningsWillExec(TestExec ts,CheckLisaIntWarnings cr)
  {
    makeSureDefCheckWillExec(ts,cr,HIDDENCHWARNNAME);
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

  /**
   * Store the props of the transaction and its children in the test state.
   * @param ts the the context.
   * @param page the transaction.
   */
  public void processPropSets(TestExec ts, TransInfo page)
  {
    Collection<LisaProp> props=new ArrayList<LisaProp>();
    processPropSets(props, page);
    for (LisaProp lp : props)
    {
      Object val=lp.getVal();
      ts.setStateValue(lp.getKey().toString(),val);
      // The wrapper text comes from one resource string that takes the key and the value's class
      // name as arguments.
      if (val!=null && !val.getClass().equals(String.class)) // non-string values also get an XML form
      {
        String xml=lp.getXmlRep();
        if (xml!=null)
        {
          StringBuilder sb=new StringBuilder(xml.length()+100);
          sb.append("<?xml version=\"1.0\" ?>\n").append(ModuleCore.resources.get("autogen.lisaint.LisaIntFilterBase.str.6",lp.getKey(),val.getClass().getName()));
          sb.append(xml);
          ts.setStateValue(lp.getKey().toString()+".xml",sb.toString());
        }
      }
    }
  }

  /**
   * Collect the props of the component and all its children, recursively.
   * @param props the collection to add to.
   * @param page the component.
   */
  public static void processPropSets(Collection<LisaProp> props, CompInfo page)
  {
    // Depth first, with the parent's props ahead of its children's, so when keys repeat the last
    // one written to state wins.
    if (page.getLISAProps()!=null)
    {
      props.addAll(page.getLISAProps());
    }
    Iterator i=page.getChildren().iterator();
    while(i.hasNext())
    {
      CompInfo child=(CompInfo)i.next();
      processPropSets(props,child);
    }
  }



  /**
   * Return a boolean value based on a String that hangs out in the XML.
   * @param val the value to evaluate.
   * @param def the value if val is null or empty
   * @return true if we like it.
   */
  public static boolean getBool(String val,boolean def)
  {
    // Only the first letter counts: "yes", "Y", "true" and "Tango" are true, and any other
    // non-empty value is false, not def.
    if (val==null || val.length()==0)
      return def;
    char ch=Character.toUpperCase(val.charAt(0));
    return ch=='Y' || ch=='T';
  }

  /**
   * Overload this.
   * @return false by default.
   */
  @Override
  public boolean supportsDynamicResponseToFilter()
  {
    return false;
  }

  @Override
  public boolean supportsDesignTimeExecution()
  {
    return false;
  }

  @Override
  public boolean isScopeGlobal()
  {
    // One instance covers every step of the test, so the per-step state key and hidden assertions
    // are handled through TestExec and TestNode rather than fields.
    return true;
  }
}
