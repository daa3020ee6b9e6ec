package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.gui.ViewResultsPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisaint.PathfinderSupport;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Instances of this class describe in a persistable way the information known about the execution of
 * a node. This is indivdual step data, not collective.
 *
 */
public class WalkThruNodeExecInfo {

  /**
   * Identifier for the copyright notice
   */
  @NonNls
  public static final String copyrightNotice = "Copyright 2013 Acme Widgets Ltd. All rights reserved"; //$NON-NLS-1$

  protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.WalkThruNodeExecInfo"); //$NON-NLS-1$

  /**
   * Executed yet, once?
   */
  public boolean executedYet = false;

  /**
   * The main TC for tree nav
   */
  public WalkThruInfo wi;
  /**
   * The TestNode itself (before execution)
   */
  public TestNode node;
  /**
   * The state at entry, at init.
   */
  public Map initState;
  /**
   * The result of execution
   */
  public Object result;
  /**
   * The charset of resulting document.
   */
  public Object resultCharset;
  /**
   * The pathfinder placeholder.
   */
  public PathfinderSupport.PathHolder pathfinderStamp;
  /**
   * Any events produced.
   */
  public Vector<TestEvent> events = new Vector<TestEvent>();
  /**
   * The state at exit, when created.
   */
  public Map postState;

  /**
   * The final parsed URL from the execution.  It's here as a convenience.
   */
  public String parsedURL;

  /**
   * Result viewer object that can be used for various things...
   */
  public Object resultViewerObj;

  /**
   * Construct a fresh one from scratch
   */
  public WalkThruNodeExecInfo() {}

  private static final String ITRNODEXEC_TAG = "WalkThruNodeExecInfo"; //$NON-NLS-1$
  private static final String NODENAME_TAG = "nodeName"; //$NON-NLS-1$
  private static final String EXECYET_TAG = "execYet"; //$NON-NLS-1$
  private static final String EVENTS_TAG = "Events"; //$NON-NLS-1$
  private static final String EVENT_TAG = "Event"; //$NON-NLS-1$
  private static final String POST_STATE_TAG = "PostState"; //$NON-NLS-1$
  private static final String RESULT_TAG = "Result"; //$NON-NLS-1$

  /**
   * A "from our parent's XML" constructor
   *
   * @param wi the walk-thru info
   * @param itrNE the xml elemtn describing this step
   * @param initState the state table for initialization
   * @throws TestDefException if anything goes wrong with the node definition
   * @throws ClassNotFoundException if anything goes wrong with any classes restoring
   */
  public WalkThruNodeExecInfo(WalkThruInfo wi, Element itrNE, Map initState) throws TestDefException, ClassNotFoundException {
    // Set before any readObject call below restores classes.
    Environment.setCurrentThreadContextClassLoader();
    this.wi = wi;
    executedYet = TestExec.convertStateBoolean(itrNE.getAttribute(EXECYET_TAG), true);
    node = wi.getTest().getNode(itrNE.getAttribute(NODENAME_TAG));
    // An unknown step name aborts the whole load.
    if (node == null) {
      throw new TestDefException(ModuleLegacy.resources.get("editor.wtnei.nodenotexist"), null); //$NON-NLS-1$
    }

    this.initState = initState;

    pathfinderStamp = null;

    Element tag = XMLUtils.findChildElement(itrNE, RESULT_TAG);
    // No Result element means "" for an executed step and null for one not yet run. writeXML omits
    // Result when the result is null, so an executed step with a null result reads back as "".
    if (null == tag && executedYet) {
      result = ""; //$NON-NLS-1$
    } else if (null == tag) {
      result = null;
    } else {
      try {
        result = XMLUtils.readObject(tag);
        XMLUtils.getChildText(tag);
      } catch (IOException ie) {
        // An unreadable result is logged, and result stays null.
        cat.info(ModuleLegacy.resources.get("editor.wtnei.badloadres"), ie); //$NON-NLS-1$
      }
    }

    events = new Vector<TestEvent>();
    tag = XMLUtils.findChildElement(itrNE, EVENTS_TAG);
    Iterator i = XMLUtils.getChildNodeList(tag, EVENT_TAG).iterator();
    while (i.hasNext()) {
      try {
        Element el = (Element) i.next();
        TestEvent te = (TestEvent) XMLUtils.readObject(el);
        events.add(te);
      } catch (IOException ie) {
        // A bad event is logged and skipped; the rest still load.
        cat.info(ModuleLegacy.resources.get("editor.wtnei.badloadevent"), ie); //$NON-NLS-1$
      }
    }
    
    tag = XMLUtils.findChildElement(itrNE, POST_STATE_TAG);
    if (tag == null) {
       // A missing PostState gives an empty table.
       postState = new Hashtable(); 
    } else {
      try {
        postState =  new Hashtable((HashMap)XMLUtils.readObject(tag));
      } catch (IOException ie) {
        // On failure postState stays null, and the exception itself is not logged. readAll then
        // passes null as the next step's initState.
        cat.info(ModuleLegacy.resources.get("editor.wtnei.badloadstate")); 
      }
    }
  }

  /**
   * Write this row to the stream as xml
   * @param ps the stream
   * @throws IOException if an I/O error occurs
   */
  public void writeXML(PrintWriter ps) throws IOException {
    Map m = new HashMap();
    m.put(NODENAME_TAG, node.getName());
    // Stored as the attribute text "true" or "false".
    m.put(EXECYET_TAG, String.valueOf(executedYet));
    XMLUtils.streamOpenTag(ps, ITRNODEXEC_TAG, m);
    if (result != null) {
      try {
        // A result that is not Serializable fails the cast and falls through to the handler. A
        // DynObject is written as its value's object XML; anything else is written as "", which
        // reads back as "".
        XMLUtils.streamObject(ps, RESULT_TAG, (Serializable) result);
      } catch (Throwable tw) {
        cat.debug("A result was not writable, so we'll do either an object XML or empty string"); //$NON-NLS-1$
        if (result instanceof DynObject) {
          try {
            Object target = ((DynObject)result).getValue();
            String xml = XMLObjectSerialization.safeObjectToXML(target);
            XMLUtils.streamObject(ps, RESULT_TAG, xml);
          } catch (Throwable t) {
            XMLUtils.streamObject(ps, RESULT_TAG, ""); //$NON-NLS-1$
          }
        } else {
          // One last desperate try:
          XMLUtils.streamObject(ps, RESULT_TAG, ""); //$NON-NLS-1$
        }
      }

    }

    // The Events element is always written, even when empty.
    XMLUtils.streamOpenTag(ps, EVENTS_TAG);
    for (Iterator i = events.iterator(); i.hasNext();) {
      TestEvent te = (TestEvent) i.next();
      XMLUtils.streamObject(ps, EVENT_TAG, te);
    }
    XMLUtils.streamCloseTag(ps, EVENTS_TAG);

    // persist node state
    if (postState != null) {
      streamStateTable(ps, POST_STATE_TAG, postState);
    }
    XMLUtils.streamCloseTag(ps, ITRNODEXEC_TAG);
  }

  /**
   * Accept the map and clean away any LISA-related values from the post state.
   * We cannot restore that state anyway.
   * @param ps the print writer
   * @param tagName the name of the state for xml
   * @param state the map of data
   * @throws IOException if a problem occurs
   */
  private static void streamStateTable(PrintWriter ps, String tagName, Map state) throws IOException {
    // Works on a copy so the caller's map keeps its entries and values.
    Map cleanState = new HashMap(state);
    for (Iterator i = cleanState.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      // Keys starting with "lisa." are kept only when their value is a String.
      if (e.getKey().toString().startsWith("lisa.")) { //$NON-NLS-1$
        if (!(e.getValue() instanceof String)) {
          i.remove();
        }
      }
      if (!(e.getKey() instanceof Serializable)) {
        i.remove();
      }
      // make sure the value is safe
      e.setValue(e.getValue().toString());
    }
    // HashMap is Serializable, so the cast holds.
    XMLUtils.streamObject(ps, tagName, (Serializable)cleanState);
  }

  @Override
  /** {@inheritDoc} */
  public String toString() {
    if (node == null) return ModuleLegacy.resources.get("itr.nodeExecInfoUnknownNode.toString"); //$NON-NLS-1$
    return node.getName();
  }

  String getDisplayLabel() {
    return node == null ? "" : TestNodeInfo.getDisplayLabelForStepName(node.getName()); //$NON-NLS-1$
  }

  /**
   * write this vector to a stream
   * @param ps the stream
   * @param nodeExecHistory the history vector
   * @throws IOException if an error occurs writing to the stream
   */
  public static void writeAll(PrintWriter ps, Vector<WalkThruNodeExecInfo> nodeExecHistory) throws IOException {
    WalkThruNodeExecInfo ne;
    for (Iterator<WalkThruNodeExecInfo> i = nodeExecHistory.iterator(); i.hasNext();) {
      ne = i.next();
      ne.writeXML(ps);
    }
    // Steps are written one after another with no enclosing element; the caller supplies the
    // parent element.
    ps.flush();
  }

  /**
   * Read in the history vector.
   * @param wi the walk-thru control record
   * @param dadOfList the xml element containing all child steps
   * @return the vector of step records
   * @throws Exception if an error occurs reading the steps
   */
  public static List<WalkThruNodeExecInfo> readAll(WalkThruInfo wi, Element dadOfList) throws Exception {
    Vector<WalkThruNodeExecInfo> v = new Vector<WalkThruNodeExecInfo>();
    // The first step starts from an empty map.
    Map initState = new HashMap(); // first one.
    WalkThruNodeExecInfo ne;
    for (Iterator<Element> i = XMLUtils.getChildNodeList(dadOfList, ITRNODEXEC_TAG).iterator(); i.hasNext();) {
      Element e = i.next();
      ne = new WalkThruNodeExecInfo(wi, e, initState);
      v.add(ne);
      // Each later step's initState is the previous step's postState, the same map object.
      initState = ne.postState;
    }
    return v;
  }

  /**
   * destroy self, closing any open resources
   */
  public void destroy() {
    if (resultViewerObj != null) {
      // A non-null resultViewerObj must be a ViewResultsPanel, or this cast fails.
      ViewResultsPanel viewResultsPanel = (ViewResultsPanel)resultViewerObj;
      viewResultsPanel.destroy();
    }
  }
}
