/*
 * LayoutManager that stacks a scroll pane above a panel, both given the container's full inner
 * width. Heights come from each child's preferred size. The scroll pane is shrunk so that the
 * panel keeps its preferred height inside the container. If there is more than one child of either
 * kind, the last one found supplies the size. Children are read from the container on every call,
 * so the add and remove hooks do nothing.
 */
package com.obvelor.lisa.editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Stacks a scroll pane above a panel.
 */
final class NodeListLayout
                   implements LayoutManager
{

    public NodeListLayout()
    {
    }

    /**
     * addLayoutComponent
     * @param arg0 String
     * @param arg1 Component
     * @see java.awt.LayoutManager#addLayoutComponent(java.lang.String, 
     *        java.awt.Component)
     */
    public void addLayoutComponent(String arg0, Component arg1)
    {
    }

    /**
     * layoutContainer 
     * @param parent Container
     * @see java.awt.LayoutManager#layoutContainer(java.awt.Container)
     */
    public void layoutContainer(Container parent)
    {
       Insets insets = parent.getInsets();
        int x = insets.left;
        int y = insets.top;
        int width = parent.getWidth() - insets.left - insets.right;
        int height = parent.getHeight() - insets.top - insets.bottom;

        // Either height stays 0 when no child of that kind is present.
        int pnlHeight = 0, spHeight = 0;
        JScrollPane sp = null;
        JList list = null;
        
        Component comps[] = parent.getComponents();

        for (Component comp : comps)
        {
            Dimension pref = comp.getPreferredSize();
            if (comp instanceof JScrollPane)
            {
                spHeight = pref.height;
                sp = (JScrollPane) comp;
                // The viewport's view must be a JList, or this cast throws ClassCastException.
                list = (JList)sp.getViewport().getView();
            }
            else if (comp instanceof JPanel)
            {
                pnlHeight = pref.height;
            }
        }

        // make sure the scroll pane doesnt get too big
        int availableHeight = height - pnlHeight;
        
        // Example: an inner height of 200 with an 80-high panel leaves 120, so a scroll pane that
        // wants 150 gets 120 and the panel starts 120 below the top.
        if (spHeight > availableHeight)
            spHeight = availableHeight;

        for (Component comp : comps)
        {
            if (comp instanceof JScrollPane)
            {
                comp.setBounds(x, y, width, spHeight);
                // The panel lands below the scroll pane only when the scroll pane comes earlier in
                // the component order, because y advances only here.
                y += spHeight;
            }
            else if (comp instanceof JPanel)
            {
                comp.setBounds(x, y, width, pnlHeight);
            }
        }
        
    }

    /**
     * minimumLayoutSize
     * @param parent Container
     * @return Dimension
     * @see java.awt.LayoutManager#minimumLayoutSize(java.awt.Container)
     */
    public Dimension minimumLayoutSize(Container parent)
    {
        // Minimum size equals preferred size, so a smaller container only shrinks the scroll pane
        // during layout.
        return preferredLayoutSize(parent);
    }

    /**
     * preferredLayoutSize
     * @param parent Container
     * @return Dimension
     * @see java.awt.LayoutManager#preferredLayoutSize(java.awt.Container)
     */
    public Dimension preferredLayoutSize(Container parent)
    {
        Insets insets = parent.getInsets();

        Dimension spSize = new Dimension();
        Dimension pnlSize = new Dimension();
        Component comps[] = parent.getComponents();

        for (Component comp : comps)
        {
            Dimension pref = comp.getPreferredSize();
            if(comp instanceof JScrollPane)
            {
                spSize = pref;
            }
            else if(comp instanceof JPanel)
            {
                pnlSize = pref;
            }
        }

        // Example: a scroll pane 200 by 150 and a panel 180 by 40 with insets of 5 all round give
        // a size of 210 by 200.
        int width = StrictMath.max(spSize.width, pnlSize.width) +
                insets.left + insets.right;
        int height = spSize.height + pnlSize.height
                + insets.top + insets.bottom;
        
        return new Dimension(width, height);
    }

    /**
     * removeLayoutComponent
     * @param arg0 Component
     * @see java.awt.LayoutManager#removeLayoutComponent(java.awt.Component)
     */
    public void removeLayoutComponent(Component arg0)
    {
    }


}
