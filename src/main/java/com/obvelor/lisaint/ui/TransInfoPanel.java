/*
 * Shows a transaction as a map on top and a component's details below, in a vertical split. The
 * map panel receives the component panel at construction, so it can drive what the lower half
 * shows. Each setTransInfo overload stores its inputs and calls display. display does nothing
 * unless the current user may view paths; otherwise it feeds the stored transaction, node info and
 * execution to both halves.
 */
package com.obvelor.lisaint.ui;

import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.TransInfo;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.xmltree.DOMTree;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.w3c.dom.Document;

/** Displays the contents of an {@link TransInfo} */
public class TransInfoPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /** The map to display the comps within transactions */
	private TransactionMapPanel mapPanel;

	/** The comp info panel  */
	private CompInfoPanel compPanel;

	private JSplitPane jsp;

	private CompInfo topOfTree;
	private boolean showingTrans;
	private TestExec ts;
	private TestNodeInfo tni;

	/** Create a {@link TransInfoPanel}*/
	public TransInfoPanel() {
		setup();		
	}
		
	/**
	 * Fields not passed keep their earlier values, so a tni from an earlier call is reused here.
	 */
	public void setTransInfo(TransInfo trans, TestExec ts) {
		this.ts = ts;;
		this.topOfTree = trans;
		display();
	}

	/**
	 * Leaves ts as it was, so an execution from an earlier call is still passed to both halves.
	 */
	public void setTransInfo(TransInfo trans, TestNodeInfo tni) {
		this.tni = tni;	
		this.topOfTree = trans;
		display();
	}

    public void setTransInfo(TransInfo trans, TestNodeInfo tni, TestExec ts) {
        this.tni = tni;
        this.ts = ts;
        this.topOfTree = trans;
        display();
    }

	private void setup() {		
		// Build the bottom (comp info panel)
		compPanel = new CompInfoPanel();
		
		// Build the top (trans map panel)
		mapPanel = new TransactionMapPanel(compPanel);
				
		jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, mapPanel, compPanel);
		jsp.setDividerLocation(200);
		placeComponents();
	}
	
	/**
	 * Clears the panel and puts the split back; showingTrans records this, so display re-adds the
	 * split only when the flag is false.
	 */
	private void placeComponents() {
		removeAll();
		setLayout(new BorderLayout());
		add(jsp, BorderLayout.CENTER);
		showingTrans = true;
	}
	
	private void display() {
		boolean canSeePaths = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_PATHS, false);
		// Returns before touching either half, so both panels keep whatever they showed before.
		if(!canSeePaths) return;
				
		mapPanel.display(this.topOfTree, this.tni, this.ts);
		compPanel.setCompInfo(this.topOfTree, this.ts);
		if (!showingTrans) {
			placeComponents();
		}		
	}

	public DOMTree getIntParsedTree() {
		return compPanel.getIntParsedTree();
	}

	public Document getIntXML() {
		return compPanel.getIntXML();
	}

	/**
	 * Standalone harness: creates an environment, builds an integration from an XML file, and
	 * fakes a request, response and exec time on a simple execution. It then shows the panel in a
	 * 640x480 frame.
	 */
	@NonNls
	public static void main(String [] args) throws Throwable {
		new Environment("Other");
		String xml = StreamHelp.readFileIntoString("com.obvelor.lisaint.ui.Integration.xml");
		Integrator it = Integrator.fromXML(xml);
		TransInfoPanel mip = new TransInfoPanel();
		TestExec ts = TestExec.makeSimpleTestExec();
		
		ts.raiseEvent(TestEvent.EVENT_REQUEST, "step", "<A Request/>");
		ts.setLastResponse("<A Response/>");
		ts.raiseEvent(TestEvent.EVENT_EXECTIME, "step", "10001");	
		
		mip.setTransInfo(it.getCurTrans(), ts);
		JFrame f = new JFrame(ModuleLegacy.resources.get("pathf.title"));
		f.setSize(640, 480);
		f.setContentPane(mip);
		f.setVisible(true);
	}

	public boolean isShowingRawXML() {
		return compPanel.isShowingRawXML();
	}

	public boolean isShowingDOMTree() {
		return compPanel.isShowingDOMTree();
		
	}
}
