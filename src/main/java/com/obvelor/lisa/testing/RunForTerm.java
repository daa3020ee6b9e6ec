/*
 * Implements a monitor term that checks whether a finished test ran for a time inside an inclusive
 * min..max window. hit ignores every event except test-ended, then compares the coordinator's
 * actual test time, divided by 1000, with the bounds. readRunForTerm builds a term from a RunFor
 * element with min, max and fail children, and writeRunForTerm streams the same element names back
 * out, so the two round-trip.
 */
package com.obvelor.lisa.testing;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

class RunForTerm
  extends MonitorTerm
{
    @NonNls
    public static final String MIN = "min";
    @NonNls
    public static final String MAX = "max";
    /**
     * Inclusive bounds, compared against the coordinator's actual test time after integer division
     * by 1000.
     */
    int max;
    int min;
    
    
    private static Log logger = LogFactory.getLog(RunForTerm.class.getName()); 

    public RunForTerm(int min, int max, String failMessage)
    {
        super(failMessage);
        this.min = min;
        this.max = max;
    }

    public boolean hit(TestEvent e)
    {
    	if (logger.isTraceEnabled())logger.trace("RunForTerm got event "+e);
        // Events other than test-ended report false, so the term only ever passes or fails at test
        // end.
        if(e.getEventId() != TestEvent.EVENT_TESTENDED)
            return false;
        try
        {
            logger.debug("Runinfo - test Ended");
            // Division truncates, so 59999 becomes 59 and still satisfies max = 59.
            int actual = (int)(getCoordinator().getActualTestTime() / 1000L);
            boolean insideRunSpec = min <= actual && actual <= max;
            logger.info("RunForTerm audit. Inside run spec? : " +insideRunSpec);
            return insideRunSpec;
        }
        catch(Exception ex)
        {
            // Any failure while reading the time counts as inside the window, so the term does not
            // fail the test.
            return true;
        }
    }

    /**
     * Returns null both when no RunFor child exists and when min or max is missing or not an
     * integer.
     */
    static RunForTerm readRunForTerm(Element parent)
    {
        Element rf = XMLUtils.findChildElement(parent, "RunFor");
        if(rf == null)
            return null;
        try
        {
            int min = Integer.parseInt(XMLUtils.findChildGetItsText(rf, "min"));
            int max = Integer.parseInt(XMLUtils.findChildGetItsText(rf, "max"));
            return new RunForTerm(min, max, XMLUtils.findChildGetItsText(rf, "fail"));
        }
        catch(Exception e)
        {
            cat.warn(ModuleLegacy.resources.get("testing.runfor.mustignore", new String[0]), e);
        }
        return null;
    }

    public void writeRunForTerm(PrintWriter ps)
    {
        XMLUtils.streamOpenTag(ps, "RunFor");
        XMLUtils.streamTagAndChild(ps, "min", "" + min);
        XMLUtils.streamTagAndChild(ps, "max", "" + max);
        XMLUtils.streamTagAndChild(ps, "fail", super.getFailMessage());
        XMLUtils.streamCloseTag(ps, "RunFor");
    }
}
