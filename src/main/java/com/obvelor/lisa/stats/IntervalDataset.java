/*
 * Exposes interval data from a MetricData as an XY dataset for charting, with one series per entry
 * of metricsToDisplay, x equal to the interval index and y derived from that interval. Every
 * series has getIntervalCount items. Y depends on the collector's value type: a counter gives last
 * minus first over the interval, a gauge gives its average, and strings or missing data give no
 * value, which the primitive getYValue turns into 0.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.data.DomainOrder;
import org.jfree.data.general.AbstractSeriesDataset;
import org.jfree.data.xy.XYDataset;

/**
 * This is an dataset that uses intervals from the MetricData
 */
public class IntervalDataset extends AbstractSeriesDataset implements XYDataset, NoScaleDataSet {

	private static Log cat = LogFactory.getLog(IntervalDataset.class.getName());

	private MetricData md;
	private List metricsToDisplay = null;

	public IntervalDataset(MetricData md, List metricsToDisplay) {
		this.md = md;
		this.metricsToDisplay = metricsToDisplay;
	}

	public void refresh() {
		cat.debug("Got refresh()");
	}

	public DomainOrder getDomainOrder() {
		return DomainOrder.ASCENDING;
	}

	public int getItemCount(int series) {
		return md.getIntervalCount();
	}

	public Comparable getSeriesKey(int series) {
		return getSeriesName(series);
	}

	public int getSeriesCount() {
		return metricsToDisplay.size();
	}

	public String getSeriesName(int series) {
		MetricStatusInfo msi = getMSI(series);
		// The last interval scale is appended in parentheses, so the legend shows which scale the
		// plotted values use.
		return msi.getName() + "(" + msi.getLastIntervalScale() + ")";
	}

	public Number getX(int series, int item) {
		return new Integer((int)getXValue(series, item));
	}

	public double getXValue(int series, int item) {
		return item;
	}

	// def from XYDataset
	public Number getY(int series, int item) {
		return null;
	}

	public double getYValue(int series, int item) {
		Number n = getYValue(series, item, true);
		if (n == null) {
			return 0;
		}
		return n.doubleValue();
	}

	public Number getYValue(int series, int item, boolean scale) {
		MetricStatusInfo msi = getMSI(series);
		Interval in = getInterval(series, item);
		if (in == null) {
			return null;
		}
		if (msi.getMetricCollector() != null) {
			int typ = msi.getMetricCollector().getValueType();
			switch (typ) {
				case MetricCollector.VALUE_STRING:
					// then we have no data
					return null;
				case MetricCollector.VALUE_COUNTER:
					// A counter gives its change over the interval; for example, first 120 and
					// last 150 gives 30, which is auto-scaled when scale is true.
					double c = in.getLast() - in.getFirst();
					if (scale) {
						return msi.autoScale(c, true);
					} else {
						return new Double(c);
					}
				case MetricCollector.VALUE_GAUGE:
					// A gauge gives the interval's average value.
					double v = in.getAvg();
					if (scale) {
						return msi.autoScale(v, true);
					} else {
						return new Double(v);
					}
				// An unknown type is logged and gives no value.
				default:
					cat.info(ModuleLegacy.resources.get("stats.intvlds.unknown") + " " + typ);
					return null;
			}
		}
		return null;
	}

	private MetricStatusInfo getMSI(int series) {
		try {
			// An index outside the list yields null instead of throwing.
			return (MetricStatusInfo) metricsToDisplay.get(series);
		}catch(Exception ex) {
			return null;
		}
	}

	private Interval getInterval(int series, int item) {
		try {
			MetricStatusInfo msi = getMSI(series);
			if(msi == null){
				cat.error("Asked for a series we don't have:" + series);
				return null;
			}else{
				// The interval is looked up by the metric's handle, so the series order does not
				// have to match the order inside MetricData.
				Interval in = md.getInterval(msi.getMetricHandle(), item);
				if(in == null) cat.error("Asked for an Interval we don't have: " + item);
				return in;
			}
		}catch(Exception ex) {
			cat.error(ModuleLegacy.resources.get("stats.intvlds.ex"), ex);
			return null;
		}
	}


}
