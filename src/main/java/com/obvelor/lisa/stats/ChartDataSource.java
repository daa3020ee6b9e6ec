package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;

import java.rmi.RemoteException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.data.DomainOrder;
import org.jfree.data.general.AbstractSeriesDataset;
import org.jfree.data.xy.XYDataset;

/**
 * This class maps real collected metrics data to JFreechart compatible form
 *
 */
public class ChartDataSource extends AbstractSeriesDataset implements XYDataset, NoScaleDataSet
{
    /* An initialized log handler is defined here.*/
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.ChartDataSource");

    /* Default maximum number of visible ticks. */
    public static int MAX_VISIBLETICKS = 50;

    /*  cache providing the collected metric data */
    private MetricsInfoCache mic = null;

    /* The metrics shown as series in the chart. */
    private List metricsToDisplay = null;
    /* The number of data/tick elements on the x axis,
       updated by getItemCount().
    */
    private int visibleTicks = 0;

    public ChartDataSource (MetricsInfoCache mic, List metricsToDisplay)
    throws RemoteException
    {
        this.mic = mic;
        this.metricsToDisplay = metricsToDisplay;
    }

    /** Does nothing. */
    public void refresh () { /* do nothing */ }

    public DomainOrder getDomainOrder()
    { return null; }

    /* The maximum number of data points are on the x axis */
    public int getItemCount(int series)
    {
        try
        {
            // Also caches the tick count that getYValue() uses to turn an item index into rows
            // back from the newest entry.
            visibleTicks = mic.getMetricData().getIntervalSize();
            return visibleTicks;
        } catch (Exception ex)
        {
            cat.error(ModuleLegacy.resources.get("stats.chtds.badread"), ex);
            // On a read failure the chart shows no points instead of propagating the exception.
            return 0;
        }
    }

    /* We leave the series key equal to the series name */
    public Comparable getSeriesKey(int i)
    { return getSeriesName(i); }

    /* The number of lines on the graph shown to user */
    public int getSeriesCount()
    { return metricsToDisplay.size(); }

    /* This actually gets the name the user sees on the metrics graph */
    public String getSeriesName(int series)
    {
        try
        {
            MetricStatusInfo msi = (MetricStatusInfo)metricsToDisplay.get(series);
            // The series label shows the metric name followed by the current scale in brackets.
            return (msi.getName() + "(" + msi.getLastCurrentScale() + ")");
        } catch (Exception ex)
        {
            return ModuleLegacy.resources.get("stats.chtds.unkownMsg");
        }
    }


    public Number getX(int series, int item)
    { return new Integer(item); }

    public double getXValue(int series, int item)
    { return ((double)item); }

    /* Returns the scaled y value. */
    public Number getY(int series, int item)
    { return getYValue(series, item, true); }

    /* Returns the scaled y value, or 0.0 if there is none. */
    public double getYValue(int seriesIndex, int item)
    {
        Number n = getYValue(seriesIndex, item, true);
        if (n == null) return 0.0;
        return (n.doubleValue());
    }

    /*
        This method is called when accessing the Y values for the
        graphs of each series of data we are charting. That is, each line you
        see on the chart are to be thought of as an array of "y" or vertical values.

        The scale should be set to true if you wish to return a scaled
        value. Use "false" to just return the unscaled value data.
    */
    public Number getYValue(int seriesIndex, int item, boolean scale)
    {
        MetricData md = null;

        Object v = null;
        md = mic.getMetricData();

        try
        {
            MetricStatusInfo msi = (MetricStatusInfo)metricsToDisplay.get(seriesIndex);

            // Item 0 is the oldest visible row: with 50 ticks, item 49 reads 0 rows back (newest)
            // and item 0 reads 49 back. Depends on getItemCount() having run first.
            int rowsBack = visibleTicks - 1 - item;

            v = md.getValueFromBottom(msi.getMetricHandle(), rowsBack);

            // Without a collector the value type is unknown, so no point is drawn.
            if (msi.getMetricCollector() == null)
                return (null);

            int typ = (msi.getMetricCollector().getValueType());

            switch (typ)
            {
                case MetricCollector.VALUE_STRING:
                    return null;

                // Plots the change since the previous row, e.g. 120 after 100 gives 20.
                case MetricCollector.VALUE_COUNTER: // difference to the previous value
                    Object before = md.getValueFromBottom(msi.getMetricHandle(), rowsBack + 1);
                    // Oldest row has no predecessor, so the raw value is returned unscaled.
                    if (before == null)
                        return ((Number)v); // begin a.k.a. '0' case

                    double n = (((Number)v).doubleValue() - ((Number)before).doubleValue());

                    if (scale)
                        return (msi.scale(new Double(n), false));
                    else
                        return (new Double(n));
                case MetricCollector.VALUE_GAUGE: // value as is
                    Number n1;
                    if (scale)
                    {
                        n1 = msi.scale((Number)v, false);
                        return (n1);
                    }
                    else
                    {
                        n1 = (Number)v;
                        return (n1);
                    }

                default:
                    cat.info(ModuleLegacy.resources.get("stats.chtds.badcollectortype") + " " + typ);
            }


        } catch (Exception ex)
        {
            // Any failure (bad index, non-numeric value) becomes a missing point; callers of the
            // two-argument form get 0.0.
            if (cat.isDebugEnabled()) cat.debug("Exception in getYValue()", ex);
            return null;
        }

        return null;
    }


}// end ChartDataSource
