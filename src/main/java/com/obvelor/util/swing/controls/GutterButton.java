package com.obvelor.util.swing.controls;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * A gutter button: pressing it opens its component (under its title component) in the tray of
 * its gutter, pressing it again closes the tray. The button shows as selected while its
 * component is in the tray. On a left or right gutter the button stands on end, narrow, with its
 * icon and text turned a quarter.
 */
public class GutterButton extends JToggleButton {

    private Component component;
    private final Component titleComponent;
    /**
     * The tray is given this holder rather than the component, so the "is it mine" checks compare
     * against the holder.
     */
    private final JPanel holder = new JPanel(new BorderLayout());
    private Gutter gutter;

    public GutterButton(String text, String tip, Icon icon, Component component, Component titleComponent) {
        super(text, icon);
        this.titleComponent = titleComponent;
        if (tip != null && tip.length() > 0)
            setToolTipText(tip);
        // Clicking the button leaves keyboard focus where it was.
        setFocusable(false);
        if (titleComponent != null)
            holder.add(titleComponent, BorderLayout.NORTH);
        // Added after the title so it fills the centre. A null component is allowed, but then open
        // does nothing.
        setComponent(component);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The click has already flipped the toggle state, so "selected" means the user
                // asked to open.
                if (isSelected())
                    open();
                else
                    close();
            }
        });
    }

    void setGutter(Gutter gutter) {
        this.gutter = gutter;
        // The selection follows the tray's visibility, so the button un-presses when the tray is
        // closed some other way.
        gutter.getTrayPanel().addPropertyChangeListener(TrayPanel.TRAY_VISIBLE_PROPERTY, e -> syncSelection());
        if (gutter.getOrientation() != TrayOrientation.BOTTOM) {
            // The text must be read before it is cleared below.
            setIcon(new TurnedIcon(getText(), getIcon(), gutter.getOrientation() == TrayOrientation.LEFT));
            setText(null);
            Insets m = getMargin();
            // The margin's sides are swapped to follow the quarter turn. For example, (2, 14, 2,
            // 14) becomes (14, 2, 14, 2).
            setMargin(new Insets(m.left, m.top, m.right, m.bottom));
        }
    }

    /**
     * The button's icon and text turned a quarter: reading upward on a left gutter, downward on a
     * right one.
     */
    private class TurnedIcon implements Icon {
        private final String text;
        private final Icon icon;
        private final boolean upward;

        TurnedIcon(String text, Icon icon, boolean upward) {
            this.text = text == null ? "" : text;
            this.icon = icon;
            this.upward = upward;
        }

        public int getIconWidth() {
            // The turned width is the larger of the icon's height and one line of text.
            return Math.max(icon == null ? 0 : icon.getIconHeight(), getFontMetrics(getFont()).getHeight());
        }

        public int getIconHeight() {
            // The turned length is the icon width plus the text gap, then the text.
            return (icon == null ? 0 : icon.getIconWidth() + getIconTextGap()) + getFontMetrics(getFont()).stringWidth(text);
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            if (upward) {
                // Upward: the origin moves to the bottom left and turns counter-clockwise.
                // Downward: it moves to the top right and turns clockwise. In both cases x then
                // runs along the text.
                g2.translate(x, y + getIconHeight());
                g2.rotate(-Math.PI / 2);
            } else {
                g2.translate(x + getIconWidth(), y);
                g2.rotate(Math.PI / 2);
            }
            int at = 0;
            if (icon != null) {
                // The look and feel may give no disabled icon. Its space is still kept, so the
                // text does not shift.
                Icon shown = isEnabled() ? icon : UIManager.getLookAndFeel().getDisabledIcon(GutterButton.this, icon);
                if (shown != null)
                    shown.paintIcon(c, g2, 0, (getIconWidth() - icon.getIconHeight()) / 2);
                at = icon.getIconWidth() + getIconTextGap();
            }
            FontMetrics fm = getFontMetrics(getFont());
            g2.setFont(getFont());
            g2.setColor(isEnabled() ? getForeground() : UIManager.getColor("ToggleButton.disabledText"));
            // The text baseline is centred across the narrow side.
            g2.drawString(text, at, (getIconWidth() - fm.getHeight()) / 2 + fm.getAscent());
            g2.dispose();
        }
    }

    private void syncSelection() {
        TrayPanel tray = gutter.getTrayPanel();
        // The button counts as selected only while the tray shows this button's holder, so other
        // buttons on the same tray un-press.
        setSelected(tray.isTrayOpen() && tray.getTrayContent() == holder);
    }

    /**
     * The component the button shows.
     */
    public void setComponent(Component component) {
        if (this.component != null)
            holder.remove(this.component);
        this.component = component;
        if (component != null)
            holder.add(component, BorderLayout.CENTER);
        holder.revalidate();
    }

    public Component getTitleComponent() {
        return titleComponent;
    }

    /**
     * Shows the button's component in the gutter's tray.
     */
    public void open() {
        // Nothing happens before the button is in a gutter, without a component, or while
        // disabled.
        if (gutter == null || component == null || !isEnabled())
            return;
        gutter.getTrayPanel().openTray(holder);
        syncSelection();
    }

    private void close() {
        if (gutter == null)
            return;
        TrayPanel tray = gutter.getTrayPanel();
        // A tray showing another button's content is left open.
        if (tray.getTrayContent() == holder)
            tray.closeTray();
        syncSelection();
    }

    /**
     * Opens the component, or closes the tray when it is showing the component.
     */
    public void toggle() {
        if (gutter != null && gutter.getTrayPanel().isTrayOpen() && gutter.getTrayPanel().getTrayContent() == holder)
            close();
        else
            open();
    }
}
