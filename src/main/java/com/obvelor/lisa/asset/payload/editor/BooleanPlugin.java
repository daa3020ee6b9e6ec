/*
 * Edits a BooleanPayload through a single check box in a left-aligned panel; the box starts at the
 * payload's value, reports a change while it differs from it, and writes back only on
 * updatePayload.
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.primitive.BooleanPayload;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class BooleanPlugin extends AbstractEditorPluginState {

    private BooleanPayload payload;

    private JCheckBox check;

    private JComponent editor;

    public BooleanPlugin(
            AssetContext context,
            BooleanPayload payload) {
        super(context);
        this.payload = payload;
        editor = new BaselinePanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // When the box has no text or no font, its baseline is taken from a lazily created check
        // box with text, so it lines up with neighbouring text in baseline layouts. The text here
        // is always empty, so that branch is the one taken. Negative sizes return -1.
        check = new JCheckBox("", payload.is()) {
            private JCheckBox baseline;

            public int getBaseline(int width, int height) {
                if (width < 0 || height < 0) {
                    return -1;
                }

                if (getText() == null || getText().length() <= 0 || getFont() == null) {
                    if (baseline == null) {
                        baseline = new JCheckBox("Text");
                    }
                    return baseline.getBaseline(width, height);
                } else {
                    return super.getBaseline(width, height);
                }
            }
        };
        editor.add(check);
        // Disabling the wrapping panel also disables the box, since a Swing child does not follow
        // its parent's enabled state on its own.
        editor.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("enabled".equals(evt.getPropertyName())) {
                    Boolean enabled = (Boolean) evt.getNewValue();
                    check.setEnabled(enabled);
                }

            }
        });

    }

    public JComponent getComponent() {
        return editor;
    }

    public Object getValue() {
        return check.isSelected();
    }


    protected void registerFireChange() {
        // Fires once per user toggle, since action events come from clicks and key presses rather
        // than from setSelected calls.
        check.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fireChange();
            }
        });

    }


    /**
     * True while the box differs from the payload; after updatePayload it reads false again.
     */
    public boolean hasChanged() {
        return payload.is() != check.isSelected();
    }

    public void updatePayload() {
        payload.setValue(check.isSelected());
    }
}
