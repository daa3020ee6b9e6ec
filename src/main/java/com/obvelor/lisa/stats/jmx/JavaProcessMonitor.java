/*
 * Measures this process's heap use, this JVM's CPU share and whole-machine CPU, and stores them in
 * one reused StatisticsData. It then turns those numbers into a count of additional jobs the
 * process can take. refresh gathers the numbers under a class-wide lock and is throttled per
 * instance. calcAvailableWorkload refreshes, checks the numbers against limits read from system
 * properties, then divides the remaining heap and CPU by each job's average share. JVM figures
 * come from the platform MBean server and overall CPU from Sigar. startStatsLogging drives one
 * shared monitor from a Pulse timer.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Humidor;
import org.hyperic.sigar.SigarProxy;

/**
 * This is a utility to calculate if the currently stated load can be sustained
 * at present time or at time of refresh
 * <p>
 * java.lang.management is used to get the heap and process cpu data. Sigar's
 * native library is used to calculate total cpu utilization unless it is
 * disabled or fails to load. The system load average is used when it is
 * available.
 * <p>
 * The limits are configured through system properties.
 */
public class JavaProcessMonitor {
	private static Log logger = LogFactory
			.getLog("com.obvelor.lisa.stats.jmx.JavaProcessMonitor");
	private static Log statsLogger = LogFactory
			.getLog("com.obvelor.lisa.jvm.stats");
	/**
	 * The object name and attribute names come from resources; safeLong, safeDouble and
	 * hasSystemLoadAverage look them up on the platform MBean server.
	 */
	private static final String OS_OBJ_NAME = ModuleLegacy.resources.get("autogen.stats.jmx.JavaProcessMonitor.str.0");
	private static final String PROCESS_CPU_TIME = ModuleLegacy.resources.get("autogen.stats.jmx.JavaProcessMonitor.str.1");
	private static final String CPU_LOAD_AVG = ModuleLegacy.resources.get("autogen.stats.jmx.JavaProcessMonitor.str.2");
	private static final Runtime rt = Runtime.getRuntime();

	private static final int AVAILABLE_PROCESSORS = rt.availableProcessors();
	private static MBeanServer mbs = null;
	/**
	 * Fixed at class load; it is the denominator of heapPercent and the base of the heap headroom
	 * in calcAvailableWorkload.
	 */
	private static final long maxHeapMb = rt.maxMemory() / 1024L / 1024L;
	/**
	 * interval in seconds to log stats
	 */
	private static int STATS_PULSE_INTERVAL_S = (StrUtil.safeIntValue(System
			.getProperty("lisa.jpm.stats.pulse.interval.seconds"), 10));

	/**
	 * minimum time in between attempts to refresh
	 */
	private static long INTERVAL_MS = (StrUtil.safeIntValue(System.getProperty("lisa.jpm.interval"), 5 * 1000));

	/**
	 * These limits are static, so they are shared by every monitor and rewritten by each
	 * constructor call.
	 */
	private static long MAX_HEAP_PERCENT = (StrUtil.safeIntValue(System.getProperty("lisa.jpm.MaxHeapPercent"), 80));
	private static long MAX_CPU_PERCENT = (StrUtil.safeIntValue(System.getProperty("lisa.jpm.MaxCpuPercent"), 80));
	private static long HEAP_RESTING_SIZE_MB = (StrUtil.safeIntValue(System.getProperty("lisa.jpm.MaxHeapRestingSizeMb"), 20));

	private static int MAX_INSTANCES = (StrUtil.safeIntValue(System.getProperty("lisa.jpm.MaxInstances"), 500));

	/**
	 * force a call to gc()
	 */
	private static boolean FORCE_GC = (StrUtil.safeBooleanValue(System.getProperty("lisa.jpm.ForceGC"), false));

	/**
	 * use or not use sigar's jni for overall CPU percentage calculations
	 */
	private static volatile  boolean USE_SIGAR = (StrUtil.safeBooleanValue(System.getProperty("lisa.jpm.useSigar"), true));

	/**
	 * use or not use load averages, there are times when the load average is not available.
	 */
	private static boolean USE_LOAD_AVERAGE = (StrUtil.safeBooleanValue(System.getProperty("lisa.jpm.useLoadAvg"), true));

	/**
	 * maximum system load average per available processor
	 */
	private static double LOAD_AVG_THRESHOLD = (StrUtil.safeDoubleValue(System.getProperty("lisa.jpm.LoadAveragePerCPU"), 1));

	/**
	 * if set to false the other parameters are consulted, otherwise DON'T CARE
	 */
	private static boolean UNLIMITED = (StrUtil.safeBooleanValue(System.getProperty("lisa.jpm.unlimited"), true));

	/**
	 * Baseline of the CPU sample; calcThisJvmsCpuPercent measures from here and then moves it
	 * forward, so each reading covers the time since the previous refresh or construction.
	 */
	private long nanoBefore;
	private long cpuBefore;

	/**
	 * A new monitor overwrites the static limits for all existing monitors as well. UNLIMITED is
	 * not re-read here: it is set only at class load or by setUnlimited.
	 */
	public JavaProcessMonitor() {
		/**
		 * re-read settings from system properties each time a monitor is
		 * constructed
		 */
		STATS_PULSE_INTERVAL_S =  StrUtil.safeIntValue(System
				.getProperty("lisa.jpm.stats.pulse.interval.seconds"), 10);
		INTERVAL_MS =  StrUtil.safeIntValue(System
				.getProperty("lisa.jpm.interval"), 5 * 1000);

		MAX_HEAP_PERCENT =  StrUtil.safeIntValue(System
				.getProperty("lisa.jpm.MaxHeapPercent"), 80);

		MAX_CPU_PERCENT =  StrUtil.safeIntValue(System
				.getProperty("lisa.jpm.MaxCpuPercent"), 80);

		HEAP_RESTING_SIZE_MB =  StrUtil.safeIntValue(System
				.getProperty("lisa.jpm.MaxHeapRestingSizeMb"), 20);

		MAX_INSTANCES =  StrUtil.safeIntValue(System
				.getProperty("lisa.jpm.MaxInstances"), 500);

		/**
		 * force a call to gc()
		 */
		FORCE_GC =  StrUtil.safeBooleanValue(System
				.getProperty("lisa.jpm.ForceGC"), false);

		/**
		 * use or not use sigar's jni for overall CPU percentage
		 * calculations
		 */
		USE_SIGAR =  StrUtil.safeBooleanValue(System
				.getProperty("lisa.jpm.useSigar"), true);

		/**
		 * use or not use load averages, there are times when the load average
		 * is not available.
		 */
		USE_LOAD_AVERAGE =  StrUtil.safeBooleanValue(System
				.getProperty("lisa.jpm.useLoadAvg"), true);

		/**
		 * maximum system load average per available processor
		 */
		LOAD_AVG_THRESHOLD = StrUtil.safeDoubleValue(System
				.getProperty("lisa.jpm.LoadAveragePerCPU"), 1);

		// nanoBefore is taken first, so if the MBean read fails the clock baseline is still set
		// while cpuBefore falls back to 1.
		try {
			nanoBefore = System.nanoTime();
			cpuBefore = safeLong(OS_OBJ_NAME, PROCESS_CPU_TIME);
		} catch (Exception ex) {
			cpuBefore = 1;
		}
	}

	private int maxWorkloadSupported = -1;
	private StatisticsData statsData = new StatisticsData();
	private long currentHeapMb;
	/**
	 * Last value passed to calcAvailableWorkload; only toXML reads it, and it shows 0 before the
	 * first call.
	 */
	private int currentJobs = 0;
	/**
	 * Static, so refreshes from all instances are serialized.
	 */
	private static Lock resourceLock = new ReentrantLock();
	/**
	 * Per instance, like the statsData it guards: a refresh within INTERVAL_MS of this monitor's
	 * last refresh keeps its older data.
	 */
	private long lastTimeWeRefreshed = 0;
	/**
	 * The single monitor behind stats logging, created on the first startStatsLogging call.
	 */
	private static JavaProcessMonitor jpmForStats = null;
	/**
	 * Runs during static initialisation, after OS_OBJ_NAME and CPU_LOAD_AVG are assigned above; a
	 * RuntimeException from it would fail class loading.
	 */
	private static final boolean hasSystemLoadAverage = hasSystemLoadAverage();
	private static PulseCallback pulseCallback;

	/**
	 * Synchronized and guarded by the null check, so repeated calls register only one callback.
	 * STATS_PULSE_INTERVAL_S is read at that first call.
	 */
	public static synchronized void startStatsLogging(){
		if (jpmForStats==null){
			jpmForStats = new JavaProcessMonitor();
			pulseCallback = new PulseCallback() {
				public void pulse() {
					// The refresh is skipped entirely unless the stats logger is at debug, so the
					// logger level decides whether the timer costs anything. Each line holds heap
					// MB, JVM CPU %, overall CPU % and thread count, separated by spaces.
					if (statsLogger.isDebugEnabled()){
						StringBuilder sb = new StringBuilder();
						jpmForStats.refresh();
						StatisticsData statsData = jpmForStats.getStatisticsData();
						sb.append(statsData.getHeapMb()).append(" ");
						sb.append(statsData.getThisJvmsCpuLoadPercent()).append(" ");
						sb.append(statsData.getOverallCpuLoadPercent()).append(" ");
						sb.append(statsData.getNumThreads());
						statsLogger.debug(sb.toString());
					}
				}
			};
			Pulse.addObject(pulseCallback, STATS_PULSE_INTERVAL_S);
		}
	}

	/**
	 * Returns the live object, which later refreshes update in place.
	 */
	public StatisticsData getStatisticsData() {
		return statsData;
	}

	public boolean refresh() {
		return refresh(false);
	}

	/**
	 * refresh our cached data and calculate some load data
	 */
	private boolean refresh(boolean force) {
		// The lock is static, so refreshes from all monitors run one at a time, even though each
		// monitor has its own data and throttle.
		resourceLock.lock();
		try {
			long now = System.currentTimeMillis();
			// Throttle: within INTERVAL_MS of this instance's last refresh, the cached statsData
			// stays unchanged.
			if (force || (now - lastTimeWeRefreshed) >= INTERVAL_MS) {
				try {
					// The timestamp is set before the work, so a refresh that throws still starts
					// a new throttle window.
					lastTimeWeRefreshed = now;
					if (FORCE_GC) {
						rt.gc();
					}

					// Raised to HEAP_RESTING_SIZE_MB when lower, so heapPercent never starts below
					// resting/max.
					currentHeapMb = ((rt.totalMemory() - rt.freeMemory()) / 1024L / 1024L);
					if (currentHeapMb < HEAP_RESTING_SIZE_MB) {
						if (logger.isDebugEnabled()){
							logger.debug("Check your assumptions about HEAP_RESTING_SIZE_MB, claiming " + HEAP_RESTING_SIZE_MB + " but current heap in mb is " + currentHeapMb);
						}
						currentHeapMb = HEAP_RESTING_SIZE_MB;
					}

					// Example: 820 MB used of 1000 MB max gives 82, which is above the default 80
					// and triggers the gc and re-measure below. The re-measured value is not
					// raised to the resting size.
					int heapPercent = (int)(((currentHeapMb * 1.0) / (maxHeapMb * 1.0)) * 100.);

					if (heapPercent > MAX_HEAP_PERCENT){
						rt.gc();
						currentHeapMb = (rt.totalMemory() - rt.freeMemory()) / 1024L / 1024L;
						heapPercent = (int)(((currentHeapMb * 1.0) / (maxHeapMb * 1.0)) * 100.);
					}

					statsData.setHeapPercent(heapPercent);
					statsData.setHeapMb((int)currentHeapMb);

					calcThisJvmsCpuPercent();

					calcOverallCpuPercent();

					statsData.setNumThreads(Thread.getAllStackTraces().size());

					// Cleared on every refresh, so the flag and message reflect only this sample.
					// When both limits are exceeded, the heap message is appended after the CPU
					// message.
					statsData.setConstrained(false);
					statsData.setCapacitySetBy("");

					if (statsData.getOverallCpuLoadPercent() > MAX_CPU_PERCENT) {
						statsData.setConstrained(true);
						statsData.setCapacitySetBy(ModuleLegacy.resources.get("autogen.stats.jmx.JavaProcessMonitor.str.3"));
					}
					if (statsData.getHeapPercent() > MAX_HEAP_PERCENT) {
						statsData.setConstrained(true);
						String heapVal = ModuleLegacy.resources.get("autogen.stats.jmx.JavaProcessMonitor.str.4");
						String prevValue = statsData.getCapacitySetBy();
						if (prevValue != null && !prevValue.isEmpty()){
							heapVal = prevValue + " " + heapVal;
						}
						statsData.setCapacitySetBy(heapVal);
					}

					// Runs last because it reads the CPU and heap values set above.
					calcOverallHealth();
				} catch (Throwable tw) {
					logger.info("Trouble getting stats: " + tw.getMessage(), tw);
					return false;
				}
			} else {
				logger.debug("Getting called too quickly, using 'old' data");
			}
		} finally {
			resourceLock.unlock();
		}
		// Also reached when throttled, so true does not mean the data is new.
		return true;
	}

	/**
	 * Combined health stat for testing and perfmon. Includes overallCpuLoadPercent (25%), thisJvmsCpuLoadPercent (37.5%) and heapPercent (37.5%)
	 */
	private void calcOverallHealth() {
		// Weights of 0.25, 0.375 and 0.375 add up to 1. Example: overall 40, JVM 20 and heap 50
		// give 10 + 7.5 + 18.75 = 36.25, stored as 36.
		double overallCpuWeight = statsData.getOverallCpuLoadPercent() * .25;
		overallCpuWeight = Math.max(0, overallCpuWeight);
		overallCpuWeight = Math.min(100, overallCpuWeight);

		double ourCpuWeight = statsData.getThisJvmsCpuLoadPercent() * .375;
		ourCpuWeight = Math.max(0, ourCpuWeight);
		ourCpuWeight = Math.min(100, ourCpuWeight);

		double ourHeap = statsData.getHeapPercent() * .375;
		ourHeap = Math.max(0, ourHeap);
		ourHeap = Math.min(100, ourHeap);

		statsData.setOverallHealth((int)(overallCpuWeight + ourCpuWeight + ourHeap));
	}

	/**
	 * returns MAX_INSTANCES when unlimited, 0 for no more, -1 if the stats
	 * could not be refreshed or currentJobs is below 1, and some other
	 * positive number for others
	 *
	 * @param currentJobs currently executing jobs in the groups instance
	 * @return the number of additional jobs that can be run
	 */
	public int calcAvailableWorkload(int currentJobs) {
		if (logger.isDebugEnabled()){
			logger.debug("calcAvailableWorkload " + currentJobs + " unlimited: " + UNLIMITED);
		}
		// Returns before any refresh, so unlimited mode leaves statsData untouched.
		if (UNLIMITED) {
			if (logger.isDebugEnabled()){
				logger.debug("We are unlimited so we return " + MAX_INSTANCES);
			}
			return MAX_INSTANCES;
		}

		// Stored before refresh and before validation, so toXML reports even a rejected value.
		this.currentJobs = currentJobs;

		if (!refresh(false)) {
			logger.debug("couldn't refresh, returning -1");
			return (-1);
		}

		// This check comes after refresh, so bad input still updates the stats. Rejecting zero
		// here also keeps the divisions by currentJobs below from dividing by zero.
		if (currentJobs < 1) {
			logger.debug("we were givin currentJobs < 1 so by contract we return -1  ((TODO))");
			return (-1);
		}

		if (currentJobs > MAX_INSTANCES) {
			logger.info("currentJobs > MAX_INSTANCES, no more capacity, instance constrained.");
			return (0);
		}

		if (statsData.getHeapPercent() > MAX_HEAP_PERCENT) {
			logger.info(" no more capacity, heap constrained; heap is at "
					+ statsData.getHeapPercent() + "%");
			return (0);
		}

		if (statsData.getOverallCpuLoadPercent() > MAX_CPU_PERCENT) {
			logger.info(" no more capacity, overall CPU is constrained at "
					+ statsData.getOverallCpuLoadPercent() + "%");
			return (0);
		}

		// Example: with 4 processors and a load of 5.0, 5.0/4 = 1.25 is above the default 1.0 per
		// CPU, so 0 is returned.
		if (hasSystemLoadAverage && USE_LOAD_AVERAGE) {
			try {
				double loadAvg = safeDouble(OS_OBJ_NAME, CPU_LOAD_AVG);
				// Truncated to an int before being stored in the float field, so 1.9 is stored as
				// 1.
				statsData.setSystemLoadAvg((int) loadAvg);
				logger.debug("Load avg: " + loadAvg);
				if (loadAvg / (AVAILABLE_PROCESSORS * 1.0) > LOAD_AVG_THRESHOLD) {
					logger
							.info(" no more capacity, system load average is above threshold of "
									+ LOAD_AVG_THRESHOLD + " per CPU");
					return (0);
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}

		// heap based calculations
		// heap average per instance
		double heapPerInstanceMb = (Math.max(1, (currentHeapMb - HEAP_RESTING_SIZE_MB)) / (currentJobs * 1.0));
		int heapBasedHeadRoom = (int) ((((maxHeapMb * 1.0) * (MAX_HEAP_PERCENT * 1.0 / 100.)) - (currentHeapMb * 1.0)) / (heapPerInstanceMb * 1.0));

		// cpu based calculations
		// cpu average per instance
		int cpuPerInstance = (statsData.getOverallCpuLoadPercent() / currentJobs);
		// Example: overall 40%, 4 jobs gives 10% per job and (80-40)/10 = 4. Integer division
		// makes cpuPerInstance 0 when the load is below currentJobs, for instance when Sigar is
		// off. The division is then done in double: a positive numerator gives infinity, which
		// casts to Integer.MAX_VALUE, and a zero numerator gives NaN, which casts to 0.
		int cpuBasedHeadRoom = (int) (((MAX_CPU_PERCENT - statsData.getOverallCpuLoadPercent()) * 1.0) / cpuPerInstance);

		// The smaller headroom names the limit, using the same resource strings refresh uses. With
		// the example figures (CPU 4, heap 3), heap sets capacity and min gives 3.
		statsData.setCapacitySetBy((cpuBasedHeadRoom > heapBasedHeadRoom ? ModuleLegacy.resources.get("autogen.stats.jmx.JavaProcessMonitor.str.4") : ModuleLegacy.resources.get("autogen.stats.jmx.JavaProcessMonitor.str.3")));

		int availableWorkload = Math.min(cpuBasedHeadRoom, heapBasedHeadRoom);

		// Heap headroom goes negative when usage is above the limit after the gc; this clamps the
		// result to 0.
		availableWorkload = Math.max(availableWorkload, 0);
		if (logger.isInfoEnabled()){
			logger.info("heap%: " + statsData.getHeapPercent() + ", cpu%: " + statsData.getOverallCpuLoadPercent() + " our jvm's cpu%: " + statsData.getThisJvmsCpuLoadPercent() + " heap/instance: " + (int)heapPerInstanceMb + " heapBasedHeadRoom:" + heapBasedHeadRoom + " cpuPercentPerInstance: " + cpuPerInstance + " cpuHeadRoom: " + cpuBasedHeadRoom);
			logger.info("Based on " + statsData.getCapacitySetBy() + " and current jobs of " + currentJobs +
				" and current cpu load of " + statsData.getOverallCpuLoadPercent() + "% and heap load of " +
				statsData.getHeapPercent() + "%, we can do " + availableWorkload + " more.");
		}
		if (logger.isDebugEnabled()){
			logger.debug("Returning availableWorkload " + availableWorkload);
		}
		return availableWorkload;
	}

	public int getMaxWorkloadSupported() {
		return maxWorkloadSupported;
	}

	private void calcOverallCpuPercent() {
		// With Sigar off, overall CPU is reported as 0, so the CPU limit never constrains.
		if (!USE_SIGAR) {
			logger.debug("Not using sigar JNI cpu stats");
			statsData.setOverallCpuLoadPercent(0);
			return;
		}
		try {
			logger.trace("Going into sigar land.");
			SigarProxy sigar = Humidor.getInstance().getSigar();
			CpuPerc perc = sigar.getCpuPerc();
			logger.trace("Came back from sigar land");
			// getCombined is a fraction, so 0.37 becomes 37.
			int combined = (int) (perc.getCombined() * 100.0);
			statsData.setOverallCpuLoadPercent(combined);
		} catch (Throwable se) {
			logger.error("Error using native library to get cpu stats. Disabling.", se);
			logger.error("Appname is " + Environment.getAppName() + " with java.library.path=" + System.getProperty("java.library.path"));
			// USE_SIGAR is static and volatile, so one failure turns Sigar off for every monitor
			// until a constructor re-reads the property.
			USE_SIGAR = false;
			statsData.setOverallCpuLoadPercent(0);
		}
	}

	private void calcThisJvmsCpuPercent() throws Exception {
		// Example: a CPU-time delta of 2,000,000,000 over a clock delta of 1,000,000,000 gives
		// 200. Divided by 4 processors, that is 50.
		long nanoAfter = System.nanoTime();
		long cpuAfter = safeLong(OS_OBJ_NAME, PROCESS_CPU_TIME);
		long percent = 0;
		// Keeps elapsedClock at least 1, so the division below cannot be by zero or produce a
		// negative time.
		if (nanoAfter <= nanoBefore){
			nanoAfter = (nanoBefore+1);
			logger.trace("Time appears to be running backwards or stopped????  Should never happen!");
		}
		double elapsedCpu = cpuAfter - cpuBefore;
		double elapsedClock = nanoAfter - nanoBefore;
		percent = (long) ((elapsedCpu / elapsedClock) * 100);
		// The cast to int comes before the division, so this is integer division and the remainder
		// is dropped.
		statsData.setThisJvmsCpuLoadPercent((int)percent/(AVAILABLE_PROCESSORS));
		nanoBefore = nanoAfter;
		cpuBefore = cpuAfter;
	}

	private static long safeLong(String objName, String attributeName)
		throws MalformedObjectNameException,
		InstanceNotFoundException,
		ReflectionException,
		AttributeNotFoundException,
		MBeanException {

		// The server reference is created lazily and shared by all three lookups.
		if (mbs == null) {
			mbs = ManagementFactory.getPlatformMBeanServer();
		}
		ObjectName on = new ObjectName(objName);
		Object o = mbs.getAttribute(on, attributeName);
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		// Any non-numeric attribute is read as 1.
		return (1L);
	}

	private static double safeDouble(String objName, String attributeName)
		throws MalformedObjectNameException,
		InstanceNotFoundException,
		ReflectionException,
		AttributeNotFoundException,
		MBeanException {

		if (mbs == null) {
			mbs = ManagementFactory.getPlatformMBeanServer();
		}
		ObjectName on = new ObjectName(objName);
		Object o = mbs.getAttribute(on, attributeName);
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		return (1.0d);
	}

	/**
	 * Reads the attribute once. A non-number, a negative value or a checked JMX exception all mean
	 * the load average is not used.
	 */
	private static boolean hasSystemLoadAverage() {
		if (mbs == null) {
			mbs = ManagementFactory.getPlatformMBeanServer();
		}
		try {
			ObjectName on = new ObjectName(OS_OBJ_NAME);
			Object o = mbs.getAttribute(on, CPU_LOAD_AVG);
			if (!(o instanceof Number)) {
				return false;
			}
			return ((Number) o).doubleValue() >= 0.0d; // a negative value means not available
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {
			return (false);
		}
	}

	public static boolean isUnlimited() {
		return UNLIMITED;
	}

	/**
	 * Static, so it switches every monitor between returning MAX_INSTANCES and running the full
	 * calculation.
	 */
	public static void setUnlimited(boolean unlimited) {
		UNLIMITED = unlimited;
	}

	@Override
	public String toString() {
		return toXML();
	}

	/**
	 * Writes the current statsData fields plus the last currentJobs as a HealthStats element. It
	 * takes no lock, so the values come from the last refresh.
	 */
	public String toXML() {
		StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024);
		PrintWriter pw = bw.getPW();
		XMLUtils.streamOpenTag(pw, "HealthStats");
		XMLUtils.streamTagAndChild(pw, "heapPercent", String
				.valueOf(statsData.getHeapPercent()));
		XMLUtils.streamTagAndChild(pw, "heapMb", String
				.valueOf(statsData.getHeapMb()));
		XMLUtils.streamTagAndChild(pw, "systemCpuPercent", String
				.valueOf(statsData.getOverallCpuLoadPercent()));
		XMLUtils.streamTagAndChild(pw, "jvmCpuPercent", String
				.valueOf(statsData.getThisJvmsCpuLoadPercent()));
		XMLUtils.streamTagAndChild(pw, "loadAvg", String
				.valueOf(statsData.getSystemLoadAvg()));
		XMLUtils.streamTagAndChild(pw, "currentJobs", String
				.valueOf(currentJobs));
		XMLUtils.streamTagAndChild(pw, "setBy", statsData.getCapacitySetBy());
		XMLUtils.streamCloseTag(pw, "HealthStats");
		String s = bw.close();

		return s;
	}

	public static void main(String[] args) throws Exception {
		// Starts args[0] daemon threads that spin forever to create CPU load. Every 5 seconds it
		// prints the workload estimate for that many jobs, the XML and the stats. A missing
		// argument throws.
		int numThreads = Integer.parseInt(args[0]);
		JavaProcessMonitor jpm = new JavaProcessMonitor();

		for (int i = 0; i < numThreads; ++i) {
			Thread spinner = new Thread(new Runnable() {
				@Override
				public void run() {
					// busy loop to generate cpu load
					while (true)
						;
				}
			});
			spinner.setDaemon(true);
			spinner.start();
		}
		while (true) {
			System.out.println(jpm.calcAvailableWorkload(numThreads));
			System.out.println(jpm);
			System.out.println(jpm.getStatisticsData());
			Thread.sleep(5000);
		}
	}
}
