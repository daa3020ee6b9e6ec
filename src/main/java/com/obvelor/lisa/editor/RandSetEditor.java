/*
 * Edits one RandSet: its name, whether its values come from a static table or from a named data
 * set with a maximum item count, and which test nodes use it. The factory builds an editor and
 * then calls setEditorTarget and migrate, so tci and rs are set before anything reads them.
 * display() builds the Swing panel on its first call and then copies rs into every field. save()
 * copies the fields back into rs, keeps the test case's initial-state parameter in step with the
 * rand set, and pushes an event to all nodes. Validation calls display() first, so it checks what
 * rs holds rather than unsaved edits.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.OneColTableModel;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.RandSet;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An editor for a random value set
 */
public class RandSetEditor extends CustomEditor implements Controller {
    /**
     * Class name
     */
    public static final @NonNls String CLASS = "com.obvelor.lisa.editor.RandSetEditor";

    /**
     * Implementation of the controller factory
     */
    static class Factory implements ControllerFactory {
        /**
         * Binds a new editor to the test case and a fresh RandSet; the node argument is passed on
         * but setEditorTarget ignores it.
         */
        public Controller makeNewOne(Component owner, TestCaseInfo tc, TestNodeInfo node) throws LisaException {
            RandSetEditor c = new RandSetEditor();
            c.setEditorTarget(tc, node);
            // migrate must run here because most methods dereference rs without a null check.
            c.migrate(new RandSet());
            return c;
        }
    }

    // static things
    protected static Log cat = LogFactory.getLog(CLASS);
    /**
     * Created on the first getControllerFactory call and then shared by every editor instance.
     */
    private static Factory factory;
    /**
     * Placeholder used as the initial-state value when there is no first static value;
     * updateInitState also treats a parameter still holding it as safe to overwrite.
     */
    private static final String DEFAULT_RAND_VALUE = ModuleCore.resources.get("autogen.editor.DataSetBaseInfoEditor.str.4");


    // gui things
    private JTextField nameTF;
    private BrandedTable valueTable;
    private OneColTableModel model;
    private NodeCheckBoxList nodeList;
    /**
     * Result of the most recent isRandDuplicate call, kept when that call cannot reach the test
     * case's rand sets.
     */
    private boolean isDuplicateRand = false;

    // the test case and the rand set we are editing
    private TestCaseInfo tci;
    /**
     * Stays null until migrate; handleTypeChange does nothing while it is null.
     */
    private RandSet rs = null;

    private JRadioButton staticRB, dsRB;
    /**
     * lastCenter always names the panel currently in body's center, so doSwap knows which one to
     * remove.
     */
    private JPanel body, staticCenter, dsCenter, lastCenter;
    private JComboBox dsSelection;
    private JTextField maxItemsTF;

    /**
     * Set by isInInvalidState; null means the last check passed.
     */
    private String lastErrorMessage;

    /**
     * Builds the whole GUI once; display calls it while nameTF is still null, so a null nameTF
     * means the GUI has not been built.
     */
    private void setup() {
        body = new JPanel(new BorderLayout(0, 0));

        // center
        GridPanel top = new GridPanel();

        nameTF = new ITKOTextField();
        top.add(ModuleLegacy.resources.get("editor.randseted.name"), nameTF);
        // Remembers the name when focus arrives and puts it back if the new text is empty or
        // duplicates another rand set; every focus loss then calls save.
        nameTF.addFocusListener(new FocusListener() {
            private @NonNls
            String lastName = "RAND";

            public void focusGained(FocusEvent e) {
                lastName = nameTF.getText();
            }

            public void focusLost(FocusEvent e) {
                if (StrUtil.isEmpty(nameTF.getText()) || isRandDuplicate()) {
                    nameTF.setText(lastName);
                }
                save();
            }
        });

        staticRB = new JRadioButton(ModuleCore.resources.get("autogen.editor.RandSetEditor.str.1"));
        dsRB = new JRadioButton(ModuleCore.resources.get("autogen.editor.RandSetEditor.str.2"));
        // One listener serves both radio buttons, so either click swaps the center panel to match
        // the selection.
        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                handleTypeChange();
            }
        };
        staticRB.addActionListener(al);
        dsRB.addActionListener(al);

        ButtonGroup bg = new ButtonGroup();
        bg.add(staticRB);
        bg.add(dsRB);
        JPanel buttons = new BaselinePanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        buttons.add(staticRB);
        buttons.add(dsRB);
        top.add(ModuleLegacy.resources.get("editor.randseted.sourceofvalues"), buttons);
        JPanel p = top.getPanel();
        p.setBorder(Borders.createGroupBox(null));
        body.add(p, BorderLayout.NORTH);

        // static values
        staticCenter = new JPanel(new BorderLayout(0, 0));
        staticCenter.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("editor.randseted.valuesL")));
        // Starts empty; display replaces the rows with the rand set's static values.
        model = new OneColTableModel(ModuleLegacy.resources.get("editor.randseted.value"), new ArrayList());
        valueTable = new BrandedTable(model, model, true, ModuleLegacy.resources.get("editor.randseted.values"));
        valueTable.setPreferredSize(new Dimension(150, 250));
        staticCenter.add(valueTable, BorderLayout.CENTER);

        // dataset configuration
        GridPanel gp = new GridPanel();

        // Not editable, so only names added by fillDataSetList can be picked.
        dsSelection = new JComboBox();
        dsSelection.setEditable(false);
        maxItemsTF = new JTextField(10);
        gp.add(ModuleCore.resources.get("autogen.editor.RandSetEditor.str.3"), dsSelection);
        gp.add(ModuleCore.resources.get("autogen.editor.RandSetEditor.str.4"), maxItemsTF);

        dsCenter = gp.getPanel();
        dsCenter.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("editor.randseted.dsinfo")));

        // right side
        nodeList = new NodeCheckBoxList(null, true, new NodeCheckBoxList.NodeCheckBoxListSupport() {
            public boolean getIsNodeVisible(TestNodeInfo n) {
                return !n.isNodeEndType();
            }

            public boolean getIsNodeChecked(TestNodeInfo n) {
                return n.randList.contains(rs);
            }

            public void setNodeChecked(TestNodeInfo n, boolean checked) {
                if (checked && !n.randList.contains(rs)) {
                    n.randList.add(rs);
                } else if (!checked && n.randList.contains(rs)) {
                    n.randList.remove(rs);
                }
            };
        });

        // go with the static to start
        body.add(staticCenter, BorderLayout.CENTER);
        // Must match the panel just added, or the first doSwap would remove the wrong one.
        lastCenter = staticCenter;

        // make the editor
        JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, body, nodeList);

        setLayout(new BorderLayout(0, 0));
        add(ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("editor.randseted.title")), BorderLayout.NORTH);
        add(jsp, BorderLayout.CENTER);

        // Places the divider 550 pixels from the main frame's right edge; a 1400-pixel-wide frame
        // gives 850.
        jsp.setDividerLocation(new Double(((Frame) LisaFrame.getMe()).getSize().getWidth() - 550).intValue());
    }

    /**
     * Shows the static table or the data set settings, whichever radio button is selected.
     */
    private void handleTypeChange() {
        if (rs == null) {
            return;
        }
        if (staticRB.isSelected()) {
            doSwap(staticCenter);
        } else {
            doSwap(dsCenter);
        }
    }

    private void doSwap(JPanel thisOne) {
        // Already showing the requested panel, so nothing to remove or repaint.
        if (lastCenter == thisOne) {
            return;
        }
        body.remove(lastCenter);
        // With no constraint, BorderLayout puts the panel in the center slot just vacated.
        body.add(thisOne);
        lastCenter = thisOne;
        SwingMisc.repaintContainer(this);
    }

    /**
     * {@inheritDoc}
     */
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.random");
    }

    /**
     * {@inheritDoc}
     */
    public void save() {
        // Data set fields are written only for a data set source; parseInt throws
        // NumberFormatException if the max items text is not an integer.
        rs.setName(nameTF.getText());
        rs.setStaticValues(staticRB.isSelected());
        if (!rs.isStaticValues()) {
            rs.setDSName((String) dsSelection.getSelectedItem());
            rs.setDSMaxItems(Integer.parseInt(maxItemsTF.getText()));
        }

        nodeList.save();

        // Runs after the name is copied, so the initial-state parameter is looked up under the
        // current name.
        updateInitState();

        // push out the event
        tci.pushAllNodesAnEvent(rs);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isInInvalidState() {
        // Reloads the fields from rs first, then stores the first validation message; true means
        // that message is non-null.
        display();
        lastErrorMessage = isEditorValid();
        return lastErrorMessage != null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean confirmDelete() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void objectDeleted() {
    }

    /**
     * {@inheritDoc}
     */
    public void gatherStepConnections(Collection<StepConnection> stepConnections) {
        // no-op
    }

    /**
     * @return whether static values is selected or not.
     */
    public boolean isStaticSelected() {
        // Reports false before setup has built the buttons.
        if (staticRB == null) {
            return false;
        }
        if (staticRB.isSelected()) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public Collection getPropertiesReferenced() {
        // collect the properties referenced by the static values
        if (rs != null && rs.isStaticValues() && rs.getStaticValues() != null) {
            // Collects every property reference found in each static value string; data set
            // sources, or a null value list, return null rather than an empty collection.
            Collection c = new ArrayList();
            Iterator i = rs.getStaticValues().iterator();
            while (i.hasNext()) {
                String s = (String) i.next();
                PropertyUserUtils.fillGettersFromString(c, s);
            }
            return c;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Collection getPropertiesSet() {
        // A rand set sets exactly one property, named after the rand set.
        Collection c = new ArrayList();
        c.add(rs.getName());
        return c;
    }

    /**
     * Adds or updates the initial state parameter for this rand set
     */
    private void updateInitState() {
        // Example: static values ["a", "b"] and no parameter named after the set adds that name
        // with value "a"; a parameter already holding anything other than the placeholder is left
        // alone.
        String v = DEFAULT_RAND_VALUE;
        if (rs.isStaticValues() && rs.getStaticValues().size() > 0) {
            Object o = rs.getStaticValues().get(0);
            if (o != null) {
                v = o.toString();
            }
        }
        boolean yes = false;
        Parameter p = tci.getInitialState().getParameter(rs.getName());
        if (p == null) {
            tci.getInitialState().addParameter(new Parameter(rs.getName(), v));
            yes = true;
        } else {
            if (p.getValue().equals(DEFAULT_RAND_VALUE)) {
                p.setValue(v);
                yes = true;
            }
        }

        // Pushes the initial state to the test execution only when a parameter was added or
        // changed.
        if (yes) {
            tci.refreshInitStateIntoTestExec();
        }
    }

    /**
     * {@inheritDoc}
     */
    public Intersections getIntersections() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void setEditorTarget(TestCaseInfo tc, TestNodeInfo node) {
        tci = tc;
        // The editor is its own controller; makeEditor returns the same object.
        setController(this);
    }

    /**
     * {@inheritDoc}
     */
    public TestNodeInfo getTestNode() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void migrate(Object testCaseObj) {
        // Throws ClassCastException if given anything other than a RandSet.
        rs = (RandSet) testCaseObj;
    }

    /**
     * {@inheritDoc}
     */
    public void setType(String type) {
    }

    /**
     * {@inheritDoc}
     */
    public ControllerFactory getControllerFactory() {
        // Built lazily once, then reused.
        if (factory != null) {
            return factory;
        }
        factory = new Factory();
        return factory;
    }

    /**
     * {@inheritDoc}
     */
    public void writeXML(PrintWriter pw) {
        rs.writeXML(pw);
    }

    /**
     * {@inheritDoc}
     */
    public String getEditorName() {
        return ModuleLegacy.resources.get("editor.randseted.titleMsg");
    }

    /**
     * {@inheritDoc}
     */
    public String getDisplayName() {
        return rs.getName();
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return rs.getName();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isRenamingAllowed() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public String getElementName() {
        return rs.getName();
    }

    /**
     * {@inheritDoc}
     */
    public void renameElement(String newName) {
        // Changes only rs; the name field shows the new name on the next display.
        rs.setName(newName);
    }

    /**
     * {@inheritDoc}
     */
    public CustomEditor makeEditor() {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public CustomEditor showEditor() {
        // Builds the GUI on first use and refreshes every field from rs.
        display();
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasChanged() {
        // always reported as changed
        return true;
    }

    /**
     * @return Returns the rand set contained in this editor
     */
    public RandSet getRandSet() {
        return rs;
    }

    /**
     * @return checks the duplication of the Rand name
     */
    public boolean isRandDuplicate() {
        // Counts how many editors in the test case have a stored name equal to the typed name; one
        // match is allowed, so with stored names ["A", "A"] and "A" typed the count is 2 and the
        // result is true.
        int count = 0;
        ArrayList arrNames = new ArrayList();
        String strRandName = nameTF.getText();
        try {
            if ((null != tci) && (null != tci.randSets)) {
                for (int i = 0; i < tci.randSets.size(); i++) {
                    RandSetEditor randSet = (RandSetEditor) tci.randSets.elementAt(i);
                    arrNames.add(randSet.getName());
                }
                Iterator itr = arrNames.iterator();
                while (itr.hasNext()) {
                    if (itr.next().equals(strRandName)) {
                        count++;
                    }
                }
                if (count > 1) {
                    isDuplicateRand = true;
                } else {
                    isDuplicateRand = false;
                }
            }
        } catch (Exception e) {
            isDuplicateRand = true;
        }
        return isDuplicateRand;
    }

    /**
     * Returns the first error message found, or null when valid; checks run in order: duplicate
     * name, empty name, then the rules of the selected source.
     */
    public String isEditorValid() {

        if (isRandDuplicate()) {
            return (ModuleLegacy.resources.get("editor.dataset.errMsg"));
        }
        // Only logs a warning; a rand set used by no node still passes.
        if (nodeList.isAllNodesUnchecked()) {
            cat.warn(ModuleLegacy.resources.get("lisa.node.unrefrand.popupmessage"));
        }
        if (StrUtil.isEmpty(nameTF.getText())) {
            return (ModuleLegacy.resources.get("editor.randseted.neednameMsg"));
        } else if (staticRB.isSelected()) {
            // A static source needs at least one row in the table.
            if (model.getRowCount() == 0) {
                return (ModuleLegacy.resources.get("editor.randseted.needrows"));
            }
        } else {
            String ds = (String) dsSelection.getSelectedItem();
            if (StrUtil.isEmpty(ds)) {
                return (ModuleLegacy.resources.get("editor.randseted.needds"));
            } else {
                boolean good = false;
                try {
                    int i = Integer.parseInt(maxItemsTF.getText());
                    // Max items must parse as an integer above zero, so "0" or "abc" both give the
                    // needmax message.
                    good = i > 0;
                } catch (Exception ex) {
                    // not a number, stays invalid
                }
                if (!good) {
                    return (ModuleLegacy.resources.get("editor.randseted.needmax"));
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void display() {
        if (nameTF == null) {
            setup();
        }
        nameTF.setText(rs.getName());
        model.setRowData(rs.getStaticValues());
        // Refills the combo before selecting, so the stored data set name can match an entry.
        fillDataSetList();
        dsSelection.setSelectedItem(StrUtil.safeString(rs.getDSName()));
        maxItemsTF.setText(String.valueOf(rs.getDSMaxItems()));
        staticRB.setSelected(rs.isStaticValues());
        dsRB.setSelected(!rs.isStaticValues());
        // Runs after both radio buttons are set, so the shown panel matches the stored source.
        handleTypeChange();

        nodeList.setTestCase(tci);
    }

    /**
     * Clears the combo and adds the name of each data set in the test case, in iteration order.
     */
    private void fillDataSetList() {
        dsSelection.removeAllItems();
        Iterator i = tci.dataSets.iterator();
        while (i.hasNext()) {
            DataSetController dsi = (DataSetController) i.next();
            dsSelection.addItem(dsi.getName());
        }
    }

    /**
     * Message from the latest isInInvalidState call; null if it passed or was never called.
     */
    public String getLastErrorMessage() {
        return lastErrorMessage;
    }
}
