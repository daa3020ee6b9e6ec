/*
 * Draws a pie chart of where build time goes in a component tree. A component at the top two
 * levels gets the composite view, with one slice per component under the root's first child, each
 * sized by its own time minus its children's time. A deeper component gets two slices: its own
 * time and the rest of the root's time.
 */
package com.obvelor.lisaint.ui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.LisaIntUtils;

import java.awt.BorderLayout;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JPanel;

class PerfGraphPanel extends JPanel {

    private PerfPieChart compToTotal;

    public PerfGraphPanel() {
	setLayout(new BorderLayout());
	ClientUtils.LisaTitlePanel titleComp = ClientUtils.getTitlePanel(ModuleCore.resources.get("autogen.lisaint.ui.PerfGraphPanel.str.0"));
	add(titleComp, BorderLayout.NORTH);
	compToTotal = new PerfPieChart(null);
	add(compToTotal, BorderLayout.CENTER);
    }

    /**
     * Display the stats on the component.
     * 
     * @param comp
     *            the comp to display
     */
    public void display(CompInfo comp) {
	// A root, or a direct child of a root, takes the composite view, which always starts from the
	// root. A component at depth two, whose parent has a parent, goes to the single view instead.
	if (comp.getParent() == null || comp.getParent().getParent() == null) {
	    CompInfo root = (comp.getParent() == null) ? comp : comp.getParent();
	    displayLisaComposite(root);
	} else {
	    displaySingleCompView(comp);
	}
    }

    private void displayLisaComposite(CompInfo comp) {
	CompInfo root;
	// Charting starts at the root's first child, so the root itself, such as a LisaSideCompInfo
	// wrapper, gets no slice. A root with no children is charted on its own.
	if (comp.getChildren() == null || comp.getChildren().size() == 0) {
	    root = comp;
	} else {
	    root = comp.getChildren().get(0);
	}
	LinkedList names = new LinkedList();
	LinkedList values = new LinkedList();
	processComp(root, names, values);

	String[] nameArray = new String[names.size()];
	double[] valuesArray = new double[values.size()];

	nameArray = (String[]) names.toArray(nameArray);
	for (int i = 0; i < values.size(); i++) {
	    valuesArray[i] = ((Double) values.get(i)).doubleValue();
	}
	compToTotal.display(nameArray, valuesArray, -1);
    }

    private void processComp(CompInfo compInfo, LinkedList names, LinkedList values) {
	double ourTime = compInfo.getBuildTime();
	double childTime = calcChildTimes(compInfo);
	// This is exclusive time. For example, a 100 ms component with children of 30 and 50 ms gets a
	// 20 ms slice.
	double delta = ourTime - childTime;
	String graphLabel = LisaIntUtils.buildOutlineString(compInfo);
	String name = compInfo.getName() + " (" + graphLabel + ")";
	names.add(name);
	values.add(new Double(delta));
	if (compInfo.getChildren() == null) {
	    return;
	}

	for (Iterator i = compInfo.getChildren().iterator(); i.hasNext();) {
	    CompInfo childCompInfo = (CompInfo) i.next();
	    processComp(childCompInfo, names, values);
	}
    }

    private long calcChildTimes(CompInfo compInfo) {
	long total = 0;
	if (compInfo.getChildren() == null) {
	    return total;
	}
	for (Iterator i = compInfo.getChildren().iterator(); i.hasNext();) {
	    CompInfo child = (CompInfo) i.next();
	    total += child.getBuildTime();
	}

	return total;
    }

    private void displaySingleCompView(CompInfo comp) {
	CompInfo root = comp;
	while (root.getParent() != null) {
	    root = root.getParent();
	}
	double ourTime = comp.getBuildTime();
	// The root is found by walking parents to the top. A 40 ms component under a 100 ms root gives
	// slices of 40 and 60.
	double other = root.getBuildTime() - ourTime;

	compToTotal.display(new String[] {
		ModuleCore.resources.get("autogen.lisaint.ui.PerfGraphPanel.str.1"), ModuleCore.resources.get("autogen.lisaint.ui.PerfGraphPanel.str.2")
	}, new double[] {
		ourTime, other
	}, 0);
    }
}
