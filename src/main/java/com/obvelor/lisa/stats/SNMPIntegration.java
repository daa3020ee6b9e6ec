/*
 * Supplies the SNMP metric type to the stats framework: a localized title, an empty list of
 * default metrics, and a modal dialog through which the user defines exactly one SNMPCollector.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.swing.SwingMisc;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

/** 
 * SNMPIntegration
 * 
 * the peer to the SNMPCollector
 */
public class SNMPIntegration implements MetricIntegration {
	public String getTypeName() throws Exception {
		return ModuleLegacy.resources.get("stats.snmp.title");
	}

	public List getDefaultMetrics() {
		return new ArrayList();
	}

	public MetricCollector[] addNewCollectors(Component par) {
		Window f = SwingMisc.getOwnerWindow(par);
		SNMPAddDlg dlg = new SNMPAddDlg(f);
		SwingMisc.showDialogBox(f, dlg);
		// A cancelled dialog returns null rather than an empty array, so callers must check for
		// null.
		if(!dlg.saved)
			return null;
		SNMPCollector m = new SNMPCollector(
					dlg.host ,
					dlg.oid ,
					dlg.scale ,
					dlg.community ,
					dlg.port ,
					dlg.snmpv1 );
		// The dialog's name replaces the default "SNMP:" plus OID name that the collector's setup
		// assigns.
		m.setName(dlg.name);
		return new MetricCollector[]{m};
	}
}
