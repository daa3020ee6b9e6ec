package com.obvelor.lisa.stats.wperfmon;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.lisa.stats.MetricIntegration;
import com.obvelor.util.StrUtil;
import com.obvelor.util.win32.wperfmon.CounterInfo;
import com.obvelor.util.win32.wperfmon.WPerfmon;

import java.awt.Component;
import java.util.LinkedList;
import java.util.List;

/**
 * Entry point that creates perfmon collectors from user dialogs.
 */
public class PerfmonIntegration implements MetricIntegration {
    static final String title = ModuleLegacy.resources.get("autogen.stats.wperfmon.PerfmonIntegration.str.0");

    /**
     * The name of this MetricIntegration type
     *
     * @return a string representation
     */
    public String getTypeName() throws Exception {
        return title;
    }

    /**
     * Get a list of suggested default metrics
     *
     * @return an empty list
     */
    public List getDefaultMetrics() {
        return new LinkedList();
    }

    /**
     * Create new integrations by user action
     *
     * @param parent a parent GUI parent component
     * @return the list of newly created metric collectors
     */
    public MetricCollector[] addNewCollectors(Component parent) {
        // Only shows an error and returns no collectors when perfmon is not available.
        if (!WPerfmon.isAvailable()) {
            LisaGuiPanel.errorMsg(parent, title, ModuleLegacy.resources.get("autogen.stats.wperfmon.PerfmonIntegration.str.1"));
            return new MetricCollector[0];
        }

        // The setup dialog supplies the credentials that are then copied into every counter
        // selected.
        SetupPanel mn = SetupPanel.doDialog(parent);
        if (mn == null) { return new MetricCollector[0]; }			// user cancel

        // A null list means the user cancelled the counter browser.
        List l = Walker.doDialog(parent, mn);
        if (l == null) {
            return new MetricCollector[0];				// user cancel
        }

        MetricCollector[] mcs = new MetricCollector[l.size()];
        for (int i = 0; i < l.size(); i++) {
            CounterInfo ci = (CounterInfo) l.get(i);
            addUserCredentials(ci, mn);
            mcs[i] = new PerfmonCollector(ci);
        }
        return mcs;
    }

    /**
     * adds the user credentials from the setupPanel to the CounterInfo object
     *
     * @param ci    CounterInfo object to add information to
     * @param setup setupPanel object to retrieve user credentials from
     */
    private void addUserCredentials(CounterInfo ci, SetupPanel setup) {
        // Leaves the counter unchanged if either argument is null.
        if (ci == null || setup == null) {
            return;
        }

        // Null credentials are stored as empty strings so connecting never receives null.
        ci.setDomain(StrUtil.safeString(setup.getDomain()));
        ci.setPassword(StrUtil.safeString(setup.getPassword()));
        ci.setUserName(StrUtil.safeString(setup.getUserName()));
    }
}
