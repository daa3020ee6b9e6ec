/*
 * Runs periodic metric sampling for one coordinator's test run and publishes each sample as a
 * history event. The constructor gathers collectors from the run info, or the integrators'
 * defaults when there are none, then initializes and enables them. It then starts a daemon thread
 * that stays blocked on a semaphore until startCollecting. Each tick of that thread raises one
 * event per collecting metric into a ThreadedEventSink, whose listener eventReceipt fetches the
 * value, interrupts an overrunning collection, stores the value in MetricData and fires a history
 * event. stopCollecting schedules a delayed shutdown that ends the loop, after which the thread
 * deregisters.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.LisaServerObjectImpl;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.history.MetricHistoryStart;
import com.obvelor.lisa.history.MetricHistoryValue;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.MetricControllerClient;
import com.obvelor.lisa.simulator.EventHandler;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.ThreadedEventListener;
import com.obvelor.util.ThreadedEventSink;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MetricControllerImpl extends LisaServerObjectImpl implements MetricController, ThreadedEventListener, Runnable, LisaServerObject {

    static private Log cat = LogFactory.getLog("com.obvelor.lisa.stats.MetricControllerImpl");

    private final static int         INIT_THREADS                      = 1;

    // in ms
    private final static int         MAXDELAYAGE                       = 500;

    // in ms, default is 5 seconds - changed in metric editor
    private final static int         COLLECT_TIMEOUT                   = 5000;

    private Coordinator              c                                 = null;

    private int                      sampleRate;

    /**
     * Starts true, so no samples are raised until startCollecting clears it; volatile because the
     * collector thread reads it while remote calls and the shutdown timer write it.
     */
    private volatile boolean         pause                             = true;

    /**
     * Loop condition of run; only the shutdown timer task sets it false, which lets run leave the
     * loop and deregister.
     */
    private volatile boolean         runningMode                       = true;

    /**
     * Longest time, in ms, that eventReceipt lets a previous collection for a metric run before
     * interrupting it.
     */
    private int                      timeoutMs                         = COLLECT_TIMEOUT;

    private MetricData               md                                = new MetricData();

    private List<MetricStatusInfo>   metricInfo                        = new ArrayList<MetricStatusInfo>(8);

    /**
     * The shutdown task sets this to null; run relies on the resulting NullPointerException to
     * leave a sampling pass.
     */
    private transient ThreadedEventSink tes;

    /**
     * Makes stopCollecting act only once; later calls just log.
     */
    private transient boolean           alreadyAskedToStop               = false;

    private EventHandler                eventHandler;

    /**
     * run counts this down, so the constructor returns only after the collector thread is running.
     */
    private CountDownLatch              threadStartedLatch               = new CountDownLatch(1);

    /**
     * Single permit, taken by the constructor before the thread starts, so run's acquire blocks
     * until startCollecting releases it.
     */
    private Semaphore                   startCollecting                  = new Semaphore(1);

    private static final long serialVersionUID = -7516312086662877742L;

  public MetricControllerImpl(Coordinator c, int sampleRate, int intervalRate) throws RemoteException {
      this.c = c;
      this.sampleRate = sampleRate;
      register();
      md.setIntervalSize(intervalRate);
      tes = new ThreadedEventSink(INIT_THREADS, MAXDELAYAGE);
      tes.addListener(this);
      // Order matters: collectors get the coordinator, are added (creating MetricData handles and
      // firing start events), are initialized, and only then have their status records switched
      // on.
      setupCollectors();
      addKnownMetrics();
      initializeCollectors();
      turnOnThings();
      runningMode = true;
      Thread collector = new Thread(this, "MetricDataCollector for " + c.getRunName());
      collector.setDaemon(true);
      try {
          // Takes the only permit before the thread exists, so the thread cannot get past its own
          // acquire early.
          startCollecting.acquire();
      } catch (InterruptedException e) {
          throw new RemoteException("Can't acquire StartCollecting semaphore??");
      }
      collector.start();
      cat.debug("Waiting for thread to start");
      try {
          // An interrupt here is only logged and construction carries on.
          threadStartedLatch.await();
      } catch (InterruptedException e) {
          cat.error("error waiting for thread started.", e);
      }
      cat.debug("Thread started.");
  }

    // NOTE: run through collectors before starting
    private void initializeCollectors() {
        // Initializes every collector added so far, one after another on the constructing thread,
        // so a slow initialization delays the constructor.
        for (MetricStatusInfo msi : metricInfo) {
            msi.getMetricCollector().initialize();
        }
    }

    public ServiceName getServiceName() throws RemoteException {
        // The name is a child of the coordinator's service name, made from TARGET_NAME followed by
        // the coordinator's unique id.
        return c.getServiceName().makeServiceNameFromParent(TARGET_NAME + c.getUniqueId());
    }

    public MetricControllerClient getClient() throws RemoteException {
        return new MetricControllerClient(getServiceName());
    }

    public void setIntervalSize(int intervalSize) throws RemoteException {
        // If there is no MetricData the call is ignored; the getter then reports -1.
        if (md == null)
            return;
        md.setIntervalSize(intervalSize);
    }

    public int getIntervalSize() throws RemoteException {
        if (md == null)
            return -1;
        return md.getIntervalSize();
    }

    public synchronized void setSampleRate(int newSamp) throws RemoteException {
        this.sampleRate = newSamp;
    }

    public synchronized int getSampleRate() {
        return this.sampleRate;
    }

    public void setCollectTimeout(int timeoutSeconds) throws RemoteException {
        // Converted from seconds to milliseconds, so a value of 5 gives a 5 s timeout.
        timeoutMs = timeoutSeconds * 1000;
    }

    public MetricData getMetricData() throws RemoteException {
        // Returns a copy, so callers get a snapshot rather than the live data.
        return new MetricData(md);
    }

    public List<MetricStatusInfo> getMSIList() throws RemoteException {
        // Each entry is replaced with a MetricStatusInfo copy, so callers receive a new list of
        // new records.
        List<MetricStatusInfo> listCopy = new ArrayList<MetricStatusInfo>(metricInfo.size());
        listCopy.addAll(metricInfo);
        for (int i = 0; i < listCopy.size(); i++) {
          listCopy.set(i, new MetricStatusInfo(listCopy.get(i)));
        }
        return listCopy;
    }

    public synchronized MetricStatusInfo addCollector(MetricCollector mc) throws RemoteException {
        mc.setCoordinator(c);
        // md.addMetric registers the short name and returns the handle that eventReceipt later
        // passes to md.addValue.
        MetricStatusInfo mci = new MetricStatusInfo(mc, md.addMetric(mc.getShortName()), md);
        metricInfo.add(mci);
        fireMetricStartEvent(c, mc);
        return mci;
    }

    public MetricStatusInfo getMetric(String shortName) throws RemoteException {
        for (MetricStatusInfo msi : metricInfo) {
            // Returns the first match or null; shortName must not be null since equals is called
            // on it.
            if (shortName.equals(msi.getMetricCollector().getShortName())) {
                return msi;
            }
        }
        return null;
    }

    public synchronized void removeCollector(String shortName) throws RemoteException {
        // Removes every entry with a matching short name, not just the first; the explicit
        // iterator is needed to delete while iterating.
        Iterator<MetricStatusInfo> i = metricInfo.iterator();
        while (i.hasNext()) {
            MetricStatusInfo msi = i.next();
            if (shortName.equals(msi.getMetricCollector().getShortName())) {
                i.remove();
            }
        }
    }

    public synchronized void modifyScaleLive(String shortName, double scale) throws RemoteException {
        for (MetricStatusInfo msi : metricInfo) {
            // Applies the scale to each collector with that short name.
            if (shortName.equals(msi.getMetricCollector().getShortName())) {
                msi.getMetricCollector().setScale(scale);
            }
        }
    }

    public void startCollecting() throws RemoteException {
        cat.debug("releasing the startCollecting semaphore");
        // The permit lets run's single acquire succeed; since run sleeps first, the earliest
        // sample comes one sample period later.
        startCollecting.release();
        cat.debug("released the startCollecting semaphore");
        cat.debug("Un-pausing");
        pause = false;
    }

    public void pauseCollecting() throws RemoteException {
        cat.debug("pausing");
        pause = true;
    }

    public boolean isPaused() throws RemoteException {
        cat.debug("(isPaused) paused=" + pause);
        return pause;
    }

    public synchronized void stopCollecting() throws RemoteException {
        if (alreadyAskedToStop) {
            cat.debug("I've already been asked to stop collecting " + this);
            return;
        }
        alreadyAskedToStop = true;
        if (cat.isDebugEnabled()) {
            cat.debug("Stop collecting " + this);
        }
        // shut down via a timer rather than sleeping.

        cat.debug("Scheduling MetricController shutdown for " + this);

        // The delay is one sample period plus five seconds; for example, a sample rate of 10 gives
        // 15000 ms.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            public void run() {
                cat.debug(" MetricController shutdown begin " + this);
                // Pausing stops further samples from being raised; clearing runningMode ends run's
                // loop once its current sleep ends.
                pause = true;
                runningMode = false;
                md.finishDataCollection();
                try {
                    stopCollectors();
                    if (tes != null) {
                        tes.destroy();
                        // Nulling the sink makes the next raiseEvent in run throw the
                        // NullPointerException that ends that pass.
                        tes = null;
                    }
                    if (eventHandler != null) {
                        eventHandler.destroy();
                        eventHandler = null;
                    }
                    cat.debug(" MetricController shutdown end " + this);
                } catch (RemoteException e) {
                    cat.warn("Couldn't stop metric collector?", e);
                }
            }
        }, getSampleRate() * 1000 + 5000);
    }

    public void run() {
        cat.debug("(run) indicating threadStartedLatch");
        // Lets the waiting constructor return.
        threadStartedLatch.countDown();
        try {
            cat.debug("(run) waiting to acquire startCollecting semaphore");
            // Blocks until startCollecting supplies the permit; if interrupted, the error is
            // logged and the loop starts anyway.
            startCollecting.acquire();
            cat.debug("(run) acquired startCollecting semaphore");
        } catch (InterruptedException e1) {
            cat.error("(run) Error acquiring startCollecting semaphore", e1);
        }
        while (runningMode) {
            try {
                cat.debug("(run) sleeping");
                // The rate is in seconds and is read on every pass, so 5 gives a 5000 ms sleep and
                // a new rate applies from the next sleep; an interrupt only cuts the sleep short.
                Thread.sleep(getSampleRate() * 1000);
                cat.debug("(run) woke up");
            } catch (InterruptedException e) { }
            try {
                // Paused ticks skip sampling but keep the loop and its sleep going.
                if (pause) {
                    cat.debug("(run) paused, continuing sleep");
                    continue;
                }
                for (MetricStatusInfo msi : metricInfo) {
                    if (!msi.isCollecting())
                        continue;
                    try {
                        // Each event reaches this object's eventReceipt through the sink.
                        tes.raiseEvent(msi);
                    } catch (NullPointerException npe) {
                        break; // thru the stop collecting.
                    }
                }
                // stopCollecting only schedules the shutdown, so the loop keeps sampling until the
                // timer clears runningMode; later passes that see the same status return at once
                // from stopCollecting.
                if (c.getStatus() == Coordinator.STATUS_ENDED) { // we need to stop! no more metric events.
                    cat.debug("(run) test ended, stop collecting");
                    stopCollecting();
                }

            } catch (Throwable tw) {
                // Any other failure in a pass is logged and the loop continues.
                cat.error(ModuleLegacy.resources.get("stats.mtrcctrl.runprob"), tw);
            }
        }
        try {
            // Reached only after runningMode has been cleared.
            deregister();
        } catch (RemoteException e) {
            cat.error("Error deregistering:", e);
        }
    }

    public void eventReceipt(Object o) {
        MetricStatusInfo mci = (MetricStatusInfo) o;
        cat.debug("(eventReceipt) event: " + mci.toString());
        Thread runningThread = mci.getRunningThread();
        // A non-null running thread means a previous collection for this metric has not finished.
        if (runningThread != null) {
            long currentTIme = System.currentTimeMillis();
            long lastCollectorStart = mci.getLastCollectStart(runningThread);
            // Example: timeoutMs 5000 and a previous start at 10000. At 13000, 15000 > 13000, so
            // this sample is skipped. At 16000 the test fails, so the old thread is flagged and
            // interrupted, and this call collects afresh.
            if (lastCollectorStart + timeoutMs > currentTIme) { // check for timeout
                cat.debug("Still trying to collect data on thread (" + runningThread.getName() + ") - (haven't hit timeout yet) after "
                        + (currentTIme - lastCollectorStart) + " ms - timeout is set to " + timeoutMs + " ms");
                return;
            }
            try {
                // The flag is set before the interrupt, so the overrunning call, which checks
                // isInterrupted for its own thread, replaces its value with null.
                mci.setInterrupted(runningThread, true);
                runningThread.interrupt();

                long lcs = System.currentTimeMillis();
                mci.setLastCollectionTime(runningThread, lcs - 1);

            } catch (Throwable tw) {
                cat.info(ModuleLegacy.resources.get("stats.mtrcctrl.toex"), tw);
            } finally {
                if (cat.isDebugEnabled())
                    cat.debug("Had to timeout a Metric Collector on thread (" + runningThread.getName() + ") after "
                            + (currentTIme - lastCollectorStart) + " ms - timeout is set to " + timeoutMs + " ms");
            }

        }
        // now we can run again.
        Thread t = Thread.currentThread();
        try {
            // Records this thread and its start time, which the timeout check above reads on later
            // events for this metric.
            mci.setRunningThread(t);
            long lcs = System.currentTimeMillis();
            mci.setLastCollectionTime(t, lcs);
            Object v;
            // An uninitialized collector is never asked for a value; null is stored instead.
            if (!mci.getMetricCollector().isInitialized()) {
                v = null;
                cat.debug("The metric collector was not initialized. Look for error message earlier in log.");
            } else {
                v = mci.getMetricCollector().getCurrentValue();
                cat.debug("(eventReceipt) Current metric value=" + v);
            }
            // If another call flagged this thread as timed out, the fetched value is discarded and
            // the second timestamp is not taken.
            if (mci.isInterrupted(t)) {
                cat.debug("The metric collector was interrupted so setting value to null vs " + v);
                v = null;
            } else {
                lcs = System.currentTimeMillis(); // record a second time after getting data
                mci.setLastCollectionTime(t, lcs);
            }

            // A null value is still stored, remembered as the last value, and fired.
            md.addValue(mci.getMetricHandle(), v);
            mci.setLastValue(v);
            fireTestEvent(mci, v, t);
        } catch (Throwable tw) {
            cat.info(ModuleLegacy.resources.get("stats.mtrcctrl.badget"), tw);
            // On failure nothing is stored and no event fires, but the finally block still clears
            // the per-thread state.
            return;
        } finally {
            // Clearing the running thread lets the next event for this metric collect without a
            // timeout check.
            mci.setRunningThread(null);
            mci.clearLastCollectStart(t);
            mci.clearInterrupted(t);

        }

    }

    private void fireMetricStartEvent(Coordinator c, MetricCollector mc) throws RemoteException {
        // Only this collector is written to XML, with the current sample rate and interval size.
        StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(256);
        LinkedList<MetricCollector> ll = new LinkedList<MetricCollector>();
        ll.add(mc);
        MetricsEditorSupport.writeXML(bw.getPW(), ll, getSampleRate(), getIntervalSize());
        String xml = bw.close();
        MetricHistoryStart mhs = new MetricHistoryStart(c.getUniqueId(), mc.getShortName(), mc.getMetricHelpString(), xml);
        TestEvent te = new HistoryEvent(ModuleLegacy.resources.get("autogen.stats.MetricControllerImpl.str.0"), null, TestEvent.EVENT_METRIC_START,
                c.getUniqueId(), mhs);
        getEventHandler().testEvent(te);
    }

    private void fireTestEvent(MetricStatusInfo mci, Object v, Thread t) throws RemoteException {
        Double d;
        // Only Number values reach history as a double; null or any other type becomes a null
        // Double.
        if (v instanceof Number) {
            d = ((Number) v).doubleValue();
        } else {
            d = null;
        }
        // The timestamp is the collect start for thread t, read before eventReceipt's finally
        // block clears it.
        MetricHistoryValue mhv = new MetricHistoryValue(c.getUniqueId(), mci.getMetricCollector().getMetricHelpString(),
                mci.getLastCollectStart(t), d);
        TestEvent te = new HistoryEvent(ModuleLegacy.resources.get("autogen.stats.MetricControllerImpl.str.0"), null, TestEvent.EVENT_METRIC_VALUE,
                c.getUniqueId(), mhv);
        getEventHandler().testEvent(te);
    }

    private EventHandler getEventHandler() throws RemoteException {
        // Created on first use and then reused; the shutdown task destroys it, and a later call
        // would create a new one.
        if (eventHandler == null) {
            eventHandler = new EventHandler(c, false);
        }
        return eventHandler;
    }

    private void setupCollectors() throws RemoteException {
        // Only hands each RunInfo collector the coordinator; without RunInfo nothing happens.
        RunInfo ri = c.getRunInfo();
        if (ri == null)
            return;
        Iterator<?> metrics = ri.getMetrics().iterator();
        while (metrics.hasNext()) {
            MetricCollector mc = (MetricCollector) metrics.next();
            mc.setCoordinator(c);
        }
    }

    private void stopCollectors() throws RemoteException {
        // Closes each collector listed in RunInfo; without RunInfo nothing is closed.
        RunInfo ri = c.getRunInfo();
        if (ri == null)
            return;
        Iterator<?> metrics = ri.getMetrics().iterator();
        while (metrics.hasNext()) {
            MetricCollector mc = (MetricCollector) metrics.next();
            mc.close();
        }
    }

    // add the metrics saved with the test.
    private void addKnownMetrics() {
        // l stays null if RunInfo is missing or getRunInfo throws, and then defaults are added. An
        // exception after l was read keeps the collectors added so far and adds no defaults unless
        // the list was empty.
        List<?> l = null;
        try {
            RunInfo ri = c.getRunInfo();
            if (ri != null) {
                l = ri.getMetrics();
                Iterator<?> i = l.iterator();
                while (i.hasNext()) {
                    MetricCollector mc = (MetricCollector) i.next();
                    mc.setCoordinator(c);
                    addCollector(mc);
                }
            }
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("stats.mtrcctrl.badinit"), ex);
        }
        if (l == null || l.size() == 0) {
            addDefaultMetrics();
        }
    }

    private void addDefaultMetrics() {
        // Adds every integrator's default collectors; an integrator returning null is skipped, and
        // a collector that fails to add is logged without stopping the rest.
        Map<String, MetricIntegration> metricIntegrators = MetricsEditorSupport.getIntegratorList();
        Iterator<?> mets = metricIntegrators.keySet().iterator();
        while (mets.hasNext()) {
            MetricIntegration mi = metricIntegrators.get(mets.next());
            List<?> metrics = mi.getDefaultMetrics();
            if (metrics == null)
                continue;
            Iterator<?> i = metrics.iterator();
            while (i.hasNext()) {
                MetricCollector coll = (MetricCollector) i.next();
                coll.setCoordinator(c);
                try {
                    addCollector(coll);
                } catch (Exception ex) {
                    cat.error(ModuleLegacy.resources.get("stats.mtrcctrl.badadd"), ex);
                }
            }
        }
    }

    private void turnOnThings() {
        try {
            // Every metric is marked as collecting, and graphing and summary are turned on only
            // where the collector's defaults ask for them; a failure is logged and skips the
            // metrics not yet reached.
            List<?> msiList = this.getMSIList();
            Iterator<?> i = msiList.iterator();
            while (i.hasNext()) {
                MetricStatusInfo msi = (MetricStatusInfo) i.next();
                msi.setCollecting(true);
                if (msi.getMetricCollector().defaultOnGraph()) {
                    msi.setGraphing(true);
                }

                if (msi.getMetricCollector().defaultOnSummary()) {
                    msi.setInSummary(true);
                }

            }
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("stats.mtrcctrl.badenable"), ex);
        }
    }

}
