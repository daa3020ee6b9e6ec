package com.obvelor.lisa.report;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.ReportGenerator;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.HistoryWriteSupport;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.advice.TimeAdvice;
import com.obvelor.util.advice.TimeAdvisor;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Reporter that captures data for the performance management system.
 * This reporter is able to capture test properties and metrics but can also
 * be configured to capture all events and save them.
 *
 */
public class DefaultReportToDataModel extends ReportGenerator implements Serializable {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor Ltd.  All rights reserved";

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.report.DefaultReportToDataModel");

    @NonNls
    public static final String WATCH_PROPERTIES = "watchProps";
    
    @NonNls
    public static final String WATCH_METRICS = "watchMetrics";

    @NonNls
    public static final String WATCH_ALLEVENTS = "watchAllEvents";

    /**
     * Property that controls whether reqResp are stored or not.
     */
    @NonNls
    public static final String WATCH_REQRESP = "watchReqResp";

    /** the params we are wrapping */
    private ParameterList editParams;

    // our write support handler
    private HistoryWriteSupport writer = null;

    // we need to keep track of how well we are doing;
    // it is deregistered when the test is finished.
    private transient ReportAdvisor reportAdvisor = new ReportAdvisor();

    private static final long serialVersionUID = 1L;
    private volatile boolean finished = false;

    public DefaultReportToDataModel() {
        // Starts with metrics and request/response capture on, events and properties off;
        // initialize() later folds these into the parameter list as defaults for any key it lacks.
        recordMetrics = true; // true as default
        recordEvents = false; // false as default
        recordProps = false; // false as default
        recordReqResp = true; // true as default
        // The filter is fixed to the history event set, which is why
        // isUserAllowedToSetEventFilter() returns false.
        setFilter(TestEvent.HISTORY_EVENT_SET);
    }

    /**
     * true all booleans for save everything
     */
    public void watchEverything() {
        recordMetrics = true;
        recordEvents = true;
        recordProps = true;
        recordReqResp = true;
    }

    /**
     * @return a way to display this reporter for humans
     * @throws Exception
     */
    @Override
    public String getTypeName() throws Exception {
        return ModuleLegacy.resources.get("perfmgr.defdatamodel.typeNameMsg", new String[0]);
    }

    /**
     * Initialize from params
     * 
     * @param pl the params to see what we can find
     * @throws TestDefException well, if something is off in them, we throw this
     */
    @Override
    public void initialize(ParameterList pl) throws TestDefException {
        // Each missing watch key is added using the current field value, so the reads below fall
        // back to these constructor defaults rather than to false.
        if (!pl.hasMatchingParameter(new Parameter(WATCH_PROPERTIES))) {
            pl.addParameter(new Parameter(WATCH_PROPERTIES, String.valueOf(recordProps), Boolean.class));
        }
        if (!pl.hasMatchingParameter(new Parameter(WATCH_METRICS))) {
            pl.addParameter(new Parameter(WATCH_METRICS, String.valueOf(recordMetrics), Boolean.class));
        }
        if (!pl.hasMatchingParameter(new Parameter(WATCH_ALLEVENTS))) {
            pl.addParameter(new Parameter(WATCH_ALLEVENTS, String.valueOf(recordEvents), Boolean.class));
        }
        
        if (!pl.hasMatchingParameter(new Parameter(WATCH_REQRESP))) {
            pl.addParameter(new Parameter(WATCH_REQRESP, String.valueOf(recordReqResp), Boolean.class));
        }
        
        // maxErrors changes only when the parameter exists; a value that does not parse as an int
        // becomes 100.
        Parameter p = pl.getParameter("maxErrors");
        if (p != null) {
            maxErrors = StrUtil.safeIntValue(p.getValue(), 100);
        }
        // By this point every watch key is present in pl, so the false fallback applies only to a
        // value that does not parse as a boolean.
        recordProps = StrUtil.safeBooleanValue(pl.getParameterValue(WATCH_PROPERTIES), false);
        recordMetrics = StrUtil.safeBooleanValue(pl.getParameterValue(WATCH_METRICS), false);
        recordEvents = StrUtil.safeBooleanValue(pl.getParameterValue(WATCH_ALLEVENTS), false);
        recordReqResp = StrUtil.safeBooleanValue(pl.getParameterValue(WATCH_REQRESP), false);
    }

    /**
     * Get the unique params for this reporter.
     * 
     * @return the params
     */
    @Override
    public ParameterList getParameters() {
        // The first call builds the editable list from the current fields; later calls read the
        // possibly edited list back into the fields, so the list becomes the source of truth after
        // creation.
        if (editParams == null) {
            editParams = new ParameterList();
            // toString() is called on the record fields, so they are objects here; a null field
            // would throw at this point.
            editParams.addParameter(new Parameter(ModuleLegacy.resources.get("autogen.report.DefaultReportToDataModel.str.4", new String[0]), WATCH_ALLEVENTS, recordEvents.toString(), Boolean.class));
            editParams.addParameter(new Parameter(ModuleLegacy.resources.get("autogen.report.DefaultReportToDataModel.str.5", new String[0]), WATCH_PROPERTIES, recordProps.toString(), Boolean.class));
            editParams.addParameter(new Parameter(ModuleLegacy.resources.get("autogen.report.DefaultReportToDataModel.str.6", new String[0]), WATCH_METRICS, recordMetrics.toString(), Boolean.class));
            editParams.addParameter(new Parameter(ModuleLegacy.resources.get("autogen.report.DefaultReportToDataModel.str.7", new String[0]), WATCH_REQRESP, recordReqResp.toString(), Boolean.class));
            
            // Reuses the maxErrors description key that is also shared by the load reporter.
            final String desc = ModuleCore.resources.get("com.obvelor.lisa.report.LoadReportToDataModel.MaxErrors", new String[0]); 
            Parameter maxErrorsParam = new Parameter(desc,
                    "maxErrors", String.valueOf(maxErrors), Integer.class);
            editParams.addParameter(maxErrorsParam);
        } else {
            // keep it syncd
            Parameter p = editParams.getParameter("maxErrors");
            if (p != null) {
                maxErrors = StrUtil.safeIntValue(p.getValue(),
                        100);
            }
            recordProps = StrUtil.safeBooleanValue(editParams.getParameterValue(WATCH_PROPERTIES), false);
            recordMetrics = StrUtil.safeBooleanValue(editParams.getParameterValue(WATCH_METRICS), false);
            recordEvents = StrUtil.safeBooleanValue(editParams.getParameterValue(WATCH_ALLEVENTS), false);
            recordReqResp = StrUtil.safeBooleanValue(editParams.getParameterValue(WATCH_REQRESP), false);
        }
        return editParams;
    }

    /**
     * Given a RunInfo object, dig out the params for our reporter.
     * 
     * @param ri the RunInfo
     * @return the params for us or null if not found
     */
    public static ParameterList findDefaultReportToDataModel(RunInfo ri) {
        // Only the first matching generator is used; a subclass instance also matches, and the
        // result is null when none is present.
        for (ReportGenerator rg : ri.getReportGenerators()) {
            if (rg instanceof DefaultReportToDataModel) {
                return rg.getParameters();
            }
        }
        
        return null;
    }

    /**
     * Given a ParameterList, get the value for RecordAllEvents.
     * This param must have been extracted from a RunInfo file.
     * 
     * @param pl the param list
     * @return true will record all events
     */
    public static boolean isWatchAllEvents(ParameterList pl) {
        // A missing or unparsable value counts as false, which is unlike the reporter's own
        // default of true for metrics and request/response.
        return StrUtil.safeBooleanValue(pl.get(WATCH_ALLEVENTS), false);
    }

    /**
     * Given a ParameterList, get the value for RecordProperties.
     * This param must have been extracted from a RunInfo file.
     * 
     * @param pl the param list
     * @return true will record properties
     */
    public static boolean isWatchProps(ParameterList pl) {
        return StrUtil.safeBooleanValue(pl.get(WATCH_PROPERTIES), false);
    }

    /**
     * Given a ParameterList, get the value for RecordMetrics.
     * This param must have been extracted from a RunInfo file.
     * 
     * @param pl the param list
     * @return true will record metrics
     */
    public static boolean isWatchMetrics(ParameterList pl) {
        return StrUtil.safeBooleanValue(pl.get(WATCH_METRICS), false);
    }

    /**
     * Given a ParameterList, get the value for WATCH_REQRESP.
     * This param must have been extracted from a RunInfo file.
     * 
     * @param pl the param list
     * @return true will record requests and responses
     */
    public static boolean isWatchReqResp(ParameterList pl) {
        return StrUtil.safeBooleanValue(pl.get(WATCH_REQRESP), false);
    }

    /**
     * @return read usage for humans
     */
    @Override
    public String getDocumentation() {
        return ModuleLegacy.resources.get("perfmgr.defdatamodel.doco", new String[0]);
    }

    /**
     * @return this model does not produce any reports
     */
    public List getAutoGenReportTypes() {
        return new LinkedList<>();
    }

    /**
     * @return false, the event filter is fixed
     */
    @Override
    public boolean isUserAllowedToSetEventFilter() {
        return false;
    }

    /**
     * @see com.obvelor.lisa.coordinator.ReportGenerator#pushEvent(com.obvelor.lisa.test.TestEvent)
     */
    @Override
    public synchronized void pushEvent(TestEvent ev) {        
        // The writer is created lazily on the first event, so coordinator and maxErrors take their
        // values at that moment; later changes to maxErrors do not reach it.
        if (writer == null) {
            writer = new HistoryWriteSupport(
                    getCoordinator(), isSuiteCoordinator(), true, maxErrors);
        }

        // Timing is skipped once finished() has run, so no advisor is registered after
        // deregistration. The 10 is passed through to TimeAdvisor unchanged.
        TimeAdvisor ta = this.finished ? null : 
            TimeAdvisor.register(reportAdvisor, 10);
        
        try {
            writer.pushEventFromCoordinator(ev);
        }
        finally {
            // ta.end() runs in finally so the timing closes even when the write throws.
            if (ta != null) {
                ta.end();
            }
        }
    }

    /**
     * See if we are attached to a parent
     * 
     * @return true if we are.
     */
    protected boolean doWeHaveAParentReport() {
        try {
            Coordinator c = getCoordinator();
            // A remote failure while asking for the parent is treated as having no parent.
            if (c == null || c.getParent() == null) {
                return false;
            }
        } catch (RemoteException re) {
            return false;
        }
        return true;
    }

    /**
     * @see com.obvelor.lisa.coordinator.ReportGenerator#finished()
     */
    @Override
    public synchronized void finished() {
        // stop any advisors
        this.finished = true;
        
        // close the write support as needed
        if (writer != null) {
            // The writer stays non-null after this, so a later pushEvent would reuse the closed
            // writer instead of creating a new one.
            writer.finished();
        }
        
        TimeAdvisor.deregister(reportAdvisor);
        
        cat.debug("Report Capture Finished");
    }

    /**
     * Reports slow history writing through the time-advice mechanism; auto-fix is turned off, so
     * it only raises a message.
     */
    private class ReportAdvisor extends TimeAdvice {
        public ReportAdvisor() {
            super("ReportAdvisor");
            setCanAutoFix(false);
        }

        private String makeMsg(float percent) {
            // The percentage is truncated to an int before formatting; for example, 87.9 is shown
            // as 87.
            return String.format(ModuleCore.resources.get("autogen.coordinator.EventHandler.WriterAdvice.str.1", new String[0]), (int)percent);
        }        
        
        public void oneMinuteObservation(float percent) {
            raise(makeMsg(percent));
        }        

        public String getRecommendation() {
            return ModuleCore.resources.get("autogen.coordinator.EventHandler.WriterAdvice.str.0", new String[0]);
        }        
    }    
}
