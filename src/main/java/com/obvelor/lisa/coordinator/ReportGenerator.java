package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AutoGenReport;
import com.obvelor.lisa.perfmgr.FileReportKey;
import com.obvelor.lisa.perfmgr.ReportKey;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.NamedType;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.JavaMail;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class handles events from the listened coordinator. This abstract class should be
 * extended and its abstract methods overloaded to provide the code necessary to act on those
 * events. The extended class must also provide an empty constructor in order to be loaded at
 * runtime
 */
public abstract class ReportGenerator implements TestEventListener, NamedType, Serializable {
  
  @NonNls
  public static final String copyrightNotice = "Copyright 2013 Vendor Corp.  All rights reserved";
  /** you can override this to set what events get passed to this handler */
  int[] filter = TestEvent.eventFilterSet[2];
  /** the assigned coordinator */
  private Coordinator c = null;
  /** A key to the completed test results */
  private ReportKey completedReportKey;
  /** Record whether or not we're in a suite coordinator.  If null, we're not set and should get it from the coord */
  private Boolean suiteCoordinator;
  /** the name of the internal tag */
  public final static String REPORT_TAG = "EventConsumer";
  /** the name of the type tag */
  public final static String TYPE_TAG = "type";
  /** the name of the filter tag */
  public final static String FILTER_TAG = "filter";
  /** the name of the parameters tag */
  public final static String PARAMS_TAG = "params";
  /** the name of the auto-gen tag */
  public final static String AUTOGENLIST_TAG = "autogenlist";
  // Email keys
  public final static String EMAIL_ADDR_KEY = "rpt.autogen.email.replyaddr";
  public static final String EMAIL_HOST_KEY = "rpt.autogen.email.host";
  public final static String EMAIL_SUBJECT_KEY = "rpt.autogen.email.subject";
  public final static String EMAIL_BODY_KEY = "rpt.autogen.email.body";
  public final static String EMAIL_BODY_MIME_KEY = "rpt.autogen.email.mime";
  
  private boolean finished = false;
  
  private static final long serialVersionUID = 7627716375061871915L;
  
  private static final Logger LOG = Logger.getLogger("com.obvelor.lisa.coordinator.ReportGenerator");
  
  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
   */
  private static ThreadLocal<SimpleDateFormat> sdf = new ThreadLocal<SimpleDateFormat>() {
    protected synchronized SimpleDateFormat initialValue() {
      return new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleLegacy.resources.get("editor.autogenreport.timestamp")));
    }
  };
  
  private Map<String, Object> launchState = null;
  
  private List autoGenParams = new ArrayList();
  
  protected final static int DEFAULT_MAX_ERRORS = 100;
  
  protected int maxErrors = DEFAULT_MAX_ERRORS;
  
  protected Boolean recordMetrics = true;
  protected Boolean recordEvents = true;
  protected Boolean recordProps = true;
  protected Boolean recordReqResp = true;
  
  /**
   * called to initialize parameters from the test definition
   */
  public abstract void initialize(ParameterList pp) throws TestDefException;
  
  public void setAutoGenParameters(List pp) {
    this.autoGenParams = pp == null ? new ArrayList() : pp;
  }
  
  public List getAutoGenParameters() {
    return this.autoGenParams;
  }
  
  public abstract ParameterList getParameters();
  
  public String getDocumentation() {
    return "";
  }
  
  /**
   * This sends an email based on the addrList to a mailserver named rpt.autogen.email.host SMTP host from system
   * properties, sending the display name "rpt.autogen.email.replyaddr", and the "replyTo" and "fromAddr" from the
   * system properties, and the "msg". It attaches all of the files in filenames as MIME attachments
   */
  public void sendEmail(String addrList, List filenames) {
    // If the report setting is unset, the default equals the fallback key's name. That name then
    // redirects to the general alert setting, which itself defaults to "localhost".
    String host = System.getProperty(EMAIL_HOST_KEY, "lisa.alert.email.defHosts");
    host = host.equalsIgnoreCase("lisa.alert.email.defHosts") ? System.getProperty("lisa.alert.email.defHosts",
        "localhost") : host;
    String returnAddr = System.getProperty(EMAIL_ADDR_KEY, "lisa.alert.email.emailAddr");
    returnAddr = returnAddr.equalsIgnoreCase("lisa.alert.email.emailAddr") ? System.getProperty(
        "lisa.alert.email.emailAddr", "noreply@mailer.example") : returnAddr;
    JavaMail jm = new JavaMail(host);
    jm.setType(TestExec.parseInState(System.getProperty(EMAIL_BODY_MIME_KEY, "text/plain"), Environment.lisaProps));
    // filenames must not be null. The list is copied into the attachment array.
    String attachments[] = (String[]) filenames.toArray(new String[filenames.size()]);
    try {
      jm.sendMessage(makeAddrHash(addrList), null, null, returnAddr, returnAddr, TestExec.parseInState(System
          .getProperty(EMAIL_SUBJECT_KEY, "Lisa Reports"), Environment.lisaProps), TestExec.parseInState(System
          .getProperty(EMAIL_BODY_KEY, "Your Lisa Reports are ready.\n\n"), Environment.lisaProps), attachments);
    } catch (Exception e) {
      LOG.error(ModuleLegacy.resources.get("perfmgr.rpteng.badsend") + " " + e.getMessage(), e);
    }
  }
  
  protected String[] parseEmailAddresses(String addr) {
    List tmpList = new ArrayList();
    // Space, comma and semicolon all separate addresses. For example, "a@x, b@y;c@z" yields three
    // entries.
    StringTokenizer st = new StringTokenizer(addr, " ,;");
    while (st.hasMoreTokens()) {
      String token = st.nextToken().trim();
      if (token.length() > 0) {
        tmpList.add(token);
      }
    }
    return (String[]) tmpList.toArray(new String[tmpList.size()]);
  }
  
  protected Hashtable makeAddrHash(String addr) {
    Hashtable h = new Hashtable();
    String addrParsed[] = parseEmailAddresses(addr);
    if (addrParsed == null || addrParsed.length == 0) {
      return h;
    }
    for (int i = 0; i < addrParsed.length; i++) {
      // Each address is both key and value, so duplicates collapse into one entry.
      h.put(addrParsed[i], addrParsed[i]);
    }
    return h;
  }
  
  // this returns a unique file for an auto-generated report
  protected File createUniqueFile(AutoGenReport ag) throws IOException {
    String fname = StrUtil.safeString(ag.getFile()).trim();
    fname = TestExec.parseInState(fname, getLaunchState());
    File f = new File(fname);
    if (!f.isAbsolute()) {
      // A relative name, after expansion against the launch state, is placed under the report
      // directory.
      f = new File(FileReportKey.getReportDir(), fname);
    }
    // a timestamped name is needed when no file is given, a timestamp is requested or the file exists
    if (fname.length() == 0 || ag.isAdd_timestamp() || f.exists()) {
      
      // With an empty name, f is the report directory itself. If its name has no dot, the result
      // is "report" plus timestamp plus the configured format.
      File parent = fname.length() == 0 ? f : f.getParentFile();
      String n = f.getName();
      
      String pfx = "report";
      String sfx = ag.getFormat();
      int i = n.lastIndexOf('.');
      if (i != -1) {
        pfx = n.substring(0, i);
        sfx = n.substring(i + 1);
      }
      
      // For example, "out.pdf" becomes "out" + timestamp + ".pdf". The file is only named here,
      // not created.
      File unique = new File(parent, pfx + sdf.get().format(new Date()) + "." + sfx);
      // by default, a file that is not specified should be deleted after this session.
      if (StrUtil.safeString(ag.getFile()).trim().length() == 0) {
        unique.deleteOnExit();
      }
      return unique;
    } else {
      return f;
    }
  }
  
  public boolean isUserAllowedToSetEventFilter() {
    return true;
  }
  
  public boolean isAllowedOnSuite() {
    return true;
  }
  
  public boolean isAllowedOnStagingOneTest() {
    return true;
  }
  
  /**
   * Called for each event received by this handler.
   * 
   * @param ev
   *          the event
   */
  public abstract void pushEvent(TestEvent ev);
  
  /** called once the test or suite is over */
  protected abstract void finished();
  
  /** Set the association between the handler and the coordinator */
  protected void setCoordinator(Coordinator c) {
    this.c = c;
  }
  
  /** Determine the association between the handler and the coordinator */
  public Coordinator getCoordinator() {
    return c;
  }
  
  /** Return whether or not this is a suite coordinator */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP", justification = "documented null return")
  public Boolean isSuiteCoordinator() {
    // The answer is cached once a coordinator is known. Any coordinator that is not a
    // TestCoordinator counts as a suite.
    if (suiteCoordinator != null) {
      return suiteCoordinator;
    }
    
    if (c == null) {
      return null;
    }
    
    if (c instanceof TestCoordinator) {
      suiteCoordinator = Boolean.FALSE;
    } else {
      suiteCoordinator = Boolean.TRUE;
    }
    
    return suiteCoordinator;
  }
  
  /**
   * Set the testreport key that can be used to retrieve the results of the test after its completion. The report
   * generator then should generate its data at the location specified by the report key
   */
  protected void setCompletedReportKey(ReportKey rk) {
    this.completedReportKey = rk;
    // Setting the key immediately triggers auto-generation for it.
    autoGenReports(rk);
  }
  
  /**
   * Called at the end of a test to handle the auto-generate settings and send email with the attachments.
   */
  public void autoGenReports(ReportKey rk) {
    AutoGenReport ag;
    Iterator i;
    ReportKey[] rkList = new ReportKey[] { rk };
    HashMap email = new HashMap();
    
    List agList = getAutoGenParameters();
    i = agList.iterator();
    while (i.hasNext()) {
      ag = (AutoGenReport) i.next();
    }
    i = email.keySet().iterator();
    while (i.hasNext()) {
      String addr = (String) i.next();
      sendEmail(addr, (List) email.get(addr));
    }
  }
  
  /** Returns the key to the completed test information */
  public ReportKey getCompletedReportKey() {
    return completedReportKey;
  }
  
  /** where the listened events come into the report generator */
  public void testEvent(TestEvent ev) {
    try {
      pushEvent(ev);
    } finally {
      if (!finished) {
        // This needs the coordinator to be set already. attachEventConsumers sets it before
        // registering the listener.
        boolean isSuite = isSuiteCoordinator();
        // event id 33 marks the end of a whole suite
        if (isSuite && ev.getEventId() == TestEvent.EVENT_SUITE_FINISHED) {
          downCallFinished();
        } else if (!isSuite && (ev.isWholeTestOverEvent() || ev.isWholeTestFailureEvent())) {
          downCallFinished();
        }
      }
    }
  }
  
  private void downCallFinished() {
    LOG.info("Finished " + this);
    finished();
    // The flag is set only after finished() returns, so a throwing finished() can be called again
    // on a later end event.
    finished = true;
  }
  
  /** what events are listened for in this test run? */
  public int[] getFilter() {
    return filter;
  }
  
  public void setFilter(int[] filter) {
    this.filter = filter;
  }
  
  public String getFilterString() {
    // For example, {1,5,7} gives "1,5,7", and an empty filter gives "".
    StringBuffer sb = new StringBuffer(32);
    for (int i = 0; i < filter.length; i++) {
      sb.append(filter[i]);
      if ((i + 1) < filter.length) {
        sb.append(",");
      }
    }
    return sb.toString();
  }
  
  /**
   * Returns a reference to a TestNode
   * 
   * @param testName
   *          the location of the test in the suite or the byname
   * @return TestNode
   */
  protected TestNode getTestNodeByName(String testName) {
    TestNode found = null;
    TestCoordinator c = (TestCoordinator) getCoordinator();
    try {
      found = c.getTestCase().getNode(testName);
    } catch (Throwable t) {
      found = null;
    }
    return found;
  }
  
  /** loads the filters */
  private int[] loadFilters(String tok) throws TestDefException {
    if (StrUtil.isEmpty(tok)) {
      return new int[0];
    }
    
    // handle none
    if (tok.equals("-1")) {
      // A lone "-1" selects noFilter. Inside a list, "-1" entries are skipped.
      return TestEvent.noFilter;
    }
    
    StringTokenizer st = new StringTokenizer(tok, ",", false);
    // The array is sized by token count, so skipped "-1" entries leave trailing zeros. For
    // example, "1,-1,5" gives {1,5,0}.
    int[] a = new int[st.countTokens()];
    int ind, i = 0;
    String s;
    while (st.hasMoreElements()) {
      if ((s = (String) st.nextElement()) == null || s.length() == 0) {
        continue;
      }
      s = s.trim();
      if (s.equals("-1")) {
        continue;
      }
      if (Character.isDigit(s.charAt(0))) {
        // Only interior spaces remain after trim, and each becomes '0'. For example, "1 2" parses
        // as 102.
        s = s.replace(' ', '0');
        a[i++] = Integer.parseInt(s);
      } else if ((ind = TestEvent.getIDFromName(s)) != -1) {
        a[i++] = ind;
      } else {
        throw new TestDefException(ModuleLegacy.resources.get("rg.unknownEvent") + s + "]", null);
      }
    }
    return a;
  }
  
  /** this is heart of intialization. gets the types/classes, instantiates them and initializes them */
  public static List setupEvents(Element docRoot, Map<String, Object> launchState) throws TestDefException {
    List l = new ArrayList();
    // This matches REPORT_TAG elements at any depth, in document order.
    NodeList nl = docRoot.getElementsByTagName(REPORT_TAG);
    Element to;
    int i = 0;
    // for each report-generator
    while ((to = (Element) nl.item(i++)) != null) {
      ReportGenerator generator = makeReportGenerator(to, launchState);
      // A null result means a legacy type was skipped, so the list may be shorter than the element
      // count.
      if (generator != null) {
        l.add(generator);
      }
    }
    return l;
  }
  
  private static ReportGenerator makeReportGenerator(Element el, Map<String, Object> launchState)
      throws TestDefException {
    String cl = TestExec.lookupLisaPropsValue(el.getAttribute(TYPE_TAG));
    String fl = TestExec.lookupLisaPropsValue(el.getAttribute(FILTER_TAG));
    if (cl == null) {
      throw new TestDefException(ModuleLegacy.resources.get("rg.noType"), null);
    }
    if ("com.obvelor.lisa.coordinator.ReportGeneratorEvents2File".equals(cl)
        || "com.obvelor.lisa.perfmgr.ReportGeneratorMetricData".equals(cl)
        || "com.obvelor.lisa.coordinator.ReportGeneratorEvents2Screen".equals(cl)
        || "com.obvelor.lisa.perfmgr.ReportGeneratorPerfReport".equals(cl)
        || "com.obvelor.lisa.report.JasperFullReportGenerator".equals(cl)
        || "com.obvelor.lisa.perfmgr.ReportGeneratorFunctionalReport".equals(cl)
        || "com.obvelor.lisa.coordinator.ReportGeneratorPerfInfo2DB".equals(cl)
        || "com.obvelor.lisa.coordinator.ReportGeneratorEvents2DB".equals(cl)) {
      // These are legacy event consumers that are no longer available.
      // Log appropriate message and return null as there is nothing to be done.
      LOG
          .warn("Legacy report generator detected ("
              + cl
              + "). This report generator is no longer available and has been removed. Please update the staging document with a new report generator if desired.");
      // Returning null makes setupEvents drop the element instead of failing the run.
      return null;
    }
    try {
      Class testOutClass = Environment.getClassLoader().loadClass(cl);
      
      // newInstance needs an accessible no-arg constructor. Any failure here is wrapped as
      // TestDefException.
      ReportGenerator testOut = (ReportGenerator) testOutClass.newInstance();
      // The launch state is set before baseInit, so initialize() can read it through
      // getLaunchState().
      testOut.setLaunchState(launchState);
      
      testOut.baseInit(el, fl);
      return testOut;
      
    } catch (ClassNotFoundException e) {
      LOG.debug("Unexpected missing report generator class detected: " + cl);
      throw new TestDefException(ModuleLegacy.resources.get("rg.badMakeEventConsumer") + " " + cl + ": " + e.toString(), null);
    } catch (Throwable tw) {
      throw new TestDefException(ModuleLegacy.resources.get("rg.badMakeEventConsumer") + " " + cl + ": " + tw.toString(), null);
    }
  }
  
  /** takes a list of handlers and attaches them to a test exec */
  public static void attachEventConsumers(Coordinator c, List consumers) throws RemoteException {
    ReportGenerator consumer;
    for (Object item : consumers) {
      consumer = (ReportGenerator) item;
      // The coordinator is set before registration, so isSuiteCoordinator has an answer when the
      // first event arrives.
      consumer.setCoordinator(c);
      c.addTestEventListener(consumer, consumer.getFilter());
    }
  }
  
  /** write's the XML representation of this object to the passed stream */
  public void writeXML(PrintWriter ps) {
    StringBuffer sb = new StringBuffer();
    sb.append(TYPE_TAG).append("=\"").append(getClass().getName()).append("\" ");
    sb.append(FILTER_TAG).append("=\"");
    // A null filter writes an empty filter attribute.
    if (filter != null) {
      for (int i = 0; i < filter.length; ++i) {
        if (i > 0) {
          sb.append(",");
        }
        int f = filter[i];
        sb.append(String.valueOf(f));
      }
    }
    sb.append("\" ");
    XMLUtils.streamOpenTag(ps, REPORT_TAG, sb.toString());
    ParameterList pl = getParameters();
    // getParameters() must not return null. An empty list writes no params element.
    if (pl.size() > 0) {
      XMLUtils.streamOpenTag(ps, PARAMS_TAG);
      pl.writeSimpleUnsafeXML(ps, 4);
      XMLUtils.streamCloseTag(ps, PARAMS_TAG);
    }
    List autoGenList = getAutoGenParameters();
    if (autoGenList.size() > 0) {
      XMLUtils.streamOpenTag(ps, AUTOGENLIST_TAG);
      AutoGenReport autogen;
      for (Object anAutoGenList : autoGenList) {
        autogen = (AutoGenReport) anAutoGenList;
        autogen.writeXML(ps, 4);
      }
      XMLUtils.streamCloseTag(ps, AUTOGENLIST_TAG);
    }
    XMLUtils.streamCloseTag(ps, REPORT_TAG);
    ps.flush();
  }
  
  /** load parameters from the report generator */
  private void baseInit(Element el, String fl) throws TestDefException {
    // locate the filter and set it
    if (isUserAllowedToSetEventFilter()) {
      // If a subclass disallows user filters, the field's default is kept.
      filter = loadFilters(fl);
    }
    // load the params
    ParameterList pl = new ParameterList();
    // get the params
    Element ptag = XMLUtils.findChildElement(el, PARAMS_TAG);
    if (ptag != null) {
      pl.addChildNodes(ptag);
    }
    // initialize() runs before the auto-gen list is loaded, so it still sees the previous list.
    initialize(pl);
    // load the auto-gen
    List autogenList = new ArrayList();
    ptag = XMLUtils.findChildElement(el, AUTOGENLIST_TAG);
    if (ptag != null) {
      List l = XMLUtils.getChildNodeList(ptag, "autogen");
      Iterator i = l.iterator();
      while (i.hasNext()) {
        Element agEl = (Element) i.next();
        autogenList.add(new AutoGenReport(agEl));
      }
    }
    setAutoGenParameters(autogenList);
  }
  
  protected void setLaunchState(Map<String, Object> newLaunchState) {
    this.launchState = newLaunchState;
  }
  
  protected Map<String, Object> getLaunchState() {
    return launchState;
  }
  
  public void setMaxErrors(int maxErrors) {
    this.maxErrors = maxErrors;
  }
  
  public int getMaxErrors() {
    return maxErrors;
  }
  
  public Boolean getRecordMetrics() {
    return recordMetrics;
  }
  
  public void setRecordMetrics(Boolean m) {
    this.recordMetrics = m;
  }
  
  public Boolean getRecordEvents() {
    return recordEvents;
  }
  
  public void setRecordEvents(Boolean e) {
    this.recordEvents = e;
  }
  
  public Boolean getRecordProps() {
    return recordProps;
  }
  
  public void setRecordProps(Boolean p) {
    this.recordProps = p;
  }
  
  public Boolean getRecordReqResp() {
    return recordReqResp;
  }
  
  public void setRecordReqResp(Boolean r) {
    this.recordReqResp = r;
  }
  
}
