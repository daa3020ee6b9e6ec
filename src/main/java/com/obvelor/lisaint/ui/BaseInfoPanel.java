/*
 * Shows a component's status details beside its performance pie chart in a one-row, two-column
 * grid. display passes the component to both halves, and the test execution only to the status
 * half.
 */
package com.obvelor.lisaint.ui;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import java.awt.GridLayout;

import javax.swing.JPanel;

class BaseInfoPanel extends JPanel {

    private TransStatusInfo basicPanel = new TransStatusInfo();
    private PerfGraphPanel perf = new PerfGraphPanel();

    public BaseInfoPanel() {
	setLayout(new GridLayout(1, 2));
	add(basicPanel);
	add(perf);
    }

    public void display(CompInfo comp, TestExec ts) {
	basicPanel.display(comp, ts);
	perf.display(comp);
    }

    /**
     * Builds the read-only XML editor that the tab panels use for request, response and raw XML
     * text.
     */
    static NetBeansEditorPanel makeXMLEditor() {
	NetBeansEditorPanel box = new NetBeansEditorPanel(EditorType.XML);
	box.setEditable(false);
	return box;
    }
}
