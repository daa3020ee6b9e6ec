package com.obvelor.lisa.stats;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.perfmgr.AlertEmail;
import com.obvelor.lisa.report.model.Metric;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * An object that collects an on-going metric.
 */
public abstract class MetricCollector implements Serializable {

    private static Log cat = LogFactory.getLog(MetricCollector.class.getName());

    /** xml tag */
    public static final String SCALE_TAG = "scale";

    /** xml tag */
    public static final String VALUETYPE_TAG = "valueType";

    /** xml tag */
    public static final String PREF_COLOR_TAG = "color";

    /** for autoscale */
    public static final double AUTO_SCALE = 0.0;
    /** for autoscale (strings) */
    public static final String AUTO_SCALE_STRING = ModuleLegacy.resources.get("autogen.stats.MetricCollector.str.0");
    /** all scale values */
    public static final String[] SCALES_STRINGS = { //
	ModuleLegacy.resources.get("autogen.stats.MetricCollector.str.1"), //
	    ModuleLegacy.resources.get("autogen.stats.MetricCollector.str.2"), //
	    ModuleLegacy.resources.get("autogen.stats.MetricCollector.str.3"), //
	    ModuleLegacy.resources.get("autogen.stats.MetricCollector.str.4"), //
	    ModuleLegacy.resources.get("autogen.stats.MetricCollector.str.5"), //
	    ModuleLegacy.resources.get("autogen.stats.MetricCollector.str.6"), //
	    AUTO_SCALE_STRING, //
	    ModuleLegacy.resources.get("autogen.stats.MetricCollector.str.10"), //
	    ModuleLegacy.resources.get("autogen.stats.MetricCollector.str.11"), //
	    ModuleLegacy.resources.get("autogen.stats.MetricCollector.str.12"), //
	    ModuleLegacy.resources.get("autogen.stats.MetricCollector.str.13"), //
	    ModuleLegacy.resources.get("autogen.stats.MetricCollector.str.14"), //
	    ModuleLegacy.resources.get("autogen.stats.MetricCollector.str.15"), //
    };

    /** type of values this metric supports */
    public static final int VALUE_STRING = 0, VALUE_COUNTER = 1, VALUE_GAUGE = 2;
    /** value types */
    public static final String[] VALUETYPE_STRINGS = { //
	ModuleLegacy.resources.get("autogen.stats.MetricCollector.str.7"), //
	    ModuleLegacy.resources.get("autogen.stats.wperfmon.CounterInfoTM.str.2"), //
	    ModuleLegacy.resources.get("autogen.stats.MetricCollector.str.8") };
    private int valueType = VALUE_GAUGE;

    /** my coordinator (if locally kept) */
    private transient Coordinator c;

    /** alert for when to send email **/
    private AlertEmail alert = null;

    /** scale (Auto Scale = 0) */
    private double scale = AUTO_SCALE;

    /** the users preferred color to draw this metric */
    private Color prefColor = null;

    /** Preferred number formatter **/
    private NumberFormat preferredFormatter;

    private static final long serialVersionUID = -2478896909002036794L;
    
    private volatile Boolean initialized = null;
    
    /**
     * Whether or not the metric was correctly initialized.  If initialization failed, collection should stop.
     * 
     * @return <code>true</code> if initialization succeeded, <code>false</code> if initialization failed or is not yet complete.
     */
    public boolean isInitialized() {
        // Null means initialization has not finished yet, and that also reads as false.
        return Boolean.TRUE.equals(initialized);
    }
    
    private static final Log log = LogFactory.getLog(MetricCollector.class);
    
    /**
     * Intializes the metric.  Once this method returns, {@link #isInitialized} can be checked.
     */
    public final void initialize() {
    	// The worker thread lets a slow subInitializeCollector be abandoned after the timeout
    	// instead of blocking the caller.
    	MetricInitThread initThread = new MetricInitThread();
    	
    	final long millis = getMetricInitializationTimeout();
    	initThread.start();
    	
    	try {
			// An interrupt while waiting is ignored, and falls through to the timeout check as if
			// time ran out.
			initThread.join(millis);
		} catch (InterruptedException swallow) {}
	    
		// Checked after the join: if the thread has not set initialized by then, it is marked
		// timed out and interrupted.
		initThread.checkIfTimedOut();
		
		if(initThread.isTimedOut()) {
	    	log.error("Timeout occurred while initializing metric collector (waited " + millis + "ms). Set lisa.metric.initialization.timeout to override timeout length.");
	    }
    }
    
    protected long getMetricInitializationTimeout() {
    	// The timeout is in milliseconds and defaults to 90000 (90 s) when the property is
    	// missing.
    	return StrUtil.safeLongValue(Environment.getProperty("lisa.metric.initialization.timeout"), 90000);
    }
    
    /**
     * Attempts to initialize the collector.
     * 
     * @return <code>true</code> if successful, <code>false</code> otherwise.  The return value will be accessible through {@link #isInitialized()}.
     */
    protected boolean subInitializeCollector() {
    	return true;
    }

    /**
     * Set the coordinator, if known.
     * 
     * @param c coordinator if known.
     */
    public void setCoordinator(Coordinator c) {
	this.c = c;
    }

    /**
     * Get the coordinator.
     * 
     * @return coordinator, if known.
     */
    public Coordinator getCoordinator() {
	return c;
    }

    /**
     * Get the AlertEmail to use, if <code>null</code>, don't send an email
     * 
     * @return AlertEmail to use.
     */
    public AlertEmail getAlertEmail() {
	return alert;
    }

    /**
     * Set the AlertEmail to use, if <code>null</code>, don't send an email
     * 
     * @param ae AlertEmail to use
     */
    public void setAlertEmail(AlertEmail ae) {
	alert = ae;
    }

    /**
     * Get the scale applied to the results
     * 
     * @return scale applied to the result.
     */
    public double getScale() {
	return scale;
    }
    private static NumberFormat nf = new DecimalFormat(ModuleLegacy.resources.get("autogen.stats.MetricCollector.str.9"));
    /**
     * Get the scale applied to the results (as String)
     * 
     * @return scale applied to the result (as String)
     */
    public String getTableVisibleScale() {
	// A scale of 0.0 is the marker for auto scale, so it is shown as the auto text rather than as
	// a number.
	if (scale == AUTO_SCALE) {
	    return AUTO_SCALE_STRING;
	}
	return nf.format(scale);
    }

    /**
     * Set the scale applied to the results as a String
     * 
     * @param scaleString scale applied to the result as a String.
     */
    public void setScale(String scaleString) {
	// The text must match the localized auto-scale string exactly. Any other text must parse as a
	// double, otherwise NumberFormatException is thrown.
	if (AUTO_SCALE_STRING.equals(scaleString)) {
	    setScale(AUTO_SCALE);
	} else {
	    setScale(Double.parseDouble(scaleString));
	}
    }

    /**
     * Set the scale applied to the results
     * 
     * @param scale scale applied to the result.
     */
    public void setScale(double scale) {
	this.scale = scale;
    }

    /**
     * Get the current value of this metric. This should return the Double or String (set by getValueType) from fetchMetricValue() OR return null for no result
     * 
     * @return metric value fetched Double, String or wrapped primitive otherwise null for no value at this time.
     */
    public Object getCurrentValue() {
	// Any Throwable from the subclass is logged and turns into a null value, so a failing
	// collector never stops the caller.
	Object o = null;
	try {
	    o = fetchMetricValue();
	} catch (Throwable tw) {
	    cat.error(ModuleLegacy.resources.get("stats.metriccoll.excoll"), tw);
	}
	return o;
    }

    /**
     * Utility to know if the value is a string. This is a convenience method only.
     * 
     * @return true is the metric collector returns strings (only).
     */
    public boolean isValueString() {
	return valueType == VALUE_STRING;
    }

    /**
     * Utility to know if the value is a number. This is a convenience method only.
     * 
     * @return true is the metric collector returns numbers (only).
     */
    public boolean isValueNumber() {
	return (isValueString() == false);
    }

    /**
     * Get the type of values this metric collector will return
     * 
     * @return {@link #VALUE_STRING VALUE_STRING}, {@link #VALUE_COUNTER VALUE_COUNTER}, or {@link #VALUE_GAUGE VALUE_GAUGE}
     */
    public int getValueType() {
	return valueType;
    }

    /**
     * Close this metric collector and dispose of all resources associated with it.
     */
    public void close() {
	if (cat.isDebugEnabled()) {
	    cat.debug("Closing metric collector" + this);
	}
	stopCollecting();
    }

    /**
     * Should this be added to the on graph list by default
     * 
     * @return default on graph setting
     */
    public boolean defaultOnGraph() {
	// default if it's good for a graph, it should be added
	return isValueNumber();
    }

    /**
     * Should this be added to the on summary table list by default
     * 
     * @return default summary setting
     */
    public boolean defaultOnSummary() {
	// default if it's good for a graph, it should be added
	return isValueNumber();
    }

    /**
     * Gets this metrics preferred color. Null is no preference.
     * 
     * @return the metrics color. Null for no preference.
     */
    public Color getPreferredColor() {
	return prefColor;
    }

    /**
     * Sets this metrics preferred color. Null is no preference.
     * 
     * @param color the metrics color.
     */
    public void setPreferredColor(Color color) {
	prefColor = color;
    }

    /**
     * Get the short name of the metric. (this should be unique to your metric)
     * 
     * @return short name
     */
    public abstract String getShortName();

    /**
     * Get a help string to display to the user
     * 
     * @return short help screen for this metric.
     */
    public abstract String getMetricHelpString();

    /**
     * make a remote call, we assume its done properly. get the current value of this metric. IMPORTANT: if 'getValueType' returns STRING, then returned value should be of type
     * String, else it'sa wrapped value should be Double or wrapped primitive (ie double,int)
     * 
     * @return metric value
     */
    protected abstract Object fetchMetricValue();

    /**
     * Sets the value type. You should override if needed, but it is unlikely
     * 
     * @param valueType type of values a metric returns
     */
    public void setValueType(int valueType) {
	this.valueType = valueType;
    }

    /**
     * convenience method
     * 
     * @param valueType string name of value type
     * @seealso #VALUETYPE_STRINGS
     * @return the int value of this type, or VALUE_GAUGE for Gauge (unknown type)
     */
    public static int convertValueType(String valueType) {
	for (int i = 0; i < VALUETYPE_STRINGS.length; i++) {
	    // The index into VALUETYPE_STRINGS is the type code, so the order of that array must stay
	    // STRING, COUNTER, GAUGE. A null name throws NullPointerException.
	    if (valueType.equals(VALUETYPE_STRINGS[i])) {
		return i;
	    }
	}
	cat.info("Invalid value type sent: " + valueType);
	return VALUE_GAUGE;
    }

    /**
     * Got a message from the MDI GUI to stop collecting. VERY IMPORTANT that any and all local resources are free and all data is saved.
     */
    protected abstract void stopCollecting();

    /**
     * Initialize any local parameters, etc from the element. The default reads the 'scale', 'valueType' and 'color' tags, calls the initializeCollector() callback
     * and reads the alert.
     * 
     * @param e to read from
     * @exception TestDefException if there is a problem.
     */
    public void initialize(Element e) throws TestDefException {
	try {
	    // read the scale - not exactly critical
	    String sv = XMLUtils.findChildGetItsText(e, SCALE_TAG);
	    if (sv == null) {
		cat.debug("No scale provided, default is 1");
	    } else {
		// A missing or unparsable scale leaves the current scale as it is.
		scale = Double.parseDouble(sv);
	    }
	} catch (Exception ex) {
	    cat.debug("Bad scale provided, default is 1");
	}
	try {
	    // read the value type - not exactly critical
	    String sv = XMLUtils.findChildGetItsText(e, VALUETYPE_TAG);
	    if (sv == null) {
		cat.debug("No type provided");
	    } else {
		// The value type is stored as its numeric code, the same way writeXML writes it.
		valueType = Integer.parseInt(sv);
	    }
	} catch (Exception ex) {
	    cat.debug("Bad scale provided, default is 1");
	}

	String pref = XMLUtils.findChildGetItsText(e, PREF_COLOR_TAG);
	if (pref != null) {
	    // Color.decode throws NumberFormatException on bad text, and this one is not caught,
	    // unlike the tags above.
	    prefColor = Color.decode(pref);
	}
	initializeCollector(e);
	alert = AlertEmail.readAlert(getShortName(), e);
    }
    
    @Override
    public String toString() {
	// This calls fetchMetricValue, so printing the collector triggers a real fetch.
	return "MetricCollector [valueType=" + valueType + getShortName() + " value " + fetchMetricValue() + "]";
    }

    /**
     * Initialize any local parameters, etc from the element. This is a callback for subclasses. See also {@link #initialize(Element)}.
     * 
     * @param e the element to read from
     * @exception TestDefException on a problem
     */
    public abstract void initializeCollector(Element e) throws TestDefException;

    /**
     * write XML state for this snapshot.
     * 
     * @param ps to write on.
     */
    final public void writeXML(PrintWriter ps) {
	XMLUtils.streamTagAndChild(ps, SCALE_TAG, String.valueOf(scale));
	XMLUtils.streamTagAndChild(ps, VALUETYPE_TAG, String.valueOf(valueType));
	Color pref = getPreferredColor();
	if (pref != null) {
	    // ORing in 0x1000000 forces seven hex digits, and dropping the first one keeps the leading
	    // zeros. For example, RGB 0x00FF00 becomes "#00ff00".
	    XMLUtils.streamTagAndChild(ps, PREF_COLOR_TAG, "#" + Integer.toHexString(0xFFFFFF & pref.getRGB() | 0x1000000).substring(1));
	}
	subWriteXML(ps);
	if (alert != null) {
	    alert.writeXML(ps);
	}
    }

    /**
     * Lets a subclass write additional info.
     * 
     * @param ps writer to use
     */
    public abstract void subWriteXML(PrintWriter ps);

    public abstract Metric createReportMetric(int sampleRate, int intervalSize);

    /**
     * get preferred formatter
     * @return A number formatter for this metric
     */
    public NumberFormat getPreferredFormatter() {
        return preferredFormatter;
    }

    /**
     * sets a preferred formatter
     * @param preferredFormatter The NumberFormat to use for display
     */
    public void setPreferredFormatter(NumberFormat preferredFormatter) {
        this.preferredFormatter = preferredFormatter;
    }
    
    private class MetricInitThread extends Thread {
    	/**
    	 * Whether or not the initialization timed out
    	 */
    	private volatile boolean timedOut = false;
    	
    	public MetricInitThread() {
    		super(ModuleLegacy.resources.get("autogen.stats.MetricCollector.MetricInitThread.str.0", getMetricHelpString()));
    	}

    	public boolean isTimedOut() {
    		return timedOut;
    	}
    	
    	public void checkIfTimedOut() {
    		// A null result means the worker has not finished, so the attempt counts as timed out.
    		timedOut = initialized == null;
    		if(timedOut) this.interrupt();
    	}
    	
    	public void run() {
    		try {
    			initialized = subInitializeCollector();
    		} catch (Exception e) {
    			initialized = false;
    			log.error("Unable to initialize metric collector: " + getMetricHelpString(), e);
    		}
    		
    		// A result that arrives after the timeout is overwritten with false, so a late success
    		// never counts.
    		if (isTimedOut()) {
    			initialized = false;
    		}
    	};
    };
}
