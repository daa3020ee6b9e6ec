/*
 * Loads the metric integration types once, on first use, and serves them to callers that build
 * metric collectors or read and write the Metrics block of a run definition. The integration
 * classes come from a comma-separated list, are loaded through the Environment class loader, and
 * are keyed by the type name each instance reports. loadMetrics turns each Metric element into a
 * collector through metFactory and shows one error dialog for any unreachable SNMP hosts. writeXML
 * emits the layout that loadMetrics parses: sample rate, interval rate, then one Metric element
 * per collector whose type attribute is the collector's class name.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.Intersections;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.awt.Component;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MetricsEditorSupport {

	static private Log cat = LogFactory.getLog("com.obvelor.lisa.stats.MetricsEditorSupport");

	/** The XML-speak for the metrics list */
	public static final String METRIC_PARENT_TAG = "Metrics";
	/** The XML-speak for the {@link MetricCollector} */
	public static final String METRIC_TAG = "Metric";
	/** The XML-speak for the sample rate */
	public static final String SAMPLE_RATE_TAG = "SampleRate";
	/** The XML-speak for the interval rate */
	public static final String INTERVAL_RATE_TAG = "IntervalRate";

	/**
	 * Class list used when the external-metrics feature is off.
	 */
	private static final String INTERNAL_PARAMS = "com.obvelor.lisa.stats.TRIIntegration,com.obvelor.lisa.stats.TestEventIntegration";

	/**
	 * Filled together with _metricIntegrators by init; slot i holds the type name of the i-th
	 * class in the list, and both fields stay null until init first runs.
	 */
	private static String[] _names;
	private static Map<String, MetricIntegration> _metricIntegrators;

	/**
	 * For each class name, it loads the class, creates an instance with the no-arg constructor and
	 * registers it under its type name. The first exception ends the loop and is logged, not
	 * thrown.
	 */
	private static void init() {
		String metricList = INTERNAL_PARAMS;

		// The aggregate list replaces the internal one rather than extending it.
		if (FeatureMatrix.canExternalMetrics()) {
			metricList = Intersections.getAggregateListOfClasses("metrics", "stats.metrics.types");
		}
		
		String[] keys = StrUtil.makeArrayFromCommas(metricList);

		// If two classes report the same type name, the map keeps the later one, while _names
		// lists the name twice.
		_metricIntegrators = new ConcurrentHashMap<String, MetricIntegration>(keys.length);
		_names = new String[keys.length];
		try {
			for (int i = 0; i < keys.length; i++) {
				String className = keys[i];
				Class<?> integrator = Environment.getClassLoader().loadClass(className);
				MetricIntegration mi = (MetricIntegration) integrator.newInstance();
				_names[i] = mi.getTypeName();
				_metricIntegrators.put(_names[i], mi);
			}
		} catch (Exception ex) {
			cat.error(ModuleLegacy.resources.get("stats.medsup.ex"), ex);
		}
	}

	public static String[] getIntegratorNames() {
		if (_names == null) {
			init();
		}
		return _names;
	}

	public static Map<String, MetricIntegration> getIntegratorList() {
		if (_metricIntegrators == null) {
			init();
		}
		return _metricIntegrators;
	}

	/**
	 * Joins every integrator's default metrics into one list, skipping null or empty results; the
	 * order follows the map's key iteration.
	 */
	public static List<? extends Object> getAllDefaultMetrics() {
		List<TestEventCollector> l = new ArrayList<TestEventCollector>();
		Map metricIntegrators = getIntegratorList();
		for (Object o : metricIntegrators.keySet()) {
			MetricIntegration mi = (MetricIntegration)metricIntegrators.get(o);
			List<TestEventCollector> mid = mi.getDefaultMetrics();
			if (mid != null && mid.size() > 0) {
				l.addAll(mid);
			}
		}

		return l;
	}


	/**
	 * Shows a combo-box dialog of integrator names parented on c and hands the choice to that
	 * integrator's addNewCollectors. A cancel, an empty choice, or an exception (which is logged)
	 * returns null.
	 */
	public static MetricCollector[] addMetric(Component c) {
		String[] metricTypes = getIntegratorNames();

		String s = (String) JOptionPane.showInputDialog(c, ModuleLegacy.resources.get("stats.medsup.selectmet"), ModuleLegacy.resources.get("stats.medsup.title"), JOptionPane.QUESTION_MESSAGE, null, metricTypes, "");

		if ((s == null) || (s.length() == 0)) {
			return null;
		}

		try {
			Map mis = getIntegratorList();
			MetricIntegration mi = (MetricIntegration) mis.get(s);
			return mi.addNewCollectors(c);
		} catch (Exception ex) {
			cat.error(ModuleLegacy.resources.get("stats.medsup.badadd"), ex);
		}
		return null;
	}

	/** Load Metrics from a Element and update the RunInfo */
	public static void loadMetrics(Element docElement, RunInfo ri) throws TestDefException {
		// The empty list is set on the RunInfo before parsing, so a document with no Metrics
		// element leaves no metrics and the rates untouched; later collectors are added to this
		// same list object.
		List<MetricCollector> l = new ArrayList<MetricCollector>();
		ri.setMetrics(l);

		Element metNode = XMLUtils.findChildElement(docElement, MetricsEditorSupport.METRIC_PARENT_TAG);
		if (metNode == null) {
			return;
		}
		// 10 is the fallback value handed to convertStateInt for both rates.
		ri.setSampleRate(TestExec.convertStateInt(XMLUtils.findChildGetItsText(metNode, MetricsEditorSupport.SAMPLE_RATE_TAG), 10));
		ri.setIntervalRate(TestExec.convertStateInt(XMLUtils.findChildGetItsText(metNode, MetricsEditorSupport.INTERVAL_RATE_TAG), 10));

		// getElementsByTagName matches Metric elements at any depth below metNode, not only direct
		// children.
		NodeList nl = metNode.getElementsByTagName(MetricsEditorSupport.METRIC_TAG);
		// A TreeSet reports each host once, in sorted order.
		Set<String> uh =new TreeSet<String>();

		// Stops at the first null item, which DOM returns past the end of the list.
		for (int i = 0; nl.item(i) != null; i++) {
			Node n = nl.item(i);

			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) n;
				MetricCollector col = metFactory(e);
				if (col != null) {
					l.add(col);
				}
				if (col instanceof SNMPCollector) {  //SNMP
					//check the unreachable host
					if (!StrUtil.isEmpty(((SNMPCollector) col).getUnreachableHost())) {
						uh.add(((SNMPCollector) col).getUnreachableHost());
					}
				}

			}
		}

		// One host gives the singular message; two or more are joined with commas into the plural
		// one; none shows no dialog.
		if (uh.size() == 1) {
			String host = uh.toArray(new String[0])[0];
			LisaGuiPanel.errorMsg(null, ModuleLegacy.resources.get("editor.runeditor.title"),
					ModuleLegacy.resources.get("stats.snmpi.hostUnreachable", new String[] { host }));
		} else if (uh.size() > 1) {
			String hosts =StrUtil.makeCommasFromArray(uh.toArray(new String[0]));
			LisaGuiPanel.errorMsg(null, ModuleLegacy.resources.get("editor.runeditor.title"),
					ModuleLegacy.resources.get("stats.snmpi.hostsUnreachable", new String[] { hosts }));
		}
	}

	/**
	 * The type attribute is taken as a class name, and the class is loaded, instantiated and
	 * initialized from the same element. A TestDefException from initialize passes through
	 * unchanged, and any other failure is wrapped in a new TestDefException.
	 */
	private static MetricCollector metFactory(Element node) throws TestDefException {
		try {
			String type = node.getAttribute("type");
			if (type == null) {
				return null;
			}

			Class<?> metricClass = Environment.getClassLoader().loadClass(type);

			MetricCollector nd = (MetricCollector) metricClass.newInstance();
			nd.initialize(node);
			return nd;
		} catch (TestDefException e) {
			throw e;
		} catch (Exception ex) {
			throw new TestDefException(ModuleLegacy.resources.get("stats.medsup.badcreate") + " ", ex);
		}
	}

	/** Write the Metrics List and Sample Rate to XML */
	public static void writeXML(java.io.PrintWriter ps, List metrics, int sampleRate, int intervalRate) {
		XMLUtils.streamOpenTag(ps, MetricsEditorSupport.METRIC_PARENT_TAG, "");
		XMLUtils.streamTagAndChild(ps, MetricsEditorSupport.SAMPLE_RATE_TAG, String.valueOf(sampleRate));
		XMLUtils.streamTagAndChild(ps, MetricsEditorSupport.INTERVAL_RATE_TAG, String.valueOf(intervalRate));

		for (Object aMetric : metrics) {
			MetricCollector mc = (MetricCollector) aMetric;

			// The runtime class name written here is what metFactory loads back when reading.
			XMLUtils.streamOpenTag(ps, MetricsEditorSupport.METRIC_TAG, "type=\"" + mc.getClass().getName() + "\"");

			mc.writeXML(ps);
			XMLUtils.streamCloseTag(ps, MetricsEditorSupport.METRIC_TAG);
		}
		XMLUtils.streamCloseTag(ps, MetricsEditorSupport.METRIC_PARENT_TAG);
	}

}
