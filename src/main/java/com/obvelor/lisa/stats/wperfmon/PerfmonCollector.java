package com.obvelor.lisa.stats.wperfmon;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.report.model.Metric;
import com.obvelor.lisa.report.model.PerfmonMetric;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.win32.wperfmon.CounterInfo;
import com.obvelor.util.win32.wperfmon.WPerfmon;
import com.obvelor.util.win32.wperfmon.WPerfmonCollector;

import java.io.PrintWriter;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Metric collector that reads one Windows perfmon counter described by its CounterInfo.
 */
public class PerfmonCollector extends MetricCollector implements Serializable {
		private static Log cat=LogFactory.getLog("com.obvelor.util.wperfmon.lisa.PerfmonCollector");

	    private CounterInfo ci;

		/**
		 * One perfmon engine is shared by all collectors, and every access goes through this lock.
		 */
		private static final Object lock=new Object();
		/**
		 * Static and transient, so the engine is never serialized and is rebuilt lazily after
		 * deserialization.
		 */
		private static transient WPerfmon perfMonEngine;

		private static WPerfmon getPerfMonEngine() {
				synchronized(lock) { return perfMonEngine; }
			}
		private static void setPerfMonEngine(WPerfmon wm) {
				synchronized(lock) {
						perfMonEngine=wm;
					}
			}

		public PerfmonCollector() {}

		public PerfmonCollector(CounterInfo ci) {
			this.ci=ci;
		}

		public void setCoordinator(Coordinator c) {
			super.setCoordinator(c);
		}


		public String getShortName() {
			return ci.getShortName();
		}
		public String getMetricHelpString() {
			return ci.getLongName();
		}

		/**
		 *  Initializes the collector, which generally means to verify that the data
		 *  source (like a log file) exists and is readable. Please use the cat object
		 *  to output log info, warnings, or errors regarding the initializing operation.
		 */
		protected boolean subInitializeCollector() {
			// The remote connection is opened with the counter's stored credentials before the
			// engine is used.
			WPerfmonCollector wn=new WPerfmonCollector();
			wn.Connect(ci.getUserName(), ci.getPassword(), ci.getDomain(), ci.getMachineName());

			try {
					// The null check and the creation share one lock, so concurrent initialization
					// creates only one engine.
					synchronized(lock) {
						if (getPerfMonEngine() == null) { setPerfMonEngine(new WPerfmon()); }
					}
				} catch (Exception ex) {
					cat.info("Error connecting to Perfmon Engine: "+ex.getMessage()+"  This problem is most likely due to an incomplete setup of the LISA windows perfmon metrics collector.  You must have version 1.1 of the .net framework installed and you need to run the wperfmon-install.bat file located in the LISA_HOME directory.  If you are trying to collect metrics from another machine on the network, then you must have an id/password on the target machine that matches the id/password you are logged on with on the current machine.",ex);
					// Clearing the engine lets a later initialization try creating it again.
					setPerfMonEngine(null);
					return false;
				}

			try {
					// Returns false instead of throwing when the counter cannot be validated.
					return getPerfMonEngine().validateCounter(ci.getPerformanceCategory(),ci.getInstanceName(),ci.getCounterName(),wn);
				} catch (Exception ex) {
					cat.info("Error validating perfmon counter: "+ex.getMessage(),ex);
					return false;
				}
		}


		/**
		 *  Fetches the latest value and returns it. Calling this method twice in quick
		 *  succession should not result in errors.
		 *
		 *@return             return the value of the metric, or null if it could not be read
		 */
		@NonNls
	
	protected Object fetchMetricValue()  {
			// A fresh connection is made for every fetch and closed on both the success and the
			// failure path.
			WPerfmonCollector wn=new WPerfmonCollector();
			wn.Connect(ci.getUserName(), ci.getPassword(), ci.getDomain(), ci.getMachineName());

			try {
					double v=getPerfMonEngine().getCounter(ci.getPerformanceCategory(),ci.getInstanceName(),ci.getCounterName(),wn);
					wn.Disconnect();
					return new Double(v);
				} catch (Exception ex) {
					wn.Disconnect();
					cat.info("Exception getting attribute: "+ex.getMessage(),ex);
					// A null value tells the caller that this sample could not be read.
					return null;
				}
		}

		/**
		 *  Does nothing. Nothing to stop and no returned value.
		 */
		protected void stopCollecting() {
			// nothing to do
		}


	public String toString() {
			return getMetricHelpString();
		}


	/**
	 * Replaces any counter passed to the constructor with one read from XML.
	 */
	public void initializeCollector(Element e) throws TestDefException {
				ci=new CounterInfo(e);
			}
	
	public void subWriteXML(PrintWriter ps) {
				ci.writeXML(ps);
			}

		private static final long serialVersionUID = 3493064324806407038L;

		/**
		 * The report metric carries the machine, category, instance and counter so it can be
		 * identified outside this collector.
		 */
		public Metric createReportMetric(int sampleRate, int intervalSize) {
			return new PerfmonMetric(this, sampleRate, intervalSize, ci.getMachineName(),
					ci.getPerformanceCategory(),
					ci.getInstanceName(),
					ci.getCounterName());
	}
	}
