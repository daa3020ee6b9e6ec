package com.obvelor.util.swing.controls;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A gutter button: pressing it opens its component (under its title component) in the tray of
 * its gutter, pressing it again closes the tray. The button shows as selected while its
 * component is in the tray.
 */
public class GutterButton extends JToggleButton {

    private Component component;
    private final Component titleComponent;
    private final JPanel holder = new JPanel(new BorderLayout());
    private Gutter gutter;

    public GutterButton(String text, String tip, Icon icon, Component component, Component titleComponent) {
        super(text, icon);
        this.titleComponent = titleComponent;
        if (tip != null && tip.length() > 0)
            setToolTipText(tip);
        setFocusable(false);
        if (titleComponent != null)
            holder.add(titleComponent, BorderLayout.NORTH);
        setComponent(component);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (isSelected())
                    open();
                else
                    close();
            }
        });
    }

    void setGutter(Gutter gutter) {
        this.gutter = gutter;
        gutter.getTrayPanel().addPropertyChangeListener(TrayPanel.TRAY_VISIBLE_PROPERTY, e -> syncSelection());
    }

    private void syncSelection() {
        TrayPanel tray = gutter.getTrayPanel();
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
        if (gutter == null || component == null || !isEnabled())
            return;
        gutter.getTrayPanel().openTray(holder);
        syncSelection();
    }

    private void close() {
        if (gutter == null)
            return;
        TrayPanel tray = gutter.getTrayPanel();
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
