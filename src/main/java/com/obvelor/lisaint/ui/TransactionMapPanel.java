/*
 * Wraps the transaction graph in a scroll pane and forwards display calls to it unchanged. The
 * graph is built around the given component panel, which it can then update.
 */
package com.obvelor.lisaint.ui;

import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.ui.graph.TransMapPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TransactionMapPanel extends JPanel {
	
    private static final long serialVersionUID = 1L;

    private TransMapPanel panel;

	public TransactionMapPanel(CompInfoPanel compInfoPanel) {
		this.panel =  new TransMapPanel(compInfoPanel);
		setLayout(new BorderLayout());
		JScrollPane jsp = new JScrollPane(this.panel);
		add(jsp, BorderLayout.CENTER);
	}

	public void display(CompInfo comp, TestNodeInfo tni, TestExec ts) {
		this.panel.display(comp, tni, ts);
	}

}
