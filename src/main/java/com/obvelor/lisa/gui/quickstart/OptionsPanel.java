package com.obvelor.lisa.gui.quickstart;

import com.obvelor.util.swing.panels.ScrollableJPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Base class for all of the panels that can be displayed in the
 * "Quick Start" part of LISA.
 */
public abstract class OptionsPanel extends JPanel {
    protected Activity activity;

    protected OptionsPanel() {
        setOpaque(false);
    }

    /**
     * Set by the owner before display; the field is null until then.
     */
    final void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns <code>true</code> if and only if this panel is meant
     * to be visible.
     */
    abstract boolean shouldBeIncluded();

    /**
     * This method will be called after this panel has been included
     * in the hierarchy and revalidated.
     */
    abstract void activate();

    /**
     * Call this whenever you believe that the interaction
     * has been successful.
     */
    protected final void successfulLaunch() {
        // Looks up the nearest enclosing QuickStartPanel; does nothing when this panel is not
        // inside one.
        QuickStartPanel qsp = (QuickStartPanel) SwingUtilities.getAncestorOfClass(QuickStartPanel.class, this);
        if (qsp != null) {
            qsp.resetNeeded();
        }
    }

    //==================================================================================
    //
    //              utilities
    //
    //==================================================================================

    /**
     * Creates a JScrollPane that is completely transparent.
     * The viewport will be transparent as well.
     */
    static final JScrollPane createScrollPane(Component component) {
        JScrollPane result = new JScrollPane(component);
        result.setOpaque(false);
        result.getViewport().setOpaque(false);
        return result;
    }

    /**
     * Creates a JPanel with the given <code>LayoutManager</code>
     * that is non-opaque (transparent)
     */
    static final JPanel createPanel(LayoutManager lm, boolean scrollable) {
        JPanel result;
        if (scrollable) {
            // A scrollable panel tracks its own preferred width rather than being forced to the
            // viewport width, so the layout alone decides the width.
            result = new ScrollableJPanel(lm);
        }
        else {
            result = new JPanel(lm);
        }

        result.setOpaque(false);
        if (scrollable) {
            ((ScrollableJPanel) result).setForceWidth(false);
        }
        return result;
    }

    /**
     * Creates a JTextArea whose background is transparent,
     * that is non-editable, and wraps nicely.
     */
    static final JTextArea createTextArea(String text) {
        JTextArea ta = new JTextArea(text);
        ta.setEditable(false);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        ta.setFont(UIManager.getFont("TextField.font"));
        ta.setOpaque(false);
        return ta;
    }

    /**
     * Searches through the subcomponents of the given <code>Component</code>
     * for the first <code>JTextField</code> and returns it.
     *
     * @param component     the <code>Component</code> to search.
     * @return              the first <code>JTextField</code> found; <code>null</code>
     *                      if no <code>JTextField</code> is found.
     */
    static final JTextField findTextField(Component component) {
        if (component instanceof JTextField) {
            return (JTextField)component;
        }
        else if (component instanceof Container) {
            Container c = (Container) component;
            for (int loop = 0; loop < c.getComponentCount(); loop++) {
                JTextField result = findTextField(c.getComponent(loop));
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Deep search for all <code>JPanel</code>s and sets them fully transparent.
     */
    public static final void clearOpacity(Component clearMe) {
        if (clearMe instanceof JPanel) {
            JPanel p = (JPanel) clearMe;
            p.setOpaque(false);
        }
        if (clearMe instanceof Container) {
            Container c = (Container) clearMe;
            for (int loop = 0; loop < c.getComponentCount(); loop++) {
                clearOpacity(c.getComponent(loop));
            }
        }
    }
}
