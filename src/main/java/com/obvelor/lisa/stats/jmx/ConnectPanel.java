/*
 * Lets the user pick a JMX connector type, fill in its parameters and test the connection before
 * it is used. In doDialog, OK validates the form and resolves and tests the parameters through
 * getJMXAccess; only on success does it set allOK and close, and errors leave the dialog open.
 * Changing the combo box points the parameter editor at the chosen connector's own ParameterList,
 * so edits land on that connector instance.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.Utilities;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.ParameterPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class ConnectPanel extends JPanel {
	private static final String title = ModuleLegacy.resources.get("autogen.stats.jmx.ConnectPanel.str.0");

	/**
	 * Built afresh for each panel, keyed by each connector's type name.
	 */
	private Map allConnectors = JMXFactory.getAllJMXConnectors();
	private JComboBox connCB;
	private ParameterPanel paramPanel;
	private JMXConnection jmx;
	private boolean allOK;
	
	public static ConnectPanel doDialog(Component owner) {
		final JDialog dlg = ITKODialog.makeDialog(owner);
		dlg.setTitle(ModuleLegacy.resources.get("autogen.stats.jmx.ConnectPanel.str.1"));

		final ConnectPanel w = new ConnectPanel();
		OkCancelPanel okc = new OkCancelPanel();

		JPanel p = new JPanel(new BorderLayout());
		p.add(w, BorderLayout.CENTER);
		p.add(okc, BorderLayout.SOUTH);
		p.setPreferredSize(new Dimension(550, 300));
		p.setSize(new Dimension(550, 300));
		ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
		
		dlg.setContentPane(p);
		
		okc.getOk().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String msg = w.isEditorValid();
		    	if (msg != null) {
		    		LisaGuiPanel.errorMsg(dlg, title, msg);
		    		return;
		    	}
		    	try {
		    		w.getJMXAccess();
		    		w.setAllOK(true);
		    	} catch (Throwable ex) {
		    		LisaGuiPanel.errorMsg(dlg, title, 
		    				ModuleLegacy.resources.get("autogen.stats.jmx.ConnectPanel.str.2", ex.getMessage()), ex);
		    		return;
		    	}
		    	dlg.dispose();
			}
		});
		okc.getCancel().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dlg.dispose();
			}
		});
		
		SwingMisc.showDialogBox(dlg);
		
		// allOK is set only by a successful OK press, so cancel or closing the window returns
		// null.
		if (!w.isAllOK()) {
			return null;
		}
		return w;
	}
	
	
	public ConnectPanel() {
		setup();
		// Called directly because the item listener fires only on later changes; this fills the
		// editor for the first type shown.
		doConnectorPanel();
	}
	
	private void setup() {
		JPanel top = new JPanel(new GridBagLayout());
		
		String[] types = (String[]) allConnectors.keySet().toArray(new String[allConnectors.size()]);
		connCB = new JComboBox(types);
		GridBagHelper.addRow2GB(top, ModuleLegacy.resources.get("autogen.stats.jmx.ConnectPanel.str.3"), connCB);
		connCB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				doConnectorPanel();
			}
		});
		
		paramPanel = new ParameterPanel();
		
		setLayout(new BorderLayout());
		add(top, BorderLayout.NORTH);
		add(paramPanel, BorderLayout.CENTER);
	}
	
	private void doConnectorPanel() {
		String type = (String) connCB.getSelectedItem();
		// An empty combo box, when no connector loaded, leaves jmx null.
		if (type == null) {
			return;
		}
		jmx = (JMXConnection) allConnectors.get(type);
		paramPanel.setParameterList(jmx.getProps());
	}
	
	public String isEditorValid() {
		return paramPanel.isEditorValid();
	}

	public JMXConnection getJMXAccess() throws Throwable {
		// Saved first so that the loop below reads the values entered in the panel.
		paramPanel.save();
		
		ParameterList pList = jmx.getProps();
    	for (int i = 0; i < pList.size(); i++) {
    		Parameter param = pList.get(i);
    		// Each value is replaced in place by its LISA property lookup, so the connector keeps
    		// the resolved value rather than the reference the user typed.
    		param.setValue(TestExec.lookupLisaPropsValue(param.getValue()));
    	}
    	
    	// On OS X the test runs directly on the calling thread; elsewhere it runs under a
    	// processing dialog.
    	if (Utilities.isOSX()) {
    		jmx.testConnect();
    	} else {
        	LisaGuiPanel.doProcessingDialog(title, this, 
        			ModuleLegacy.resources.get("autogen.stats.jmx.ConnectPanel.str.4"), new ProcessingCallback(){
        		public void doCallback(Object o) throws Throwable {
        			jmx.testConnect();
        		}
        	}, true);
    	}	
		
		return jmx;
	}	
	
	/**
	 * Returns the last selected connector without saving, resolving or testing its parameters.
	 */
	public JMXConnection getCachedJMXAccess() {
		return jmx;
	}
	
	public void setAllOK(boolean ok) {
		allOK = ok;
	}
	public boolean isAllOK() {
		return allOK;
	}
}
