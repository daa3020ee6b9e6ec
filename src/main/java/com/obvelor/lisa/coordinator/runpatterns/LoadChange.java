/*
 * One step of a load plan: at a point in time, given in seconds and optionally in milliseconds,
 * the number of running instances changes by a signed amount, negative to stop instances. Steps
 * can be built from values or read from a Change element. writeXML writes the same three child
 * elements that initialize reads, and toString returns that XML text. The running-time and
 * running-instance fields exist only in memory: neither initialize nor writeXML touches them.
 */
package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

public class LoadChange implements Serializable, Cloneable {
    public static final String LOAD_CHANGE_TAG = "Change";
    @NonNls
    private static final String TIME_CHANGE = "timeChange";
    @NonNls
    private static final String TIME_CHANGE_MS = "timeChangeMillis";
    @NonNls
    private static final String INST_CHANGE = "instChange";

    private int timeChange;
    /**
     * Stays 0 unless set through the millisecond constructor, its setter or the XML.
     */
    private long timeChangeMillis;
    private int instancesChange;
    /**
     * Set only through its setter and not part of the XML form, like instancesRunning.
     */
    private int timeRunning;
    private int instancesRunning;

    private static final long serialVersionUID = 2;
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Software, Inc.  All rights reserved";

    public LoadChange() {
        ;
    }

    public LoadChange(int timeChange, int instancesChange) {
        this.timeChange = timeChange;
        this.instancesChange = instancesChange;
    }
    
    /**
     * Gets whole seconds by integer division: 2500 ms gives timeChange 2, while timeChangeMillis
     * keeps 2500. A long argument selects this constructor; int arguments select the seconds one.
     */
    public LoadChange(long timeChangeMillis, int instancesChange) {
        this.timeChange = (int)(timeChangeMillis / 1000);
        this.timeChangeMillis = timeChangeMillis;
        this.instancesChange = instancesChange;
    }

    public LoadChange(Element el) {
        initialize(el);
    }

    /**
     * A shallow copy is enough because every field is a primitive.
     */
    public LoadChange clone() throws CloneNotSupportedException {
        return (LoadChange) super.clone();
    }

    public int getTimeChange() {
        return timeChange;
    }

    public void setTimeChange(final int timeChange) {
        this.timeChange = timeChange;
    }

    public long getTimeChangeMillis() {
        return timeChangeMillis;
    }

    public void setTimeChangeMillis(final long timeChangeMillis) {
        this.timeChangeMillis = timeChangeMillis;
    }

    public int getInstancesChange() {
        return instancesChange;
    }

    public void setInstancesChange(final int instancesChange) {
        this.instancesChange = instancesChange;
    }

    public int getTimeRunning() {
        return timeRunning;
    }

    public void setTimeRunning(final int timeRunning) {
        this.timeRunning = timeRunning;
    }

    public int getInstancesRunning() {
        return instancesRunning;
    }

    public void setInstancesRunning(final int instancesRunning) {
        this.instancesRunning = instancesRunning;
    }

    /**
     * Each child is parsed with 0 as the fallback passed to safeIntValue. The running-time and
     * running-instance fields are left as they are.
     */
    public void initialize(Element el) {
        this.timeChange = StrUtil.safeIntValue(XMLUtils
                .findChildGetItsText(el, TIME_CHANGE), 0);
        this.timeChangeMillis = StrUtil.safeIntValue(XMLUtils
                .findChildGetItsText(el, TIME_CHANGE_MS), 0);
        this.instancesChange = StrUtil.safeIntValue(XMLUtils
                .findChildGetItsText(el, INST_CHANGE), 0);  
    }

    public void writeXML(PrintWriter pw) {
        XMLUtils.streamOpenTag(pw, LOAD_CHANGE_TAG);
        XMLUtils.streamTagAndChild(pw, TIME_CHANGE, String
                .valueOf(timeChange));
        XMLUtils.streamTagAndChild(pw, TIME_CHANGE_MS, String
                .valueOf(timeChangeMillis));
        XMLUtils.streamTagAndChild(pw, INST_CHANGE, String
                .valueOf(instancesChange));
        XMLUtils.streamCloseTag(pw, LOAD_CHANGE_TAG);
    }

    public String toString() {
        // Builds the text with writeXML, so it matches the saved XML form.
        StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(512);
        writeXML(bw.getPW());
        return bw.close();
    }
}
