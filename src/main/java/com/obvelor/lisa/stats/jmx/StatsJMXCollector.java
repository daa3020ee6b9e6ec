package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.report.model.JMXMetric;
import com.obvelor.lisa.report.model.Metric;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Collects one JMX attribute of one object as a metric; the connection itself is transient, so it
 * is rebuilt on initialization from either the saved XML element or the saved type and props.
 */
public class StatsJMXCollector extends MetricCollector implements Serializable 
{
    private static Log cat = LogFactory.getLog(StatsJMXCollector.class.getName());
    
    private static final String OBJNAME_TAG = "object";
    private static final String ATTRIB_TAG = "attrib";

    private String objName, attribName, type;
    private ParameterList props;
    private Element e;
    
    /**
     * Not serialized; after deserialization it is null until subInitializeCollector runs, which
     * subWriteXML and fetchMetricValue rely on.
     */
    private transient JMXConnection jmx;
    
    /** Fixed version id for writing and reading from a stream. */
    private static final long serialVersionUID = 422072973031757256L;
    
    /**
     * No-arg constructor for interface-driven instantiation.
     */
    public StatsJMXCollector() {
        // nothing is needed here
    }

    /**
     * Requires a non-null connection: its class name and props are copied so the collector can
     * reconnect later without it.
     */
    public StatsJMXCollector(JMXConnection jmx, String objName, String attribName) {
        this.jmx = jmx;
        
        this.type = jmx.getClassName();
        this.props = jmx.getProps();

        this.objName = objName;
        this.attribName = attribName;
    }
    
    /* (non-Javadoc)
     * @see com.obvelor.lisa.stats.MetricCollector#setCoordinator(com.obvelor.lisa.coordinator.Coordinator)
     */
    public void setCoordinator(Coordinator c) {
        super.setCoordinator(c);
    }
    
    /* (non-Javadoc)
     * @see com.obvelor.lisa.stats.MetricCollector#getShortName()
     */
    public String getShortName() {
    	return ModuleLegacy.resources.get("autogen.stats.jmx.StatsJMXCollector.str.0",new String[]{(objName),(attribName)});
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.stats.MetricCollector#getMetricHelpString()
     */
    public String getMetricHelpString() {
        // The StringBuffer capacity is only an initial size; longer messages grow it.
        StringBuffer msg = new StringBuffer(101);
        msg.append(getShortName());
        msg.append(ModuleLegacy.resources.get("autogen.stats.jmx.StatsJMXCollector.str.1",new String[0]));
        // Without props, a resource string stands in for the argument list, and the message always
        // closes with ")".
        if (props != null) msg.append(props.toArgumentString()); else msg.append(ModuleLegacy.resources.get("autogen.stats.jmx.StatsJMXCollector.str.2",new String[0]));
        msg.append(")");
        return msg.toString();
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.stats.MetricCollector#subInitializeCollector()
     */
    protected boolean subInitializeCollector() {
        if (cat.isTraceEnabled()) cat.trace("(subInitializeCollector)");

        // Use the factory to get the real connection class.
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        try {
            // An element from initializeCollector takes precedence over the type and props copied
            // from a live connection.
            if (e != null) {
            	jmx = JMXFactory.factory(e);
            } else {
            	jmx = JMXFactory.factory(type, props);
            }
            return true;
        } catch (Exception ex) {
            // Any connection failure is logged and reported as false instead of being thrown.
            cat.info("Exception connecting to JMX Agent: " + ex.getMessage(), ex);
            return false;
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.stats.MetricCollector#fetchMetricValue()
     */
    protected Object fetchMetricValue() {
        try {
            // allow for real numbers to be returned
            Object o = jmx.getAttribValue(objName, attribName);
            // Numeric strings become Long or Double, so the value type check below sees them as
            // numbers.
            o = detectNumericString(o);
            // numbers are absolute values, everything else is a state
            if (o instanceof Number) setValueType(MetricCollector.VALUE_GAUGE); else setValueType(MetricCollector.VALUE_STRING);
            return o;
        } catch (Exception ex) {
            cat.info("Exception getting attribute: " + ex.getMessage(), ex);
            // A failed read gives null for this sample; it is not rethrown.
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.stats.MetricCollector#stopCollecting()
     */
    protected void stopCollecting() {
    }
    
    public String toString() {
        return getMetricHelpString();
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.stats.MetricCollector#initializeCollector(org.w3c.dom.Element)
     */
    public void initializeCollector(Element e) throws TestDefException {
        if (cat.isTraceEnabled()) cat.trace("(initializeCollector)");
        
        try {
        	
            // Need to save off the e for later, first time through we build our connection from it
            this.e = e; 
            
            // Both names go through the LISA property lookup; any failure, including a missing
            // child, is rethrown as TestDefException.
            objName = TestExec.lookupLisaPropsValue(XMLUtils.findChildGetItsText(e, OBJNAME_TAG));
            attribName = TestExec.lookupLisaPropsValue(XMLUtils.findChildGetItsText(e, ATTRIB_TAG));
        } catch (Throwable tw) {
            // make it a clean one
            throw new TestDefException(JMXFactory.explainException(tw), tw);
        }
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.stats.MetricCollector#createReportMetric(int, int)
     */
    public Metric createReportMetric(int sampleRate, int intervalSize) {
        return new JMXMetric(this, sampleRate, intervalSize, objName, attribName);
    }
    
    /* (non-Javadoc)
     * @see com.obvelor.lisa.stats.MetricCollector#subWriteXML(java.io.PrintWriter)
     */
    public void subWriteXML(PrintWriter ps) {
        if (cat.isTraceEnabled()) cat.trace("(subWriteXML)");
        
        // A live connection writes its own settings; otherwise the jmxconn child of the saved
        // element is copied unchanged, and if neither exists no connection is written.
        if (jmx != null) {
            // this means we are in an active gui, so use our information 
            // connection information has not been lost.
            jmx.writeXML(ps);
        } else if (e != null) {
            // found our metric from a test def, so just restream the stuff we were given.
            // if we had an encrypted password, we would need to do something different here.
            Element jmxConnTag = XMLUtils.findChildElement(e, "jmxconn");
            if (jmxConnTag != null) XMLUtils.writeElement(ps, jmxConnTag);
        }
        
        XMLUtils.streamTagAndChild(ps, OBJNAME_TAG, objName);
        XMLUtils.streamTagAndChild(ps, ATTRIB_TAG, attribName);
    }
    
    /**
     * Detect if a string is a number or not. If it is a number pull out the parsed
     * value and return it.
     * 
     * @param o the value to check
     * @return the parsed number, or the original value
     */
    public static Object detectNumericString(Object o) {
	    // Accepts only digits, an optional leading '-', at most one '.', and at most one 'E' after
	    // the '.', with an optional '-' directly after the 'E'. For example "-12" gives Long -12,
	    // "1.5E-3" gives Double 0.0015, and "1E5", "+3", "1." and ".5" stay strings. An empty
	    // string passes the loop and Long.parseLong rejects it, so it stays a string.
	    if (o instanceof String) {
	    	// Optimized manual detection
	    	String s = (String) o;
	    	boolean isNumber = true, isDecimal = false, isNegative = false, isScientific = false;
	    	try {
	
	    		int j = s.length();
	    		for (int i = 0; isNumber && i < j; ++i) {
	    			char c = s.charAt(i);
	    			if (c == '-') {
	    				if (i == 0) isNegative = true; // We know it isn't scientific now for sure
	    				else if (!isScientific || s.charAt(i-1) != 'E') isNumber = false; // Cannot be "?-" or "E-" on 'E'
	    			} else if (c == '.') {
	    				// A point must have a digit before it (after any '-') and must not be
	    				// last.
	    				if (!isDecimal && i > (isNegative ? 1 : 0) && i < j-1) isDecimal = true;
	    				else isNumber = false; // Multiple points and "?." / "---" and "." are not allowed
	    			} else if (c == 'E') {
	    				// 'E' is only accepted after a point and not as the last character.
	    				if (isDecimal && !isScientific && i < j-1) isScientific = true; // "E" is not allowed as last NOR before a "."
	    				else isNumber = false; // Multiple "E"s are not allowed
	    			} else if (!Character.isDigit(c)) isNumber = false;
	    		}
	    		if (isNumber) {
		    		// Parsing
		    		if (isDecimal) {
	            		double d = Double.parseDouble(s);
	            		// Values that overflow to infinity stay as the original string.
	            		if (!Double.isInfinite(d) && !Double.isNaN(d)) o = d;
		    		} else {
		    		// be sure to use long parser
			        	o = Long.parseLong(s);
		    		}
	    		}
	        } catch (NumberFormatException nfe) {
			// if the number is the outside of criteria then we cannot use it anywhere so just leave
			// as a string
	        }
	    }
	    return o;
    }
    
}
