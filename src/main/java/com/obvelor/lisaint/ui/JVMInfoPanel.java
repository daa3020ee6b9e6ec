/*
 * Shows the host, thread name, thread CPU time and CPU utilization of a JVM under a title, and
 * display refills those four labels from a JvmInfo on each call.
 */
package com.obvelor.lisaint.ui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisaint.JvmInfo;
import com.obvelor.util.swing.GridPanel;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Display of info on the host jvm and threads where transactions are being
 * executed.
 * 
 */
class JVMInfoPanel extends JPanel {

    private JLabel hostName = new JLabel();
    private JLabel threadName = new JLabel();
    private JLabel threadCpuTime = new JLabel();
    private JLabel threadCpuUtilizationPercent = new JLabel();

    /**
     * Construct using the default label text.
     */
    public JVMInfoPanel() {
	// Each label is paired with a caption looked up from resources, and these caption keys are
	// shared with TransStatusInfo.
	GridPanel gp = new GridPanel();
	gp.add(ModuleCore.resources.get("autogen.lisaint.ui.TransStatusInfo.str.6"), hostName);
	gp.add(ModuleCore.resources.get("autogen.lisaint.ui.TransStatusInfo.str.7"), threadName);
	gp.add(ModuleCore.resources.get("autogen.lisaint.ui.TransStatusInfo.str.8"), threadCpuTime);
	gp.add(ModuleCore.resources.get("autogen.lisaint.ui.TransStatusInfo.str.9"), threadCpuUtilizationPercent);
	setLayout(new BorderLayout());

	ClientUtils.LisaTitlePanel titleComp = ClientUtils.getTitlePanel(ModuleCore.resources.get("autogen.lisaint.ui.JVMInfoPanel.str.0"));
	add(titleComp, BorderLayout.NORTH);
	add(gp.getPanel(), BorderLayout.CENTER);
    }

    public void display(JvmInfo jvm) {
	hostName.setText(jvm.getHostname());
	threadName.setText(jvm.getThreadName());
	// The millisecond CPU time is turned into text by TransStatusInfo.formatSeconds.
	threadCpuTime.setText(TransStatusInfo.formatSeconds(jvm.getThreadCpuTimeMillis()));
	// The empty-string prefix forces string concatenation, so a utilization of 42 is shown as 42%.
	threadCpuUtilizationPercent.setText("" + jvm.getThreadCpuUtilizationPercent() + "%");
    }
}
