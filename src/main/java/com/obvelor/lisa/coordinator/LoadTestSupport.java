package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.report.DefaultReportToDataModel;
import com.obvelor.lisa.report.LoadReportToDataModel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.lisaint.PathfinderSupport;
import com.obvelor.util.StrUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DESCRIPTION Static utility methods for Load Test specific purposes.
 * 
 */
public class LoadTestSupport {
	private static Log logger = LogFactory.getLog("com.obvelor.lisa.coordinator.LoadTestSupport");
	private static volatile boolean isLoadTesting = false;
	/**
	 * Read once at class load from lisa.load.auto.reconfigure, defaulting to true when the
	 * property is absent.
	 */
	private static final boolean canReconfigureForLoadTesting = StrUtil.safeBooleanValue(Environment
			.getProperty("lisa.load.auto.reconfigure"), true);

	// -- prevent construction
	private LoadTestSupport() {
	}

	/**
	 * Perform some minor reconfiguring of settings: extend the persistence
	 * cache timeout, report whether pathfinder is on and disable the profiler.
	 * Only runs once.
	 */
	public static synchronized void configureForLoadTest() {
		// The isLoadTesting flag makes the reconfiguration happen at most once per process; the
		// method is synchronized so two callers cannot both run it.
		if (isLoadTesting == false && canReconfigureForLoadTesting()) {
			logger.info(ModuleCore.resources.get("autogen.coordinator.LoadTestSupport.str.0"));

			// extend the timeout up to 1 hour
			long cacheTimeout = JpaUtil.getCacheTimeoutMillis();
			int oneHour = 3600 * 1000;
			// The timeout is only ever raised; a timeout already an hour or longer is kept.
			if (cacheTimeout < oneHour) {
				JpaUtil.setCacheTimeoutMillis(oneHour);
				// this makes the timeout change appear immediately
				JpaUtil.startReportingPersistenceFramework();
			}

			// -- pathfinder is left as is, we only log a message
			boolean pathfinderIsOn = PathfinderSupport.isOn();
			if (pathfinderIsOn) {
				String msg = ModuleCore.resources.get("autogen.coordinator.BaseCoordinator.str.3");
				logger.info(msg);
			}

			// -- disable profiler
			Profiler.setEnabled(false);

			isLoadTesting = true;
		}
	}

	public static boolean isLoadTesting() {
		return isLoadTesting;
	}

	/** A last minute means of turning off this functionality. */
	public static boolean canReconfigureForLoadTesting() {
		if (canReconfigureForLoadTesting == false) {
			logger
					.warn("It appears that we are running "
							+ "a lot test but we have been ordered not to compensate at runtime. "
							+ "Set lisa.load.auto.reconfigure=true");
		}
		return canReconfigureForLoadTesting;
	}

	/**
	 * Answers are we a "LISA-Monkey Testcase"?
	 * <p>
	 * @return true if <em>all</em> LISATestSteps have zero think time
	 */
	public static boolean allStepsHaveZeroThink(TestCase testCase) {
		TestExec te = TestExec.makeSimpleTestExec();
		// Think time is worked out against a fresh simple TestExec, not the live run's state; a
		// case with no nodes returns true.
		for (TestNode step : testCase.getNodes().values()) {
			if (step.calcThinkTimeFromSpec(te, step.getThink()) != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Does the list contain a load report?
	 * <p>
	 * @param reportGenerators
	 * @return true for empty list
	 * @see #hasDefaultReport(List)
	 */
	public static boolean hasLoadReport(List<ReportGenerator> reportGenerators) {
		// A null or empty list counts as having a load report, the opposite of hasDefaultReport.
		if (reportGenerators == null || reportGenerators.size() == 0) {
			return true;
		}

		for (ReportGenerator r : reportGenerators) {
			// Exact class match, so subclasses of LoadReportToDataModel do not count.
			if (r.getClass().equals(LoadReportToDataModel.class)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Does the list contain a default report?
	 * <p>
	 * @param reportGenerators
	 * @return false for empty list
	 * @see #hasLoadReport(List)
	 */
	public static boolean hasDefaultReport(List<ReportGenerator> reportGenerators) {
		if (reportGenerators == null || reportGenerators.size() == 0) {
			return false;
		}

		for (ReportGenerator r : reportGenerators) {
			// Exact class match, so subclasses of DefaultReportToDataModel do not count.
			if (r.getClass().equals(DefaultReportToDataModel.class)) {
				return true;
			}
		}

		return false;
	}
}
