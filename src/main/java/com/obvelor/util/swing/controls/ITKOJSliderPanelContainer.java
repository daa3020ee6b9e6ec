package com.obvelor.util.swing.controls;

import javax.swing.BorderFactory;
import javax.swing.UIManager;

import com.smardec.asc.sliderpanel.JSliderPanelContainer;

/**
 * A slider panel container whose bottom slider is set off from the base by a line.
 */
public class ITKOJSliderPanelContainer extends JSliderPanelContainer {

    public ITKOJSliderPanelContainer() {
        // The look-and-feel may lack "controlShadow", so gray stands in; the matte border draws
        // one pixel along the top edge only.
        java.awt.Color c = UIManager.getColor("controlShadow");
        getBottomSlider().setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, c != null ? c : java.awt.Color.gray));
    }
}
