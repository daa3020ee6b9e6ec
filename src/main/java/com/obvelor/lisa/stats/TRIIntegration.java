/*
 * Supplies collectors for test-run metrics: a fixed default set of three (instances, average time,
 * steps per second) and, on request, one collector whose type the user picks by name from a
 * dialog.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class TRIIntegration implements MetricIntegration {

	public TRIIntegration() {
	}
	
	public String getTypeName() {
		return ModuleLegacy.resources.get("stats.trii.title");
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.stats.MetricIntegration#getDefaultMetrics()
	 */
	public List getDefaultMetrics() {
		List l = new ArrayList();
		TRIMetricCollector m = new TRIMetricCollector( TRIMetricCollector.INSTANCES );
		l.add( m );
		m = new TRIMetricCollector( TRIMetricCollector.AVGTIME );
		l.add( m );
		m = new TRIMetricCollector( TRIMetricCollector.STEPS_PER_SECOND );
		// This pattern from the resources replaces the formatter that the collector's own init
		// already set for steps per second.
		NumberFormat decimal = new DecimalFormat( ModuleLegacy.resources.get("autogen.stats.TRIIntegration.str.0") );
		m.setPreferredFormatter( decimal );
		l.add( m );
		return l;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.stats.MetricIntegration#addNewCollectors(java.awt.Component)
	 */
	public MetricCollector[] addNewCollectors( Component parent ) {
		String s =(String)JOptionPane.showInputDialog( parent, 
				ModuleLegacy.resources.get("stats.trii.selectmet"), 
				ModuleLegacy.resources.get("stats.trii.title"), 
				JOptionPane.QUESTION_MESSAGE, 
				null, 
			  TRIMetricCollector.allTypes, 
				"" );
		// A cancelled dialog gives null, and then no collector is made.
		if (s==null || s.length()==0) return null;
		int type = 0;
		// The position of the chosen name becomes the metric type; a name that matches no entry
		// leaves type 0, INSTANCES.
		for (int i=0; i<TRIMetricCollector.allTypes.length; i++) {
			if (s.equals(TRIMetricCollector.allTypes[i])) type = i;
		}
		TRIMetricCollector m = new TRIMetricCollector( type );
		return new MetricCollector[]{m};
	}

}
