package com.obvelor.lisa.stats;

import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * The samples of one metric within one interval of a run, summed up: count, sum, minimum,
 * maximum, first and last value. Non-numeric metrics keep no values.
 */
public class Interval implements Serializable {

	private static final long serialVersionUID = 1L;

	static final String INTERVAL_VALUES_TAG = "IntervalValues";
	private static final String NAME_TAG = "name";
	private static final String INDEX_TAG = "index";
	private static final String NUMERIC_TAG = "numeric";
	private static final String COUNT_TAG = "count";
	private static final String SUM_TAG = "sum";
	private static final String MIN_TAG = "min";
	private static final String MAX_TAG = "max";
	private static final String FIRST_TAG = "first";
	private static final String LAST_TAG = "last";

	private String name;
	private int index;
	/**
	 * The statistics start at 0 and stay there until the first sample, so an empty interval reads
	 * as all zeros.
	 */
	private boolean numeric = true;
	private int count = 0;
	private double sum = 0.0;
	private double min = 0.0;
	private double max = 0.0;
	private double first = 0.0;
	private double last = 0.0;

	/**
	 * @param name the metric name
	 * @param index the interval (row) index
	 */
	public Interval(String name, int index) {
		this.name = name;
		this.index = index;
	}

	/**
	 * Read an interval written by writeXML. Missing or bad numbers read as 0.
	 */
	public Interval(Element e) {
		name = XMLUtils.findChildGetItsText(e, NAME_TAG);
		// Defaults when missing or unparsable: index 0, numeric true, count 0.
		index = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, INDEX_TAG), 0);
		numeric = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, NUMERIC_TAG), true);
		count = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, COUNT_TAG), 0);
		sum = readDouble(e, SUM_TAG);
		min = readDouble(e, MIN_TAG);
		max = readDouble(e, MAX_TAG);
		first = readDouble(e, FIRST_TAG);
		last = readDouble(e, LAST_TAG);
	}

	/**
	 * Any failure gives 0.0, including a missing child, since Double.parseDouble throws on null.
	 */
	private static double readDouble(Element e, String tag) {
		try {
			return Double.parseDouble(XMLUtils.findChildGetItsText(e, tag));
		} catch (Exception ex) {
			return 0.0;
		}
	}

	public void addSample(double d) {
		// The first sample sets min and max outright, since starting from 0.0 would make the min
		// of all-positive samples 0. For samples 5, 3, 8: min 3, max 8, first 5, last 8, sum 16,
		// count 3, average 5.33.
		if (count == 0) {
			min = d;
			max = d;
			first = d;
		} else {
			min = Math.min(min, d);
			max = Math.max(max, d);
		}
		last = d;
		sum += d;
		count++;
	}

	public void setNumeric(boolean numeric) {
		// addSample does not read this flag; it is written out and read back with the rest.
		this.numeric = numeric;
	}

	public int getCount() {
		return count;
	}

	public double getSum() {
		return sum;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public double getFirst() {
		return first;
	}

	public double getLast() {
		return last;
	}

	/**
	 * The average of the samples, 0 when there are none.
	 */
	public double getAvg() {
		return (count == 0) ? 0.0 : sum / count;
	}

	/**
	 * Write this interval as the IntervalValues element the Element constructor reads.
	 */
	public void writeXML(PrintWriter ps) {
		XMLUtils.streamOpenTag(ps, INTERVAL_VALUES_TAG);
		XMLUtils.streamTagAndChild(ps, NAME_TAG, name);
		XMLUtils.streamTagAndChild(ps, INDEX_TAG, String.valueOf(index));
		XMLUtils.streamTagAndChild(ps, NUMERIC_TAG, String.valueOf(numeric));
		XMLUtils.streamTagAndChild(ps, COUNT_TAG, String.valueOf(count));
		// Written with String.valueOf so that Double.parseDouble reads the same value back, NaN
		// and Infinity included.
		XMLUtils.streamTagAndChild(ps, SUM_TAG, String.valueOf(sum));
		XMLUtils.streamTagAndChild(ps, MIN_TAG, String.valueOf(min));
		XMLUtils.streamTagAndChild(ps, MAX_TAG, String.valueOf(max));
		XMLUtils.streamTagAndChild(ps, FIRST_TAG, String.valueOf(first));
		XMLUtils.streamTagAndChild(ps, LAST_TAG, String.valueOf(last));
		XMLUtils.streamCloseTag(ps, INTERVAL_VALUES_TAG);
	}
}
