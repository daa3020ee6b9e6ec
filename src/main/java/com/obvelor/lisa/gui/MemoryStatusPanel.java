/*
 * Shows the JVM's heap use as a custom-painted progress bar and keeps it current through a
 * periodic Pulse callback. setUp builds the bar, either a heap-dump button or a right-click dump
 * menu, and a click listener that runs garbage collection. It then fills the bar once through
 * pulseNow and registers MemoryStatusPulse with Pulse. The click listener and the pulse callback
 * reach the panel only through a SoftReference and return quietly once it has been collected. Both
 * refresh paths end in updateMemoryStatus, which sets the bar's range, value and text in
 * megabytes.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.Utilities;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MemoryStatusPanel is a panel that checks the memory usage of LISA on a 5 second timer. It displays a progress bar whose status shows LISA's VM memory usage.
 */
public class MemoryStatusPanel extends BaselinePanel {
    /**
     * Per-instance logger; the nested listener and pulse classes log through the panel they reach,
     * not through a logger of their own.
     */
    protected Log log = LogFactory.getLog(MemoryStatusPanel.class);
    private JProgressBar memory;
    private MemoryStatusPulse pulser;
    private JButton heapDump;
    private JPopupMenu popup;

    public MemoryStatusPanel() {
        this(true);
    }

    /**
     * dumpButton chooses between two layouts. True adds a separate heap-dump button when the JVM
     * supports it. False makes a compact bar whose right-click menu offers the dump instead.
     */
    public MemoryStatusPanel(boolean dumpButton) {
        setUp(dumpButton);
    }

    /**
     * Returns a new panel on every call, not a shared one, using the dump-button layout.
     */
    public static MemoryStatusPanel getInstance() {
        return new MemoryStatusPanel();
    }


    /**
     * Runs a garbage collection and refreshes the bar when the mouse is released on it, unless the
     * release is a popup trigger, so a right-click that opens the dump menu does not also collect.
     */
    static class RunGCAction implements MouseListener {
        private Reference ref;

        public RunGCAction(MemoryStatusPanel mp) {
            // Soft reference, so this listener does not by itself keep the panel reachable;
            // mouseReleased does nothing once it is cleared.
            ref = new SoftReference(mp);
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) return;
            MemoryStatusPanel mp = (MemoryStatusPanel) ref.get();
            if (mp == null) return;
            try {
                Runtime.getRuntime().gc();
                mp.pulseNow();
                mp.log.info(ModuleLegacy.resources.get("memorystatus.ran.gc"));
            } catch (Throwable t) {
                mp.log.error(ModuleLegacy.resources.get("memorystatus.run.gc.failed"), t);
            }
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }
    }

    private void setUp(boolean dumpButton) {
        setLayout(new BorderLayout(0, 0));
        setBorder(BorderFactory.createEmptyBorder(5, 30, 5, 30));
        // Shared by the popup menu item and the dump button; shows the result of HeapDumper.dump
        // in a message box that has no parent window.
        ActionListener dumpHeapAction = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                String dump = HeapDumper.dump();
                JOptionPane.showMessageDialog(null, ModuleLegacy.resources.get("memorystatus.dump.did") + " " + dump);
            }
        };
        popup = new JPopupMenu();
        JMenuItem menuItem = new JMenuItem(ModuleLegacy.resources.get("memorystatus.dump.label"));
        menuItem.addActionListener(dumpHeapAction);
        popup.add(menuItem);
        memory = new JProgressBar();
        memory.setIndeterminate(false);
        memory.setString("");
        memory.setStringPainted(true);
        memory.setUI(new MemoryProgressBarUI());
        memory.setBackground(ControlBar.BACKGROUND);
        memory.setForeground(ControlBar.BG_DK_1);
        memory.setBorder(null);
        if (!dumpButton) {
            // Compact layout: the small size-variant hint and a font taken from a small-variant
            // JLabel shrink the bar, and the border is cut to one pixel below and five on the
            // right.
            memory.putClientProperty("JComponent.sizeVariant", "small");
            JLabel l = new JLabel();
            l.putClientProperty("JComponent.sizeVariant", "small");
            memory.setFont(l.getFont());
            setBorder(BorderFactory.createEmptyBorder(0, 1, 1, 5));
            // Popup triggers are checked on both press and release because platforms differ on
            // which event carries them.
            memory.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        popup.show(e.getComponent(), e.getPoint().x, e.getPoint().y);
                    }
                }

                public void mouseReleased(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        popup.show(e.getComponent(), e.getPoint().x, e.getPoint().y);
                    }
                }
            });

        }
        if (dumpButton) {
            memory.setToolTipText(ModuleLegacy.resources.get("memorystatus.clickme.msg"));
        } else {
            memory.setToolTipText(ModuleCore.resources.get("memorystatus.clickme.msg.long"));
        }
        this.add(memory, BorderLayout.CENTER);
        // The dump button is added only with dumpButton true on a 1.6-or-newer JVM where
        // HeapDumper finds its HotSpot bean; otherwise no button is added.
        if (dumpButton && Utilities.isJVMVersion16Plus() && HeapDumper.hasHotspotBean()) {
            heapDump = new JButton(ModuleLegacy.resources.get("memorystatus.dump.label"));
            heapDump.setToolTipText(ModuleLegacy.resources.get("memorystatus.dump.tooltip"));
            heapDump.addActionListener(dumpHeapAction);
            this.add(heapDump, BorderLayout.EAST);
        }
        // The GC listener is attached in both layouts.
        memory.addMouseListener(new RunGCAction(this));

        // The first refresh is queued before registering with Pulse, so the bar shows figures
        // without waiting for the first pulse.
        pulser = new MemoryStatusPulse(this);
        pulseNow();
        Pulse.addSwingObject(pulser, 5);
    }

    /**
     * Queues one refresh with a minimum of 0 on the Swing event thread. A failure is only logged
     * at debug level, so the bar keeps its previous figures.
     */
    private void pulseNow() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    pulser.updateMemoryStatus(MemoryStatusPanel.this, 0);
                } catch (Exception e) {
                    if (log.isDebugEnabled()) log.debug("There was a failure updating the memory status :: ", e);
                }
            }
        });
    }


    /**
     * Periodic callback that refreshes the bar, removes itself once the panel is not showing, and
     * stops refreshing after 1000 failed updates.
     */
    static class MemoryStatusPulse implements PulseCallback {
        private Reference ref;
        /**
         * Count of failed updates; once it reaches 1000, each later pulse logs a warning instead
         * of trying again.
         */
        private int error = 0;
        /**
         * Bytes per megabyte, used to turn Runtime byte counts into whole megabytes.
         */
        private static final int MBYTES = 1024 * 1024;//1048576

        public MemoryStatusPulse(MemoryStatusPanel msp) {
            ref = new SoftReference(msp);
        }

        public void pulse() {
            MemoryStatusPanel msp = (MemoryStatusPanel) ref.get();
            if (msp == null) return;
            // A panel that is not on screen makes this callback remove itself from Pulse and skip
            // the refresh.
            if (!msp.isShowing()) {
                msp.log.debug("Removing MemoryStatusPulse...");
                Pulse.removeObject(this);//cull!
                return;
            }
            Runtime r = null;
            int min = 0;
            int max = 128;
            int current = 0;
            if (error < 1000) {
                try {
                    updateMemoryStatus(msp, min);
                } catch (Throwable t) {
                    error++;
                    if (msp.log.isDebugEnabled()) msp.log.debug("There was a failure updating the memory status :: ", t);
                }
            } else {
                msp.log.warn(ModuleLegacy.resources.get("memorystatus.stopped.warn"));
            }

        }


        /**
         * Scales the bar to the heap the JVM currently holds, not to its allowed maximum. For
         * example, totalMemory 256 MB with 100 MB free gives maximum 256 and value 156. Integer
         * division drops partial megabytes. The text is the memorystatus.progress.text resource
         * filled with current and max.
         */
        public void updateMemoryStatus(MemoryStatusPanel msp, int min) {
            Runtime r = Runtime.getRuntime();
            int max = new Long(r.totalMemory() / MBYTES).intValue();
            int current = new Long((r.totalMemory() - r.freeMemory()) / MBYTES).intValue();
            msp.memory.setMinimum(min);
            msp.memory.setMaximum(max);
            msp.memory.setValue(current);
            msp.memory.setString(ModuleLegacy.resources.get("memorystatus.progress.text", current, max));
        }
    }


    /**
     * Flat look for the bar: no border, dark gray text, and a fill drawn as thick lines instead of
     * the look-and-feel's default painting.
     */
    private static class MemoryProgressBarUI extends BasicProgressBarUI {
        /**
         * Returns a fresh instance for each component, since BasicProgressBarUI subclasses keep
         * per-bar state.
         */
        public static ComponentUI createUI(JComponent x) {
            return new MemoryProgressBarUI();
        }

        protected void installDefaults() {
            super.installDefaults();
            progressBar.setBorder(null);
        }

        /**
         * Both selection colors are dark gray, so the text keeps one color whether it lies over
         * the filled part or the empty part.
         */
        protected Color getSelectionForeground() {
            return Color.DARK_GRAY;
        }

        protected Color getSelectionBackground() {
            return Color.DARK_GRAY;
        }

        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);

        }

        /**
         * Preferred size of the horizontal inner area, 100 by 12 pixels.
         */
        protected Dimension getPreferredInnerHorizontal() {
            return new Dimension(100, 12);
        }

        /**
         * Passes the full width as amountFull, so the whole string is painted in the filled-region
         * selection color.
         */
        protected void paintString(Graphics g, int x, int y, int width, int height, int amountFull, Insets b) {
            super.paintString(g, x, y, width, height, width, b);
        }

        /**
         * Paints a background band over the full inner width, then the foreground band from the
         * left edge out to amountFull. Each band is one line through the vertical middle, with a
         * stroke width equal to the inner height. For example, a 12-pixel-high bar with no insets
         * draws at y 6 with a 12-pixel stroke, covering rows 0 to 12. CAP_BUTT keeps each line
         * from extending past its end points.
         */
        public void paintDeterminate(Graphics g, JComponent c) {
            Insets b = progressBar.getInsets(); // area for border

            int barRectWidth = progressBar.getWidth() - (b.right + b.left);
            int barRectHeight = progressBar.getHeight() - (b.top + b.bottom);

            // A bar with no inner area paints nothing, not even its text.
            if (barRectWidth <= 0 || barRectHeight <= 0) {
                return;
            }

            // amount of progress to draw
            int cellLength = getCellLength();
            int cellSpacing = getCellSpacing();

            int amountFull = getAmountFull(b, barRectWidth, barRectHeight);

            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(progressBar.getBackground());
            g2.setStroke(new BasicStroke(barRectHeight, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            g2.drawLine(b.left, b.top + (barRectHeight / 2), barRectWidth + b.left, b.top + (barRectHeight / 2));

            g2.setColor(progressBar.getForeground());

            // Only horizontal bars get a fill; vertical bars show just the background band and the
            // text.
            if (progressBar.getOrientation() == JProgressBar.HORIZONTAL) {
                // With no cell spacing and some progress the fill is solid; otherwise a dash
                // pattern of cellLength on and cellSpacing off draws it as cells.
                if (cellSpacing == 0 && amountFull > 0) {
                    g2.setStroke(new BasicStroke(barRectHeight, BasicStroke.CAP_BUTT,
                            BasicStroke.JOIN_BEVEL));
                } else {
                    g2.setStroke(new BasicStroke(barRectHeight, BasicStroke.CAP_BUTT,
                            BasicStroke.JOIN_BEVEL, 0.0f,
                            new float[]{cellLength, cellSpacing},
                            0.0f));
                }
                g2.drawLine(b.left, b.top + (barRectHeight / 2), amountFull + b.left, b.top + (barRectHeight / 2));
            }

            // Deal with possible text painting
            if (progressBar.isStringPainted()) {
                paintString(g, b.left, b.top, barRectWidth, barRectHeight, amountFull, b);
            }
        }
    }
}
