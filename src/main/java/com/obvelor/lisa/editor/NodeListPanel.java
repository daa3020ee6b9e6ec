package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The step list of the Interactive Test Run: the steps run so far, newest last, with the controls
 * to run the next step (or keep running automatically), to choose which step runs next, and to
 * restart the test.  Selecting a step shows its state, events and response.
 */
class NodeListPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final WalkThruPanel wp;
    private final DefaultListModel<String> listModel = new DefaultListModel<String>();
    /** the executed steps; package visible for the panel that owns it */
    final JList<String> nodeList = new JList<String>(listModel);
    private final JComboBox<String> nextNode = new JComboBox<String>();
    private final JToggleButton autoRun;
    /**
     * True while refreshChangeNodeCombo refills the box, so those changes are not taken as the
     * user's choice of the next step.
     */
    private boolean updatingCombo;

    private final ListSelectionListener selectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            // Only the final selection is passed on, not the intermediate ones while the mouse is
            // still dragging.
            if (!e.getValueIsAdjusting()) {
                wp.setSelectedNode(nodeList.getSelectedIndex());
            }
        }
    };

    NodeListPanel(WalkThruPanel wp) {
        super(new BorderLayout());
        this.wp = wp;

        nodeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        nodeList.addListSelectionListener(selectionListener);
        add(new JScrollPane(nodeList), BorderLayout.CENTER);

        JButton next = ButtonManager.makeIconButton(ModuleLegacy.resources.get("itr.comm.nextNode"),
                ModuleLegacy.resources.getIcon("icon.play"), new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        NodeListPanel.this.wp.executeNextNode();
                    }
                });
        autoRun = new JToggleButton(ModuleLegacy.resources.getIcon("icon.replaynodes"));
        autoRun.setToolTipText(ModuleLegacy.resources.get("itr.comm.autorun"));
        autoRun.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // turning auto run on starts it; the panel keeps going while it stays on
                if (autoRun.isSelected()) {
                    NodeListPanel.this.wp.executeNextNode();
                }
            }
        });
        JButton restart = ButtonManager.makeIconButton(ModuleLegacy.resources.get("itr.comm.restart"),
                ModuleLegacy.resources.getIcon("icon.new.restart"), new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Auto run is switched off before the test is reloaded.
                        setAutoRunButtonStatus();
                        try {
                            NodeListPanel.this.wp.setupTest();
                        } catch (Exception ex) {
                            LisaGuiPanel.errorMsg(NodeListPanel.this, WalkThruPanel.title,
                                    ModuleLegacy.resources.get("itr.reloadFailed.error", new String[0]), ex);
                        }
                    }
                });
        nextNode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Changes the program itself makes while refilling the box are ignored.
                if (!updatingCombo) {
                    changeNextNode();
                }
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        buttons.add(next);
        buttons.add(autoRun);
        buttons.add(restart);
        JPanel nextPanel = new JPanel(new BorderLayout(4, 0));
        nextPanel.add(new JLabel(ModuleLegacy.resources.get("itr.nextNode")), BorderLayout.WEST);
        nextPanel.add(nextNode, BorderLayout.CENTER);
        JPanel top = new JPanel(new BorderLayout());
        top.add(buttons, BorderLayout.NORTH);
        top.add(nextPanel, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);
    }

    public void addListSelectionListener(ListSelectionListener listener) {
        nodeList.addListSelectionListener(listener);
    }

    public void removeListSelectionListener(ListSelectionListener listener) {
        nodeList.removeListSelectionListener(listener);
    }

    /**
     * Rebuilds the list from the run's history, and the choice of the next step.
     */
    void updateList() {
        // The selection index is remembered because clear() drops it. It is restored only if the
        // rebuilt list is still long enough.
        int selected = nodeList.getSelectedIndex();
        listModel.clear();
        WalkThruInfo wi = wp.getWalkThruInfo();
        if (wi != null && wi.getNodeExecHistory() != null) {
            Vector<WalkThruNodeExecInfo> history = wi.getNodeExecHistory();
            for (WalkThruNodeExecInfo nei : history) {
                String name = nei.node == null ? "" : nei.node.getName();
                // " ..." marks a step that is in the history but has not run yet.
                listModel.addElement(nei.executedYet ? name : name + " ...");
            }
        }
        if (selected >= 0 && selected < listModel.size()) {
            nodeList.setSelectedIndex(selected);
        }
        refreshChangeNodeCombo();
    }

    void selectLast() {
        // With an empty list, nothing is selected.
        int last = listModel.size() - 1;
        if (last >= 0) {
            nodeList.setSelectedIndex(last);
            nodeList.ensureIndexIsVisible(last);
        }
    }

    /**
     * Scrolls the newest step into view.
     */
    void moveList() {
        int last = listModel.size() - 1;
        if (last >= 0) {
            nodeList.ensureIndexIsVisible(last);
        }
    }

    /**
     * @return true while steps run one after the other by themselves
     */
    boolean isAutoRun() {
        return autoRun.isSelected();
    }

    /**
     * Stops the automatic run (after the test ended, failed or was cancelled).
     */
    void setAutoRunButtonStatus() {
        autoRun.setSelected(false);
    }

    /**
     * Fills the choice of the next step with the steps of the test and selects the one that runs
     * next.
     */
    void refreshChangeNodeCombo() {
        // The flag covers the whole refill. The finally block resets it on the early return and on
        // an exception too.
        updatingCombo = true;
        try {
            nextNode.removeAllItems();
            WalkThruInfo wi = wp.getWalkThruInfo();
            TestCase test = wi == null ? null : wi.getTest();
            TestExec ts = wi == null ? null : wi.getTs();
            if (test == null) {
                return;
            }
            // The box lists the steps in the order of the test's node map.
            for (String name : test.getNodes().keySet()) {
                nextNode.addItem(name);
            }
            if (ts != null && ts.getNextNode() != null) {
                // A next step that is not in the box leaves the selection as it is, which is the
                // first step added.
                nextNode.setSelectedItem(ts.getNextNode());
            }
        } finally {
            updatingCombo = false;
        }
    }

    private void changeNextNode() {
        WalkThruInfo wi = wp.getWalkThruInfo();
        Object selected = nextNode.getSelectedItem();
        // Without a run or a choice, the next step is left unchanged.
        if (wi != null && wi.getTs() != null && selected != null) {
            wi.getTs().setNextNode(selected.toString());
        }
    }

    /**
     * Lets go of the panel's listeners and content.
     */
    void destroy() {
        setAutoRunButtonStatus();
        // Only this panel's own listener is removed. Listeners added through
        // addListSelectionListener stay registered.
        nodeList.removeListSelectionListener(selectionListener);
        listModel.clear();
        nextNode.removeAllItems();
    }
}
