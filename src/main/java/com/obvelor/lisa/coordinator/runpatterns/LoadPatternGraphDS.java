/*
 * Adapts a list of LoadChange objects to a one-series JFreeChart interval dataset, with x as each
 * change's running time and y as its running instance count. setLoadPattern stores the list, turns
 * an empty list into null, refreshes running totals and fires a change so the chart rereads every
 * item.
 */
package com.obvelor.lisa.coordinator.runpatterns;

import java.util.LinkedList;

import org.jfree.data.xy.AbstractIntervalXYDataset;

class LoadPatternGraphDS
        extends AbstractIntervalXYDataset {
    private LinkedList loadPattern;

    /**
     * Shared zero returned for x and y when there is no list or the index is past its end.
     */
    private static Number ZERO = new Integer(0);

    public int getSeriesCount() {
        return 1;
    }

    public Comparable getSeriesKey(int series) {
        return "VUsers"; //$NON-NLS-0$
    }

    /**
     * @see org.jfree.data.xy.XYDataset#getItemCount(int)
     */
    public int getItemCount(int series) {
        if (loadPattern == null) {
            return 0;
        }
        return loadPattern.size();
    }

    /**
     * @see org.jfree.data.xy.XYDataset#getX(int, int)
     */
    public Number getX(int series, int index) {
        if ((loadPattern == null) || (index >= loadPattern.size())) {
            return ZERO;
        }
        LoadChange lc = (LoadChange) loadPattern.get(index);
        return new Integer(lc.getTimeRunning());
    }

    /**
     * @see org.jfree.data.xy.XYDataset#getY(int, int)
     */
    public Number getY(int series, int index) {
        if ((loadPattern == null) || (index >= loadPattern.size())) {
            return ZERO;
        }
        LoadChange lc = (LoadChange) loadPattern.get(index);
        return new Integer(lc.getInstancesRunning());
    }

    public void setLoadPattern(LinkedList lp) {
        loadPattern = lp;
        // Mapping empty to null lets getItemCount report 0 through its null branch.
        if ((loadPattern != null) && (loadPattern.size() == 0)) {
            loadPattern = null;
        }
        // Done before fireDatasetChanged so whatever this refresh updates is in place when the
        // chart rereads the items.
        LoadPlanTableModel.refreshRunningTotals(loadPattern);
        fireDatasetChanged();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.jfree.data.xy.IntervalXYDataset#getStartX(int, int)
     */
    public Number getStartX(int series, int index) {
        if (index == 0) {
            return ZERO;
        }
        LoadChange lc = (LoadChange) loadPattern.get(index);
        // Each step spans from the end of the previous change to this one: timeRunning 90 with
        // timeChange 30 covers 60 to 90; index 0 always starts at zero.
        return new Integer(lc.getTimeRunning() - lc.getTimeChange());
    }

    /*
     * (non-Javadoc)
     *
     * @see org.jfree.data.xy.IntervalXYDataset#getEndX(int, int)
     */
    public Number getEndX(int series, int index) {
        LoadChange lc = (LoadChange) loadPattern.get(index);
        return new Integer(lc.getTimeRunning());
    }

    /*
     * (non-Javadoc)
     *
     * @see org.jfree.data.xy.IntervalXYDataset#getStartY(int, int)
     */
    public Number getStartY(int series, int index) {
        LoadChange lc = (LoadChange) loadPattern.get(index);
        return new Integer(lc.getInstancesRunning());
    }

    /*
     * (non-Javadoc)
     *
     * @see org.jfree.data.xy.IntervalXYDataset#getEndY(int, int)
     */
    public Number getEndY(int series, int index) {
        // End y equals start y, so every interval is a flat step at that change's instance count.
        return getStartY(series, index);
    }
}
