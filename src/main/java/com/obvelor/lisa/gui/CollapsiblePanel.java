package com.obvelor.lisa.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Creates a pretty panel that can be used to expose more information as well as
 * already existing things to no be excessive.
 * 
 * <p>
 * This panel consists of a collapsible bar that holds the panel's title. The
 * content component can be any type of Component, although usually its a panel
 * of some sort.
 * 
 * 
 */
public class CollapsiblePanel extends JPanel implements PropertyChangeListener {
    /**
     * These colours are read once when the class loads, so a later setGeneralTheme call does not
     * change them.
     */
    private static final Color ENABLED_COLOR_1 = ClientUtils.generalThemeStart.brighter();
    private static final Color ENABLED_COLOR_2 = ClientUtils.generalThemeEnd.brighter();
    private static final Color DISABLED_COLOR_1 = (UIManager.getColor("Panel.background")).darker();
    private static final Color DISABLED_COLOR_2 = (UIManager.getColor("Panel.background")).brighter();

    /**
     * Property name representing the expanded state of this panel.
     * 
     * @see #isExpanded
     * @see #setExpanded
     * 
     */
    public static final String EXPANDED_PROPERTY = CollapsibleBar.EXPANDED_PROPERTY;

    private CollapsibleBar titleBar;
    private LisaGradientPanel top;
    private Component topRight;
    private Component center;

    /**
     * Static method to add a fancy gradient background to a given collapsible
     * bar. Uses the general theme colors.
     * 
     * 
     */
    public static LisaGradientPanel addGradientBackground(final CollapsibleBar bar) {
        LisaGradientPanel panel = new LisaGradientPanel(new BorderLayout(4, 4));
        panel.add(bar, BorderLayout.CENTER);
        panel.setColor1(ENABLED_COLOR_1);
        panel.setColor2(ENABLED_COLOR_2);
        return panel;
    }

    /**
     * Creates a new collapsible panel with the specified title.
     * 
     * 
     */
    public CollapsiblePanel(Object title) {
        this(title, null);
    }

    /**
     * Creates a new collapsible panel with the specified title and content
     * component.
     * 
     * 
     */
    public CollapsiblePanel(Object title, Component center) {
        super(new BorderLayout());

        // The bar is wrapped in a gradient panel; setEnabled relies on that panel being the bar's
        // parent.
        add(top = addGradientBackground(titleBar = new CollapsibleBar(title)), BorderLayout.NORTH);
        setCenterComponent(center);

        titleBar.addPropertyChangeListener(EXPANDED_PROPERTY, this);
    }

    /**
     * Returns the collapsible bar that displays the title and is responsible for
     * expanding and collapsing.
     * 
     * 
     */
    public CollapsibleBar getTitleBar() {
        return titleBar;
    }

    /**
     * Sets the new gradient colors for the top section of this panel.
     * 
     * 
     */
    public void setGradientColors(Color color1, Color color2) {
        top.setColor1(color1);
        top.setColor2(color2);
    }

    /**
     * Returns the component, if any, currently being displayed in the top right
     * portion of this collapsible panel.
     * 
     * 
     */
    public Component getTopRightComponent() {
        return topRight;
    }

    /**
     * Sets the component to display in the top right portion of this collapsible
     * panel.
     * 
     * 
     */
    public void setTopRightComponent(Component topRight) {
        if (this.topRight != null)
            top.remove(this.topRight);
        this.topRight = topRight;
        if (topRight != null)
            top.add(topRight, BorderLayout.EAST);
        // The top panel is revalidated even when only a removal happened, so the old component's
        // space is reclaimed.
        top.revalidate();
        top.repaint();
    }

    /**
     * Returns the component, if any, currently being displayed in the center of
     * this collapsible panel.
     * 
     * 
     */
    public Component getCenterComponent() {
        return center;
    }

    /**
     * Sets the component to display when this collapsible panel is expanded.
     * 
     * 
     */
    public void setCenterComponent(Component center) {
        if (this.center != null)
            remove(this.center);
        this.center = center;
        if (center != null) {
            add(center, BorderLayout.CENTER);
            // A new centre component takes on the current expanded state straight away.
            center.setVisible(titleBar.isExpanded());
        }
        revalidate();
        repaint();
    }

    /**
     * Returns whether or not this collapsible panel is expanded.
     * 
     * 
     */
    public boolean isExpanded() {
        return titleBar.isExpanded();
    }

    /**
     * Changes the expanded state of this panel.
     * 
     * @param state
     *            true to expand the panel
     * 
     */
    public void setExpanded(boolean state) {
        titleBar.setExpanded(state);
    }

    /**
     * Enables/disables this collapsible bar, including the background gradient.
     * 
     * 
     */
    public void setEnabled(boolean state) {
        // Relies on the title bar still sitting inside the gradient panel built in the
        // constructor; the top-right component is hidden, not disabled, while the panel is
        // disabled.
        LisaGradientPanel gradient = (LisaGradientPanel)titleBar.getParent();
        titleBar.setEnabled(state);
        if (topRight != null)
            topRight.setVisible(state);
        gradient.setColor1(state ? ENABLED_COLOR_1 : DISABLED_COLOR_1);
        gradient.setColor2(state ? ENABLED_COLOR_2 : DISABLED_COLOR_2);

        super.setEnabled(state);
    }

    // overridden
    public void propertyChange(PropertyChangeEvent event) {
        // The reference comparison works because both names are the same interned constant string.
        if (event.getSource() == titleBar && event.getPropertyName() == CollapsibleBar.EXPANDED_PROPERTY) {
            if (center != null) {
                center.setVisible(titleBar.isExpanded());
                revalidate();
            }
            // The bar's event is fired again from this panel so listeners can watch the panel
            // instead of its bar.
            firePropertyChange(EXPANDED_PROPERTY, event.getOldValue(), event.getNewValue());
        }
    }

}
