package com.obvelor.lisa.stats;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.report.model.Metric;
import com.obvelor.lisa.report.model.TriMetric;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Handle gathering of some information for TRI stats.
 */
public class TRIMetricCollector extends MetricCollector implements Serializable {
  /**
   * The decimal pattern can be overridden with the lisa.stats.decimalFormat system property and
   * defaults to ###,###.###.
   */
  public static final String DECIMAL_FORMAT_STRING = StrUtil.safeString(System.getProperty("lisa.stats.decimalFormat", "###,###.###"));
	private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.TRIMetricCollector");

    @NonNls public static final String copyrightNotice = "Copyright 2013 Example Vendor. All rights reserved";

    @NonNls public static final String METRIC_ATTR = "metric";

    /** list of all names externally available */
	public static final String[] allTypes =  new String[] {
		ModuleLegacy.resources.get("stats.trimc.instances"),
		ModuleLegacy.resources.get("stats.trimc.avg"),
		ModuleLegacy.resources.get("stats.trimc.max"),
		ModuleLegacy.resources.get("stats.trimc.min"),
		ModuleLegacy.resources.get("stats.trimc.last"),
		ModuleLegacy.resources.get("stats.trimc.stepsPerSecond"),
		ModuleLegacy.resources.get("stats.trimc.cyclesPerSecond"),
		ModuleLegacy.resources.get("stats.trimc.stepsLastSecond"),
	};
	
    // the metrics type
	public static final int INSTANCES 			 = 0;
	/**
	 * These constants are indexes into allTypes and must keep the same order as that array.
	 */
	public static final int AVGTIME 		     = 1;
	public static final int MAXTIME 		     = 2;
	public static final int MINTIME 		     = 3;
	public static final int LASTTIME 		     = 4;
	public static final int STEPS_PER_SECOND   = 5;
	public static final int CYCLES_PER_SECOND  = 6;
	public static final int STEPS_LAST_SECOND  = 7;
	
	int metric;

	private static final Color STEP_LAST_SEC_COLOR = new Color(0,255,0);
	private static final Color STEP_PER_SEC_COLOR = new Color(0,166,175);
	private static final Color CYCLES_PER_SEC_COLOR = new Color(175,144,4);
	private static final Color AVGTIME_COLOR = new Color(175,0,166);

	private static final long serialVersionUID = 4717434356993594600L;

	public TRIMetricCollector() {
	} 
	public TRIMetricCollector( int metric ) {
		init(metric);

	}
	private void init( int metric ) {
		this.metric = metric;
		if( metric == STEPS_PER_SECOND || metric == CYCLES_PER_SECOND || metric == STEPS_LAST_SECOND ) {
			DecimalFormat df = new DecimalFormat( DECIMAL_FORMAT_STRING );
			setPreferredFormatter(df);
		}
		// Every metric type sets value type 2, whatever formatter it uses.
		setValueType(MetricCollector.VALUE_GAUGE);
	}

    /**
     * Initialze prior to use.  This lets us have some pre-flight, one-time startup 
     * stuff done before we start collecting data.  For metrics that rely on remote
     * resources, this is a good place to connect them.
     * 
     * @return true if all's good and we should keep going, false otherwise
     */
	protected boolean subInitializeCollector() {
		return true;
	}
    
    /**
     * Scan the given XML to suck in a setup.  We create the object from this 
     * method, and call it just after we are constructed.  It is used to build
     * a setup from XML.  This is used to restore a saved file's metrics.  When
     * we are called, we can assume we were either constructed empty or with all
     * the default stuff.
     * 
     * @param e the section to read the stuff from that we need
     * @throw TestDefException if the metric we can read can't be built
     */
    public void initializeCollector( Element e ) throws TestDefException {
        // The metric index read back from XML is the one subWriteXML wrote. If the text cannot be
        // converted, it falls back to 0, which is INSTANCES.
        init(TestExec.convertStateInt(XMLUtils.findChildGetItsText(e, METRIC_ATTR), 0));
    }
	
	/** {@inheritDoc} */
	public String getShortName() { 
		String s = ModuleLegacy.resources.get("stats.trimc.lisa") + " ";
		// A metric value outside 0 to 7 throws ArrayIndexOutOfBoundsException here.
		s += allTypes[metric];
		return s;
	}
	
	/** {@inheritDoc} */
	public Color getPreferredColor() { 
	    // A color set on the base collector takes priority over these per-metric defaults. MAXTIME
	    // and MINTIME have no default and return null.
	    Color pref = super.getPreferredColor();
	    if (pref!=null) return pref;
		switch (metric) {
		  case INSTANCES: pref = Color.magenta; break;
		  case LASTTIME : pref = Color.green; break;
		  case STEPS_LAST_SECOND : pref = STEP_LAST_SEC_COLOR; break;
		  case STEPS_PER_SECOND : pref = STEP_PER_SEC_COLOR; break;
		  case CYCLES_PER_SECOND : pref = CYCLES_PER_SEC_COLOR; break;
		  case AVGTIME : pref = AVGTIME_COLOR; break;
		  default : pref = null; break;
		}
		return pref;
	}
	
	/** {@inheritDoc} */
    public String getMetricHelpString() { 
    	// TODO need to translate
		String s = ModuleLegacy.resources.get("stats.trimc.help") + " ";
		switch (metric) {
		  case INSTANCES: s += ModuleLegacy.resources.get("stats.trimc.instanceshelp"); break;
		  case AVGTIME : s += ModuleLegacy.resources.get("stats.trimc.avghelp"); break;
		  case MAXTIME : s += ModuleLegacy.resources.get("stats.trimc.maxhelp"); break;
		  case MINTIME : s += ModuleLegacy.resources.get("stats.trimc.minhelp"); break;
		  case LASTTIME : s += ModuleLegacy.resources.get("stats.trimc.lasthelp"); break;
		  case STEPS_PER_SECOND: s += ModuleLegacy.resources.get("stats.trimc.stepsPerSecond.help"); break;
		  case CYCLES_PER_SECOND: s += ModuleLegacy.resources.get("stats.trimc.cyclesPerSecond.help"); break;
		  case STEPS_LAST_SECOND: s += "Non-quiet steps executed in the previous second"; break;
		  default : 
			s += ModuleLegacy.resources.get("stats.trimc.na");
			if (cat.isDebugEnabled()) cat.debug("Unknown metric: "+metric+" so have to ignore.");
			break;
		}
		return s;
    }
    
    /** {@inheritDoc} */
    public boolean defaultOnGraph() { 
        return true;
    }
    
    /** {@inheritDoc} */
    public boolean defaultOnSummary() { 
    	// Only the last time and the instance count start out on the summary chart.
    	if( metric == LASTTIME || metric == INSTANCES) return true;
    	else return false;
    }
    
    /** {@inheritDoc} */
	protected Object fetchMetricValue() { 
    	Object o = null;
    	// After stopCollecting clears the coordinator, this returns null instead of a value.
    	if (getCoordinator()==null) return null;
    	try {
    		TestRunInfo tri = getCoordinator().getTestStats();
            if (tri==null) return null;
    		// Count and time metrics come back as Long values, and rate metrics as Double values.
    		switch (metric) {
			  case INSTANCES 			: o = new Long(tri.getInstances());		break;
			  case AVGTIME 			: o = new Long(tri.getAvgTime());		break;
			  case MAXTIME 			: o = new Long(tri.getMaxTime());		break;
			  case MINTIME 			: o = new Long(tri.getMinTime());		break;
			  case LASTTIME 			: o = new Long(tri.getLastTime());		break;
			  case STEPS_PER_SECOND  : o = new Double(tri.getStepsPerSecond());	break;
			  case CYCLES_PER_SECOND : o = new Double(tri.getCyclesPerSecond()); break;
			  case STEPS_LAST_SECOND	: o = new Double(tri.getStepsLastSecond());  break;
	  	  	  default : 
	            	if (cat.isDebugEnabled()) cat.debug("Unknown metric: "+metric+" so have to ignore.");
	            	o = null;
	            	break;
    		}
	        return o;
    	}
    	catch (Exception ex) {
    	    // A failed fetch is logged at info level and gives null for this sample instead of an
    	    // error.
    	    cat.info(ModuleLegacy.resources.get("stats.trimc.exget"), ex);
    	    return null;
    	}
    }
	
    /** {@inheritDoc} */
	protected void stopCollecting() {
		setCoordinator(null);
	}
	
	/** {@inheritDoc} */
	public String toString() {
		return getMetricHelpString();
	}
	
	public Metric createReportMetric(int sampleRate, int intervalSize) {
		return new TriMetric( this, sampleRate, intervalSize, metric  );
	}
	
    public void subWriteXML(PrintWriter ps) {
    	XMLUtils.streamTagAndChild(ps, METRIC_ATTR, String.valueOf(metric));
    }
    
}
