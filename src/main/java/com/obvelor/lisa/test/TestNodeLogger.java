package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * A simple node that just does a log. Well kinda, you may supply parameters to the log and it will substitute them in the log line. In essence
 * all it is doing is dropping a line in the event and the log file.
 */
@Step(nameKey = "com.obvelor.lisa.test.TestNodeLogger.name",
        descriptionKey = "com.obvelor.lisa.test.TestNodeLogger.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = "utilNodes",
        controller = "com.obvelor.lisa.editor.LoggerNodeController",
        editor = "com.obvelor.lisa.editor.LoggerNodeEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.logNode",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.logNode.lg")
public class TestNodeLogger extends TestNode
{

    /**
     * Loaded type name.
     */
    private static final String TYPE_NAME = ModuleLegacy.resources.get("test.tnl.typeNameMsg", new String[0]);

    /**
     * Keys.
     */
    @NonNls
    private static final String LOG_PARAM = "log";

    /**
     * logging
     */
    private static Log logger = LogFactory.getLog("com.obvelor.lisa.test.TestNodeLogger");

    /**
     * What we will be logging if this logger is a base class the derivative will have what to log.
     */
    private String baseLog = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isQuietTheDefault()
    {
        // Its events are quiet by default, so only listeners that asked for quiet events receive
        // them.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTypeName()
    {
        return TYPE_NAME;
    }

    /**
     * Returns what we are supposed to send to the log.
     * 
     * @return
     */
    public String getExtendedLog()
    {
        // Unparsed text; property references are only resolved in execute.
        return baseLog;
    }

    /**
     * Sets what we are supposed to send to the log.
     * 
     * @param log
     */
    public void setExtendedLog(final String log)
    {
        this.baseLog = log;
    }

    /**
     * Your run() method for your TNL class (TestNodeLogger)
     * 
     * @param ts
     * @see TestNode
     */
    @Override
    public void execute(final TestExec ts)
    {
        // Substitutes current state into the stored text on each run, so the same step can log
        // different values.
        String logMsg = ts.parseInState(baseLog);
        if (logger.isDebugEnabled())
        {
            logger.debug("Log message: " + logMsg);
        }
        // The logged text also becomes the step's response, visible to later steps.
        ts.setLastResponse(logMsg);
        // The false argument is passed as given; its meaning belongs to raiseEvent.
        ts.raiseEvent(TestEvent.EVENT_NODEMSG, name, logMsg, false);
    }

    /**
     * This is where you will need to get the parameters that supplies what type of logging this node will do.
     * 
     * @param test
     * @param e
     * @throws TestDefException
     * @see TestNode
     */
    @Override
    public void initialize(final TestCase test, final Element e) throws TestDefException
    {
        baseLog = XMLUtils.findChildGetItsText(e, LOG_PARAM);
        if (baseLog == null)
        {
            // Stored as empty rather than null so execute and writeSubXML always get a string.
            baseLog = "";
        }
    }

    /**
     * This is where you stream to the Test Case definition File all the base info of your TestNodeLogger
     * 
     * @param pw
     * @see TestDef
     */
    @Override
    public void writeSubXML(final PrintWriter pw)
    {
        // Writes the raw text under the same "log" tag that initialize reads, so saving and
        // loading round-trip.
        XMLUtils.streamTagAndChild(pw, LOG_PARAM, baseLog);
    }

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

}
