/*
 * Offers JMX as a metric source that has no default metrics and builds its collectors
 * interactively. The user first confirms a connection dialog, then picks object attributes in the
 * Walker dialog. Each pick becomes a StatsJMXCollector that shares the cached connection and
 * starts with the value type recorded for that attribute.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.lisa.stats.MetricIntegration;
import com.obvelor.lisa.test.LisaException;

import java.awt.Component;
import java.util.LinkedList;
import java.util.List;

public class StatsJMXIntegration implements MetricIntegration {
    
    private static final String title = ModuleLegacy.resources.get("autogen.stats.jmx.StatsJMXIntegration.str.0",new String[0]);

    
    /**
     * Returns the display name of this integration.
     */
    public String getTypeName() throws Exception {
        return title;
    }
    
    /**
     * There are no default metrics, so an empty list is returned.
     */
    public List getDefaultMetrics() {
        return new LinkedList();
    }
    
    /**
     * add our collector to the free list...
     */
    public MetricCollector[] addNewCollectors(Component parent) {
        ConnectPanel cp = ConnectPanel.doDialog(parent);
        // A null panel means the connection dialog was not confirmed, so an empty array is
        // returned and no collectors are added.
        if (cp == null) {
            // user did not okay the dialog
            return new MetricCollector[0];
        }
        
        try {

            // do the walker
            List l = Walker.doDialog(parent, cp.getCachedJMXAccess(), null);
            // Walker returns an empty list when its dialog is cancelled, which gives a zero-length
            // array here.
            MetricCollector[] mcs = new MetricCollector[l.size()]; 
            for (int i = 0; i < l.size(); i ++) {
                ObjectAttributeInfo oai = (ObjectAttributeInfo)l.get(i);
                mcs[i] = new StatsJMXCollector(cp.getCachedJMXAccess(), oai.getObjName(), oai.getAttribName());
                // This starting value type comes from the attribute info;
                // StatsJMXCollector.fetchMetricValue resets it from each value it actually reads.
                mcs[i].setValueType(oai.getValueType());
            }
            return mcs;
            
        } catch (LisaException tw) {
            // A failure while building the walker is shown to the user, and an empty array is
            // returned instead of propagating the error.
            LisaGuiPanel.errorMsg(parent, title, tw.getMessage(), tw);
            return new MetricCollector[0];
        }
        
    }
}
