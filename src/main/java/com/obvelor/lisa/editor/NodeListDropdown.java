/*
 * Combo box for picking a test step, built on ListDropdown. setList either drops pseudo nodes or,
 * for error conditions, puts the continue nodes first and the Abend, AbortStep and NormalEnd nodes
 * next, each group followed by a separator, then the remaining nodes. A matching renderer draws
 * those separators. setCurrElement lets {{...}} property text and, when allowed, empty text
 * through unchanged, and turns anything else from a step name into a display label. getCurrentNode
 * maps the selected label back to a node by name.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.test.Abend;
import com.obvelor.lisa.test.AbortStep;
import com.obvelor.lisa.test.NormalEnd;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.ComboUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * A dropdown list of nodes.
 * dealing with (continue and continue quietly)
 */

public class NodeListDropdown extends ListDropdown {
    /**
     * Shared default callback: it ignores selection changes, and makeLE gives the node's toString.
     * It is used whenever no caller is passed.
     */
    private static NodeDropdownCallback callback =
            new NodeDropdownCallback() {

                public void newItemSelected(Object o) {
                }

                public String makeLE(Object o) {
                    TestNodeInfo tn = (TestNodeInfo) o;
                    return tn.toString();
                }
            };

    private boolean allowProperty = true;
    /**
     * Chooses between the reordered list in setList and the plain list without pseudo nodes, and
     * decides whether the separator-aware renderer is installed.
     */
    private boolean isForErrorCondition = true;

    public NodeListDropdown(String prompt) {
        this(prompt, true);
    }

    public NodeListDropdown(String prompt, boolean isForErrorCondition) {
        super(prompt, callback);
        setOpaque(false);
        setAllowEmpty(true);
        // The prompt constructors always allow property text, so their combo box is always
        // editable.
        setAllowProperty(true);
        this.isForErrorCondition = isForErrorCondition;

        if (isForErrorCondition) {
            getComboBox().setRenderer(new ForErrorComboBoxRenderer());
        }
        ComboUtils.setupCombo(this.cb, 150);
    }

    public NodeListDropdown(boolean allowEmpty, boolean allowProperty) {
        this(allowEmpty, allowProperty, true);
    }

    public NodeListDropdown(boolean allowEmpty, boolean allowProperty, boolean isForErrorCondition) {
        this(allowEmpty, allowProperty, isForErrorCondition, callback);
    }

    public NodeListDropdown(boolean allowEmpty, boolean allowProperty,
            boolean isForErrorCondition, NodeDropdownCallback caller) {
        // A null caller falls back to the shared default callback.
        super(null, caller != null ? caller : callback, ClientUtils.LIGHT_BLUE);
        setOpaque(false);
        setAllowEmpty(allowEmpty);
        setAllowProperty(allowProperty);
        this.isForErrorCondition = isForErrorCondition;

        if (isForErrorCondition) {
            getComboBox().setRenderer(new ForErrorComboBoxRenderer());
        }
        ComboUtils.setupCombo(this.cb, 150);
    }

    public void setAllowProperty(boolean b) {
        allowProperty = b;
        // Property expressions are typed rather than picked, so editability follows allowProperty.
        getComboBox().setEditable(b);
    }

    public boolean getAllowProperty() {
        return allowProperty;
    }

    public void setList(java.util.List list) {
        List displayableItems = new ArrayList();
        if (!isForErrorCondition) {
            for (int i = 0; i < list.size(); i++) {
                TestNodeInfo n = (TestNodeInfo) list.get(i);
                if (!n.isPseudoNode()) {
                    displayableItems.add(n);
                }
            }
        } else {
            List tempItems = new ArrayList(list);
            // The finders remove each match from tempItems, so the final addAll adds only the
            // nodes not already placed, and a node that is not found leaves null in its slot.
            // Example: [A, continue, Abend] becomes [null, continue, SEPARATOR, Abend, null, null,
            // SEPARATOR, A].
            displayableItems.add(findNodeForName(tempItems, "continue (quiet)"));
            displayableItems.add(findNodeForName(tempItems, "continue"));
            displayableItems.add(SEPARATOR);
            displayableItems.add(findNodeForType(tempItems, Abend.class.getName()));
            displayableItems.add(findNodeForType(tempItems, AbortStep.class.getName()));
            displayableItems.add(findNodeForType(tempItems, NormalEnd.class.getName()));
            displayableItems.add(SEPARATOR);
            displayableItems.addAll(tempItems);
        }
        this.items = displayableItems;
        super.setList(displayableItems);
    }

    /**
     * Finds the first node of the given type and removes it from the list.
     * @param list
     * @param type
     * @return TestNodeInfo
     */
    private TestNodeInfo findNodeForType(List list, String type) {
        for (int i = 0; i < list.size(); i++) {
            TestNodeInfo tn = (TestNodeInfo) list.get(i);
            if (tn.getType().equals(type)) {
                // Returning right after the removal keeps the loop from running over the shifted
                // indexes.
                list.remove(tn);
                return tn;
            }
        }
        return null;
    }

    private TestNodeInfo findNodeForName(List list, String name) {
        for (int i = 0; i < list.size(); i++) {
            TestNodeInfo tn = (TestNodeInfo) list.get(i);
            // The name match is exact and case-sensitive, unlike the case-insensitive lookup in
            // getCurrentNode.
            if (tn.getName().equals(name)) {
                list.remove(tn);
                return tn;
            }
        }
        return null;
    }

    public void setCurrentNodeName(String nm) {
        // null becomes "", so setCurrElement treats it as an empty selection.
        setCurrElement(nm == null ? "" : nm);
    }

    public String getCurrentNodeName() {
        TestNodeInfo tn = getCurrentNode();
        // Returns "" rather than null when no node matches.
        return tn == null ? "" : tn.getName();
    }

    public TestNodeInfo getCurrentNode() {
        String label = getCurrElement();
        if (label == null || label.length() == 0) {
            return null;
        }

        // Turns the decorated display label back into a plain step name before the search.
        String name = TestNodeInfo.getStepNameForDisplayLabel(label);

        List l = getList();
        if (l == null) {
            return null;
        }

        for (int i = 0; i < l.size(); i++) {
            // Separator entries are strings and missing nodes are null, so both are skipped before the cast.
            if (l.get(i) == null || l.get(i).equals(SEPARATOR)) {
                continue;
            }
            TestNodeInfo n = (TestNodeInfo) l.get(i);
            if (n.getName().equalsIgnoreCase(name)) {
                return n;
            }
        }

        if (cat.isDebugEnabled()) {
            cat.debug("findNode( " + name + " ) DIDN'T find it.");
        }
        return null;
    }

    public void setCurrentNode(TestNodeInfo ni) {
        // ni must not be null.
        setCurrElement(ni.getName());
    }

    public boolean setCurrElement(String item) {
        // Property text is selected exactly as typed, with no label conversion.
        if (item != null && allowProperty && isProperty(item)) {
            cb.setSelectedItem(item);
            return true;
        }

        // An empty selection is taken here only when allowed. Otherwise it falls through to the
        // superclass with a converted label.
        if (getAllowEmpty() && StrUtil.isEmpty(item)) {
            cb.setSelectedItem("");
            return true;
        }

        // a step name may be passed in; convert it to its display label
        return super.setCurrElement(TestNodeInfo.getDisplayLabelForStepName(item));
    }

    /**
     * return true if ok, false otherwise.
     */
    public boolean isNodeValid() {
        String nm = getCurrElement();
        if (StrUtil.isEmpty(nm)) {
            return getAllowEmpty();
        }
        TestNodeInfo ni = getCurrentNode();
        // Text that matches no node is rejected only when it looks like a property and properties
        // are disallowed. Any other non-empty text returns true.
        if (ni == null && isProperty(nm)) {
            return allowProperty;
        }
        return true;
    }

    private boolean isProperty(String nm) {
        // Both markers may appear anywhere and in any order, so "}}a{{" also counts as a property.
        return nm.indexOf("{{") > -1 && nm.indexOf("}}") > -1;
    }

    class ForErrorComboBoxRenderer extends javax.swing.plaf.basic.BasicComboBoxRenderer {

        JSeparator separator;

        public ForErrorComboBoxRenderer() {
            setOpaque(true);
            separator = new JSeparator(JSeparator.HORIZONTAL);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // SEPARATOR entries are detected by their toString and drawn as a horizontal line.
            if (value != null && value.toString().equals(SEPARATOR)) {
                return separator;
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
                // Index -1 is the combo box's closed display cell, which keeps the normal colors
                // even when selected.
                if (isSelected && -1 < index) {
                    setBackground(list.getSelectionBackground());
                    setForeground(Color.white);

                    // keep the list tool tip in step with the selection
                    list.setToolTipText((String) list.getSelectedValue());
                }

                setFont(list.getFont());

                setToolTipText((String) list.getSelectedValue());

                // empty labels are shown as is; end type nodes keep their plain label
                String label = value == null ? "" : value.toString();
                if (label.length() > 0) {
                    // Labels of end-type nodes are shown as they are. Any other non-empty label is
                    // wrapped by the resource format.
                    if (!TestNodeInfo.isDisplayLabelForEndTypeNode(label))
                    {
                        label = ModuleLegacy.resources.get("editor.menu.nodelistdropdown", new String[]{
                                    label });
                    }
                }
                setText(label);
                return this;
            }
        }
    }

    public int getPreferredWidth() {
        Dimension size = getComboBox().getPreferredSize();
        return size.width;
    }

    /**
     * Only the width changes; the current preferred height is kept.
     */
    public void setPreferredWidth(int width) {
        JComboBox combobox = getComboBox();
        Dimension size = combobox.getPreferredSize();
        combobox.setPreferredSize(new Dimension(width, size.height));
    }
}
