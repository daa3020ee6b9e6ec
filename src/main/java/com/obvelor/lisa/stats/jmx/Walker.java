/*
 * Shows a modal dialog for browsing the domain and object tree of a JMX connection and choosing
 * object attributes to collect. doDialog wraps a Walker with OK and Cancel buttons and returns the
 * chosen ObjectAttributeInfo list only when OK closed the dialog. The constructor runs setup
 * inside a processing dialog; setup builds the tree, two attribute tables and two split panes.
 * Selecting a leaf object calls doSelectChange, which loads that object's attributes into the
 * upper table. Adding copies a row into selectedAttribList, which backs the lower table and is the
 * list the dialog returns, and divider positions are recorded on resize and reapplied after each
 * swap of the right side.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.editor.tree.DocoPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTree;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Panel for walking the JMX domains and objects and selecting attributes.
 */
public class Walker extends JPanel 
{
    private static Log log = LogFactory.getLog("com.obvelor.lisa.stats.jmx");

    /**
     * Used as the dialog title and as the title of every message and processing box this class
     * shows.
     */
    private static final String title = ModuleLegacy.resources.get("autogen.stats.jmx.Walker.str.0", new String[0]);
    
    private JMXConnection jmx;
    /**
     * Passed unchanged to hashTreeOfDomainsAndObjects to choose which domains the tree shows;
     * StatsJMXIntegration passes null.
     */
    private String domainMatch;
    
    /**
     * Utility function to do a quick little dialog on a window.
     */
    public static List doDialog(Component owner, JMXConnection jmx, String domainMatch) throws LisaException {
        // Declared final so the button listeners below can dispose it.
        final JDialog dlg = ITKODialog.makeDialog(owner);
        dlg.setTitle(title);
        final Walker w = new Walker(owner, jmx, domainMatch);
        
        OkCancelPanel okc = new OkCancelPanel();
        JPanel p = new JPanel(new BorderLayout(0,0));
        p.add(w, BorderLayout.CENTER);
        p.add(okc, BorderLayout.SOUTH);
        
        ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
        
        dlg.setContentPane(p);
        // A one-element array lets the anonymous OK listener report acceptance back to this
        // method, because captured locals must be final.
        final boolean[] accepted = new boolean[1];
        
        okc.getOk().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                List l = w.getSelectedObjectAttributeInfos();
                // With nothing selected the user is asked to confirm; answering no returns early
                // and leaves the dialog open.
                if (l.size() == 0) {
                    if (!LisaGuiPanel.askYesNo(dlg, title, ModuleLegacy.resources.get("autogen.stats.jmx.Walker.str.1", new String[0]))) {
                        // nothing has been added, do not close out.
                        return;
                    }
                }
                // ok with them if no attributes are selected, they can cancel the dialog and look.
                accepted[0] = true;
                // Disposing the dialog ends the modal wait in showDialogBox below.
                dlg.dispose();
            }
        });

        okc.getCancel().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dlg.dispose();
            }
        });
        
        // The dialog is sized from the main frame rather than from the owner passed in.
        Component dad = LisaFrame.getMe();
        Dimension d = SwingMisc.getAlmostAsBigAs(dad);
        // The dialog is modal, so this returns after it closes; unless OK closed it, an empty
        // list is returned.
        SwingMisc.showDialogBox(dad, dlg, true, d);

        // Cancel, or closing the window any other way, leaves the flag false.
        if (!accepted[0]) {
            return new LinkedList();
        }
        // This is the same list object that backs the lower table, not a copy.
        return w.getSelectedObjectAttributeInfos();
    }
    
    /**
     * Builds the walker panel while showing a processing dialog.
     * 
     * @throws LisaException
     */
    public Walker(Component owner, JMXConnection jmx, String domainMatch) throws LisaException {
        super();
        
        this.jmx = jmx;
        this.domainMatch = domainMatch;
        
        try {
            // Errors from setup are logged inside the callback and not rethrown, so only failures
            // of the processing dialog itself reach the catch blocks below.
            LisaGuiPanel.doProcessingDialog(title, owner, ModuleLegacy.resources.get("autogen.stats.jmx.Walker.str.2", new String[0]), new ProcessingCallback() {
                public void doCallback(Object o) throws Throwable {
                    try {
                        setup();
                    } catch (Throwable t) {
                        log.error("JMX Walker Error :: ", t);
                    }
                }
            });
        } catch (LisaException le) {
            throw le;
        } catch (Throwable tw) {
            // Other throwables are wrapped so that callers only need to handle LisaException.
            throw new LisaException(tw.getMessage(), tw);
        }
    }
    
    public List getSelectedObjectAttributeInfos() {
        return selectedAttribList;
    }
    
    /**
     * main splits the tree from the right-hand side; tables splits the object's attributes above
     * from the chosen attributes below.
     */
    private JSplitPane main, tables;

    /**
     * Set to -1 as a flag meaning unset right now.
     */
    private int mainDivLoc = -1, tablesDivLoc = -1;
    
    private JTree tree;
    private Component rhs;
    private DocoPanel docRHS;
    private JPanel selectPanel;
    /**
     * Replaced with a new list on each leaf selection; addSelectedAttrib indexes it by table row,
     * so it must stay the list objtm displays.
     */
    private List objAttribList = new LinkedList();
    private AttributeListTableModel objtm;
    private BrandedTable objAttribs;
    /**
     * Shared by seltm and the dialog's result, so every add and delete here changes what doDialog
     * returns.
     */
    private List selectedAttribList = new LinkedList();
    private AttributeListTableModel seltm;
    private BrandedTable selectedAttribs;
    
    /**
     * Builds the tree, the attribute tables and the split panes.
     * 
     * @throws LisaException
     */
    private void setup() throws LisaException {
        // Get the objectnames
        TreeModel tm = jmx.hashTreeOfDomainsAndObjects(domainMatch);
        
        // Make the tree
        tree = new ITKOTree(tm);
        // Wrap the tree in scrolling panes.
        JScrollPane treej = new JScrollPane(tree); 

        // Every change of tree selection reloads the right side under a processing dialog.
        tree.addTreeSelectionListener(new TreeSelectionListener() { 
            public void valueChanged(TreeSelectionEvent evt) {
                try {
                    LisaGuiPanel.doProcessingDialog(title, tree, ModuleLegacy.resources.get("autogen.stats.jmx.Walker.str.3", new String[0]), new ProcessingCallback() {
                        public void doCallback(Object o) throws Throwable {
                            doSelectChange();
                        }
                    });
                } catch (Throwable tw) { /* swallow an error */ }
            }
        });
        
        // Make the list of attributes
        BrandedTableHandler bth = new BrandedTableHandler() {
            // One handler serves both tables; add is disabled on the lower table and delete on the
            // upper one, so adds come from the upper table and deletes from the lower.
            public void addRow(JTable currentOfTable) {
                addSelectedAttrib();
            }
            public void delRow(JTable currentOfTable) {
                delSelectedAttrib();
            }
            // Moving rows and double clicks do nothing; the up and down actions are disabled on
            // both tables.
            public void moveRowUp(JTable currentOfTable) {
                
            }
            public void moveRowDown(JTable currentOfTable) {
                
            }
            public void dblClick(JTable onTable, int row, int col) {
                
            }
        };
        
        // Both models share the connection; the upper one is backed by objAttribList and the lower
        // one by selectedAttribList.
        objtm = new AttributeListTableModel(jmx, objAttribList);
        objAttribs = new BrandedTable(bth, objtm, true, ModuleLegacy.resources.get("autogen.stats.jmx.Walker.str.4", new String[0]));
        objAttribs.getDelAction().setEnabled(false);
        objAttribs.getUpAction().setEnabled(false);
        objAttribs.getDownAction().setEnabled(false);
        
        seltm = new AttributeListTableModel(jmx, selectedAttribList);
        selectedAttribs = new BrandedTable(bth, seltm, true, ModuleLegacy.resources.get("autogen.stats.jmx.Walker.str.5", new String[0]));
        selectedAttribs.getAddAction().setEnabled(false);
        selectedAttribs.getUpAction().setEnabled(false);
        selectedAttribs.getDownAction().setEnabled(false);
        
        // Stick it all together
        main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treej, tables);
        tables = new JSplitPane(JSplitPane.VERTICAL_SPLIT, objAttribs, selectedAttribs);
        
        // listeners to find the old divider locations
        objAttribs.addComponentListener(new ComponentListener() {
            // Resizing either table records the current divider positions so they can be reapplied
            // when the right component is swapped.
            public void componentResized(ComponentEvent e) {
                harvestDivLocs();
            }
            public void componentMoved(ComponentEvent e) { }
            public void componentShown(ComponentEvent e) { }
            public void componentHidden(ComponentEvent e) { }  
        });
        selectedAttribs.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
                harvestDivLocs();
            }
            public void componentMoved(ComponentEvent e) { }
            public void componentShown(ComponentEvent e) { }
            public void componentHidden(ComponentEvent e) { }  
        });

        // selectPanel holds the tables split and becomes the right side whenever a leaf object is
        // selected.
        selectPanel = new JPanel();
        selectPanel.setLayout(new BorderLayout(0,0));
        selectPanel.add(tables, BorderLayout.CENTER);

        // Create default the right side
        docRHS = new DocoPanel(ModuleLegacy.resources.get("autogen.stats.jmx.Walker.str.6", new String[0]), ModuleLegacy.resources.get("autogen.stats.jmx.Walker.str.7", new String[0]));
        
        setLayout(new BorderLayout());
        add(main, BorderLayout.CENTER);
        
        // On this first call mainDivLoc is still -1, so the default positions are applied.
        resetDividers();
        
        // do this explicitly to get the rhs setup in the first place.
        doSelectChange();
    }
    
    /**
     * Fires on selection of the domain/objectname combo, swaps the rhs component, and
     * updates the table settings.
     */
    private void doSelectChange() {
        // With no selection, as on the first call from setup, the documentation panel is shown.
        TreePath tp = tree.getSelectionPath();
        if (tp == null) {
            // there is no selection
            rhs = docRHS;
        } else {
            DefaultMutableTreeNode d = (DefaultMutableTreeNode) tp.getLastPathComponent();
            // Only a leaf node with a user object counts as an MBean; its toString is the object
            // name used to look up attributes, and domain or inner nodes show the documentation
            // instead.
            if (d.getUserObject() != null && d.getChildCount() == 0) {
                try {
                    // The lower divider position is saved here and restored after the upper table
                    // has been reloaded.
                    int lastLoc = tables.getDividerLocation();
                    
                    // get the attributes and show on rhs
                    objAttribList = jmx.getObjectAttributeInfoList(d.getUserObject().toString());
                    // The model must be handed the new list, because objAttribList now refers to a
                    // different object than before.
                    objtm.setAttributes(jmx, objAttribList);
                    rhs = selectPanel;
                    
                    tables.setDividerLocation(lastLoc);
                } catch (Exception ex) {
                    // On failure the right side shows the exception message instead of the tables,
                    // and both attribute lists keep their previous contents.
                    rhs = new DocoPanel(ModuleLegacy.resources.get("autogen.stats.jmx.Walker.str.6", new String[0]), ModuleLegacy.resources.get("autogen.stats.jmx.Walker.str.8",new String[]{(ex.getMessage())}));
                }
            } else {
                // display the right doc
                rhs = docRHS;
            }
        }
        
        // The right component is swapped first, then the dividers are reapplied and the container
        // is repainted so the new component appears.
        main.setRightComponent(rhs);
        resetDividers();
        SwingMisc.repaintContainer(this);
    }

    /**
     * Moves the selected object attribute into the selected list.
     */
    private void addSelectedAttrib() {
        // A row of -1 means no row is selected; the user is told so and nothing is added.
        int row = objAttribs.getTable().getSelectedRow();
        if (row == -1) {
            LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("autogen.stats.jmx.Walker.str.9", new String[0]));
            return;
        }
        
        // The row number indexes objAttribList directly, because objtm displays that list in
        // order.
        ObjectAttributeInfo oai = (ObjectAttributeInfo) objAttribList.get(row);
        // contains relies on ObjectAttributeInfo.equals; a duplicate is only logged and is not
        // added a second time.
        if (selectedAttribList.contains(oai)) {
            log.info("That attribute is already selected.");
            return;
        }
        
        selectedAttribList.add(oai);
        // Refreshing the model makes the lower table show the new row.
        seltm.refresh();
    }
    
    /**
     * Removes the selected row from the selected attribute list.
     */
    private void delSelectedAttrib() {
        int row = selectedAttribs.getTable().getSelectedRow();
        if (row == -1) {
            LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("autogen.stats.jmx.Walker.str.10", new String[0]));
            return;
        }
        
        // Removes by index, which works because the lower table's rows follow selectedAttribList
        // in order.
        selectedAttribList.remove(row);
        seltm.refresh();
    }
        
    /**
     * sets the divider locations... 
     */
    private void resetDividers() {
        // Only mainDivLoc is checked: -1, or any position below 10, uses defaults of 200 and 300
        // pixels. For example, mainDivLoc -1 gives 200/300, while mainDivLoc 250 with tablesDivLoc
        // 180 reapplies 250/180.
        if (mainDivLoc < 10) {
            // oops this is not a real location use defaults
            main.setDividerLocation(200);
            tables.setDividerLocation(300);
        } else {
            main.setDividerLocation(mainDivLoc);
            tables.setDividerLocation(tablesDivLoc);
        }
    }
    
    /**
     * Record for when the swapouts happen.
     */
    private void harvestDivLocs() {
        log.debug("Harvesting DivLocs...");
        // Each split pane is checked separately, so a resize event fired before both panes exist
        // records only the ones that are there.
        if (main != null) mainDivLoc = main.getDividerLocation();
        if (tables != null) tablesDivLoc = tables.getDividerLocation();
    }
}
