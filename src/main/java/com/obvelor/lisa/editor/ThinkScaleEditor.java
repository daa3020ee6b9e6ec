package com.obvelor.lisa.editor;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Edits a think scale: the percentage of the recorded think times to use (0 for none, 100 for as
 * recorded, 200 for twice as long).
 */
public class ThinkScaleEditor extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * The upper limit is 10000%, i.e. 100 times the recorded think times.
     */
    private static final int MAX_PERCENT = 10000;
    private static final int STEP = 10;

    private final SpinnerNumberModel model;

    public ThinkScaleEditor() {
        this(100);
    }

    /**
     * @param percent the percentage shown first
     */
    public ThinkScaleEditor(int percent) {
        super(new BorderLayout(4, 0));
        // The starting value is clamped because SpinnerNumberModel rejects an initial value
        // outside its bounds. For example, -5 shows as 0 and 20000 as 10000.
        model = new SpinnerNumberModel(clamp(percent), 0, MAX_PERCENT, STEP);
        add(new JSpinner(model), BorderLayout.CENTER);
        add(new JLabel("%"), BorderLayout.EAST);
    }

    private static int clamp(int percent) {
        return Math.max(0, Math.min(MAX_PERCENT, percent));
    }

    /**
     * @return the percentage of the think times to use
     */
    public int getThinkScale() {
        return model.getNumber().intValue();
    }

    /**
     * @param percent the percentage of the think times to use
     */
    public void setThinkScale(int percent) {
        // Kept within 0 to MAX_PERCENT, the range the spinner allows.
        model.setValue(Integer.valueOf(clamp(percent)));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The spinner and the "%" label are disabled together with the panel.
        for (java.awt.Component c : getComponents()) {
            c.setEnabled(enabled);
        }
    }
}
