package com.obvelor.lisa.gui;

import com.obvelor.lisa.gui.quickstart.QuickStartPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * The tabbed area of the main window.  The tabs are drawn by a {@link ControlBar} (with a close
 * icon on each tab and a dirty marker) in place of the look and feel's tab strip; the first tab,
 * the Quick Start panel, stays in place while the others scroll.
 */
public class ControlPanel extends JTabbedPane implements IControlPanel
{
    private static final long serialVersionUID = 1L;

    private final ControlBar controlBar;

    /**
     * The holder of the tab bar is a UIResource, so JTabbedPane keeps it as a plain child and
     * not as a tab.
     */
    private static final class BarHolder extends JPanel implements UIResource
    {
        private static final long serialVersionUID = 1L;

        private BarHolder(ControlBar bar)
        {
            super(new BorderLayout());
            add(bar, BorderLayout.CENTER);
        }
    }

    private final BarHolder barHolder;

    public ControlPanel()
    {
        super(JTabbedPane.TOP);
        // Created before setUI, since ControlPanelUI's layout and sizing read controlBar.
        controlBar = new ControlBar(this);
        barHolder = new BarHolder(controlBar);
        setUI(new ControlPanelUI());
        // Because it is a UIResource, this adds no tab: getTabCount leaves it out, but
        // getComponents includes it.
        add(barHolder);
        addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e)
            {
                // Keeps the selected tab scrolled into view however the selection changed.
                controlBar.ensureTabVisible(getSelectedIndex());
            }
        });
    }

    /**
     * Keeps our UI when the look and feel changes.
     */
    @Override
    public void updateUI()
    {
        // The JTabbedPane constructor calls updateUI before controlBar is set; that first call
        // installs the default UI, which the constructor then replaces.
        if (controlBar != null) {
            setUI(new ControlPanelUI());
        } else {
            super.updateUI();
        }
    }

    @Override
    public void insertTab(String title, Icon icon, Component component, String tip, int index)
    {
        super.insertTab(title, icon, component, tip, index);
        // The bar paints from the pane's tab data, so it is repainted after every add or remove.
        repaintTabs();
    }

    @Override
    public void removeTabAt(int index)
    {
        super.removeTabAt(index);
        repaintTabs();
    }

    /**
     * Tabs have no separate icon for the selected state, so this is the tab's icon.
     */
    public Icon getSelectedIconAt(int index)
    {
        return getIconAt(index);
    }

    public QuickStartPanel getQuickStartPanel()
    {
        // Only tabs are searched; the bar holder is not a tab.
        int count = getTabCount();
        for (int i = 0; i < count; i++) {
            Component c = getComponentAt(i);
            if (c instanceof QuickStartPanel) {
                return (QuickStartPanel) c;
            }
        }
        return null;
    }

    public void setIconFor(Component component, Icon icon)
    {
        int index = indexOfComponent(component);
        if (index >= 0) {
            setIconAt(index, icon);
            repaintTabs();
        }
    }

    public void setTitleFor(Component component, String title)
    {
        int index = indexOfComponent(component);
        if (index >= 0) {
            setTitleAt(index, title);
            repaintTabs();
        }
    }

    public void setToolTipTextFor(Component component, String toolTip)
    {
        int index = indexOfComponent(component);
        if (index >= 0) {
            setToolTipTextAt(index, toolTip);
        }
    }

    public void repaintTabs()
    {
        controlBar.repaint();
    }

    /**
     * Shows the popup of the selected tab at the given point (relative to this panel).
     */
    void showTabPopup(int x, int y)
    {
        // Falls back to the frame's main panel when this pane is not inside one.
        LisaMainPanel lmp = (LisaMainPanel) SwingUtilities.getAncestorOfClass(LisaMainPanel.class, this);
        if (lmp == null) {
            lmp = LisaFrame.getLisaMainPanel();
        }
        if (lmp != null) {
            lmp.doTabPopup(x, y);
        }
    }

    /**
     * Gives the tab area the height of the tab bar, paints no tabs of its own and lays the tab bar
     * over the tab area.
     */
    private final class ControlPanelUI extends BasicTabbedPaneUI
    {
        private int getBarHeight()
        {
            // the tab bar measures itself by the first tab, so there is no bar without tabs
            return getTabCount() == 0 ? 0 : controlBar.getPreferredSize().height;
        }

        @Override
        protected int calculateTabAreaHeight(int tabPlacement, int horizRunCount, int maxTabHeight)
        {
            // The tab area is exactly as tall as the bar, which the layout lays over it.
            return getBarHeight();
        }

        @Override
        protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex)
        {
            // the ControlBar paints the tabs
        }

        @Override
        public int tabForCoordinate(JTabbedPane pane, int x, int y)
        {
            // the ControlBar handles the mouse over the tabs
            return -1;
        }

        @Override
        protected Insets getContentBorderInsets(int tabPlacement)
        {
            // No content border, so the content starts right below the bar.
            return new Insets(0, 0, 0, 0);
        }

        @Override
        protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex)
        {
        }

        @Override
        protected LayoutManager createLayoutManager()
        {
            return new TabbedPaneLayout() {
                @Override
                public void layoutContainer(Container parent)
                {
                    // Must follow super, which gives children the content bounds; placing the
                    // holder afterwards puts it over the tab area.
                    super.layoutContainer(parent);
                    Insets insets = tabPane.getInsets();
                    // It spans the width inside the insets; with no tabs its height is 0 and the
                    // bar is hidden.
                    barHolder.setBounds(insets.left, insets.top,
                                        tabPane.getWidth() - insets.left - insets.right, getBarHeight());
                }
            };
        }
    }
}
