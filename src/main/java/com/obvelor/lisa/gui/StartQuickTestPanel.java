/*
 * Shows a dialog that collects a run name, an instance count, a restart choice and, when a test
 * registry exists, a coordinator server to stage to, then turns those choices into a run document.
 * doStartQuickTestDlg wraps a new panel in the dialog and wires OK to validation and Cancel to the
 * cancel flag. It returns the panel only after a validated OK, and null otherwise. Callers then
 * read getTR, getCoordServer and getRunDoc from that panel. Context help text is set while the
 * dialog is open and is cleared in a finally block on every exit path.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.coordinator.RunDocument;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.coordinator.runpatterns.DistributionPattern;
import com.obvelor.lisa.coordinator.runpatterns.LoadPattern;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.report.DefaultReportToDataModel;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StartQuickTestPanel extends JPanel {
	private static final String title = ModuleLegacy.resources.get("gui.startqtp.title");
	/**
	 * Starts as true, so a dialog closed without pressing either button counts as canceled.
	 */
	private boolean cancel = true;
	// ----------------------------------------------------------------------------------
	public static StartQuickTestPanel doStartQuickTestDlg(Component  p) {
		ContextHelpMgr helper = LisaFrame.getLisaMainPanel().getContextHelpMgr();
		if(helper != null)
			helper.setHelpTextIDUntilCleared("gui.help.startQuickTestDlg");
		try {
			final StartQuickTestPanel qt = new StartQuickTestPanel();
			final JDialog dlg = ITKODialog.makeDialog(p);
			dlg.setTitle(ModuleLegacy.resources.get("gui.startqtp.title"));
			final JPanel pnl = new JPanel(new BorderLayout(10,10));
			dlg.setContentPane(pnl);
			pnl.setBorder(Borders.createOuterBox());
			pnl.add(qt, BorderLayout.CENTER);
			final OkCancelPanel okc = new OkCancelPanel();
			// OK clears the cancel flag before validating, so a failed check leaves the dialog
			// open with cancel false; isOkToContinue shows the error message itself.
			okc.getOk().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					qt.setCanceled(false);
					if(qt.isOkToContinue())
						dlg.dispose();
				}
			});
			okc.getCancel().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					qt.setCanceled(true);
					dlg.dispose();
				}
			});
			pnl.add(okc, BorderLayout.SOUTH);
			ITKODialog.assignEnterEscButtons(pnl, okc.getOk(), okc.getCancel());
			// The checks after this call read the flag and field state that the button listeners
			// left behind.
			SwingMisc.showDialogBox(dlg, true);
			if(qt.isCancel())
				return null;
			// Validation runs again here, so a dialog closed some other way after a failed OK
			// returns null and may show the error message a second time.
			if(qt.isOkToContinue())
				return qt;
			return null;
		}
		catch(Exception ex) {
			// Any exception thrown while building or showing the dialog is reported with its
			// message appended, and the caller gets null.
			LisaGuiPanel.errorMsg(p, title, ModuleLegacy.resources.get("gui.startqtp.errorMsg") + " " + ex.getMessage(), ex);
			return null;
		}
		finally {
			if(helper != null)
				helper.clearSetHelpText();
		}
	}
	// ----------------------------------------------------------------------------------
    /** Creates a new instance of StartQuickTestPanel */
    public StartQuickTestPanel() {
		setup();
    }
	// ----------------------------------------------------------------------------------
	private void setCanceled(boolean c) {
		cancel = c;
	}
	// ----------------------------------------------------------------------------------
	public boolean isCancel() {
		return cancel;
	}
	// ----------------------------------------------------------------------------------
	private TestRegistry     myTR  = TestAdmin.getTestRegistry();
	private JComboBox        factoryList = TestAdmin.generateFactoryList(true);
	private ITKOTextField    runNameTF      = new ITKOTextField(30);
	private ITKOTextField    numInstancesTF = new ITKOTextField(10);
	private JCheckBox        restartCB = new JCheckBox(ModuleLegacy.resources.get("gui.startqtp.restart"));
	// ----------------------------------------------------------------------------------
	private void setup() {
		GridPanel  left = null, right = null;
		setLayout(new GridLayout(0,1));
		setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("gui.startqtp.paramsT")));
		// Without a registry the factory list is never added to the panel, and a message label
		// sits between the run fields and the restart box.
		if(TestAdmin.getTestRegistry() == null) {
			left  = new GridPanel();
			right = new GridPanel();
			left.add(ModuleLegacy.resources.get("gui.startqtp.run"), runNameTF);
			left.add(ModuleLegacy.resources.get("gui.startqtp.instances"), numInstancesTF);
			JLabel lblMessage = new JLabel(ModuleLegacy.resources.get("gui.startqtp.needtrL"));
			right.add(restartCB);
			add(left.getPanel());
			add(lblMessage);
			add(right.getPanel());
		}
		else {
			left  = new GridPanel();
			left.add(ModuleLegacy.resources.get("gui.startqtp.run"), runNameTF);
			left.add(ModuleLegacy.resources.get("gui.startqtp.instances"), numInstancesTF);
			left.add(ModuleLegacy.resources.get("gui.startqtp.stageto") + " ", factoryList);
			left.add(restartCB);
			add(left.getPanel());
		}
		// Defaults: restart checked, a run name from resources, and one instance, so the run-name
		// and instance checks pass unless the user edits them.
		restartCB.setSelected(true);
		runNameTF.setText(ModuleLegacy.resources.get("gui.startqtp.runname")); 
		numInstancesTF.setText("1");		
	}
	// ----------------------------------------------------------------------------------
	public boolean isOkToContinue() {
		// Checks run in order and only the first failure is reported: no factory selected, then an
		// empty run name, then an instance count below 1.
		String  msg = null;
		String factory = (String)factoryList.getSelectedItem();
		if(factory == null)
			msg = ModuleLegacy.resources.get("stp.nocsselected");
		else if(StrUtil.isEmpty(runNameTF.getText())) 
			msg = ModuleLegacy.resources.get("stp.needRunName");
		else if(getInstances() < 1)
			msg = ModuleLegacy.resources.get("stp.needRunInstances");
		if(msg != null) {
			LisaGuiPanel.errorMsg(this, title, msg);
			return false;
		}
		return true;
	}
	// ----------------------------------------------------------------------------------
	private int getInstances() {
		// The count is read from the text field with 0 passed as the default, so isOkToContinue
		// rejects any value under 1.
		return StrUtil.safeIntValue(numInstancesTF.getText(), 0);
	}
	// ----------------------------------------------------------------------------------
	public TestRegistry getTR() {
		return myTR;
	}
	// ----------------------------------------------------------------------------------
	public String getCoordServer() {
		String factory = (String)factoryList.getSelectedItem();
		// Returns null both when nothing is selected and when the local-run entry is selected, so
		// null means a local run.
		if((factory == null) || factory.equals(TestAdmin.RUN_LOCAL_CS))
			return null;
		return factory;
	}
	// ----------------------------------------------------------------------------------
	/** 
	 * builds a run document from the panel state: run name, instance count
	 * and whether the instances restart
	 */
	public RunDocument getRunDoc() throws IOException, Exception {
		RunInfo ri = new RunInfo();
		ri.setRunName(runNameTF.getText());
		ri.setThinking(100);
		// With restart checked, an entry of 5 gives makeSimpleRunForeverLoadPattern(5); unchecked,
		// it gives a run-once pattern with the same count.
		if(restartCB.isSelected()) 
			ri.setLoadPattern(LoadPattern.makeSimpleRunForeverLoadPattern(getInstances()));
		else
			ri.setLoadPattern(LoadPattern.makeSimpleRunOnceLoadPattern(getInstances()));
		ri.setDistributionPattern(DistributionPattern.makeSimpleDistPattern("auto"));
		// A report generator that watches everything is added only when reporting is enabled in
		// the feature matrix.
		if(FeatureMatrix.canDoReporting()) {
			DefaultReportToDataModel report = new DefaultReportToDataModel();
			report.watchEverything();
			ri.getReportGenerators().add(report);
		}
		return ri.asRunDocument();
	}
}
