package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This provides support for the loading of Companions that have been attatched
 * to a test case.
 *
 * @see Hook
 * @see CompanionInterface
 * @see CompanionBase
 */
public class CompanionSupport {
  private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.CompanionSupport");

  private CompanionSupport() {
  }

  /**
   * Load the Companions specified in the TestCase node.
   * 
   * @param testCaseNode
   *          is the node(element)
   * @return the loaded companions
   */
  public static List<CompanionInterface> loadCompanions(Element testCaseNode) throws TestDefException {
    return loadCompanions(testCaseNode, null);
  }

  /**
   * Load the Companions specified in the TestCase node.
   * 
   * @param testCaseNode
   *          is the node(element)
   * @param launchState
   *          resolved params passed on to each companion, may be null
   * @return the loaded companions
   */
  public static List<CompanionInterface> loadCompanions(Element testCaseNode, Map<String, Object> launchState) throws TestDefException {
    cat.debug("loadCompanions() - enter");
    try {
      // getElementsByTagName searches all descendants, not only direct children of the test case.
      NodeList nl = testCaseNode.getElementsByTagName(CompanionInterface.COMPANION_TAG);
      List<CompanionInterface> l = new ArrayList<CompanionInterface>();
      // Stops at the first null item, which is past the end of the node list.
      for (int i = 0;; i++) {
        Node n = nl.item(i);
        if (n == null)
          break;
        if (n.getNodeType() == Node.ELEMENT_NODE) {
          Element e = (Element) n;
          l.add(factory(e, launchState));
        }
      }

      if (cat.isDebugEnabled())
        cat.debug("Loaded " + l.size() + " Companions.");
      return l;
    } catch (TestDefException def) {
      throw def;
    } catch (Exception ex) {
      throw new TestDefException(ModuleLegacy.resources.get("test.comps.badmake"), ex);
    }
  }

  /**
   * Runs the start hooks, then signals Companions that the test is starting
   * 
   * @param ts
   *          <code>TestExec</code> that will be used for this raiseEvent.
   */
  public static void signalTestStarting(TestExec ts) throws TestRunException {
    if (cat.isDebugEnabled())
      cat.debug("Signal to Companions of Test Starting");
    // Start hooks run before companions start, so companions see the hooks' effects.
    Hook.executeStartHooks(ts);
    sendSignal(ts, true);
  }

  /**
   * Signal Companion that the test is ending
   * 
   * @param ts
   *          <code>TestExec</code> that will be used for this raiseEvent.
   */
  public static void signalTestEnded(TestExec ts) {
    if (cat.isDebugEnabled())
      cat.debug("Signal to Companions of Test Ended");
    // Each stage catches its own error so end hooks still run when a companion fails at test end.
    try {
      sendSignal(ts, false);
    } catch (TestRunException e) {
      cat.info("Error in Companion: " + e.getMessage(), e);
    }
    try {
      Hook.executeEndHooks(ts);
    } catch (TestRunException e) {
      cat.info("Error running end hooks: " + e.getMessage(), e);
    }
  }

  /**
   * Basic internal method for signalling
   * 
   * @param ts
   *          <code>TestExec</code> that will be used for this raiseEvent.
   */
  private static void sendSignal(TestExec ts, boolean start) throws TestRunException {
    List<CompanionInterface> companions = ts.getTestCase().getCompanions();
    // No companions means no events are raised.
    if (companions == null || (companions.size() <= 0))
      return;
    Iterator<CompanionInterface> i = companions.iterator();
    while (i.hasNext()) {
      CompanionInterface ci = i.next();
      try {
        if (start) {
          ci.testStarting(ts);
        } else {
          ci.testEnded(ts);
        }
        if (ci instanceof CompanionBase) {
          CompanionBase cb = (CompanionBase) ci;

          String longMsg = (start ? cb.getStartingLongMsg() : cb.getEndedLongMsg());
          // if still null
          if ((!start) && (longMsg==null) && (cb.getStartingLongMsg() == null)) {
            longMsg = ModuleCore.resources.get("autogen.test.event.value.notImpl");
          }
          if (longMsg != null) {
            ts.raiseEvent(TestEvent.EVENT_COMPANION_EXECUTED, ci.getTypeName(), StrUtil.getCompanionPrefix(start) + longMsg);
          }
        } else {
          cat.error("The companion " + ci.getTypeName() + " is not instance of class CompanionBase therefore there is no event info available.");
        }
      } catch (TestRunException ex) {
        throw ex;
      } catch (Throwable tw) {
        // Any non-run error stops signalling the remaining companions and is wrapped as a
        // TestRunException.
        throw new TestRunException(ModuleLegacy.resources.get("test.comps.compfailed"), tw);
      }
    } // end while
  }

  /**
   * Helper method to load a particular companion item from its XML
   *
   * @throws TestDefException
   *           for any problem
   */
  public static CompanionInterface factory(Element compEl) throws TestDefException {
    return factory(compEl, null);
  }

  /**
   * Helper method to load a particular companion item from its XML
   *
   * @param compEl
   *          the xml
   * @param launchState
   *          the launch state passed on to the companion item, may be <code>null</code>
   *
   * @throws TestDefException
   *           for any problem
   */
  public static CompanionInterface factory(Element compEl, Map<String, Object> launchState) throws TestDefException {
    try {
      String c = compEl.getAttribute("type");
      // getAttribute returns an empty string, not null, for a missing attribute, so a missing type
      // fails at loadClass instead.
      if (c == null)
        return null;

      // Loaded through the environment's class loader, so companion classes on its path can be
      // found; the class needs a public no-argument constructor.
      Class<?> compCL = Environment.getClassLoader().loadClass(c);
      CompanionInterface ci = (CompanionInterface) compCL.newInstance();
      ci.initialize(compEl, launchState);
      return ci;
    } catch (TestDefException e) {
      throw e;
    } catch (Exception ex) {
      throw new TestDefException(ModuleLegacy.resources.get("test.comps.badmake") + " ", ex);
    }
  }
}
