/*
 * Shows status fields for one component in a labeled grid under a title: pass or fail message,
 * start time, duration, host, process, thread, thread CPU time and utilization, and heap figures.
 * display fills these from the component. When an execution is given, it hides the process and
 * heap rows for agent-based runs. It then calls displayJvmInfo for the host, process, thread and
 * CPU values. formatSeconds is static and is also used by SQLSummaryPanel.
 */
package com.obvelor.lisaint.ui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.JvmInfo;
import com.obvelor.lisaint.PathfinderSupport;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.BorderLayout;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

/** Panel that displays status about a {@link CompInfo} */
class TransStatusInfo  extends JPanel {
	
    private ClientUtils.LisaTitlePanel titleComp;
	private JLabel buildStatusAndMsg = new JLabel();
	private JLabel startTime = new JLabel();
	private JLabel durationMillis = new JLabel();
	private JLabel hostName = new JLabel();
    /**
     * The labels for process and heap are fields so that their visibility can be toggled together
     * with their values.
     */
    private final JLabel lblProcessID = new LisaLabel(ModuleCore.resources.get("autogen.lisaint.ui.TransStatusInfo.str.0"));
	private JLabel processId = new JLabel();
	private JLabel threadName = new JLabel();
	private final JLabel lblHeapEndMb = new LisaLabel(ModuleCore.resources.get("autogen.lisaint.ui.TransStatusInfo.str.1"));
	private JLabel heapEndMb = new JLabel();
	private final JLabel lblHeapDelta = new LisaLabel(ModuleCore.resources.get("autogen.lisaint.ui.TransStatusInfo.str.2"));
	private JLabel heapDelta = new JLabel();
	private JLabel threadCpuTime = new JLabel();
	private JLabel threadCpuUtilizationPercent = new JLabel();
	
	private GridPanel gp = new GridPanel();
	
	public TransStatusInfo() {
		
		gp.add(ModuleCore.resources.get("autogen.lisaint.ui.TransStatusInfo.str.3"), buildStatusAndMsg);
		gp.add(ModuleCore.resources.get("autogen.lisaint.ui.TransStatusInfo.str.4"), startTime);
		gp.add(ModuleCore.resources.get("autogen.lisaint.ui.TransStatusInfo.str.5"), durationMillis);
		gp.add(ModuleCore.resources.get("autogen.lisaint.ui.TransStatusInfo.str.6"), hostName);
		gp.add(lblProcessID, processId);
		gp.add(ModuleCore.resources.get("autogen.lisaint.ui.TransStatusInfo.str.7"), threadName);
		gp.add(ModuleCore.resources.get("autogen.lisaint.ui.TransStatusInfo.str.8"), threadCpuTime);
		gp.add(ModuleCore.resources.get("autogen.lisaint.ui.TransStatusInfo.str.9"), threadCpuUtilizationPercent);
		gp.add(lblHeapDelta, heapDelta);
		gp.add(lblHeapEndMb, heapEndMb);
		setLayout(new BorderLayout());
		this.titleComp = ClientUtils.getTitlePanel(ModuleCore.resources.get("autogen.lisaint.ui.TransStatusInfo.str.10"));
		add(titleComp, BorderLayout.NORTH);
		add(gp.getPanel(), BorderLayout.CENTER);		
	}
	
	public void display(CompInfo comp, TestExec ts) {
		
		String name =  StrUtil.safeString(comp.getName());
		titleComp.setTitle(name);

		buildStatusAndMsg.setBackground(comp.isTransFailed() ? ClientUtils.RED : ClientUtils.GREEN);
		String transStatus;
		// A non-empty build message wins; otherwise a stock failed or passed text is chosen from
		// the failed flag.
		if(StrUtil.isEmpty(comp.getBuildStatusMsg())) {
			transStatus = comp.isTransFailed() ? ModuleCore.resources.get("autogen.lisaint.ui.TransStatusInfo.str.11") : ModuleCore.resources.get("autogen.coordinator.TestRunner.str.58");
		} else {
			transStatus = comp.getBuildStatusMsg();
		}
		buildStatusAndMsg.setText(transStatus);
		
		// The date pattern comes from resources and goes through undoPseudoL10N before
		// SimpleDateFormat parses it.
		SimpleDateFormat sdd = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleCore.resources.get("autogen.lisaint.ui.TransStatusInfo.str.12")));
		startTime.setText(sdd.format(new Date(comp.getStartTime())));

        // With showJvm true, the duration is the JVM wall-clock time, the JVM rows are visible,
        // and displayJvmInfo runs at the end.
        boolean showJvm = true;
        if(showJvm) durationMillis.setText(formatSeconds(comp.getJvmInfo().getWallclockMillis()));
		else durationMillis.setText(formatSeconds(comp.getBuildTime()));

		hostName.setVisible(showJvm);
		threadName.setVisible(showJvm);
		threadCpuTime.setVisible(showJvm);
		threadCpuUtilizationPercent.setVisible(showJvm);
		
		// A null execution makes isPF2 false, so the process and heap rows stay visible.
		boolean isPF2 = (ts != null && PathfinderSupport.isPathfinderAgentBased(ts));
		lblProcessID.setVisible(!isPF2);
		lblHeapDelta.setVisible(!isPF2);
		lblHeapEndMb.setVisible(!isPF2);
		// Value fields need both conditions, while their labels depend only on isPF2.
		processId.setVisible(!isPF2 && showJvm);
		heapDelta.setVisible(!isPF2 && showJvm);
		heapEndMb.setVisible(!isPF2 && showJvm);
		if(showJvm) displayJvmInfo(comp);
	}
	
	/**
	 * Expects the component to carry a non-null JvmInfo; its fields are copied into the labels as
	 * given.
	 */
	public void displayJvmInfo(CompInfo comp) {
		JvmInfo jvm = comp.getJvmInfo();
				
		hostName.setText(jvm.getHostname());
		processId.setText(jvm.getProcessId());
		threadName.setText(jvm.getThreadName());

		threadCpuTime.setText(formatSeconds(jvm.getThreadCpuTimeMillis()));
		// Shows the utilization as Java prints the value, followed by a percent sign.
		threadCpuUtilizationPercent.setText("" + jvm.getThreadCpuUtilizationPercent() + '%');
	}
	
	/**
	 * Divides by 1000 in floating point and formats with the default locale's number format,
	 * keeping up to four decimals. The result goes into a resource string. Example: 1234567 ms
	 * gives 1234.567, shown as 1,234.567 in an English locale.
	 */
	public static String formatSeconds(long millis) {
		DecimalFormat nf = (DecimalFormat)NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(4);
		double d = (double)millis / 1000d;
		return ModuleCore.resources.get("autogen.lisaint.ui.TransStatusInfo.str.14", new String[]{nf.format(d)});
	}
}
