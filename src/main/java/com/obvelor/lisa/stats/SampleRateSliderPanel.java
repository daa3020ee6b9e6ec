/*
 * Presents a slider whose positions 0 to 12 index a fixed table of sample rates in seconds, and
 * keeps a MetricsInfoCache's controller in step with it. When a drag ends, the slider pushes the
 * chosen rate to the controller. Attaching a cache does the reverse and reads the controller's
 * current rate back onto the slider. The slider range, the rate table and the label table share
 * one index, so all three must keep the same length and order.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;

import java.awt.BorderLayout;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A slider JPanel which controls the sample rate of a MetricsInfoCache's controller.
 */

public class SampleRateSliderPanel extends JPanel {

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.SampleRateSliderPanel");
    private JSlider js;
    private MetricsInfoCache mic = null;
    /**
     * Seconds per sample, in ascending order. The slider position is an index into this array,
     * e.g. position 5 means 300 seconds and position 12 means 86400.
     */
    private static int[] sampleRates = {1, 5, 10, 30, 60, 300, 600, 1200, 1800, 3600, 7200, 18000, 24 * 60 * 60};

    /**
     * Tick labels keyed by slider index. Resource labels sit at indices 0, 4, 9 and 12, which hold
     * 1, 60, 3600 and 86400 seconds. Each plain number counts in the unit of the nearest resource
     * label to its left, e.g. the "2" at index 10 is 7200 seconds.
     */
    private static Dictionary sampleLabels = new Hashtable();

    static {
        sampleLabels.put(new Integer(0), new JLabel(ModuleLegacy.resources.get("stats.sampslid.secondL", new String[0]))); //$NON-NLS-1$
        sampleLabels.put(new Integer(1), new JLabel("5")); //$NON-NLS-1$
        sampleLabels.put(new Integer(2), new JLabel("10")); //$NON-NLS-1$
        sampleLabels.put(new Integer(3), new JLabel("30")); //$NON-NLS-1$
        sampleLabels.put(new Integer(4), new JLabel(ModuleLegacy.resources.get("stats.sampslid.minuteL", new String[0]))); //$NON-NLS-1$
        sampleLabels.put(new Integer(5), new JLabel("5")); //$NON-NLS-1$
        sampleLabels.put(new Integer(6), new JLabel("10")); //$NON-NLS-1$
        sampleLabels.put(new Integer(7), new JLabel("20")); //$NON-NLS-1$
        sampleLabels.put(new Integer(8), new JLabel("30")); //$NON-NLS-1$
        sampleLabels.put(new Integer(9), new JLabel(ModuleLegacy.resources.get("stats.sampslid.hourlyL", new String[0]))); //$NON-NLS-1$
        sampleLabels.put(new Integer(10), new JLabel("2")); //$NON-NLS-1$
        sampleLabels.put(new Integer(11), new JLabel("5")); //$NON-NLS-1$
        sampleLabels.put(new Integer(12), new JLabel(ModuleLegacy.resources.get("stats.sampslid.dailyL", new String[0]))); //$NON-NLS-1$
    }

    private static int DEFAULT_SAMPLE_INDEX;
    public static int DEFAULT_SAMPLE_RATE;

    static {
        DEFAULT_SAMPLE_INDEX = 2;
        // Index 2 gives a default of 10 seconds. Static initializers run in textual order, so
        // sampleRates is already filled here.
        DEFAULT_SAMPLE_RATE = sampleRates[DEFAULT_SAMPLE_INDEX];
    }

    public SampleRateSliderPanel(boolean horizontal) {
        setup(horizontal);
        // With a null cache the change listener returns early, so slider moves stay local until a
        // cache is attached.
        setMetricInfoCache(null);
    }

    public SampleRateSliderPanel(MetricsInfoCache mic) {
        this(mic, true);
    }

    public SampleRateSliderPanel(MetricsInfoCache mic, boolean horizontal) {
        setup(horizontal);
        setMetricInfoCache(mic);
    }

    public int getSampleRate() {
        // Translates the slider index to seconds, e.g. index 6 returns 600.
        return sampleRates[js.getValue()];
    }

    public void disableUse() {
        js.setEnabled(false);

    }

    public void setMetricInfoCache(MetricsInfoCache mic) {
        this.mic = mic;
        // The cache is stored before the slider moves. If moving it fires the change listener, the
        // listener writes the same rate back to this cache's controller. A controller rate missing
        // from the table leaves the slider where it was.
        if (mic != null && mic.getController() != null) {
            try {
                setSampleSeconds(mic.getController().getSampleRate());
            } catch (Exception ex) {
                cat.error(ModuleLegacy.resources.get("stats.sampslid.badchange", new String[0]), ex); //$NON-NLS-1$
            }
        }
    }

    private void setup(boolean horizontal) {

        try {
            setLayout(new BorderLayout());
            // A range of 0 to length-1 keeps every slider value a valid index into sampleRates.
            js = new JSlider(horizontal ? SwingConstants.HORIZONTAL : SwingConstants.VERTICAL, 0, sampleRates.length - 1, DEFAULT_SAMPLE_INDEX);
            js.setMajorTickSpacing(1);
            js.setPaintTicks(true);
            js.setPaintLabels(true);
            js.setLabelTable(sampleLabels);
            js.setToolTipText(ModuleLegacy.resources.get("gui.metrics.sample.slider.tt", new String[0])); //$NON-NLS-1$
            add(js, BorderLayout.CENTER);
            js.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Skips intermediate values while the knob is dragged, so the controller gets
                    // one update per finished move.
                    if (js.getValueIsAdjusting()) return;
                    if (mic == null) return;
                    try {
                        mic.getController().setSampleRate(getSampleRate());
                    } catch (Exception ex) {
                        cat.error(ModuleLegacy.resources.get("stats.sampslid.badchange", new String[0]), ex); //$NON-NLS-1$
                    }
                }
            });
        } catch (Throwable tw) {
            // Setup failures are logged, not thrown, so construction still returns a panel.
            cat.error(ModuleLegacy.resources.get("stats.sampslid.setupprob", new String[0]), tw); //$NON-NLS-1$
        }

    }

    public boolean setSampleSeconds(int secs) {
        // Only an exact match moves the slider: 300 selects index 5, while 45 returns false and
        // changes nothing.
        for (int i = 0; i < sampleRates.length; i++) {
            int rate = sampleRates[i];
            if (rate == secs) {
                setNewSampleRate(i);
                return true;
            }
        }
        return false;
    }

    public void setNewSampleRate(int index) {
        js.setValue(index);
    }

}
