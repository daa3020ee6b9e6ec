package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.report.model.MetricInterval;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Metric data table.  This is a table that contains a column of the
 * values collected for each metric.  Since some metrics have different
 * frequencies of collection, this table may not be fully filled
 * (lists are different sizes).  The maxSize variable keeps
 * track of the number of rows that are complete.
 * 
 */
public class MetricData implements Serializable
{
	private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.MetricData");
	
	private static final int INIT_ROWS = 1024;
	
	public static final String separator = Environment.lisaProps.getProperty("stats.csv.separator", ",");
	
	// represents the colums
	private List table;
	
	// represents the names of the columns
	private List intervalNames;
	
	// a lesser representation of the data
	//   this is made up of lists of Intervals (one for each column in the table)
	private List intervals;
	
	// the sample size
	private int intervalSize = TestExec.convertStateInt(Environment.lisaProps.getProperty("stats.metrics.defInterval"), 10);
	
	// holds the size of the table (irregularly filled tables will have a different size for each list,
	// we keep track of the full length here).
	private int maxSize;
	
	/*
	 * 
	 * Used to allow external parties to not reprocess the views of this metric table
	 * correctly determines the final two rows that need to be processed.
	 * 
	 */
	private boolean isCollectionComplete = false;
	
	public static final String INTERVALS_TAG = "Intervals";
	
	public static final String ANINTERVAL_TAG = "Interval";
	
	public static final String INTERVALSCOUNT_TAG = "intervals";
	
	public static final String INTERVALSMETRICS_TAG = "metrics";
	
	public static final String AMETRIC_TAG = "Metric";
	
	/**
	 * Explains the spread interval type.
	 * @see com.obvelor.lisa.stats.Interval#writeXML(PrintWriter)
	 */
	public static final String INTERVAL_TYPE = ModuleLegacy.resources.get("autogen.stats.MetricData.str.0", new String[0]);
	
	private static final long serialVersionUID = -4822031940874617692L;
	
	public static final String METRICS_TAG = "Metrics";
	private static final String RUN_TAG = "runName";
	private static final String ROWS_TAG = "rows";
	private static final String COLS_TAG = "cols";
	
	private static final String COLUMN_TAG = "Column";
	private static final String ROW_TAG = "Row";
	private static final String CELL_TAG = "Cell";
	
	/**
	 * XML Deserialization constructor.
	 * 
	 * @param parentEl containing element
	 */
	public MetricData(Element parentEl)
	{
		// Only the metric names and interval rows are rebuilt; the raw table gets an Integer
		// placeholder per metric instead of a column list, so a restored instance can report
		// intervals and names but addValue, getColumn and getValueAt would fail on it with a
		// ClassCastException.
		Element mdEl = XMLUtils.findChildElement(parentEl, INTERVALS_TAG);
		List allMetrics = XMLUtils.getChildNodeList(mdEl, AMETRIC_TAG);
		// Column position equals the metric handle, so the order of Metric children fixes the
		// handles that later lookups in each Interval row use.
		table = new ArrayList(allMetrics.size());
		intervalNames = new ArrayList(allMetrics.size());
		Iterator it = allMetrics.iterator();
		for(int i = 0; it.hasNext(); i++)
		{
			Element metEl = (Element) it.next();
			table.add(new Integer(i));
			intervalNames.add(XMLUtils.getChildText(metEl));
		}
		intervals = new ArrayList();
		List allInts = XMLUtils.getChildNodeList(mdEl, ANINTERVAL_TAG);
		it = allInts.iterator();
		while(it.hasNext())
		{
			Element itEl = (Element) it.next();
			// Each Interval child becomes one row of the intervals list, with one Interval per
			// IntervalValues child in document order; rows may be shorter than the metric count.
			List tIntVals = new ArrayList(allMetrics.size());
			List intVals = XMLUtils.getChildNodeList(itEl, "IntervalValues");
			Iterator invValsIt = intVals.iterator();
			while(invValsIt.hasNext())
			{
				Element ivEl = (Element) invValsIt.next();
				Interval iv = new Interval(ivEl);
				tIntVals.add(iv);
			}
			intervals.add(tIntVals);
		}	
	}
	
	/**
	 * Default constructor.
	 */
	public MetricData()
	{
		table = new ArrayList(8);
		intervals = new ArrayList(8);
		intervalNames = new ArrayList(8);
		maxSize = 0;
	}
	
	/**
	 * Copy constructor.  Internal lists are reshallow-copied.
	 * 
	 * @param md MetricData view to copy
	 */
	public MetricData(MetricData md)
	{
		// Locks the source so its lists and maxSize are read as one consistent snapshot; the outer
		// lists are new but the column lists and Interval rows inside are shared with the source.
		synchronized(md)
		{
			this.intervalNames = new ArrayList(md.intervalNames.size());
			this.intervalNames.addAll(md.intervalNames);
			this.intervals = new ArrayList(md.intervals.size());
			this.intervals.addAll(md.intervals);
			this.intervalSize = md.intervalSize;
			this.isCollectionComplete = md.isCollectionComplete;
			this.table = new ArrayList(md.table.size());
			this.table.addAll(md.table);
			this.maxSize = md.maxSize;
		}
	}
	
	/**
	 * Processes all remaining data into intervals and marks the
	 * collection as complete.
	 */
	public synchronized void finishDataCollection()
	{
		// Forcing drains every remaining row, including a final partial interval, before the flag
		// tells readers the views are final.
		processIntervals(true);
		isCollectionComplete = true;
	}
	
	/**
	 * Is the view fully updated/correct?
	 * 
	 * @return true if the view is considered a good representation
	 */
	public synchronized boolean isCollectionComplete()
	{
		return isCollectionComplete;
	}
	
	/**
	 * Sets the size of the samples.
	 * 
	 * @param intervalSize samples size set
	 * @see #getIntervalSize()
	 */
	public synchronized void setIntervalSize(int intervalSize)
	{
		this.intervalSize = intervalSize;
		// Changing the size takes effect immediately; rows already folded into intervals keep the
		// size they were built with.
		processIntervals(false);
	}
	
	/**
	 * Gets the size of the samples.
	 * 
	 * @return samples size set
	 * @see #setIntervalSize(int)
	 */
	public synchronized int getIntervalSize()
	{
		return intervalSize;
	}
	
	/**
	 * Get the list of sparser timed intervals.
	 * 
	 * @return interval list
	 */
	public List getIntervalList()
	{
		return intervals;
	}
	
	public List getIntervalNameList()
	{
		return intervalNames;
	}
	
	/**
	 * What events cause the intervals to be processed (when the
	 * number of rows in the full data set is twice larger 
	 * than the interval size).
	 * 
	 * @param csize current full size
	 * @param intervalSize view interval size
	 * @return true if called for
	 */
	private static boolean isTimeToProcessIntervals(int csize, int intervalSize)
	{
		// Example: with intervalSize 10 processing starts once a column holds 21 rows, so at least
		// one full interval is always left behind.
		return (csize > intervalSize * 2);
	}
	
	/**
	 * Folds the oldest intervalSize rows of every column into one new interval row, removes them
	 * from the table, and repeats while enough data remains or while forced; returns false only
	 * when nothing was processed.
	 */
	private synchronized boolean processIntervals(boolean forceFinal)
	{
		if(!forceFinal)
		{
			// we only have to care about forcing if we are NOT forcing
			// if we are winding up the viewed data, we don't have to follow all the rules.
			
			// the first part of processing is deciding if
			// we really need to process this now
			boolean needsProcessing = false;
			// Any single column over the threshold triggers processing of all columns, so every
			// interval row covers the same row range.
			for(int i = 0; i < table.size(); i++)
			{
				List col = (List) table.get(i);
				if(isTimeToProcessIntervals(col.size(), intervalSize))
					needsProcessing = true;
			}
			if(!needsProcessing)
			{
				if(cat.isDebugEnabled())
					cat.debug("Asked to processIntervals(), but we aren't ready.");
				return false;
			}
		}

		// this will be the current row we are putting intervals into
		List row = new ArrayList();
		Interval in = null;
		int maxIntervalSize = 0;
		int rowIndex = intervals.size(); 
		for(int i = 0; i < table.size(); i++)
		{
			List column = (List) table.get(i); // the column that represents the data to 'interval'
			// A subList view, so clearing it below removes exactly these rows from the underlying
			// column.
			List intList = column.subList(0, Math.min(intervalSize, column.size())); // intervalSize rows
			// Columns can be shorter than maxSize, so the longest slice taken decides how far
			// maxSize moves back.
			maxIntervalSize = Math.max(maxIntervalSize, intList.size());
			in = createInterval((String)intervalNames.get(i), intList, rowIndex); // make the interval
			row.add(in);
			
			// remove the data into the interval, this allows us to have a fixed view
			// size AND we keep all the data for later processing (GUI or otherwise)
			intList.clear();
		}
		intervals.add(row); // starting a row
		
		// okay, now removing items from the data sample... notice we are
		// actively modifying the size and maxsize here...
		maxSize = (maxSize - maxIntervalSize);
		// Forced mode keeps recursing until maxSize reaches 0, emitting a last interval that may
		// be shorter than intervalSize.
		if(forceFinal && maxSize > 0) // they told us to, let's call recursivly and be sure
		{    
			if(cat.isDebugEnabled())
				cat.debug("forcing a recursive processIntervals()");
			processIntervals(true);
		}
		else if(isTimeToProcessIntervals(maxSize, intervalSize * 2))
		{   
			// when the list becomes twice as big as the interval, remove another piece
			if(cat.isDebugEnabled())
				cat.debug("Need a recursive call processIntervals()");
			processIntervals(false);
		}
		return true;
	}
	
	private synchronized Interval createInterval(String name, List values, int index)
	{
		// An empty slice still yields an Interval so each row keeps one entry per column and
		// handle indexes stay aligned.
		Interval in = new Interval(name, index);
		if(values == null || values.size() == 0)
		{
			cat.debug("We got a createInterval() on an empty list...");
			return in;    
		}
		
		// is this non-numeric data?
		Object check = values.get(0);
		// Only the first value decides the type; later non-numeric values in a numeric column are
		// counted as 0.
		if(!(check instanceof Number))
		{
			in.setNumeric(false);
			return in;
		}
		else
			in.setNumeric(true);
		for(int i = 0; i < values.size(); i++)
		{
			in.addSample(getObjectToDouble(values.get(i)));
		}
		return in;
	}
	
	private double getObjectToDouble(Object o)
	{
		// Non-numbers become 0 rather than failing, which also affects the range calculations
		// below.
		if(!(o instanceof Number))
			return 0;
		Number n = (Number) o;
		return n.doubleValue();
	}
	
	/**
	 * Total number of rows
	 * 
	 * @return number of rows
	 */
	public synchronized int getIntervalCount()
	{
		return intervals == null ? 0 : intervals.size();
	}
	
	/**
	 * Get the Interval for some metric at some row.
	 * 
	 * @param metric desired metric
	 * @param row interval row number
	 * @return interval value or null on error
	 */
	public synchronized Interval getInterval(Object metric, int row)
	{
		// Rows past the end yield null rather than an exception so writers can skip metrics with
		// no data yet.
		if(row >= intervals.size())
		{
			cat.debug("getSampleRate() asked for row we don't yet have");
			return null;
		}
		List rowList = (List) intervals.get(row);
		
		// get the metric's value based on it's table column int
		int colIndex = ((Integer)metric).intValue();
		if(rowList.size() <= colIndex)
			return null; // we don't have data for this interval
		return (Interval) rowList.get(colIndex);
	}
	
	/**
	 * Can be used by external parties to find the range of values in the gauge.
	 * 
	 * @param metric metric handle
	 * @return double range array.  elem 0=min, elem 1=max
	 */
	public double[] getValueRangeGuage(Object metric)
	{
		// With no interval rows the result stays {+Infinity, -Infinity}, so callers must check min
		// <= max.
		double max = Double.NEGATIVE_INFINITY;
		double min = Double.POSITIVE_INFINITY;
		for(int row = 0; row < intervals.size(); row++)
		{
			List rowList = (List) intervals.get(row);
			
			// get the metric's value based on it's table column int
			int colIndex = ((Integer)metric).intValue();
			// Stops at the first short row, so later rows are ignored even if they carry the
			// metric again.
			if(rowList.size() <= colIndex)
				break; // we don't have data for this interval
			Interval in = (Interval) rowList.get(colIndex);
			max = Math.max(max, in.getAvg());
			min = Math.min(min, in.getAvg());
		}
		return new double[]{min, max};
	}
	
	/**
	 * Can be used by external parties to find the range of the gauge's (the set of recent) values.
	 * 
	 * @param metric metric handle
	 * @return min/max double range array.  elem 0=min, elem 1=max
	 */
	public double[] getValueRangeGuageRecent(Object metric)
	{
		double max = Double.NEGATIVE_INFINITY;
		double min = Double.POSITIVE_INFINITY;
		
		List values = getColumn(metric);
		for(int row = 0; row < values.size(); row++)
		{
			double d = getObjectToDouble(values.get(row));
			max = Math.max(max, d);
			min = Math.min(min, d);
		}
		
		return new double[]{min, max};
	}
	
	/**
	 * Get the range of the counter's dataset.  This will be the minimum
	 * and max value of the difference between the first column (0) and
	 * last column of all current intervals.
	 * 
	 * @param metric metric handle
	 * @return min/max double range array.  elem 0=min, elem 1=max
	 */
	public double[] getValueRangeCounter(Object metric)
	{
		double max = Double.NEGATIVE_INFINITY;
		double min = Double.POSITIVE_INFINITY;
		
		for(int row = 0; row < intervals.size(); row++)
		{
			List rowList = (List) intervals.get(row);
			int colIndex = ((Integer)metric).intValue();
			if(rowList.size() <= colIndex)
				break; // we don't have data for this interval
			Interval in = (Interval) rowList.get(colIndex);	
			// The range is of per-interval growth (last minus first), not of raw counter values.
			double d = in.getLast() - in.getFirst();
			max = Math.max(max, d);
			min = Math.min(min, d);
		}
		
		return new double[]{min, max};
	}
	
	/**
	 * Get the range of the counter's recent dataset.  This will be the minimum
	 * and max value found by doing an n+1 - n calculation across all recent counts.
	 * Thus if your counts where 1, 2, 3, 5, 6, your range would be
	 * diff 1 to 2 = 1  (2 - 1)
	 * diff 2 to 3 = 1,
	 * diff 3 to 5 = 2,
	 * diff 5 to 6 = 1. Thus, min = 1, max = 2 returned.
	 * 
	 * @param metric metric handle
	 * @return min/max double range array.  elem 0=min, elem 1=max
	 */
	public double[] getValueRangeCounterRecent(Object metric)
	{
		double max = Double.NEGATIVE_INFINITY;
		double min = Double.POSITIVE_INFINITY;
		
		List values = getColumn(metric);
		// Starts at 1 because each step needs the previous value; fewer than two values leave the
		// infinite defaults.
		for(int row = 1; row < values.size(); row++)
		{
			double curr = getObjectToDouble(values.get(row));
			double last = getObjectToDouble(values.get(row-1));
			double d = curr - last;
			max = Math.max(max, d);
			min = Math.min(min, d);
		}
		
		return new double[]{min, max};
	}
	
	/**
	 * Get a metric handle list (list of ints) of all the registered metric handles.
	 * 
	 * @return handle list
	 * @see #getCurrentValue(Object)
	 */
	public synchronized List getMetricHandleList()
	{
		ArrayList list = new ArrayList(table.size());
		for(int i = 0; i < table.size(); i++)
		{
			list.add(new Integer(i));
		}
		return list;
	}
	
	/**
	 * Add a new metric view.  There must be room in the table for it.
	 * 
	 * @param uniqName metric name
	 * @return handle
	 */
	public synchronized Object addMetric(String uniqName)
	{
		// The handle is the column index, so metrics must never be removed or reordered.
		Object metric = new Integer(table.size());
		table.add(new ArrayList(INIT_ROWS));
		intervalNames.add(uniqName);
		return metric;
	}
	
	/**
	 * Add a metric value to a particular column (metric handle).
	 * 
	 * @param metric handle of the metric to add the value to
	 * @param value value to add
	 */
	public synchronized void addValue(Object metric, Object value)
	{
		List column = getColumn(metric);
		// A column that is level with maxSize starts a new table row; a shorter column is padded
		// with this same value up to maxSize and does not grow the table.
		if(column.size() == maxSize)
		{
			column.add(value);
			maxSize++;
		}
		else
		{
			// Example: maxSize 5 and a column of 3 adds the value twice, filling rows 3 and 4, so
			// missed samples repeat the newest value.
			for(int i = column.size(); i < maxSize; i++)
				column.add(value);
		}
		if(isTimeToProcessIntervals(maxSize, intervalSize))
		{
			processIntervals(false);
		}
	}
	
	/**
	 * Return the most current set value.
	 * 
	 * @param metric metric handle
	 * @return current value
	 */
	public synchronized Object getCurrentValue(Object metric)
	{
		List column = getColumn(metric);
		if(column.size() == 0)
			return null;
		return column.get(column.size() - 1);
	}
	
	/**
	 * Get the value from the bottom of the set.  That is 
	 * how many rows back do you want to go from the bottom?
	 * rowsBack=0 will return the last/most current data item.
	 * 
	 * @param metric metric handle 
	 * @param rowsBack number from the bottom
	 * @return value or null on error
	 */
	public synchronized Object getValueFromBottom(Object metric, int rowsBack)
	{
		List column = getColumn(metric);
		// The index is measured from maxSize, not from this column's own length, so shorter
		// columns fall back to their last value.
		int index = maxSize - 1 - rowsBack;
		// some errors to avoid
		String s = null;
		if(column.size() == 0 || index < 0)
			return null;
		if(index >= column.size())
			return column.get(column.size() - 1);
		return column.get(index);
	}
	
	/**
	 * Total rows that are represented in this view
	 * 
	 * @return size
	 */
	public int size()
	{
		return maxSize;
	}
	
	/**
	 * Fill a list with values by metric handle starting from the bottom of the table.
	 * So given the column my handle represents, move to the bottom and working upward
	 * grab the values at each visible cell.
	 * 
	 * @param list list to fill with
	 * @param metric metric handle
	 * @param rows number of rows you want
	 */
	public synchronized void fillListWithValues(List list, Object metric, int rows)
	{      
		List column = getColumn(metric);
		list.clear();
		int startingOffset, endingOffset;
		// When fewer rows exist than requested the walk starts at rows-1, and positions past the
		// data are filled with 0 or the column's last value so the list always holds exactly rows
		// entries.
		if(maxSize > rows)
		{
			startingOffset = maxSize - 1;
			endingOffset = maxSize - rows;
		}
		else
		{
			startingOffset = rows - 1;
			endingOffset = 0;
		}
		
		for(int i = startingOffset; i >= endingOffset; i--)
		{
			// The check uses '>' so position maxSize itself still takes the column's last value
			// instead of 0.
			if(i > maxSize || column.size() == 0)
				list.add(new Integer(0));
			else if(i >= column.size())
				list.add(column.get(column.size() - 1));
			else
				list.add(column.get(i));
		}
	}
	
	/**
	 * Given a handle, give me back the list (the column) it represents
	 * 
	 * @param metric metric handle
	 * @return column of data
	 */
	private List getColumn(Object metric)
	{
		int c = ((Integer)metric).intValue();
		return (List) table.get(c);
	}
	
	private Object getValueAt(int row, int col)
	{
		List column = (List) table.get(col);
		// Cells beyond a short column repeat its last value; empty columns read as 0, matching
		// fillListWithValues.
		if(row > maxSize || column.size() == 0)
			return new Integer(0);
		if(row >= column.size())
			return column.get(column.size() - 1);
		return column.get(row);
	}
	
	public synchronized void saveMetrics(boolean asXML, PrintWriter ps, List msiList, String runName)
	{
		if(asXML)
			writeCurrentMetricsAsXML(ps, msiList, runName);
		else
			writeCurrentMetricsAsCSV(ps, msiList);
	}
	
	public synchronized void saveIntervals(boolean asXML, PrintWriter ps, List msiList, String runName)
	{
		if(asXML)
			writeIntervalsAsXML(ps, true, msiList, runName);
		else
			writeIntervalsAsCSV(ps, msiList, runName);
	}
	
	private synchronized void writeCurrentMetricsAsXML(PrintWriter ps, List msiList, String runName)
	{
		XMLUtils.streamXMLHeader(ps);
		
		// the opening tag needs a little specialness
		ps.print(ModuleLegacy.resources.get("autogen.stats.MetricData.str.14", new String[]{METRICS_TAG, RUN_TAG, XMLUtils.encodeString(runName), ROWS_TAG}));
		ps.print(maxSize);
		ps.print(ModuleLegacy.resources.get("autogen.stats.MetricData.str.15", new String[]{COLS_TAG}));
		ps.print(msiList.size());
		ps.println(ModuleLegacy.resources.get("autogen.stats.MetricData.str.16", new String[0]));
		
		for(Iterator i = msiList.iterator(); i.hasNext(); )
		{
			MetricStatusInfo msi = (MetricStatusInfo) i.next();
			XMLUtils.streamTagAndChild(ps, COLUMN_TAG, msi.getName());
		}
		// Columns are matched to msiList by position, so msiList must be ordered by metric handle.
		for(int row = 0; row < maxSize; row++)
		{
			XMLUtils.streamOpenTag(ps, ROW_TAG);
			for(int col = 0; col < msiList.size(); col++)
			{
				Object cell = getValueAt(row, col); // are we returning the right thing here!?
				if(cell == null)
					cell = "";
				XMLUtils.streamTagAndChild(ps, CELL_TAG, cell.toString());
			}
			XMLUtils.streamCloseTag(ps, ROW_TAG);
		}
		XMLUtils.streamCloseTag(ps, METRICS_TAG);
		ps.flush();
	}
	
	/**
	 * Write out an XML representation of the interlaced (Interval) data
	 * this has been converted to columns.
	 * 
	 * @param ps PrintWriter input
	 * @param msiList current metric info
	 */
	public synchronized void writeXML(PrintWriter ps, List msiList, String runName)
	{
		writeIntervalsAsXML(ps, false, msiList, runName);
	}
	
	public synchronized void writeIntervalsAsXML(PrintWriter ps, boolean writeHeader, List msiList,
			String runName)
	{
		if(writeHeader)
			XMLUtils.streamXMLHeader(ps);
		
		// deal with the start tag
		ps.print(ModuleLegacy.resources.get("autogen.stats.MetricData.str.14", new String[]{INTERVALS_TAG, RUN_TAG, XMLUtils.encodeString(runName), INTERVALSCOUNT_TAG}));
		ps.print(getIntervalCount());
		ps.print(ModuleLegacy.resources.get("autogen.stats.MetricData.str.15", new String[]{INTERVALSMETRICS_TAG}));
		ps.print(msiList.size());
		ps.println(ModuleLegacy.resources.get("autogen.stats.MetricData.str.16", new String[0]));
		
		// do the metric name list
		for(Iterator i = msiList.iterator(); i.hasNext(); )
		{
			MetricStatusInfo msi = (MetricStatusInfo) i.next();
			XMLUtils.streamTagAndChild(ps, AMETRIC_TAG, msi.getName());
		}
		
		// do the data
		for(int row = 0; row < getIntervalCount(); row++)
		{
			XMLUtils.streamOpenTag(ps, ANINTERVAL_TAG);
			for(Iterator i = msiList.iterator(); i.hasNext(); )
			{
				MetricStatusInfo msi = (MetricStatusInfo) i.next();
				Interval in = getInterval(msi.getMetricHandle(), row);
				if(in == null)
				{
					if(cat.isDebugEnabled())
						cat.debug("null Interval: " + msi.getName() + " for row: " + row);
					continue;
				}
				int valuetype = msi.getMetricCollector().getValueType();
				ps.println(ModuleLegacy.resources.get("autogen.stats.MetricData.str.17", new Object[]{INTERVAL_TYPE,
						valuetype, INTERVAL_TYPE}));
				in.writeXML(ps);
			}
			XMLUtils.streamCloseTag(ps, ANINTERVAL_TAG);
		}
		XMLUtils.streamCloseTag(ps, INTERVALS_TAG);
		ps.flush();
	}
	
	public synchronized List getReportMetricIntervals(Object metricHandle)
	{
		List list = new ArrayList();
		for(int row = 0; row < getIntervalCount(); row++)
		{
			Interval in = getInterval(metricHandle, row);
			if(in != null)
			{
				// The ordinal is the interval row index; rows lacking this metric are skipped,
				// leaving gaps in the ordinals.
				MetricInterval mi = new MetricInterval(in);
				mi.setOrdinal(new Integer(row));
				list.add(mi);
			}
		}
		return list;
	}
				
	private synchronized void writeCurrentMetricsAsCSV(PrintWriter ps, List msiList)
	{
		boolean first = true;
		for(Iterator i = msiList.iterator(); i.hasNext(); )
		{
			if(!first)
				ps.print(separator);
			MetricStatusInfo msi = (MetricStatusInfo) i.next();
			ps.print(StreamHelp.getEscapedToken(msi.getName(), null));
			first = false;
		}
		ps.println();
		for(int row = 0; row < maxSize; row++)
		{
			first = true;
			for(int col = 0; col < msiList.size(); col++)
			{
				if(!first)
					ps.print(separator);
				ps.print(StreamHelp.getEscapedToken(getValueAt(row, col).toString(), null));
				first = false;
			}
			ps.println();
		}
		ps.flush();  
	}
	
	public synchronized void writeIntervalsAsCSV(PrintWriter ps, List msiList, String runName)
	{
		// describe what to expect with some naming conventions
		ps.print(ModuleLegacy.resources.get("autogen.stats.MetricData.str.18", new String[]{separator, separator, separator}));
		ps.print(ModuleLegacy.resources.get("autogen.stats.MetricData.str.19", new String[]{separator, separator, separator, separator}));
		ps.println(ModuleLegacy.resources.get("autogen.stats.MetricData.str.20", new String[]{separator}));
		
		for(int row = 0; row < getIntervalCount(); row++)
		{
			for(Iterator i = msiList.iterator(); i.hasNext(); )
			{
				MetricStatusInfo msi = (MetricStatusInfo) i.next();
				Interval in = getInterval(msi.getMetricHandle(), row);
				if(in == null)
				{
					if(cat.isDebugEnabled())
						cat.debug("null Interval: " + msi.getName() + " for row: " + row);
					continue;
				}
				
				ps.print(row);
				ps.print(separator);
				ps.print(StreamHelp.getEscapedToken(msi.getName(), null));
				ps.print(separator);
				ps.print(in.getAvg());
				ps.print(separator);
				ps.print(in.getCount());
				ps.print(separator);
				ps.print(in.getFirst());
				ps.print(separator);
				ps.print(in.getLast());
				ps.print(separator);
				ps.print(in.getMin());
				ps.print(separator);
				ps.print(in.getMax());
				ps.print(separator);
				ps.println(in.getSum());
			}
		}
		ps.flush();
	}
}
