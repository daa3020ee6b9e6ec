/*
 * Edits a SpecEnumPayload by choosing one of its FieldValueSpec entries, shown either as a combo
 * box or as a row of radio buttons. BUTTONS and COMBO force one view. AUTO uses the combo when
 * there are more than MAX_RADIO_VALUE values; otherwise it builds both views and swaps them inside
 * a BorderLayout panel as the panel's width changes. The usingButtons flag decides which view
 * getValueSpec, registerFireChange and unregisterFireChange act on. setupAsButtons and
 * setupAsCombo copy the current selection into the view about to be shown, and updatePayload
 * writes the selected value into the spec.
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.spec.FieldValueSpec;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.ui.AssetEditorUtils;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Adds a SpecEnumPayload editor into the picture.
 */
public class EnumPlugin<C> extends AbstractEditorPluginState implements ChangeListener, 
	ActionListener {
    
    /**
     * With six or more values, AUTO falls back to a combo, while BUTTONS still shows buttons for
     * any number of values.
     */
    protected static final int MAX_RADIO_VALUE = 5;
    
    // constants used to determine how to switch types
    private static final double LARGER_BUFFER  = 20;
    /**
     * The two margins give hysteresis. If the buttons need 200 pixels, the panel switches to
     * buttons at 220 or wider and back to the combo below 205, so widths from 205 to 219 keep
     * whichever view is showing.
     */
    private static final double SMALLER_BUFFER = 5;
    
    private final SpecEnumPayload<C> spec;
    
    private ButtonGroup buttonGroup;
    private JComponent buttonPanel;
    private JComboBox<FieldValueSpec> combo;
    private JComponent comboPanel;
    /**
     * Set once registerFireChange has run, so that a view swap moves the listeners from the old
     * component to the new one.
     */
    private boolean registerFired;
    /**
     * The component returned to callers: the button panel, the combo, or the AUTO wrapper panel
     * holding one of them.
     */
    private JComponent editor;
    /** Tells us whether radio buttons are currently shown. */
    boolean usingButtons;
    
    
    /**
     * @param displayType
     *            Can be AUTO or COMBO or BUTTONS
     */
    public EnumPlugin(AssetContext assetContext, SpecEnumPayload<C> spec, final DisplayType displayType) {
        super(assetContext);

        this.spec = spec;

        final FieldValueSpec<? extends C> currentValueSpec = spec.getCurrentValueSpec();
        // A spec with no current value is given its default, so the views open with a selection.
        if (currentValueSpec == null) {
            spec.setValueInstance(spec.getDefaultFieldValue().getValue());
        }

        if (displayType == DisplayType.BUTTONS) {
            setupAsButtons();
            editor = buttonPanel;
            usingButtons = true;
        }
        else {
            if (displayType == DisplayType.COMBO || spec.getFieldValues().size() > MAX_RADIO_VALUE) {
                // force to combo box
                setupAsCombo();
                editor = comboPanel;
                usingButtons = false;
            }
            else {
                // AUTO

                // create both
                setupAsCombo();
                setupAsButtons();

                // Taken from the button row's preferred width before anything is shown, and fixed
                // for the life of the editor.
                final double minButtonWidth = buttonPanel.getPreferredSize().getWidth();

                // let the size of the editor decide which one to put in
                BaselinePanel panel = new BaselinePanel(new BorderLayout());
                editor = panel;
                // The combo is shown first, and the resize listener switches to buttons once the
                // panel is wide enough.
                panel.add(comboPanel, BorderLayout.CENTER);
                usingButtons = false;
                panel.addComponentListener(new ComponentAdapter() {
                    public void componentResized(ComponentEvent e) {
                        double currentWidth = e.getComponent().getSize().getWidth();
                        
                        // see if we have changed types.  This happens if we
                        // are using buttons and the new width is below our 
                        // threshold or if we are not using buttons and our threshold
                        // is over the new width.
                        if (!usingButtons && currentWidth >= minButtonWidth + LARGER_BUFFER || 
                            usingButtons && currentWidth < minButtonWidth + SMALLER_BUFFER) {
                            // change types
                            
                            // take the type of component out...
                            if (registerFired) {
                                // Listeners are removed from the outgoing view before it is
                                // detached, so it stops reporting changes.
                                unregisterFireChange();
                            }
                            
                            // The wrapper only ever holds one child, so index 0 is the current
                            // view.
                            editor.remove(0);
                            
                            if (usingButtons) {
                                // switch to a combo box
                                setupAsCombo();
                                editor.add(comboPanel, BorderLayout.CENTER);
                                // The flag changes only after setupAsCombo, which read the
                                // selection from the still-active buttons. Flipping it first would
                                // make the combo copy its own stale value.
                                usingButtons = false;
                                comboPanel.setEnabled(editor.isEnabled());
                            }
                            else {
                                // switch to buttons
                                setupAsButtons();
                                editor.add(buttonPanel, BorderLayout.CENTER);
                                // As with the combo case, the flag flips only after setupAsButtons
                                // has copied the combo's selection into the buttons.
                                usingButtons = true;
                                // The new view takes the wrapper's enabled state, which may have
                                // changed while this view was detached.
                                buttonPanel.setEnabled(editor.isEnabled());
                            }
                            
                            // reregister to make sure we pick up the new component
                            if (registerFired) {
                                registerFireChange();
                            }
                        }
                    }
                });
                
                // Forwards enabling and disabling of the wrapper to both views, whichever one is
                // attached.
                editor.addPropertyChangeListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        if ("enabled".equals(evt.getPropertyName())) {
                            Boolean enabled = (Boolean)evt.getNewValue();
                            if (combo != null) {
                                combo.setEnabled(enabled);
                            }
                            if (buttonPanel != null) {
                                buttonPanel.setEnabled(enabled);
                            }
                        }
                    }
                });
            }
        }
    }

    private void setupAsButtons() {
        // The first call builds the panel; later calls only resync the selection.
        if (buttonPanel == null) {
            final FieldValueSpec<? extends C> currentValueSpec = spec.getCurrentValueSpec();
            final List<? extends FieldValueSpec<? extends C>> values = spec.getFieldValues();
            
            buttonPanel = new BaselinePanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
            buttonGroup = new ButtonGroup();
            
            for (FieldValueSpec<? extends C> value : values) {
                SpecRadioButton comp = new SpecRadioButton(value);
                AssetEditorUtils.setToolTip(comp, value.getDescription());
                // A button is selected if its value equals the spec's current value. If none
                // matches, no button is selected and getValueSpec returns null.
                comp.setSelected(value.equals(currentValueSpec));
                buttonGroup.add(comp);
                buttonPanel.add(comp);
            }
            // Passes the panel's enabled state on to each radio button, since setting it on a
            // container does not reach its children.
            buttonPanel.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("enabled".equals(evt.getPropertyName())) {
                        for (Enumeration<AbstractButton> e = buttonGroup.getElements(); e.hasMoreElements();) {
                            AbstractButton button = e.nextElement();
                            button.setEnabled((Boolean)evt.getNewValue());
                        }
                    }
                }
            });
        } else {
            // Reads the selection through getValueSpec, which uses the view that usingButtons
            // points at, that is, the one being replaced.
            FieldValueSpec<? extends C> currentValue = getValueSpec();
            for (Enumeration<AbstractButton> e = buttonGroup.getElements(); e.hasMoreElements();) {
                SpecRadioButton button = (SpecRadioButton)e.nextElement();
                button.setSelected(button.getValue().equals(currentValue));
            }
        }
    }

    private void setupAsCombo() {
        if (comboPanel == null) {
            List<? extends FieldValueSpec<? extends C>> values = spec.getFieldValues();
            FieldValueSpec<? extends C> currentValueSpec = spec.getCurrentValueSpec();
            // The combo's items are the spec's values, in list order.
            combo = new JComboBox<FieldValueSpec>(values.toArray(new FieldValueSpec[values.size()]));
            // just so we can do tooltips
            combo.setRenderer(new ListCellRenderer<FieldValueSpec>() {
                // One label is reused for every cell, so each call must reset its colors, text and
                // tooltip.
                private final JLabel label      = new JLabel();
                {
                    // Made opaque so the selection background is actually painted.
                    label.setOpaque(true);
                }
                public Component getListCellRendererComponent(JList<? extends FieldValueSpec> list, FieldValueSpec value, int index, 
                        boolean isSelected, boolean cellHasFocus) {
                    if (isSelected) {
                        label.setBackground(list.getSelectionBackground());
                        label.setForeground(list.getSelectionForeground());
                    }
                    else {
                        label.setBackground(list.getBackground());
                        label.setForeground(list.getForeground());
                    }
                    label.setText(value.getName());
                    AssetEditorUtils.setToolTip(label, value.getDescription());
                    return label;
                }
            });
            ComboUtils.setupCombo(combo);
            combo.setEditable(false);
            comboPanel = combo;
    
            // A null current value leaves the combo's own first-item selection in place.
            if (currentValueSpec != null) {
                combo.setSelectedItem(currentValueSpec);
            }
        } else {
            FieldValueSpec<? extends C> currentValue = getValueSpec();
            combo.setSelectedItem(currentValue);
        }
    }

    public JComponent getComponent() {
        return editor;
    }

    protected void registerFireChange() {
        if (usingButtons) {
            // Radio buttons report through ChangeListener and the combo through ActionListener;
            // both paths end in fireChange.
            for (Enumeration<AbstractButton> elements = buttonGroup.getElements(); elements.hasMoreElements();) {
                final AbstractButton button = elements.nextElement();
                button.addChangeListener(this);
            }
        }
        else {
            combo.addActionListener(this);
        }
        registerFired = true;
    }

    protected void unregisterFireChange() {
        if (usingButtons) {
            for (Enumeration<AbstractButton> elements = buttonGroup.getElements(); elements.hasMoreElements();) {
                final AbstractButton button = elements.nextElement();
                button.removeChangeListener(this);
            }
        } else {
            combo.removeActionListener(this);
        }
    }

    public void stateChanged(ChangeEvent e) {
        // Radio buttons also fire change events when they are not selected, for example the one
        // just deselected; those events are ignored.
        if (((SpecRadioButton)e.getSource()).isSelected()) {
            fireChange();
        }
    }
    
    public void actionPerformed(ActionEvent e) {
        fireChange();
    }
    
    public C getValue() {
       return getValue(getValueSpec());
    }

    private C getValue(FieldValueSpec<? extends C> value) {
        return value == null ? null : value.getValue();
    }

    protected FieldValueSpec<? extends C> getValueSpec() {
        // Returns null before the constructor has assigned a view.
        if (editor == null) {
            return null;
        }
        if (!usingButtons) {
            return (FieldValueSpec<? extends C>)combo.getSelectedItem();
        }
        // Scans the button panel in order and returns the value of the selected button; the button
        // group allows at most one to be selected.
        for (Component component : buttonPanel.getComponents()) {
            if (component instanceof SpecRadioButton) {
                @SuppressWarnings("unchecked")
                SpecRadioButton<FieldValueSpec<? extends C>> specRadioButton = (SpecRadioButton<FieldValueSpec<? extends C>>)component;
				if (specRadioButton.isSelected()) {
	                return specRadioButton.getValue();
                }
            }
        }
        return null;
    }

    public boolean hasChanged() {
        C original = spec.getValueInstance();
        C current = getValue();
        // Null-safe comparison: two nulls count as unchanged, and a null original against any
        // selection counts as changed.
        return original != null ? !original.equals(current) : current != null;
    }

    public void updatePayload() {
        spec.setValueInstance(getValue());
    }
    
    /** Controls how the editor is displayed. */
    public enum DisplayType {
        /** The class determines the best display. */
        AUTO,
        /** Forces the assets to use a combo box. */
        COMBO,
        /** Forces the assets to use radio buttons. */
        BUTTONS
    }

}
