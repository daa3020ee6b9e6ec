/*
 * Decides whether pathfinder tracking applies to a test step and collects that step's Integrator
 * for processing. Switches come from system properties read once at class load, and the static
 * initializer also points the JMS connection at the test registry's broker. Callers bracket a
 * step: startTracking clears the cached holder and, for agent-based version 2, installs a tracking
 * socket. stopTracking then obtains the holder through getLastPathHolder, hands any Integrator to
 * IntegratorProcessor and removes the socket in a finally block. The holder lives in the TestExec
 * state, so a step's result is built once and reused until the next startTracking.
 */
package com.obvelor.lisaint;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.BrokerMarker;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisaint.agent.AgentIntegrator;
import com.obvelor.util.StrUtil;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* This is the place where all Pathfinder support is isolated.
*/
public class PathfinderSupport {

   private static Log log = LogFactory.getLog("com.obvelor.lisaint.PathfinderSupport");

   private static final String LAST_TXN = "lisa_last_pftxn";
   private static final boolean ON = StrUtil.safeBooleanValue(System.getProperty("lisa.pathfinder.on"), true);
   private static final boolean BROKER = StrUtil.safeBooleanValue(System.getProperty("lisa.pathfinder.broker"), false);
   /**
    * WAIT is passed to TransactionFrame.waitForComplete as the bound on how long a frame is
    * awaited before an Integrator is built from it anyway.
    */
   private static final int WAIT = StrUtil.safeIntValue(System.getProperty("lisa.pathfinder.wait"), 250);
   private static boolean brokerRunning = false;
   private static boolean local = false;

   static {
      // make sure we have something
      String path = Environment.getTempDir().getAbsolutePath();
      // Publishes the temp directory path so later code can read it as lisa.tmpdir.
      System.setProperty("lisa.tmpdir", path);

      if (ON) {
         // point the JMS connection at the registry's broker, if it has one
         TestRegistry reg = Environment.getTestRegistry();
         if (reg == null) {
            log.warn("PathfinderSupport: Cannot get Test Registry");
         } else {
            try {
               Integer brokerPort = reg.getBrokerPort();
               // A missing or zero port means the registry has no broker, and the JMS connection
               // setting is left as it was.
               if (brokerPort != null && brokerPort.intValue() != 0) {
                  ServiceName svcName = new ServiceName(Environment.getTestRegistryFullName());
                  svcName.setPort(brokerPort);
                  String brokerUrl = svcName.getBaseURI();

                  JMSConnectionConstants.setBrokerConnection(brokerUrl);
               }
            } catch (Exception e) {
               log.error("Error setting broker URL: " + e.getMessage(), e);
            }
         }
      }
   }

   public static void setDataSource(DataSource ds, String[] dbinfo) {
      BrokerMarker.setDataSource(ds, dbinfo);
   }

   /**
   * embedded broker wait time
   */
   public static int getWait() {
      return WAIT;
   }

   /**
   * are we running locally?
   */
   public static void setLocal(boolean local) {
      // Only startBroker reads this flag, to bind to localhost instead of the configured host.
      PathfinderSupport.local = local;
   }
   public static class PathHolder {
      public TransactionFrame tf;
      public Integrator i;
   }

   /**
   * is the test case running an agent based pathfinder?
   */
   public static boolean isPathfinderAgentBased(TestExec ts) {
      TestCase tc = ts.getTestCase();
      // Version 2 means agent-based. This check ignores ON and agent availability, which
      // isPathfinderOn covers.
      return tc != null && tc.getPathfinderVersion() == 2;
   }

   /**
   * is LIK enabled?
   */
   public static final boolean isOn() {
      return ON;
   }

   /**
   * is the broker embedded?
   */
   public static final boolean isEmbeddedBroker() {
      return BROKER;
   }

   /**
   * set the broker flag
   */
   public static void setIsBrokerProcess() {
      AgentInfo2.setInBrokerProcess();
   }

   /**
   * Start the LIK broker
   */
   public static boolean startBroker() {
      if (!ON) {
         log.debug("Request to start the PF broker denied b/c we are turned off.");
         return false;
      }

      String host = local ? "localhost" : Environment.getProperty("lisa.pathfinder.broker.host", "0.0.0.0");
      String url = "tcp://" + host + ":" + Environment.getProperty("lisa.pathfinder.broker.port", "61616") + "";
      String db = Environment.getProperty("lisa.pathfinder.broker.db", "");

      log.info("Starting pathfinder broker on " + url);
      try {
         BrokerMarker.startBroker(url, db);
         brokerRunning = true;
         return true;
      } catch (Exception e) {
         log.error("Error starting Broker: " + e.getMessage(), e);
      }
      return false;
   }

   /**
   * shut down broker
   */
   public static void stopBroker() {
      if (!ON || !brokerRunning) {
         return;
      }

      log.info("Shutting down the Pathfinder Broker");
   }

   /**
   * start tracking the current node call
   */
   public static void startTracking(TestExec ts, TestNode n) {
      if (!isPathfinderOn(ts, n)) {
         return;
      }

      // Dropping the holder makes the next getLastPathHolder mark or parse this step afresh
      // instead of reusing the previous step's result.
      ts.removeState(LAST_TXN);

      if (isPathfinderAgentBased(ts)) {
         AgentIntegrator.installTrackingSocket(false);
      }
   }

   /**
   * call to stop tracking a node
   * @return true if tracked, false if error or not tracking
   */
   public static boolean stopTracking(TestExec ts, TestNode n) {
      if (!isPathfinderOn(ts, n)) {
         return false;
      }

      try {
         Integrator i = getLastAgentIntegrator(ts, n);
         if (i == null) {
            return false;
         }
         log.debug("We have an Integrator we are going to process for LIK");
         IntegratorProcessor ip = new IntegratorProcessor(ts, i);
         return ip.process();
      } finally {
         // The socket is removed in finally so that an exception during processing still
         // uninstalls it; the version check mirrors the one in startTracking.
         if (isPathfinderAgentBased(ts)) {
            AgentIntegrator.uninstallTrackingSocket(false);
         }
      }
   }

   /**
   * turn a transaction ID into an Integrator
   */
   public static Integrator getLastAgentIntegrator(TestExec ts, TestNode n) {
      PathHolder ph = getLastPathHolder(ts, n);
      if (ph == null) {
         return null;
      }
      return ph.i;
   }

   /**
   * get or create the last holder
   */
   public static PathHolder getLastPathHolder(TestExec ts, TestNode n) {

      if (!isPathfinderOn(ts, n)) {
         return null;
      }

      // On the first call for a step the holder is stored before it is filled, so even a null
      // result is cached and later calls do not retry marking or parsing.
      PathHolder ph = (PathHolder)ts.getStateObject(LAST_TXN);
      if (ph == null) {
         ph = new PathHolder();
         ts.setStateValue(LAST_TXN, ph, false);
         if (isPathfinderAgentBased(ts)) {
            if (n == null) {
               log.error("Should not have a null TestNode object when we need to mark.");
            } else {
               // With a null node in agent mode, tf stays null and the holder yields no
               // Integrator.
               ph.tf = markTransaction(ts, n);
            }
         } else {
            ph.i = PathfinderOneSupport.getPF1IntegratorFromResponse(ts.getLastResponse());
         }
      }
      // Converts a pending TransactionFrame into ph.i now, so callers reading the holder's fields
      // see the Integrator when the frame completed in time.
      getIntegratorFromHolder(ph);  // forces it

      return ph;
   }

   /**
   * make one from the holder - it may have a one, or a TransactionFrame that needs to be converted
   */
   public static Integrator getIntegratorFromHolder(PathHolder ph) {
      if (ph == null) {
         return null;
      }

      if (ph.i != null) {
         return ph.i;
      }

      if (ph.tf == null) {
         return null;
      }

      // force the wait until we either get something or time out
      if (ph.tf.waitForComplete(WAIT)) {
         // then force it
         ph.i = AgentIntegrator.makeIntegrator(ph.tf);
         return ph.i;
      }
      // On timeout an Integrator is built from the incomplete frame but not cached, so a later
      // call waits again and may cache a fuller result.
      return AgentIntegrator.makeIntegrator(ph.tf);
   }

   /**
   * is pathfinder turned on?
   */
   private static boolean isPathfinderOn(TestExec ts, TestNode n) {
      // Quiet nodes are never tracked, while a null node passes this check. Version 0 disables
      // tracking, and version 2 also needs the agent to be available.
      if (!ON || n != null && n.isQuiet()) {
         return false;
      }

      TestCase tc = ts.getTestCase();

      if (tc == null || tc.getPathfinderVersion() == 0) {
         return false;
      }
      if (tc.getPathfinderVersion() == 2 && !AgentIntegrator.isAvailable()) {
         return false;
      }

      return true;

   }

   /**
   * mark this transaction in its various incarnations
   */
   private static TransactionFrame markTransaction(TestExec ts, TestNode n) {
      Object[] args = new Object[] {ts.getLastRequest()};
      Object result = ts.getLastResponse();
      // The node response time is multiplied by one million, e.g. 12 becomes 12,000,000.
      long duration = (ts.getLastNodeResponseTime()) * 1000000L;
      Map<String, String> runInfo = new HashMap<String, String>();
      // ts.getTestCase() is non-null here because this method is reached only through
      // getLastPathHolder, after isPathfinderOn has checked it.
      runInfo.put("run", ts.getRun());
      runInfo.put("simName", ts.getSimName());
      runInfo.put("instance", String.valueOf(ts.getInstance()));
      runInfo.put("test_name", ts.getTestCase().getName());
      runInfo.put("test_id", ts.getTestCase().getId());
      runInfo.put("test_meta", ts.getTestCase().getMeta().toString());

      // the step has returned, so its frame is complete even with no response and no time
      TransactionFrame tf = AgentIntegrator.addClientTransaction(ts.getUniqueId(), runInfo, null, n.getName(), args, result, duration);
      tf.setComplete();
      return tf;
   }

   public static Integer getBrokerPort() {
      // Returns 0 when tracking is off or this process never started the broker.
      if (ON && brokerRunning) {
         return JMSConnectionConstants.getBrokerPort();
      }
      return 0;
   }

}
