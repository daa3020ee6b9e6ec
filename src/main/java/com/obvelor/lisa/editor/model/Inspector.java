/*
 * Base panel that stacks child editors top to bottom, each at full width and its own preferred
 * height. It passes the Editor lifecycle (display, error check, save, destroy) on to visible
 * children only. A child is handled either as an Editor or, for a CustomEditor, through its
 * Controller and the ControllerBase name helpers. Font scaling comes from a system property:
 * applyScaleDeeply enlarges a component tree once and tags each component with a client property
 * so repeated calls do not compound. Subclasses route drops and tray closures through the two
 * abstract hooks.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.ControllerBase;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.util.swing.panels.ScrollableJPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;

public abstract class Inspector extends ScrollableJPanel implements Editor {

    private static final String SCALE_PROPERTY = "lisa.model.editor.inspector.scale";

    /**
     * Read once when the class loads, with 1.0 as the default, which turns scaling off. A
     * non-numeric property value makes class initialisation fail with NumberFormatException.
     */
    static final float SCALE_FACTOR = Float.parseFloat(System.getProperty(SCALE_PROPERTY, "1.0"));

    static final int SIDE_GUTTER = 4;

    static final int TOP_BOTTOM_GUTTER = 6;

    private static final Border SPACING_BORDER = BorderFactory.createEmptyBorder(TOP_BOTTOM_GUTTER, SIDE_GUTTER, TOP_BOTTOM_GUTTER, SIDE_GUTTER);

    /**
     * Slightly darker than the panel background. Used for the line under the last child and for
     * MultiLineEditor's frame.
     */
    static final Color BORDER = UIManager.getColor("Panel.background").darker();

    /**
     * With factor 1.25, a 12pt font becomes 15pt. A component already tagged is skipped together
     * with its whole subtree, so children added after the first pass are not scaled by calling
     * this again on their parent.
     */
    static final void applyScaleDeeply(JComponent cmp) {
        if (SCALE_FACTOR != 1.0F) {
            Object prop = cmp.getClientProperty(SCALE_PROPERTY);
            if (prop == null) {
                Font f = cmp.getFont();
                cmp.setFont(f.deriveFont(f.getSize() * SCALE_FACTOR));
                cmp.putClientProperty(SCALE_PROPERTY, Boolean.TRUE);
                Component[] children = cmp.getComponents();
                for (int loop = 0; loop < children.length; ++loop) {
                    if (children[loop] instanceof JComponent) {
                        applyScaleDeeply((JComponent) children[loop]);
                    }
                }
            }
        }
    }

    public static Border getDefaultSpacingBorder() {
        return SPACING_BORDER;
    }

    public Inspector() {
        super(null);
    }

    /**
     * A CustomEditor child is shown through its controller, and then its name type is set.
     */
    public void display() {
        Component[] children = getComponents();
        for (int loop = 0; loop < children.length; ++loop) {
            Component ccc = children[loop];
            if (ccc.isVisible()) {
                if (ccc instanceof Editor) {
                    ((Editor) ccc).display();
                } else if (ccc instanceof CustomEditor) {
                    Controller ctrl = ((CustomEditor) ccc).getController();
                    ctrl.showEditor();
                    ControllerBase.setNameType(ctrl);
                }
            }
        }
    }

    /**
     * Children are checked in component order and the first non-null message wins. Null means
     * every visible child is valid.
     */
    public String getErrorMessage() {
        Component[] children = getComponents();
        for (int loop = 0; loop < children.length; ++loop) {
            Component ccc = children[loop];
            if (ccc.isVisible()) {
                String errMsg = null;
                if (ccc instanceof Editor) {
                    errMsg = ((Editor) ccc).getErrorMessage();
                } else if (ccc instanceof CustomEditor) {
                    errMsg = ((CustomEditor) ccc).getController().isEditorValid();
                }
                if (errMsg != null) {
                    return (errMsg);
                }
            }
        }
        return (null);
    }

    /**
     * Hidden children are not saved. A CustomEditor's controller name is adjusted after that
     * editor saves.
     */
    public void save() {
        Component[] children = getComponents();
        for (int loop = 0; loop < children.length; ++loop) {
            Component ccc = children[loop];
            if (ccc.isVisible()) {
                if (ccc instanceof Editor) {
                    ((Editor) ccc).save();
                } else if (ccc instanceof CustomEditor) {
                    ((CustomEditor) ccc).save();
                    ControllerBase.adjustName(((CustomEditor) ccc).getController());
                }
            }
        }
    }

    public void destroy() {
        Component[] children = getComponents();
        for (int loop = 0; loop < children.length; ++loop) {
            Component ccc = children[loop];
            if (ccc.isVisible()) {
                if (ccc instanceof Editor) {
                    ((Editor) ccc).destroy();
                } else if (ccc instanceof CustomEditor) {
                    ((CustomEditor) ccc).destroy();
                }
            }
        }
    }

    abstract void forwardDropNotice(Object data, boolean fromModel);

    abstract void trayClosed(Controller c);

    /**
     * Only the centre component of each TwistyEditor child is scaled; other children are left
     * alone.
     */
    void applyScale() {
        if (SCALE_FACTOR != 1.0F) {
            Component[] comps = getComponents();
            for (int loop = 0; loop < comps.length; ++loop) {
                if (comps[loop] instanceof TwistyEditor) {
                    Component c = ((TwistyEditor) comps[loop]).getCenterComponent();
                    if (c instanceof JComponent) {
                        applyScaleDeeply((JComponent) c);
                    }
                }
            }
        }
    }

    /**
     * Width is the widest visible child and height is the sum of their heights, plus insets. For
     * example, children of 100x20 and 150x30 with insets of 2 on every side give 154x54.
     */
    public Dimension getPreferredSize() {
        Insets ins = getInsets();
        int width = 0;
        int height = 0;
        Component[] children = getComponents();
        for (int loop = 0; loop < children.length; ++loop) {
            Component ccc = children[loop];
            if (ccc.isVisible()) {
                Dimension ps = ccc.getPreferredSize();
                width = StrictMath.max(width, ps.width);
                height += ps.height;
            }
        }
        return (new Dimension(width + ins.left + ins.right, height + ins.top + ins.bottom));
    }

    /**
     * Every visible child gets the full inner width whatever its preferred width, and is placed
     * directly below the previous one.
     */
    public void doLayout() {
        Insets ins = getInsets();
        int x = ins.left;
        int y = ins.top;
        int width = getWidth() - x - ins.right;
        int height = getHeight() - y - ins.bottom;
        int min = 0;
        int max = getComponentCount() - 1;
        for (int loop = min; loop <= max; ++loop) {
            Component c = getComponent(loop);
            if (c.isVisible()) {
                Dimension ps = c.getPreferredSize();
                c.setBounds(x, y, width, ps.height);
                y += ps.height;
                height -= ps.height;
            }
        }
    }

    /**
     * Draws a separator along the bottom edge of the last component.
     */
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getComponentCount() > 0) {
            Component c = getComponent(getComponentCount() - 1);
            int y = c.getY() + c.getHeight() - 1;
            g.setColor(BORDER);
            g.drawLine(0, y, getWidth(), y);
        }
    }
}
