/*
 * Builds one static wire/SSL debug panel: a shared table model and table fed by the two log
 * appenders. open builds the UI on first use, shows the gutter panel and starts capture. The
 * start, stop and clear actions are shared by the toolbar buttons and the table's popup menu;
 * enableLogging and disableLogging attach or detach every appender and use the enabled flag so
 * repeated calls do nothing. Radio buttons filter the table to one appender or to all. LogAppender
 * is the log4j base both appenders extend: addMessage tags each message with a per-thread number,
 * adds it to the model, then widens and scrolls the table.
 */
package com.obvelor.lisa.http.debug;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaMainPanelBase;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.swing.controls.GutterButton;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.AppenderSkeleton;

public class HttpClientWireLogViewer {
    private static final Log log = LogFactory.getLog(HttpClientWireLogViewer.class.getName());
    /**
     * True while the appenders are attached; it prevents attaching or detaching them twice.
     */
    private static boolean enabled = false;
    /**
     * Null until the first open; once set, the frame and the actions exist.
     */
    private static GutterButton gb;

    /**
     * The one model shared by the table and every appender.
     */
    private static final WireLogEntryTableModel tableModel = new WireLogEntryTableModel();
    private static WireLogEntryTable logEntryTable = new WireLogEntryTable(tableModel);

    /**
     * Array order sets the order of the filter radio buttons.
     */
    private static LogAppender[] contentAppenders = {
            new HTTPClientWireLogAppender(tableModel, logEntryTable),
            new SSLLogAppender(tableModel, logEntryTable)
    };

    /**
     * The buttons only display; their actions hold the enabled state.
     */
    private static JButton start;
    private static JButton stop;
    private static JButton clear;

    private static AbstractAction clearAction;
    private static AbstractAction startAction;
    private static AbstractAction stopAction;

    /**
     * The actions are created in buildFrame, so this must not run before the first open or it
     * throws NullPointerException.
     */
    private static void enableLogging() {
        if (enabled) {
            return;
        }

        for (LogAppender contentAppender : contentAppenders) {
            contentAppender.enableLogging();
        }
        // While capturing, only stop is enabled; disableLogging reverses both.
        startAction.setEnabled(false);
        stopAction.setEnabled(true);

        enabled = true;
        log.info("HTTP Wire/SSL Debug Log Enabled");
    }

    private static void disableLogging() {
        if (!enabled) {
            return;
        }

        for (LogAppender contentAppender : contentAppenders) {
            contentAppender.disableLogging();
        }
        enabled = false;
        stopAction.setEnabled(false);
        startAction.setEnabled(true);

        log.info("HTTP Wire/SSL Debug Log Disabled");
    }

    /**
     * Every call reopens the panel and starts capture; calls made while capture is on change
     * nothing because of the enabled flag.
     */
    public static void open(LisaMainPanelBase swingMaster) {
        if (gb == null) {
            buildFrame(swingMaster);
        }
        gb.open();
        enableLogging();
    }

    private static void buildFrame(LisaMainPanelBase swingMaster) {

        // Every JComponent added with constraints gets the small size variant unless it already
        // has one; only this add overload is intercepted, and it is the one used below.
        JPanel buttons = new JPanel(new GridBagLayout()) {
            public void add(Component comp, Object constraints) {
                if (comp instanceof JComponent) {
                    JComponent jComponent = (JComponent) comp;
                    if (jComponent.getClientProperty("JComponent.sizeVariant") == null) {
                        jComponent.putClientProperty("JComponent.sizeVariant", "small");
                    }
                }
                super.add(comp, constraints);
            }
        };
        
        // The popup trigger is checked on both press and release because Swing platforms report it
        // on different events.
        logEntryTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
            	if (e.isPopupTrigger()) {
            		handleRightClick(e);
            	}
            }

			private void handleRightClick(MouseEvent e) {
				// The menu items wrap the same actions, so their enabled state matches the toolbar
				// buttons.
				JPopupMenu jPopupMenu = new JPopupMenu();

				jPopupMenu.add(new JMenuItem(startAction));
				jPopupMenu.add(new JMenuItem(stopAction));
				jPopupMenu.add(new JMenuItem(clearAction));
				
				jPopupMenu.show(e.getComponent(), e.getPoint().x, e.getPoint().y);
			}

            public void mouseReleased(MouseEvent e) {
            	if (e.isPopupTrigger()) {
            		handleRightClick(e);
            	}
            }
        });

        // One constraints object is reused for every component in the row; fill 0 is NONE.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.BASELINE_LEADING;
        gbc.weightx = 0;

        // The "all" choice starts selected, matching the table's unfiltered start.
        JRadioButton all = new JRadioButton(ModuleCore.resources.get("autogen.http.debug.HttpClientWireLogViewer.str.1"), true);
        all.setMargin(new Insets(0, 0, 0, 0));
        ButtonGroup bg = new ButtonGroup();
        bg.add(all);

        startAction = new AbstractAction(ModuleCore.resources.get("autogen.http.debug.HttpClientWireLogViewer.str.4"), ModuleLegacy.resources.getIcon("icon.toolbar.play-test.small")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                enableLogging();
            }
        };

        stopAction = new AbstractAction(ModuleCore.resources.get("autogen.http.debug.HttpClientWireLogViewer.str.5"), ModuleLegacy.resources.getIcon("icon.toolbar.stop-test2.small")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                disableLogging();
            }
        };

        clearAction = new AbstractAction(ModuleCore.resources.get("autogen.http.debug.HttpClientWireLogViewer.str.3"), ModuleLegacy.resources.getIcon("icon.new.restart")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                initLog();
            }
        };

        // setAction replaces each button's text and icon with the action's; the text is then
        // copied to the tooltip and blanked, leaving icon-only buttons, so this order must be
        // kept.
        start = ButtonManager.makeIconButton(ModuleCore.resources.get("autogen.http.debug.HttpClientWireLogViewer.str.4"), ModuleLegacy.resources.getIcon("icon.toolbar.play-test.small"));
        stop = ButtonManager.makeIconButton(ModuleCore.resources.get("autogen.http.debug.HttpClientWireLogViewer.str.5"), ModuleLegacy.resources.getIcon("icon.toolbar.stop-test2.small"));
        clear = ButtonManager.makeIconButton(ModuleCore.resources.get("autogen.http.debug.HttpClientWireLogViewer.str.3"), ModuleLegacy.resources.getIcon("icon.new.restart"));

        start.setAction(startAction);
        stop.setAction(stopAction);
        clear.setAction(clearAction);

        start.setToolTipText(start.getText());
        stop.setToolTipText(stop.getText());
        clear.setToolTipText(clear.getText());

        start.setText("");
        stop.setText("");
        clear.setText("");

        // Start enabled and stop disabled is the idle state; open then calls enableLogging, which
        // flips them.
        startAction.setEnabled(true);
        stopAction.setEnabled(false);

        all.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                logEntryTable.clearSource();
            }
        });

        // Only the first button gets a 5-pixel left inset; the rest share a right inset.
        gbc.insets = new Insets(0, 5, 0, 5);
        buttons.add(start, gbc);
        gbc.insets = new Insets(0, 0, 0, 5);
        buttons.add(stop, gbc);
        buttons.add(clear, gbc);
        buttons.add(new LisaLabel(ModuleCore.resources.get("autogen.http.debug.HttpClientWireLogViewer.str.2")), gbc);

        buttons.add(all, gbc);
        // One radio per appender filters the table to that appender's entries; the shared group
        // keeps exactly one filter selected.
        for (final LogAppender contentAppender : contentAppenders) {
            JRadioButton button = new JRadioButton(contentAppender.getDisplayName());
            button.setMargin(new Insets(0, 0, 0, 0));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    logEntryTable.setSource(contentAppender);
                }
            });
            bg.add(button);
            buttons.add(button, gbc);
        }

        // The strut takes all spare width so the controls stay packed to the left; the constraints
        // are reset afterwards.
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JPanel strut = new JPanel(null);
        strut.setOpaque(false);
        buttons.add(strut, gbc);

        gbc.fill = 0;
        gbc.weightx = 0;

        ClientUtils.LisaPlainTitlePanel titleComponent = new ClientUtils.LisaPlainTitlePanel(ModuleCore.resources.get("autogen.http.debug.HttpClientWireLogViewer.str.0"));
        titleComponent.setRightComponent(buttons);
        gb = ButtonManager.makeGutterButton(ModuleCore.resources.get("autogen.http.debug.HttpClientWireLogViewer.str.0"), "", null, logEntryTable, titleComponent);

        // The first clear is deferred to the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                initLog();
            }
        });

        swingMaster.addToSouthGutter(gb);
    }

    /**
     * Clears the entries and all width tracking together, under both the class lock and the model
     * lock.
     */
    public static synchronized void initLog() {
        synchronized (tableModel) {
            tableModel.clear();
            logEntryTable.resetWidth();
        }
    }

    /**
     * requiresLayout is false because append takes the rendered message directly; close has
     * nothing to release.
     */
    public static abstract class LogAppender extends AppenderSkeleton {
        protected final WireLogEntryModel model;
        protected final WireLogEntryTable logEntryTable;

        /**
         * With no table, addMessage only updates the model.
         */
        public LogAppender(WireLogEntryModel model) {
            this(model, null);
        }

        public LogAppender(WireLogEntryModel model, @Nullable WireLogEntryTable logEntryTable) {
            this.model = model;
            this.logEntryTable = logEntryTable;
        }

        public boolean requiresLayout() {
            return false;
        }

        public void close() {

        }

        public abstract void enableLogging();

        public abstract void disableLogging();

        public abstract String getDisplayName();

        /**
         * The new entry's row is the model's last row; its renderer component is measured to grow
         * the column, and outside macOS the table scrolls to the end.
         */
        protected void addMessage(String message, WireLogEntry logEntry) {
            int col = 0;

            logEntry.setValue(threadId.get() + message);
            model.addWireLogEntry(logEntry);

            if (logEntryTable != null) {
                // model.getRowCount() - 1 is the entry just added, since addWireLogEntry has
                // already run.
                TableCellRenderer renderer = logEntryTable.getCellRenderer(model.getRowCount() - 1, col);
                Component preferredSize = renderer
                        .getTableCellRendererComponent(logEntryTable, logEntry, false, false, model.getRowCount() - 1, col);

                Dimension width = preferredSize.getPreferredSize();
                logEntryTable.updateWidth(logEntry, width);

                if (! OSUtils.isOSX()) {
                    // Deferred to the event thread; the row count is read when it runs, so it
                    // scrolls to whatever row is last then.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            logEntryTable.scrollRectToVisible(logEntryTable.getCellRect(logEntryTable.getRowCount() - 1, col, true));
                        }
                    });
                }
            }
        }

        /**
         * The exception is created only to read the current call stack; the search stops at the
         * first class name with the prefix.
         */
        protected static boolean classPrefixInStacktrace(@NonNls String classPrefix) {
            boolean found = false;
            String className = "";
            Exception exception = new Exception();
            StackTraceElement[] stackTrace = exception.getStackTrace();
            for (StackTraceElement element : stackTrace) {
                className = element.getClassName();
                if (className.startsWith(classPrefix)) {
                    found = true;
                    break;
                }
            }
            return found;
        }

        /**
         * Shared counter for per-thread numbers, guarded by the LogAppender class lock.
         */
        private static int nextThreadId = 0;

        /**
         * Right-aligns the number in four characters inside brackets, e.g. 7 gives "[   7] ".
         */
        @NonNls
        private static final String THREAD_ID_FORMAT = "[%1$4s] ";

        /**
         * Each thread gets a number on first use; the counter is incremented first, so the first
         * thread gets 1, and when it reaches 10000 it wraps to 0, so numbers repeat after that.
         */
        private static ThreadLocal<String> threadId = new ThreadLocal<String>() {
            protected String initialValue() {
                synchronized (LogAppender.class) {
                    nextThreadId++;
                    if (nextThreadId > 9999) {
                        nextThreadId = 0;
                    }
                    return String.format(THREAD_ID_FORMAT, nextThreadId);
                }
            }
        };
    }
}
