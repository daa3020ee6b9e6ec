package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.perfmgr.AlertEmail;
import com.obvelor.util.NumberUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-metric display and collection state, with cached auto-scale factors. Most methods lock on
 * this instance; the interrupted-flag methods lock on the flag map instead.
 */
public class MetricStatusInfo implements Serializable{

    public static final int    GRAPH_RANGE_FROM = 0;
    public static final int    GRAPH_RANGE_TO = 100;
    private static final int    SCALE_BOTTOM = 1;
    private static final int    SCALE_TOP = 100;
    /**
     * With bottom 1 and top 100, SCALED_MIN is 0.1 and SCALED_MAX is 99.9, so scaled values stay
     * strictly inside the graph range.
     */
    private static final double SCALED_MIN = ((double)SCALE_BOTTOM)/10d;
    private static final double SCALED_MAX = ((double)SCALE_TOP)-SCALED_MIN;

    private MetricCollector 	mc;
    private boolean 			collecting = false;
    private boolean 			graphing = false;
    private boolean 			inSummary = false;
    /**
     * Starts as 0 so toString and formatting have a value before the first sample arrives.
     */
    private Object 				lastValue = new Integer(0);
    private Object 				metricHandle;
    /**
     * -1 never equals a real interval count, so the first calcAutoScale with intervals always
     * recomputes.
     */
    private int 				numIntervals = -1;
    private String 				name;
    private double 				lastCurrentScale = 0;
    private double 				lastlastCurrentScale = 0; //for detecting change
    private double 				lastIntervalScale = 0;
    private MetricData 			md;
    private transient Thread 	runningThread = null;

    private static final long serialVersionUID = 6189704356424795040L;

    /**
     * Both maps are keyed by thread id, so one instance can track several collecting threads at
     * once.
     */
    private Map<Long, Boolean>  interrupted = new HashMap<Long, Boolean>();
    private Map<Long, Long>     lastCollectTime = new HashMap<Long, Long>();


    public MetricStatusInfo(MetricCollector mc, Object metricHandle, MetricData md) {
        this.mc = mc;
        this.metricHandle = metricHandle;
        this.md = md;
        collecting = true;
        // Only numeric collectors start graphed and in the summary; all collectors start
        // collecting.
        if(mc.isValueNumber()) {
            inSummary = true;
            graphing = true;
        } else {
            inSummary = false;
            graphing = false;
        }
        this.setName(mc.getShortName());
    }

    /**
     * Copy constructor.
     */
    public MetricStatusInfo(MetricStatusInfo m) {
        // Locks the source so the copied flags and scales form one consistent snapshot.
        synchronized(m){
            this.collecting = m.collecting;
            this.graphing = m.graphing;
            this.inSummary = m.inSummary;
            this.lastCurrentScale =  m.lastCurrentScale;
            this.lastIntervalScale =  m.lastIntervalScale;
            this.lastValue = m.lastValue;
            // MetricData is rebuilt through its own constructor; the collector and handle are
            // shared by reference.
            this.md = new MetricData(m.md);
            this.mc = m.mc; // shared between all of them
            this.metricHandle = m.metricHandle;
            this.name = m.name;
            this.numIntervals = m.numIntervals;
            this.runningThread = m.runningThread;
            this.mc = m.getMetricCollector();
            synchronized(m.interrupted) {
                this.interrupted.putAll(m.interrupted);
            }
            this.lastCollectTime.putAll(m.lastCollectTime);
         }   
    }
    
    public synchronized void setName(String name) {
        this.name = name;
    }
    public synchronized String getName() {
        return name;
    }
    /**
    *  needs to be both graphing and collecting to chart
    **/
    public synchronized boolean shouldChart() {
        return (isCollecting() && isGraphing());
    }
    
    public synchronized boolean isCollecting() {
        return collecting;
    }

    /**
     * Turning collection off also clears graphing and summary; turning it on leaves them
     * unchanged.
     */
    public synchronized void setCollecting(boolean collecting) {
        this.collecting = collecting;
        //if not collecting, implied to be not graphing
        if(!collecting) {
            setGraphing(false);
            setInSummary(false);
        }
    }

    public synchronized boolean isGraphing() {
        return graphing;
    }

    /**
     * Graphing forces collecting on, so shouldChart follows graphing after this call.
     */
    public synchronized void setGraphing(boolean graphing) {
        this.graphing = graphing;
        //if this is graphed it implies it is being collected
        if(graphing) {        	
            collecting = true;
        }
    }
    
    public synchronized boolean isInSummary() {
        return inSummary;
    }

    public synchronized void setInSummary(boolean inSummary) {
        this.inSummary = inSummary;
        //if this is in the summary it implies it is being collected
        if(inSummary) {
            collecting = true;
        }
    }

    public synchronized Object getLastValue() {
        return lastValue;
    }
    
    public synchronized void setLastValue(Object v) {
        lastValue = v;
        
        // Non-numeric values are stored but never passed to the alert check.
        if(!(v instanceof Number)) {
            return;
        }
        
        double c = NumberUtils.toDouble(v);
        
        AlertEmail ae = mc.getAlertEmail();
        
        if(ae != null) ae.alertCheck(mc, c);
    }

    public synchronized MetricCollector getMetricCollector() {
        return mc;
    }
    public synchronized Object getMetricHandle() {
        return metricHandle;
    }
    public synchronized Thread getRunningThread() {
        return runningThread;
    }
    
    public synchronized void setRunningThread(Thread t) {
        // A newly assigned thread starts with its interrupted flag cleared; a null thread only
        // clears the field.
        if(t != null) {
            setInterrupted(t, false);
        }
        runningThread = t;
    }

    public synchronized void setLastCollectionTime(Thread t, long lcs) {
        if(t != null) {
            lastCollectTime.put(t.getId(), lcs);
        }
    }

    public synchronized void clearLastCollectStart(Thread t) {
        if(t != null) {
            lastCollectTime.remove(t.getId());
        }
    }
    
    /**
     * Returns 0 when the thread is null or has no recorded start time.
     */
    public synchronized long getLastCollectStart(Thread runningThread) {
        if(runningThread != null && lastCollectTime.containsKey(runningThread.getId())) {
            return lastCollectTime.get(runningThread.getId());
        } else {
            return 0;
        }
    }

    /**
     * Scales the input value to the range between
     * GRAPH_RANGE_FROM and GRAPH_RANGE_TO.
     * @param number the input number
     * @return max(SCALED_MIN, min(SCALED_MAX, number * scale))
     */
    public synchronized Number scale(Number number,boolean intervals) {
        if(number == null) return null;
        return scale(number.doubleValue(), intervals);
    }

    /**
     * Scales the input value to the range between
     * GRAPH_RANGE_FROM and GRAPH_RANGE_TO.
     * @param number the input number
     * @return max(SCALED_MIN, min(SCALED_MAX, number * scale))
     */
    public synchronized Number scale(double number,boolean intervals) {
        //always calc auto scale if the tab is set to auto scale
        double sc = mc.getScale();
        // A collector scale of 0.0 means auto scale, so the factor is recomputed from the data.
        if(sc == 0.0) {
            sc = calcAutoScale(intervals,new Double(number));
        }
        // Example: 2500 with auto scale 0.01 gives 25; 0 clamps to 0.1; 5000 with scale 1 clamps
        // to 99.9.
        double d = number * sc;
        if (d < SCALED_MIN ) {
            d = SCALED_MIN;
        }
        if (d > SCALED_MAX ) {
            d = SCALED_MAX;
        }
        return new Double(d);
    }

    /**
     * Scales the input value to the range between
     * GRAPH_RANGE_FROM and GRAPH_RANGE_TO.
     * @param number the input number
     * @return max(SCALED_MIN, min(SCALED_MAX, number * scale))
     */
    public synchronized Number autoScale(Number number,boolean intervals) {
        if(number == null) return null;
        return autoScale(number.doubleValue(),intervals);
    }

    /**
     * Auto scales the input value to the range between
     * GRAPH_RANGE_FROM and GRAPH_RANGE_TO.
     * @param number the input number
     * @return autocalcs the scale then max(SCALED_MIN, min(SCALED_MAX, number * scale))
     */
    public synchronized Number autoScale(double number,boolean intervals) {
        // Always auto scales and ignores the collector's fixed scale.
        double d = number * calcAutoScale(intervals,new Double(number));
        if (d < SCALED_MIN ) {
            d = SCALED_MIN;
        }
        if (d > SCALED_MAX ) {
            d = SCALED_MAX;
        }
        return new Double(d);
    }

    /**
    *  calc new auto-scale value
    */
    public synchronized double calcAutoScale(boolean intervals, Double sample) {
        int intCount = md.getIntervalCount();
        //have we recalced since the intervals were updated?
        if(numIntervals == intCount
            && intervals
            && lastIntervalScale != 0) {
            return lastIntervalScale;
        }
        
        // A null sample with no intervals gives 1 and leaves the cached scales untouched.
        if(intCount == 0 && sample == null) {
            return 1;
        }

        double calcOn;
       	if(intCount == 0) {
       		// With no intervals yet, the scale is taken from the sample alone.
       		calcOn=sample;
       	} else {
           	double[] range = new double[] {0,0};
            if(mc != null) {
                if(intervals) {
                    // Value type 1 reads counter ranges; any other value type reads gauge ranges.
                    // range[1] is treated as the maximum.
                    if(mc.getValueType() == MetricCollector.VALUE_COUNTER) {
                        range = md.getValueRangeCounter(metricHandle);
                    } else {
                        range = md.getValueRangeGuage(metricHandle);                        
                    }
                } else {
                    if(mc.getValueType() == MetricCollector.VALUE_COUNTER) {
                        range = md.getValueRangeCounterRecent(metricHandle);
                    } else {
                        range = md.getValueRangeGuageRecent(metricHandle);                        
                    }
                }
            }
            calcOn = range[1];
       	}

        double scale = 1;
        // Scales are powers of ten. Example: a maximum of 2500 gives 0.01, so 2500 becomes 25. A
        // maximum of 0.05 gives 100, so 0.05 becomes 5. Values from 1 to 100, and values of 0 or
        // below, keep scale 1.
        if (calcOn > GRAPH_RANGE_TO) {
            // make it smaller
            while (calcOn * scale > GRAPH_RANGE_TO) {
                scale /= 10;
            }
        } else if (calcOn < GRAPH_RANGE_FROM + 1 && calcOn > 0) {
            // make it bigger
            while (calcOn * scale < GRAPH_RANGE_FROM + 1) {
                scale *= 10;
            }
        }

        // we've calculated for the new stuff
        numIntervals = md.getIntervalCount();
        // Non-interval results move the previous current scale into lastlastCurrentScale, so
        // callers can detect a change by comparing the two.
        if(intervals) {
            // set it for correct scale
            lastIntervalScale = scale;
        } else {
            //used to detect scale changes
            lastlastCurrentScale = lastCurrentScale;
            lastCurrentScale = scale;
        }
        return scale;
    }

    /*
        used for detection of scale changes, is set with
        current scale during autoscale check
    */
    public synchronized double getLastLastCurrentScale() {
        return lastlastCurrentScale;
    }
    /*
        used for detection of scale changes, is set with
        sets last value to be last current
    */
    public synchronized void resetLastLastCurrentScale() {
        // Marks the current scale as seen, so the change check stays false until the scale moves
        // again.
        lastlastCurrentScale = lastCurrentScale;
    }
    
    /**
    *  Makes sure that we want to set new scale next
    *  next check
    */
    public synchronized void clearCurrentScale() {
        lastCurrentScale = 0.0;
    }

    /**
     * Returns the current (non-interval) scale.
     * @return the current (non-interval) scale.
     */
    public synchronized double getLastCurrentScale() {
        // A zero current scale is filled lazily, either from an auto-scale pass or from the fixed
        // collector scale. The method returns 1 rather than 0.
        if(lastCurrentScale == 0 && mc != null) {
            if(mc.getScale() == 0) {
                calcAutoScale(false,null);
            } else {
                // use the static scale
                lastCurrentScale = mc.getScale();
            }
        }
        if(lastCurrentScale == 0) return 1;
        return lastCurrentScale;
    }

    /**
     * Returns the last scale for the interval.
     * @return lastIntervalScale;
     */
    public synchronized double getLastIntervalScale() {
        // Can still return 0 if the auto-scale pass returns early with 1 without storing it.
        if(lastIntervalScale == 0) {
            calcAutoScale(true,null);
        }
        return lastIntervalScale;
    }

    public synchronized String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(ModuleLegacy.resources.get("autogen.stats.MetricStatusInfo.str.0"));
        if(mc == null) {
            sb.append(ModuleLegacy.resources.get("autogen.stats.MetricStatusInfo.str.1"));
        } else {
            sb.append(mc.getShortName());
        }
        sb.append(ModuleLegacy.resources.get("autogen.stats.MetricStatusInfo.str.2"));
        sb.append(lastValue);
        return sb.toString();
    }

    /**
     * Equality uses the collectors' help strings; any exception, such as a null collector, gives
     * false.
     */
    public boolean equals(Object o) {
        if(!(o instanceof MetricStatusInfo)) return false;
        MetricStatusInfo msi = (MetricStatusInfo)o;
        try {
            return (msi.getMetricCollector().getMetricHelpString().equals(getMetricCollector().getMetricHelpString()));
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Hashes the collector, not the help string.
     */
    public synchronized int hashCode() {
        return (mc != null?mc.hashCode():0);
    }

    
    /**
     * Unlike the other methods, this locks on the flag map, not on the instance.
     */
    public void setInterrupted(Thread runningThread, boolean interrupted) {
        if(runningThread != null) {
            synchronized(this.interrupted) {
                this.interrupted.put(runningThread.getId(), interrupted);
            }
        }
    }

    public void clearInterrupted(Thread runningThread) {
        if(runningThread != null) {
            synchronized(this.interrupted) {
                this.interrupted.remove(runningThread.getId());
            }
        }
    }

    public boolean isInterrupted(Thread t) {
        if(t == null) return false;
        synchronized(interrupted) {
            return interrupted.containsKey(t.getId()) &&  interrupted.get(t.getId());
        }
    }
}
