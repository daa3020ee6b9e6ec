package com.obvelor.lisa.stats;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** This class keeps current status of the metrics info.
 This is a hook to the current metrics information. Do not use this class for persistence.
 */
public class MetricsInfoCache implements PulseCallback {

	/**
	 * Polls the coordinator's metric controller on each pulse and keeps the last fetched status
	 * list, data and run status.
	 */
	static private Log cat = LogFactory.getLog("com.obvelor.lisa.stats.MetricsInfoCache");

	private Coordinator c = null;
	private int         runStatus = 0;
	private MetricController mc = null;
	private List<MetricStatusInfo> msiList = null;
	private MetricData md = null;

	private Map<String, Map<Object, Object>> msiAttribs = new HashMap<String, Map<Object, Object>>();

	private Pulse.PulseItem pi = null;

	private Set<MICListChangeListener> listChangeListeners = new HashSet<MICListChangeListener>();

	/** Pass in the coordinator information for where to get the metrics */
	public MetricsInfoCache(Coordinator c) throws RemoteException {
		this(c, 1);
	}

	/** Pass in the coordinator information for where to get the metrics */
	public MetricsInfoCache(Coordinator c, int initRefreshRate) throws RemoteException {
		this.c = c;
		mc = c.getMetricController();
		// The pulse is registered before the first refresh, so polling runs even if that refresh
		// fails.
		pi = Pulse.addObject(this, initRefreshRate);
		refresh();
	}

	/** This is a call from the slider panel to manage the sample rate */
	public void updateSampleRate(int sampleRate) {
		// Intervals below 1 are raised to 1.
		if (sampleRate < 1) {
			sampleRate = 1;
		}
		pi.setInterval(sampleRate);
	}

	/** Handle a pulse */
	public void pulse() {
		refresh();
	}

	private int sampleRate = -1;
	/**
	 * Zero means no cutoff; once set, it is the time after which monitoring stops.
	 */
	private long dataLatencyCutoff = 0L;// mechanism to allow for a  very short delivery latency from data provider

	/**
	 * Synchronized because both the pulse and GUI callbacks call it.
	 */
	public synchronized void refresh() {
		if (mc == null) {
			return;
		}
		//check if it was set and time expired then stop monitoring 

		if (dataLatencyCutoff > 0 && dataLatencyCutoff < System.currentTimeMillis()) {
			stopMonitoring();
			return;
		}

		try {
			runStatus = c.getStatus();

			boolean updateSampleRate = false;

			if (mc != null) {
				// Only the first successful refresh takes the controller's sample rate; later rate
				// changes come through updateSampleRate.
				if (sampleRate == -1) {
					sampleRate = mc.getSampleRate();
					updateSampleRate(sampleRate);
				}
				if (msiList == null) {
					msiList = getMSIListWithContextClassLoader();
				} else {
					// Merging keeps the user's collecting, graphing and summary flags on entries
					// already present.
					mergeMetricStatusInfos(getMSIListWithContextClassLoader());
				}

				md = mc.getMetricData();
			}
			//once test run is finished wait for latency period before stopping
			if (runStatus == 3 && dataLatencyCutoff == 0) {
				dataLatencyCutoff = 4000 + System.currentTimeMillis();
			}
		} catch (RemoteException rex) {
			cat.debug("Looks like metric collection is done: " + rex.getMessage(), rex);
			Pulse.removeObject(this);
		} catch (Exception ex) {
			cat.info(ModuleLegacy.resources.get("stats.mic.ex"), ex);
			Pulse.removeObject(this);
		}

	}

	public void stopMonitoring() {
		Pulse.removeObject(this);
	}

	/**
	 * Listeners fire only when an existing entry is replaced, not when a new entry is appended.
	 */
	private void mergeMetricStatusInfos(List<MetricStatusInfo> newMSIs) {
		for (MetricStatusInfo nmsi : newMSIs) {
			MetricStatusInfo old = findMatchingMSI(msiList, nmsi);
			if (old == null) {
				msiList.add(nmsi);
			} else {
				nmsi.setCollecting(old.isCollecting());
				nmsi.setGraphing(old.isGraphing());
				nmsi.setInSummary(old.isInSummary());
				int index = msiList.indexOf(old);
				msiList.set(index, nmsi);
				mciListChanged();
			}
		}
	}

	/** Find the entry of the list that equals the given one, or null */
	public static MetricStatusInfo findMatchingMSI(List<MetricStatusInfo> msiList, MetricStatusInfo lookFor) {
		for (MetricStatusInfo msi : msiList) {
			if (msi.equals(lookFor)) {
				return msi; 
			}
		}
		return null;
	}

	/** Get the metric controller to send forward updates */
	public MetricController getController() {
		return mc;
	}

	/** Get the metric status infos */
	public List<MetricStatusInfo> getMSIList() {
		return msiList;
	}

	/*
	 * Fetches the list from the controller with the Environment class loader
	 * set as the thread's context class loader.
	 */
	private List<MetricStatusInfo> getMSIListWithContextClassLoader() throws RemoteException {
		// The controller's list is fetched with the Environment loader so its entries resolve; the
		// previous loader is restored even on failure.
		Thread currentThread = Thread.currentThread();
		ClassLoader classLoader = currentThread.getContextClassLoader();
		try {
			currentThread.setContextClassLoader(Environment.getClassLoader());
			return mc.getMSIList();
		} finally {
			currentThread.setContextClassLoader(classLoader);
		}
	}

	/** Get the metric data */
	public MetricData getMetricData() {
		return md;
	}

	/** Get the last known run status of the coordinator */
	public int getRunStatus() {
		return runStatus;
	}

	/** Get the coordinator system that keeps the data */
	public Coordinator getCoordinator() {
		return c;
	}

	/** This puts an attribute (and an Object value) onto a particular MetricStatusInfo */
	public void putMetricAttrib(MetricStatusInfo msi, Object key, Object value) {
		Map<Object, Object> map = getMSIMap(msi);
		map.put(key, value);
	}

	/** This gets an attribute (and an Object value) from a particular MetricStatusInfo */
	public Object getMetricAttrib(MetricStatusInfo msi, Object key) {
		Map m = getMSIMap(msi);
		return m.get(key);
	}

	/**
	 * Attributes are keyed by the collector's short name, so they survive entry replacement in the
	 * merge and are shared by entries with equal short names.
	 */
	private Map<Object, Object> getMSIMap(MetricStatusInfo msi) {
		String shortName = msi.getMetricCollector().getShortName();
		Map<Object, Object> map = msiAttribs.get(shortName);

		if (map != null) {
			return map;
		}

		map = new HashMap<Object, Object>();
		msiAttribs.put(shortName, map);
		return map;
	}

	/** add an MICListChangeListener */
	public void addListChangeListener(MICListChangeListener listener) {
		listChangeListeners.add(listener);
	}

	private void mciListChanged() {
		for (MICListChangeListener listener : listChangeListeners) {
			listener.listChanged(this);
		}
	}
}
