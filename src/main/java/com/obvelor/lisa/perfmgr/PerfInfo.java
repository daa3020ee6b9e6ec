package com.obvelor.lisa.perfmgr;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.text.NumberFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Model type used for collecting and maintaining performance style statistics
 * for any test, node, or suite.
 */
public class PerfInfo implements Serializable {

	/**
	 * logger
	 */
	private static Log LOG = LogFactory.getLog("com.obvelor.lisa.perfmgr.PerfInfo");
	
	/**
	 * Value to use when initializing a min value.
	 */
	public static long DEFAULT_MIN_VAL = Long.MAX_VALUE;
	
	/**
	 * Value to use when initializing a max value.
	 */
	public static long DEFAULT_MAX_VAL = Long.MIN_VALUE;
	
	/**
	 * Serialization ID for this class.
	 */
	private static final long serialVersionUID = -7633041038927860242L;

	/**
	 * Identifies the "identifier" for this perf metric (by code convention, a
	 * dotted-path describing the owning command)
	 */
	String key;

	/**
	 * Number of times this metric has been sampled
	 */
	int count;

	/**
	 * Total time for count samples
	 */
	long total;

	/**
	 * Minimum time over count samples
	 */
	long min = DEFAULT_MIN_VAL;

	/**
	 * Maximum time over count samples
	 */
	long max = DEFAULT_MAX_VAL;
	
	/**
	 * First value sampled
	 */
	long first = 0L;
	
	/**
	 * Most recent value sampled
	 */
	long last = 0L;
	
	/**
	 * Used for computing the variance, sampled diff between squared 
	 * moving average and current average.
	 */
	private double S = 0d;
	
	/**
	 * Used for computing the mean, moving mean value.
	 */
	private double mean = 0d;

	/**
	 * Used to identify what type of sample this is, a node or test
	 */
	String type;

	/**
	 * The order in which this was added to the perf info old
	 */

	long ordinal = 0L;

	private static NumberFormat nf = NumberFormat.getNumberInstance();

	static {
		nf.setMinimumFractionDigits(2);
	}

	/**
	 * Generate the header row
	 */
	public static String getHeader() {
		return ModuleLegacy.resources.get("perfmgr.perfinfo.headerMsg", new String[0]);
	}

	/** XML TAGS **************************************************************/

	public static final String NODEPERF_TAG = "PerfInfo";
	public static final String NAME_TAG = "name";
	public static final String COUNT_TAG = "count";
	public static final String TOTAL_TAG = "total";
	public static final String AVG_TAG = "avg";
	public static final String MIN_TAG = "min";
	public static final String MAX_TAG = "max";
	public static final String FIRST_TAG = "first";
	public static final String LAST_TAG = "last";
	public static final String VARIANCE_TAG = "variance";
	public static final String TYPE_TAG = "type";
	public static final String ORDINAL_TAG = "ordinal";

	/**
	 * Used to identify a perf metric as one taken of a test case.
	 */
	@NonNls
	public static final String TYPE_TEST = "test";
	
	/**
	 * Used to identify a perf metric as one taken of a non-test execution node.
	 */
	@NonNls
	public static final String TYPE_NODE = "node";
	
	/**
	 * Special type identifier for tallying total perf information...
	 */
	@NonNls
	public static final String TYPE_SUITE = "suite";

	/**
	 * Create new performance info of the node type.
	 */
	public PerfInfo() {
		this.type = TYPE_NODE;
	}

	/**
	 * Create new performance info with the given type.
	 */
	public PerfInfo(String type) {
		this.type = type;
	}

	/**
	 * Create from a dom element
	 * @param eventEl
	 */
	public PerfInfo(Element eventEl) {
		key = XMLUtils.findChildGetItsText(eventEl, PerfInfo.NAME_TAG);
		// A missing count tag defaults to 1 rather than 0, so a restored entry counts as one
		// sample and getVariance/getStdDev treat it as such.
		count = (int) parseLong(eventEl, PerfInfo.COUNT_TAG, 1);
		total = parseLong(eventEl, PerfInfo.TOTAL_TAG, 0);
		// Unlike the field initializers, a missing min or max tag gives 0 rather than the
		// sentinel, so getMinTime/getMaxTime report 0 and a later sample or mergeIn compares
		// against 0.
		min = parseLong(eventEl, PerfInfo.MIN_TAG, 0);
		max = parseLong(eventEl, PerfInfo.MAX_TAG, 0);
		mean = parseDouble(eventEl, PerfInfo.AVG_TAG, 0);
		first = parseLong(eventEl, PerfInfo.FIRST_TAG, 0);
		last = parseLong(eventEl, PerfInfo.LAST_TAG, 0);
		// The variance tag holds the running sum S written by writeXMLElements, not S divided by n
		// or n-1; reading it back into S keeps getVariance consistent across a round trip.
		S = parseDouble(eventEl, PerfInfo.VARIANCE_TAG, 0);
		type = XMLUtils.findChildGetItsText(eventEl, PerfInfo.TYPE_TAG);
		ordinal = parseLong(eventEl, PerfInfo.ORDINAL_TAG, 0);
	}

	/**
	 * Clones current perf data.
	 * 
	 * @see java.lang.Object#clone()
	 */
	@Override
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "FindBugs gets confused by this method")
	public synchronized Object clone() {
		PerfInfo pni = new PerfInfo(this.type);
		// Re-entering this object's monitor is harmless because the method is already
		// synchronized; the copy is taken under the lock so sample() cannot change fields halfway
		// through.
		synchronized (this) {
			pni.key = this.key;
			pni.count = this.count;
			pni.total = this.total;
			pni.min = this.min;
			pni.max = this.max;
			pni.first = this.first;
			pni.last = this.last;
			pni.S = this.S;
			pni.mean = this.mean;
			pni.ordinal = this.ordinal;
		}
		return pni;
	}

	/**
	 * Merges data from the passed in perf info.
	 * @param pi
	 */
	public void mergeIn(PerfInfo pi) {
		this.count += pi.count;
		this.total += pi.total;
		this.min = Math.min(this.min, pi.min);
		this.max = Math.max(this.max, pi.max);
		// first and last merge by numeric min and max, not by sample order, so the result is the
		// smallest first value and largest last value of the two.
		this.first = Math.min(this.first, pi.first);
		this.last = Math.max(this.last, pi.last);
		// Summing S is only the combined squared deviation when both means are equal; it leaves
		// out the term for the gap between the two means.
		this.S += pi.S;
		// An ordinal of 0 means unset, so the first non-zero ordinal merged in is kept.
		this.ordinal = (this.ordinal == 0L ? pi.ordinal : this.ordinal);
		// The mean is rebuilt from total/count rather than blended. Example: totals 300 and 100
		// over counts 3 and 1 give 400/4 = 100.0. If both counts are 0 this is 0.0/0.0, which
		// gives NaN.
		this.mean = (this.total * 1.0d) / (this.count * 1.0d);
	}
	
	/**
	 * Convenience method for streaming xml.
	 * @param ps
	 */
	public void writeXML(PrintWriter ps) {
		XMLUtils.streamOpenTag(ps, NODEPERF_TAG);
		writeXMLElements(ps);
		XMLUtils.streamCloseTag(ps, NODEPERF_TAG);
	}

	private long parseLong(Element e, String tag, long defaultValue) {
		String s = XMLUtils.findChildGetItsText(e, tag);
		if (s == null)
			return defaultValue;
		long result;
		try {
			result = Long.parseLong(s);
		} catch (Throwable nfe) {
			LOG.debug("Error parsing long from tag: " + tag + " with value: " + s + " -- Using default value: " + defaultValue);
			result = defaultValue;
		}
		return result;
	}

	private double parseDouble(Element e, String tag, double defaultValue) {
		String s = XMLUtils.findChildGetItsText(e, tag);
		if (s == null)
			return defaultValue;
		double result;
		try {
			result = Double.parseDouble(s);
		} catch (Throwable nfe) {
			LOG.debug("Error parsing double from tag: " + tag + " with value: " + s + " -- Using default value: " + defaultValue);
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Write out all contents of this perf info to the given stream
	 * 
	 * @param ps
	 *            - pre-opened stream
	 */
	protected void writeXMLElements(PrintWriter ps) {
		XMLUtils.streamTagAndChild(ps, PerfInfo.NAME_TAG, key);
		XMLUtils.streamTagAndChild(ps, PerfInfo.COUNT_TAG, String.valueOf(count));
		XMLUtils.streamTagAndChild(ps, PerfInfo.TOTAL_TAG, String.valueOf(total));
		XMLUtils.streamTagAndChild(ps, PerfInfo.MIN_TAG, String.valueOf(min));
		XMLUtils.streamTagAndChild(ps, PerfInfo.MAX_TAG, String.valueOf(max));
		XMLUtils.streamTagAndChild(ps, PerfInfo.AVG_TAG, String.valueOf(mean));
		XMLUtils.streamTagAndChild(ps, PerfInfo.FIRST_TAG, String.valueOf(first));
		XMLUtils.streamTagAndChild(ps, PerfInfo.LAST_TAG, String.valueOf(last));
		XMLUtils.streamTagAndChild(ps, PerfInfo.VARIANCE_TAG, String.valueOf(S));
		XMLUtils.streamTagAndChild(ps, PerfInfo.TYPE_TAG, type);
		XMLUtils.streamTagAndChild(ps, PerfInfo.ORDINAL_TAG, String.valueOf(ordinal));
	}

	/**
	 * Returns the key used for this node in the perf data tree.
	 */
	public String getName() {
		return key;
	}

	/**
	 * Returns the sample for this node in the perf data tree.
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Returns the total time for this node in the perf data tree.
	 */
	public long getTotal() {
		return total;
	}

	/**
	 * Returns the average time for this node in the perf data tree.
	 */
	public double getAverage() {
		return mean;
	}

	/**
	 * Gets the order in which this was added to the perf info old
	 */
	public long getOrdinal() {
		return ordinal;
	}

	/**
	 * Sets the ordinal for this Perf info
	 * @param ordinal
	 */
	public void setOrdinal(long ordinal) {
		this.ordinal = ordinal;
	}

	/**
	 * Returns the type for this perf info.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Returns the minimum time recorded from a sample for this node in the perf
	 * data tree.
	 */
	public long getMinTime() {
		// Long.MAX_VALUE is the unsampled sentinel from DEFAULT_MIN_VAL; callers see 0 instead of
		// the sentinel.
		if (this.min == Long.MAX_VALUE)
			return 0L;
		return this.min;
	}

	/**
	 * Returns the maximum time recorded from a sample for this node in the perf
	 * data tree.
	 */
	public long getMaxTime() {
		// Long.MIN_VALUE is the unsampled sentinel from DEFAULT_MAX_VAL; callers see 0 instead.
		if (this.max == Long.MIN_VALUE)
			return 0L;
		return this.max;
	}

	/**
	 * Sets the key used for this node in the perf data tree.
	 * 
	 * @param key
	 *            - the new name to use
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Sets the count (number of samples) for this perf metric.
	 * 
	 * @param count
	 *            - the new count to use
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Sets the total time (sum of all samples) for this perf metric.
	 * 
	 * @param tm
	 *            - the new time sample to use
	 */
	public void setTotalTime(long tm) {
		total = tm;
	}

	/**
	 * Sets the minimum time (smallest sample) for this perf metric.
	 * 
	 * @param min
	 *            - the new min sample to use
	 */
	public void setMinTime(long min) {
		this.min = min;
	}

	/**
	 * Sets the maximum time (largest sample) for this perf metric.
	 * 
	 * @param max
	 *            - the new max sample time to use
	 */
	public void setMaxTime(long max) {
		this.max = max;
	}

	/**
	 * Sets the type (node or test) for this perf metric.
	 * 
	 * @param type
	 *            - the perf info type to use
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Computes the variance, assuming this is just a sample, i.e. dividing by n-1
	 */
	public double getVariance() {
		return getVariance(false);
	}

	/**
	 * Computes the variance, optionally dividing by n or n-1
	 */
	public double getVariance(boolean population) {
		// With zero or one sample the n-1 divisor would be 0 or the spread undefined, so 0 is
		// returned.
		if (count <= 1)
			return 0;
		int c = (population ? count : count - 1);
		return S / c;
	}

	/**
	 * Std dev, assuming this was just a sample
	 */
	public double getStdDev() {
		if (count == 0 || S == 0 ) 
			return 0;
		return getStdDev(false);
	}

	/**
	 * Std dev, optionally assuming this is a smaple.
	 */
	public double getStdDev(boolean population) {
		if (count == 0 || S == 0 )
			return 0;
		return Math.sqrt(getVariance(population));
	}

	/**
	 * Take a sample and update our data
	 * @param t sample
	 */
	synchronized public void sample(long t) {
		// Only the very first sample sets first; last is overwritten every time.
		if (count == 0) 
			first = t;

		last = t;
		
		// all the aggregates
		count++;
		// Comparing against the sentinels means the first sample always sets both min and max.
		if (t < min)
			min = t;
		if (t > max)
			max = t;
		total += t;
	
		// for computing the mean
		double delta = t - mean;
		// Welford's update. Example: samples 2 then 4: after 2, mean=2 and S=0; after 4, delta=2,
		// mean=3, S=0+2*(4-3)=2, so the sample variance is 2/1=2.
		mean += (delta / count);
		
		// for computing the variance
		S += delta * (t - mean);
	}

	/**
	 * For a test with no samples, total is taken to hold a start timestamp, and ts minus it
	 * becomes the single elapsed sample. Example: total=1000, ts=1250 gives count=1,
	 * total=min=max=250, and mean becomes 250. A null type throws NullPointerException.
	 */
	public void endTest(long ts) {
		if (type.equals(TYPE_TEST) && count == 0) {
			count = 1;
			total = ts - total;
			min = max = total;
			mean = total;
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// The cell markup comes from the resource bundle; the output is key, count and average in
		// that order, with the average shown to at least two decimals.
		sb.append(ModuleLegacy.resources.get("perfmgr.perfinfo.cellstart", new String[0]));
		sb.append(key);
		sb.append(ModuleLegacy.resources.get("perfmgr.perfinfo.cellendstart", new String[0]));
		sb.append(count);
		sb.append(ModuleLegacy.resources.get("perfmgr.perfinfo.cellendstart", new String[0]));
		double d = getAverage();
		sb.append(nf.format(d));
		sb.append(ModuleLegacy.resources.get("perfmgr.perfinfo.cellend", new String[0]));
		return sb.toString();
	}
}
