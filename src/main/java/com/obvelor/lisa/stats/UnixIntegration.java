/*
 * Supplies Unix metric collectors to the metrics framework: a dialog returns a metric set, and
 * each metric in it becomes its own UnixMetricCollector built from that set and the metric. There
 * are no default metrics.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.stats.unix.component.AuthPanel;
import com.obvelor.lisa.stats.unix.model.UnixMetricModel;
import com.obvelor.lisa.stats.unix.model.UnixMetricSetModel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnixIntegration implements MetricIntegration {

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.UnixIntegration");
    @Override
    public MetricCollector[] addNewCollectors(Component parent) {
        UnixMetricSetModel umm = AuthPanel.doDialog(parent);
        // An empty array rather than null is returned when the dialog gives nothing back.
        if (umm == null) {
            // user did not okay the dialog
            return new MetricCollector[0];
        }
        // The array is sized from the metric set, one collector per metric.
        MetricCollector[] mc = new UnixMetricCollector[umm.getMetrics().size()];
        // Next free slot in mc; it advances once per metric, filling the array in the set's
        // iteration order.
        int counter = 0;
        for (UnixMetricModel md : umm.getMetrics()) {
            UnixMetricCollector umc = new UnixMetricCollector(umm, md);
            mc[counter] = umc;
            counter++;
        }
        return mc;
    }

    /**
     * No defaults: a new empty list is returned on every call.
     */
    public List getDefaultMetrics() {
        return new ArrayList();
    }

    public String getTypeName() throws Exception {
        return ModuleLegacy.resources.get("stats.unix.metric.title");
    }
}
