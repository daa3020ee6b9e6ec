/*
 * Shows a slider whose positions 0 to 10 index a fixed table of samples-per-interval values, each
 * position labelled with its value rather than its index. When built with a metrics cache, the
 * constructor reads the controller's current interval size and moves the slider to the matching
 * position, and every settled move sends the chosen value back to the controller. Without a cache
 * the slider only reports its selection through getSamplesPerIntervalRate.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;

import java.awt.BorderLayout;
import java.rmi.RemoteException;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to show the slider that controls the number of samples
 * that we use to create one interval
 */
public class SummaryIntervalSliderPanel extends JPanel {
	
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.SummaryIntervalSliderPanel");
	
	private JSlider js;
	private MetricsInfoCache mic; 
	
	// the offical sizes for the slider
	private static int sampleRates[] = new int[]{ 10, 25, 50, 60, 75, 100, 150, 200, 300, 400, 500 };
	/**
	 * Keyed by slider index, not by rate, so each tick shows the rate; every entry must stay in
	 * step with sampleRates.
	 */
	private static Dictionary sampleLabels = new Hashtable();
	static {
	    sampleLabels.put(new Integer(0), new JLabel("10"));
	    sampleLabels.put(new Integer(1), new JLabel("25"));
	    sampleLabels.put(new Integer(2), new JLabel("50"));
	    sampleLabels.put(new Integer(3), new JLabel("60"));
	    sampleLabels.put(new Integer(4), new JLabel("75"));
	    sampleLabels.put(new Integer(5), new JLabel("100"));
	    sampleLabels.put(new Integer(6), new JLabel("150"));
	    sampleLabels.put(new Integer(7), new JLabel("200"));
	    sampleLabels.put(new Integer(8), new JLabel("300"));
	    sampleLabels.put(new Integer(9), new JLabel("400"));
	    sampleLabels.put(new Integer(10), new JLabel("500"));
	}
	
	private static int DEFAULT_SAMPLE_INDEX = 0;
	/**
	 * Index 0 gives a default of 10 samples per interval.
	 */
	public static int DEFAULT_SAMPLE_RATE = sampleRates[DEFAULT_SAMPLE_INDEX];
	
	public SummaryIntervalSliderPanel( boolean vertical ) {
	    this(null, vertical);
	}
	
	public SummaryIntervalSliderPanel( MetricsInfoCache w, boolean vertical ) {
		mic = w;
		setup(vertical);
		if (mic!=null && mic.getController()!=null) {
            try {
                // This runs after setup has added the listener, so if the index found is not 0 the
                // listener fires and sends the same size back to the controller.
                setSamplesPerInterval(mic.getController().getIntervalSize());
            }
            catch (RemoteException e) {
                cat.error("Can't get interval size; giving up..", e);
            }
		}
	}
	
	public int getSamplesPerIntervalRate() {
	    // Turns the slider position into a rate, e.g. position 5 gives 100.
	    return sampleRates[js.getValue()];
	}
	
	public void disableUse() {
	    js.setEnabled(false);
	}
	
	/**
	 * Set the intervl size based on a new rate if that's a valid rate
	 * @param samps the rate to look for in teh absolute values
	 * @return true if we could find that as a value, false otherwise
	 */
	public boolean setSamplesPerInterval( int samps ) {
	    // Needs an exact match: 60 finds index 3, while 70 matches nothing, returns false and
	    // leaves the slider where it was.
	    for (int i=0; i<sampleRates.length; i++) {
	        int rate = sampleRates[i];
	        if (rate==samps) {
	            setNewIntervalRate(i);
	            return true;
	        }
	    }
	    return false;
	}
	
	public void setNewIntervalRate( int index ) {
	    js.setValue(index);
	}
	
	private void setup(boolean vertical) {
	    try {
    		setLayout( new BorderLayout() );
    		// The range 0 to length-1 (0 to 10) keeps every slider value a valid index into
    		// sampleRates.
    		js = new JSlider( vertical ? JSlider.VERTICAL : JSlider.HORIZONTAL,
        	                  0, sampleRates.length-1, DEFAULT_SAMPLE_INDEX);
    		js.setMajorTickSpacing(1);
    		js.setPaintTicks(true);
    		js.setPaintLabels(true);
    		js.setLabelTable(sampleLabels);
    		js.setToolTipText(ModuleLegacy.resources.get("gui.metrics.interval.slider.tt"));
    		add(js, BorderLayout.CENTER);
    		// The listener is only added with a cache, since it calls mic.getController() on every
    		// change.
    		if (mic!=null) {
        		js.addChangeListener( new ChangeListener() {
        	        public void stateChanged(ChangeEvent e) {
                        // While the user drags, changes are skipped, so the controller receives
                        // only the final value.
                        if (js.getValueIsAdjusting()) return;
                        try {
                            mic.getController().setIntervalSize(sampleRates[js.getValue()]);
                        }
                        catch (RemoteException e1) {
                            cat.error(ModuleLegacy.resources.get("stats.summintsld.badchange" ), e1);
                        }
        	        }
        		});
    		}
	    }
	    catch (Throwable tw) {
	        cat.error(ModuleLegacy.resources.get("stats.summintsld.setupprob" ), tw);
	    }
	}
}
