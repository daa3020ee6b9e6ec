/*
 * Holds one command-based collector definition for a platform: command name, command line,
 * description, line and token skip settings, a continuous flag, and a map of MetricDef objects
 * keyed by metric name. It is built empty, from explicit values with at most one starting metric,
 * or from a DOM element whose children supply the settings and whose Metric children each become a
 * MetricDef. A metric whose name is already in the map replaces the earlier one.
 */
package com.obvelor.lisa.stats.unix.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

public class MetricCollectorSet {

    private static final String NAME_TAG = "Name";
    private static final String CMD_TAG = "CommandLine";
    private static final String DESC_TAG = "Description";
    private static final String IGNORECOUNT_TAG = "IgnoreLineCount";
    private static final String IGNORETOKENS_TAG = "IgnoreTokenList";
    /**
     * The child tag for the continuous flag is not a literal; it is looked up in the module's
     * resource bundle when the class loads.
     */
    private static final String CONTINOUS = ModuleLegacy.resources.get("autogen.stats.unix.model.MetricCollectorSet.str.0");
        
    private String platform;
    private String cmdName;
    private String cmdLine;
    private String description;
    private int ignoreLineCount;
    private String[] ignoreTokenList;
    private boolean continous;
    /**
     * Keyed by MetricDef.getName(). HashMap keeps one entry per name, so a second metric with the
     * same name replaces the first, and a null name is stored under the null key.
     */
    private HashMap<String,MetricDef> metrics;

    public MetricCollectorSet() {
        metrics = new HashMap<String,MetricDef>();
    }

    /**
     * A null metric is skipped, which leaves the map empty; otherwise that one metric is stored
     * under its own name.
     */
    public MetricCollectorSet(String platform, String cmdName, String cmdLine, String description, int ignoreLineCount, String[] ignoreTokenList, boolean continous, MetricDef metric) {
        metrics = new HashMap<String,MetricDef>();
        this.platform = platform;
        this.cmdName = cmdName;
        this.cmdLine = cmdLine;
        this.description = description;
        this.ignoreLineCount = ignoreLineCount;
        this.ignoreTokenList = ignoreTokenList;
        this.continous = continous;
        if ( metric != null ) {
            metrics.put(metric.getName(), metric);
        }        
    }

    /**
     * The platform comes from the caller, not the XML; every other setting is read from named
     * children of emcs.
     */
    public MetricCollectorSet(String platform, Element emcs) {
        metrics = new HashMap<String,MetricDef>();
        this.platform = platform;
        description = XMLUtils.findChildGetItsText(emcs,DESC_TAG);
        cmdName = XMLUtils.findChildGetItsText(emcs,NAME_TAG);
        cmdLine = XMLUtils.findChildGetItsText(emcs, CMD_TAG);
        // safeIntValue is given 0 as the fallback for this count.
        ignoreLineCount = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(emcs, IGNORECOUNT_TAG), 0);

        ignoreTokenList = StrUtil.makeArrayFromCommas(XMLUtils.findChildGetItsText(emcs, IGNORETOKENS_TAG, ""));
        // The flag is set only when the parsed value is exactly 1; a value of 0 or 2, or the
        // fallback 0, leaves it false.
        continous = (StrUtil.safeIntValue(XMLUtils.findChildGetItsText(emcs, CONTINOUS), 0) == 1) ? true : false;

        // Each Metric child becomes a MetricDef. With two children both named cpu, the map ends up
        // holding only the second.
        List l = XMLUtils.getChildNodeList(emcs, MetricDef.PARENT_TAG);
        for (Object omd : l) {
            Element emd = (Element) omd;
            MetricDef md = new MetricDef(emd);
            metrics.put(md.getName(), md);
        }
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getCmdName() {
        return cmdName;
    }

    public void setCmdName(String cmdName) {
        this.cmdName = cmdName;
    }

    public String getCmdLine() {
        return cmdLine;
    }

    public void setCmdLine(String cmdLine) {
        this.cmdLine = cmdLine;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getIgnoreLineCount() {
        return ignoreLineCount;
    }

    public void setIgnoreLineCount(int ignoreLineCount) {
        this.ignoreLineCount = ignoreLineCount;
    }

    public String[] getIgnoreTokenList() {
        return ignoreTokenList;
    }

    public void setIgnoreTokenList(String[] ignoreTokenList) {
        this.ignoreTokenList = ignoreTokenList;
    }

    public MetricDef getMetric(String name) {
        return metrics.get(name);
    }

    public HashMap<String,MetricDef> getMetrics() {
        // Returns the map field itself, so a caller's changes to it change this set.
        return metrics;
    }

    /**
     * metric must not be null, because its name is read to form the key; an existing entry with
     * that name is replaced.
     */
    public void addMetric(MetricDef metric) {
        metrics.put(metric.getName(), metric);
    }

    public boolean isContinous() {
        return continous;
    }

    public void setContinous(boolean continous) {
        this.continous = continous;    
    }

    public String toString() {
        return StrUtil.safeString(cmdName);
    }

}
