package com.obvelor.lisa.report;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.ReportGenerator;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.LoadHistoryWriteSupport;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reporter that captures load test events into the data model.
 *
 */
public class LoadReportToDataModel extends ReportGenerator implements Serializable {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor Ltd.  All rights reserved";
    private static final long serialVersionUID = 2L;

    private static final String TYPE_NAME = ModuleLegacy.resources.get("perfmgr.loaddatamodel.typeNameMsg", new String[0]);

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.report.LoadReportToDataModel");

    private ParameterList editParams;

    private LoadHistoryWriteSupport writer = null;

    /**
     * C'tor which sets the filter
     */
    public LoadReportToDataModel() {
        // The filter is fixed to the load test set; getFilter() reasserts it on every call so that
        // an outside setFilter cannot stick.
        setFilter(TestEvent.loadTestFilter);
    }

    /**
     * Sets the filter
     * @return filter events 
     */
    @Override
    public int[] getFilter() {
        setFilter(TestEvent.loadTestFilter);
        return TestEvent.loadTestFilter;
    }

    /**
     * Get the typename for the report.
     * @return report type name
     * @throws Exception
     */
    @Override
    public String getTypeName() throws Exception {
        return TYPE_NAME;
    }

    /**
     * Initialize report parameters.
     * @param pl parameter list
     * @throws TestDefException
     */
    @Override
    public void initialize(ParameterList pl) throws TestDefException {
        // A null list is accepted and leaves maxErrors unchanged; a value that does not parse
        // becomes 100.
        if (pl != null) {
            Parameter p =pl.getParameter("maxErrors"); 
            if (p != null) {
                maxErrors = StrUtil.safeIntValue(p.getValue(), 
                        100);
            }
        }
    }

    /**
     * Gets the report parameters.
     * @return report parameters
     */
    @Override
    public ParameterList getParameters() {
        // The first call builds the list from maxErrors; later calls copy any edited value back
        // into the field.
        if (editParams == null) {
            editParams = new ParameterList();

            final String desc = ModuleCore.resources.get("com.obvelor.lisa.report.LoadReportToDataModel.MaxErrors", new String[0]); 
            
            Parameter maxErrorsParam = new Parameter(desc,
                    "maxErrors", String.valueOf(maxErrors), Integer.class);
            editParams.addParameter(maxErrorsParam);
        } else {
            // keep it syncd
            Parameter p = editParams.getParameter("maxErrors");
            if (p != null) {
                maxErrors = StrUtil.safeIntValue(p.getValue(), 100);
            }
        }
        return editParams;
    }

    /**
     * @param ri the RunInfo
     * @return the params of the first LoadReportToDataModel or null if not found
     */
    public static ParameterList findLoadReportToDataModel(RunInfo ri) {
        // Returns the parameters of the first matching generator, or null when there is none.
        for (ReportGenerator rg : ri.getReportGenerators()) {
            if (rg instanceof LoadReportToDataModel) {
                return rg.getParameters();
            }
        }
        return null;
    }

    /**
     * @return read usage for humans
     */
    @Override
    public String getDocumentation() {
        return ModuleLegacy.resources.get("perfmgr.loaddatamodel.doco", new String[0]);
    }

    /**
     * @return false, the event filter is fixed
     */
    @Override
    public boolean isUserAllowedToSetEventFilter() {
        return false;
    }

    /**
     * See if we are attached to a parent
     * 
     * @return true if we are.
     */
    protected boolean doWeHaveAParentReport() {
        try {
            Coordinator c = getCoordinator();
            if (c == null || c.getParent() == null) {
                return false;
            }
        } catch (RemoteException re) {
            return false;
        }
        return true;
    }

    /**
     * @see com.obvelor.lisa.coordinator.ReportGenerator#pushEvent(com.obvelor.lisa.test.TestEvent)
     */
    @Override
    public synchronized void pushEvent(TestEvent ev) {
        // The writer is created on the first event using maxErrors as it stands then.
        if (writer == null) {
            writer = new LoadHistoryWriteSupport(getCoordinator(), 
                    isSuiteCoordinator(), true, maxErrors);
        }

        writer.pushEventFromCoordinator(ev);
        
        // Event id 33 makes this reporter finish itself after that event has been written;
        // finished() could run again later if it is also called from outside.
        if (ev.getEventId() == TestEvent.EVENT_SUITE_FINISHED) {
        	finished();
        }
    }

    /**
     * @see com.obvelor.lisa.coordinator.ReportGenerator#finished()
     */
    @Override
    public synchronized void finished() {
        // A writer that was never created, because no events arrived, is simply skipped.
        if (writer != null) {
            writer.finished();
        }
        cat.debug("Load Report Capture Finished");
    }
}
