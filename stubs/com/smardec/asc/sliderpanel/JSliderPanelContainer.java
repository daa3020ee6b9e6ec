/*
 * Stand-in for the third-party Smardec "asc" slider panel, which no package registry serves.
 * A small working replacement written from this project's callers.
 */
package com.smardec.asc.sliderpanel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * A container around a base component with a slider panel at its bottom, shown and hidden on
 * demand.
 */
public class JSliderPanelContainer extends JPanel {
    private final JSliderPanel bottom = new JSliderPanel();
    private final JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

    public JSliderPanelContainer() {
        super(new BorderLayout());
        split.setBottomComponent(bottom);
        split.setResizeWeight(1.0);
        add(split, BorderLayout.CENTER);
    }

    public void addBaseComponent(JComponent base) {
        split.setTopComponent(base);
    }

    public JSliderPanel getBottomSlider() {
        return bottom;
    }

    /** Shows content in the bottom slider, which takes 1/parts of the height. */
    public void showPanelBottom(Component content, int parts) {
        bottom.showContent(content);
        split.setDividerLocation(1.0 - 1.0 / Math.max(parts, 1));
    }

    /** Hides the bottom slider. */
    public void hidePanelBottom(int parts) {
        bottom.hideContent();
        split.resetToPreferredSizes();
    }
}
