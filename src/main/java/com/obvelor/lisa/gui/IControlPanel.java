package com.obvelor.lisa.gui;

import com.obvelor.lisa.gui.quickstart.QuickStartPanel;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.event.ChangeListener;

/**
 * The tabbed area of the main window that holds the open editors, the Quick Start panel first.
 */
public interface IControlPanel
{
    /**
     * Adds a tab.
     *
     * @param title the tab title
     * @param icon the tab icon, may be <code>null</code>
     * @param component the component shown in the tab
     * @param tip the tab tool tip, may be <code>null</code>
     */
    void addTab(String title, Icon icon, Component component, String tip);

    /**
     * Removes the tab of the component.
     */
    void remove(Component component);

    /**
     * @return the number of tabs
     */
    int getTabCount();

    /**
     * @return the components of the tabs (and the tab bar)
     */
    Component[] getComponents();

    /**
     * In ControlPanel this is JTabbedPane's method, which gives null when no tab is selected.
     */
    Component getSelectedComponent();

    /**
     * In ControlPanel a component without a tab is rejected with IllegalArgumentException.
     */
    void setSelectedComponent(Component component);

    /**
     * Listeners are told when the selected tab changes; the event source is the control panel.
     */
    void addChangeListener(ChangeListener listener);

    /**
     * @return the Quick Start panel, or <code>null</code> when it is not open
     */
    QuickStartPanel getQuickStartPanel();

    /**
     * Sets the icon of the tab holding the component.
     */
    void setIconFor(Component component, Icon icon);

    /**
     * Sets the title of the tab holding the component.
     */
    void setTitleFor(Component component, String title);

    /**
     * Sets the tool tip of the tab holding the component.
     */
    void setToolTipTextFor(Component component, String toolTip);

    /**
     * Repaints the tab bar, after a tab's icon, title or dirty state changed.
     */
    void repaintTabs();
}
