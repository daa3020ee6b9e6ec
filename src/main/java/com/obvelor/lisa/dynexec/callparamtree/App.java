package com.obvelor.lisa.dynexec.callparamtree;

import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.OkCancelPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Frame that edits a Call and prints its XML when OK is pressed.
 *
 */
public class App extends JFrame implements ActionListener {
    
    private DTOServiceCallEditor editor;
    
    /**
     * Construct the app with a Call to edit
     * @param call the call to edit
     * @throws DynExecEx if there is a problem
     */
    public App(Call call) throws DynExecEx {
        TestCaseInfo tci = new TestCaseInfo();
        // The editor needs a test node to attach to, so the first node of a fresh TestCaseInfo is
        // used; this assumes a new TestCaseInfo always starts with at least one node.
        TestNodeInfo tni = tci.getNodes().get(0);

        JPanel cp = new JPanel(new BorderLayout());
        this.editor = new DTOServiceCallEditor(this, tci.getTestExec(), tni, call, null);
        cp.add(this.editor, BorderLayout.CENTER);

        OkCancelPanel op = new OkCancelPanel();
        // Only OK is wired; Cancel does nothing here.
        op.getOk().addActionListener(this);
        cp.add(op, BorderLayout.SOUTH);

        setContentPane(cp);
        setSize(640, 480);
        show();
    }
    
    public void actionPerformed(ActionEvent e) {
        Call call = this.editor.getCall();
        // The buffer starts at 1024 characters; close() returns the written text.
        StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024);
        call.writeXML(bw.getPW());
        String out = bw.close();
        System.out.println(out);
    }
}
