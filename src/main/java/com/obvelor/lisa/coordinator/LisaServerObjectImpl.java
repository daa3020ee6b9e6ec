/*
 * Provides the shared behaviour behind remote server objects. It registers and deregisters them
 * with ServerRequestHandler and answers remote diagnostic requests: a zipped bundle of log,
 * properties and file listings, thread, heap and deadlock dumps, and a forced GC. It also raises
 * or lowers log4j levels for a while and exports metrics from the environment's registry as
 * numbers. getServiceName names the diagnostic scratch directory. Log-level changes sit on one
 * static stack shared by every instance in the JVM, so pushLogging and popLogging must be paired
 * and unwind in reverse order. getGcTimePercent keeps per-instance sampling state, and each call
 * measures GC time since the previous call.
 */
package com.obvelor.lisa.coordinator;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Metric;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.HeapDumper;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.ServerRequestHandler;
import com.obvelor.lisa.stats.jmx.JavaProcessMonitor;
import com.obvelor.lisa.stats.jmx.StatisticsData;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.EventAccumulator;
import com.obvelor.lisa.test.HistogramEx;
import com.obvelor.lisa.utils.FileSystemSnapshot;
import com.obvelor.util.StrUtil;
import com.obvelor.util.ThreadDumper;
import com.obvelor.util.Utilities;
import com.obvelor.util.advice.Advice;
import com.obvelor.util.log4j.LoggerAdvice;

import java.io.File;
import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Base class for remote objects, does registration / deregistration
 */
public abstract class LisaServerObjectImpl implements LisaServerObject {
    private static Log logger = LogFactory.getLog("com.obvelor.lisa.coordinator.LisaServerObjectImpl");
    /**
     * Cleared for good the first time the reflective deadlock check throws; after that
     * getDeadlockedThreads returns an empty string at once. It is volatile so every thread sees
     * the change.
     */
    private static volatile boolean deadlockDetectionWorks = true;
    // watch for saturation
    private static final JavaProcessMonitor stats = new JavaProcessMonitor();


    /**
     * Refreshes the shared JVM monitor before reading it, so each call returns figures taken at
     * call time; the monitor is static, so every server object in the process reports the same
     * data.
     */
    public final StatisticsData getPerformanceStats() throws RemoteException {
        stats.refresh();
        return stats.getStatisticsData();
    }


    protected void register() throws RemoteException {
        ServerRequestHandler.registerTarget(this);
    }


    protected void deregister() throws RemoteException {
        deregister(false);
    }


    /**
     * doItNow is passed straight to ServerRequestHandler.removeTarget; the no-argument form passes
     * false.
     */
    protected void deregister(boolean doItNow) throws RemoteException {
        logger.debug("Deregistering server object " + this);
        ServerRequestHandler.removeTarget(this, doItNow);
    }


    /**
     * Turns a name into one usable as a single path component by replacing colons, slashes,
     * backslashes and spaces with underscores and then collapsing doubled underscores. For
     * example, "C:/a b" becomes "C_/a b", then "C__a b", then "C__a_b", and finally "C_a_b". The
     * "//" step runs before the single-slash step so a double slash yields one underscore.
     */
    protected static String safeFilename(String base) {
        String s = base;
        s = s.replace(":", "_");
        s = s.replace("//", "_");
        s = s.replace("\\", "_");
        s = s.replace("/", "_");
        s = s.replace(" ", "_");
        s = s.replace("__", "_");

        return s;
    }


    protected static String serviceNameToFilename(ServiceName serviceName) {
        return safeFilename(serviceName.toString());
    }


    /**
     * Builds a diagnostic bundle on local disk and returns it as bytes. A fresh directory under
     * java.io.tmpdir gets a copy of the live log, a sorted dump of system properties with version,
     * core and heap figures, and snapshots of LISA_HOME's bin, lib and hotDeploy directories. That
     * directory is then zipped, the zip is read into memory, and both are deleted.
     */
    public byte[] getDiagnosticZip() throws RemoteException {

        // make a tempdir
        logger.info("Remote diagnostic requested");
        String tmpDir = System.getProperty("java.io.tmpdir");


        if (StrUtil.isEmpty(tmpDir)) {
            throw new RemoteException("java.io.tmpdir is not defined");
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS");
        // The name joins the filename-safe service name and a millisecond timestamp, so repeated
        // requests land in separate directories unless two arrive in the same millisecond.
        tmpDir = tmpDir + "/" + serviceNameToFilename(getServiceName()) + "_" + sdf.format(new Date(System.currentTimeMillis()));
        File diagDirName = new File(tmpDir);

        // mkdirs returns false when the directory already exists as well as when it cannot be
        // created, so a name collision also aborts the request.
        if (!diagDirName.mkdirs()) {
            throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.11", new String[]{tmpDir}));
        }
        //  copy out the log
        String logFileName = System.getProperty("LISA_LOG");
        // The live log is read from the environment temp dir, not java.io.tmpdir; LISA_LOG is set
        // at start (lisa.log unless given).
        File latestLog = new File(Environment.getTempDir().getPath() + "/" + logFileName);
        File copyOfLog = new File(tmpDir + "/" + logFileName);

        try {
            // The target directory is new, so a missing or unreadable source log is what makes
            // this copy fail, and that is reported as a RemoteException.
            Files.copy(latestLog.toPath(), copyOfLog.toPath());
        } catch (IOException e) {
            throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.12", new String[0]), e);
        }
        // write out props
        Map<String, String> allProps = new TreeMap<String, String>((Map) System.getProperties());

        // Two integer divisions turn bytes into whole megabytes, e.g. 536870912 bytes gives 512.
        long maxHeapMb = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        int numCores = Runtime.getRuntime().availableProcessors();

        // These double-underscore keys stand apart from real property names; in the TreeMap's
        // ordering an underscore sorts after capital letters and before lower-case ones, so they
        // land ahead of java.* and user.* keys.
        allProps.put("__version", Environment.getVersionString());
        allProps.put("__available_cores", String.valueOf(numCores));
        allProps.put("__max_heap_mb", String.valueOf(maxHeapMb));

        StringBuilder sb = new StringBuilder();
        for (String key : allProps.keySet()) {
            String value = allProps.get(key);

            // make path look nice
            if (key.startsWith("java.") || key.startsWith("sun.")) {
                // Path-like values such as the class path are split at the platform path separator
                // onto tab-indented lines, e.g. "a.jar:b.jar" on Unix becomes "a.jar" followed by
                // a tab-indented "b.jar".
                value = value.replace(File.pathSeparator, "\n\t");
            }

            sb.append(key).append("=").append(value).append("\n");
        }
        try {
            // Failure here and in the file listing below is thrown as an unchecked
            // RuntimeException rather than a RemoteException.
            FileUtils.writeStringToFile(new File(tmpDir + "/props.txt"), sb.toString());
        } catch (IOException e) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.13", new String[0]), e);
        }
        // write out file system info
        String bin  = FileSystemSnapshot.buildSnapShot(Environment.getLisaHomeFile("bin"), true, true, true);
        String lib  = FileSystemSnapshot.buildSnapShot(Environment.getLisaHomeFile("lib"), true, true, true);
        String hot  = FileSystemSnapshot.buildSnapShot(Environment.getLisaHomeFile("hotDeploy"), true, true, true);

        String all = "LISA_HOME/bin:\n" + bin + "LISA_HOME/lib:\n" + lib + "LISA_HOME/hotDeploy:\n" + hot;

        try {
            FileUtils.writeStringToFile(new File(tmpDir + "/files.txt"), all);
        } catch (Exception e) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.14", new String[0]), e);
        }

        // make a zip
        // zip up the whole temp dir
        String zipname = diagDirName + ".zip";
        // The zip is written beside the scratch directory, not inside it, so the archive does not
        // include itself.
        makeZipFromDir(diagDirName, zipname);
        // copy back the zip
        try {
            byte[] bytes = FileUtils.readFileToByteArray(new File(zipname));
            // remove scratch
            FileUtils.deleteDirectory(diagDirName);
            FileUtils.forceDelete(new File(zipname));
            return bytes;
        }
        catch(IOException ioe) {
            throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.15", new String[0]), ioe);
        }
    }


    /**
     * Adds the whole directory tree to a new zip at zipname using deflate at normal level; any
     * ZipException is rethrown as a RemoteException so the remote caller sees it.
     */
    protected void makeZipFromDir(File diagDirName, String zipname) throws RemoteException {
        try {
            ZipFile zipFile  = new ZipFile(zipname);
            String folderToAdd = diagDirName.getPath();

            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate comp. algo
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); // set compression level

            zipFile.addFolder(folderToAdd, parameters);
        } catch (ZipException e) {
            throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.10", new String[0]), e);
        }
    }


    // log4j stack: each push saves the explicitly set levels so a pop can restore them.

    private static final Stack<Map<String, Level>> savedLogConfigs = new Stack<Map<String, Level>>();


    /**
     * Sets every non-protected log4j logger that has its own level, and the root logger, to the
     * given level. The old levels are first recorded in a map, which is pushed on the shared
     * stack. Loggers without a level of their own are left alone since they inherit from root. The
     * root's old effective level is stored under the key log4j.rootCategory, which popLogging
     * recognises. Level.toLevel falls back to DEBUG for an unrecognised name.
     */
    public synchronized void pushLogging(String newlog4jLogLevel) throws RemoteException {
        logger.info("Changing logging to " + newlog4jLogLevel);
        Level newLogLevel = Level.toLevel(newlog4jLogLevel.toUpperCase());
        Enumeration allLoggers = LogManager.getCurrentLoggers();
        Set<String> protectedLoggers = LoggerAdvice.getProtectedLoggers();

        Map<String, Level> savedLogLevels = new HashMap<String, Level>();
        while (allLoggers.hasMoreElements()) {
            Logger logger = (Logger) allLoggers.nextElement();

            // Don't fiddle with logging for the logging loggers
            if (protectedLoggers.contains(logger.getName())) {
                continue;
            }

            Level level = logger.getLevel();

            if (level != null) {
                savedLogLevels.put(logger.getName(), level);
                logger.setLevel(newLogLevel);
            }
        }

        // don't forget root
        Level oldRootLevel = LogManager.getRootLogger().getEffectiveLevel();
        savedLogLevels.put("log4j.rootCategory", oldRootLevel);
        LogManager.getRootLogger().setLevel(newLogLevel);

        savedLogConfigs.push(savedLogLevels);
    }


    /**
     * Restores the levels saved by the most recent pushLogging, so nested pushes unwind in reverse
     * order; with nothing pushed, Stack.pop throws EmptyStackException. Loggers are looked up
     * again by name, and the reserved root key is routed to the root logger.
     */
    public synchronized void popLogging() throws RemoteException, EmptyStackException {
        logger.info("restoring logging");

        Map<String, Level> savedLogLevels = savedLogConfigs.pop();
        for (String logger : savedLogLevels.keySet()) {
            Level l = savedLogLevels.get(logger);

            if ("log4j.rootCategory".equals(logger)) {
                LogManager.getRootLogger().setLevel(l);
            } else {
                LogManager.getLogger(logger).setLevel(l);
            }
        }
    }


    /**
     * Logs the deadlock report, then the full thread dump, both at warn level under the caller's
     * tag, and returns only the thread dump.
     */
    public String dumpThreads(String tag) throws RemoteException {
        logger.warn(getDeadlockedThreads());
        String td = ThreadDumper.getThreadDump();

        logger.warn("Thread dump for tag :" + tag);
        logger.warn(td);

        return td;
    }


    public String dumpHeap(String tag) throws RemoteException{
        logger.info("Heap dump request:" + tag);
        return HeapDumper.dump();
    }


    //wrap this to give remote control
    public String gc() {
        // Heap figures are read before and after so the returned message can show what the
        // collection freed; System.gc is only a request to the JVM, and it is made twice.
        String before = Utilities.getJvmHeapInfo();
        logger.info("Remote request for GC " + before);

        System.gc();
        System.gc();

        String after = Utilities.getJvmHeapInfo();
        logger.info("Done remote request for GC " + after);

        return ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.0", new String[]{before, after});
    }


    // -----------------------------------------------------------------------------


    public Map<String, Number> getMetrics() {
        // Uses a window of -1 minutes and leaves out the current interval.
        return getMetrics(-1);
    }


    public Map<String, Number> getMetrics(int lastx_minutes) {
        return getMetrics(lastx_minutes, false);
    }


    /**
     * Collects every registry metric that yields a number into a name-sorted map: numeric gauge
     * values as they are, event accumulators as a max or sum over the window, and histograms as a
     * max, min or mean. The statistic is picked from the name: "max" gets the maximum, otherwise
     * "min" gets the minimum, otherwise the sum or mean. A name containing both "max" and "min"
     * therefore gets the max. Any window over 60 minutes is replaced by 0 first.
     */
    public Map<String, Number> getMetrics(int lastx_minutes, boolean includeCurrent) {
        // more than 60 minutes = restart window if there is one
        if (lastx_minutes > 60) {
            lastx_minutes = 0;
        }

        // put the last x metrics in a map
        Map<String, Number> map = new TreeMap<String, Number>();

        Map<String, Metric> metrics = Environment.getMetricsRegistry().getMetrics();
        for (String name : metrics.keySet()) {
            Metric metric = metrics.get(name);

            if (metric instanceof Gauge) {
                Gauge<?> g = (Gauge<?>) metric;

                Object o = g.getValue();

                if (o instanceof Number) {
                    map.put(name, (Number)o);
                }
            }

            // A gauge also reaches this chain; being none of these classes, it falls through to
            // the debug log in the last branch after its value was already stored.
            if (metric instanceof EventAccumulator) {
                EventAccumulator ea = (EventAccumulator) metric;
                if (name.contains("max")) {
                    map.put(name, ea.max(lastx_minutes, includeCurrent) );
                } else {
                    map.put(name, ea.sum(lastx_minutes, includeCurrent) );
                }
            } else if (metric instanceof HistogramEx) {
                // The window is the minute count in nanoseconds times 256, e.g. 5 minutes gives
                // 300000000000 ns times 256 = 76800000000000; a window of 0 gives 0.
                long window = TimeUnit.MINUTES.toNanos(lastx_minutes) * 256;
                HistogramEx h = (HistogramEx) metric;
                if (name.contains("max")) {
                    Long max = h.getSnapshot(window).getMax();
                    map.put(name, max);
                } else if (name.contains("min")) {
                    Long min = h.getSnapshot(window).getMin();
                    map.put(name, min);
                } else {
                    Double mean = h.getSnapshot(window).getMean();
                    map.put(name, mean);
                }

            } else if (metric instanceof Histogram) {
                // Plain histograms take no window, so their figures ignore lastx_minutes and cover
                // whatever the snapshot holds.
                Histogram h = (Histogram) metric;
                if (name.contains("max")) {
                    Long max = h.getSnapshot().getMax();
                    map.put(name, max);
                } else if (name.contains("min")) {
                    Long min = h.getSnapshot().getMin();
                    map.put(name, min);
                } else {
                    Double mean = h.getSnapshot().getMean();
                    map.put(name, mean);
                }

            } else {

                // Other metric kinds, such as counters or meters, are left out of the map.
                logger.debug("Unknown metric class " + metric.getClass().getName());
            }
        }

        return map;
    }


    // for this api fake it
    public Map<String, MobileDeviceInfo> getAttachedMobileDevices()
            throws RemoteException
    {
        // Always throws UnsupportedOperationException with a localised message, so callers get no
        // device map from this class.
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.16", new String[0]));
    }
    
    
    /**
     * Trawl for deadlocked threads if we can.
     */
    public String getDeadlockedThreads(){
        // Returns an empty string once a previous call has disabled detection, and a message when
        // the JVM lacks thread contention monitoring. Otherwise findDeadlockedThreads is called
        // reflectively; a null id array means no deadlock, and found threads are listed one
        // ThreadInfo per line after a header. Any reflective failure clears the static flag, so
        // later calls on every instance skip the check.
        if ( ! deadlockDetectionWorks){
            return "";
        }
        ThreadMXBean tmx= ManagementFactory.getThreadMXBean();
        if ( ! tmx.isThreadContentionMonitoringSupported()){
            return ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.1", new String[0]);
        }
        StringBuilder s= new StringBuilder();
        Class<?>[] noArgs=new Class<?>[0];
        Object[] noArgValues=new Object[0];
        try{
            Method findDeadlockedThreadsMethod = ThreadMXBean.class.getMethod("findDeadlockedThreads", noArgs);
            long[] ids= (long[]) findDeadlockedThreadsMethod.invoke(tmx, noArgValues);
            if (ids == null) {
                return ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.4", new String[0]);
            }else{
                ThreadInfo[] infos= tmx.getThreadInfo(ids);
                s.append(ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.3", new String[0]));
                for (ThreadInfo ti: infos)
                    s.append(ti).append("\n");
                return s.toString();
            }
        }catch (SecurityException e){
            deadlockDetectionWorks=false;
            return ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.5", new String[0]);
        }catch (NoSuchMethodException e){
            deadlockDetectionWorks=false;
            return ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.6", new String[0]);
        }catch (IllegalArgumentException e){
            deadlockDetectionWorks=false;
            return ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.7", new String[0]);
        }catch (IllegalAccessException e){
            deadlockDetectionWorks=false;
            return ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.8", new String[0]);
        }catch (InvocationTargetException e){
            deadlockDetectionWorks=false;
            return ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.9", new String[0]);
        }
    }
    
    

    // GC time sampling state
    private long lastGcTime;
    /**
     * Wall-clock time of the previous sample; it is set at construction, so the first sample spans
     * from then.
     */
    private long lastTimeSampled;
    /**
     * Count of consecutive samples at or over the threshold; any sample under it resets the count
     * to zero.
     */
    private int numIntervalsGcOver;

    /**
     * Percent of wall time per core taken from lisa.advisor.ExcessiveGC.percent, default 20.
     */
    private int gcPercentAlarmThreshold;
    /**
     * Consecutive over-threshold samples needed before advice is raised, from
     * lisa.advisor.ExcessiveGC.intervals, default 3.
     */
    private int gcPercentAlarmThresholdNumIntervals;
    private static final int NCORES = Runtime.getRuntime().availableProcessors();
    {
        // lastGcTime starts at 0, so the first sample counts all GC time since the JVM started,
        // while its interval only runs from construction.
        lastGcTime = 0l;
        lastTimeSampled = System.currentTimeMillis();
        gcPercentAlarmThreshold =  StrUtil.safeIntValue(System.getProperty("lisa.advisor.ExcessiveGC.percent"),20);
        gcPercentAlarmThresholdNumIntervals = StrUtil.safeIntValue(System.getProperty("lisa.advisor.ExcessiveGC.intervals"),3);
    }

    /**
     * call this to determine if GC is cutting into the productive time of this JVM. Over gcPercentAlarmThreshold
     * 
     * @return percentage of time spent in GC since the last sample.
     */
    protected int getGcTimePercent() {
        // Each call closes the current sampling interval and starts the next, moving both the time
        // and GC baselines, so calls from more than one place shorten each other's intervals.
        long now = System.currentTimeMillis();
        long samplingInterval = now - lastTimeSampled;
        lastTimeSampled = now;
        int percentInGc = 0;

        long gcTime = getCollectionTime() - lastGcTime;
        // Adding the delta keeps lastGcTime equal to the latest cumulative total read.
        lastGcTime += gcTime;


        // Collection time is divided by core count and by the wall-clock interval. For example,
        // 800 ms of GC on 4 cores over 1000 ms gives 800/4/1000*100 = 20, which meets the default
        // threshold. If two calls fall in the same millisecond the float division is by zero: the
        // result is 0 with no new GC time and Integer.MAX_VALUE otherwise.
        percentInGc = (int) (gcTime / (float) NCORES / samplingInterval * 100.0);

        boolean  isOverGcLimit = percentInGc >= gcPercentAlarmThreshold;

        if (isOverGcLimit){
            numIntervalsGcOver++;
        }else{
            numIntervalsGcOver = 0;
        }

        // Once the run of over-threshold samples reaches the limit, advice is raised on this and
        // every later over-threshold sample until one falls below. With the defaults, samples of
        // 25, 30, 22 and 40 raise advice on the third and fourth.
        if ( Advice.IS_ON && (numIntervalsGcOver >= gcPercentAlarmThresholdNumIntervals)){
            ExcessiveGCAdvice egc = new ExcessiveGCAdvice();
            egc.observe(percentInGc);
        }

        return percentInGc;
    }


    /**
     * Sums the accumulated collection milliseconds reported by all collectors in the JVM.
     */
    private long getCollectionTime (){
        long time = 0L;
        for (GarbageCollectorMXBean gcb : ManagementFactory.getGarbageCollectorMXBeans()) {
            time += gcb.getCollectionTime();
        }
        return time;
    }


    /**
     * Advice named ExcessiveGC that only reports: auto-fix is switched off, and a fresh instance
     * is built for each raise.
     */
    private class ExcessiveGCAdvice extends Advice {

        public ExcessiveGCAdvice() {
            super("ExcessiveGC");
            // just log
            setCanAutoFix(false);
        }


        public void observe(int percentInGc) {
            raise(ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.ExcessiveGCAdvice.str.0", new Object[]{Integer.valueOf(percentInGc)}));
        }


        public String getRecommendation() {
            return ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.ExcessiveGCAdvice.str.1", new String[0]);
        }
    }
}
