/*
 * Shows a read-only panel for end steps: a centred label stating that the step has no attributes
 * to edit. The panel is built on the first display and then kept, and toString describes the
 * editor with the controller's node type once that build has captured the node.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.swing.Borders;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EndNodeEditor extends CustomEditor {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.EndNodeEditor";
    protected static Log cat = LogFactory.getLog(EndNodeEditor.class.getName());
    private JLabel l = null;
    private TestNodeInfo ni = null;

    @Override
    public void display() {
        // The label doubles as a built flag, so later display calls keep the existing panel and do
        // not re-read the controller's node.
        if (l == null) {
            setup();
        }

    }

    private void setup() {
        // Captured only here, so toString falls back to the generic text until display has run
        // once.
        ni = getController().getTestNode();

        // Clears any components already on the panel before laying out the single centred label.
        removeAll();
        setLayout(new BorderLayout());
        l = new JLabel(ModuleLegacy.resources.get("editor.endnoded.noattribsL", new String[0]), SwingConstants.CENTER);
        l.setBorder(Borders.createOuterBox());
        add(l, "Center");

    }

    @Override
    public String isEditorValid() {
        return null;
    }

    @Override
    public void save() {

    }

    @Override
    public String toString() {
        if (ni == null) {
            return ModuleCore.resources.get("autogen.editor.EndNodeEditor.str.0", new String[0]);
        }

        return ModuleCore.resources.get("autogen.editor.EndNodeEditor.str.1", new String[]{ni.getType()});
    }

}
