/*
 * Log4j appender that sends formatted events to the GUI message screen through a replaceable
 * IConsoleWriter. The default writer styles the text by level. The static field me holds the most
 * recently constructed appender, and the static write and format methods go through it, so an
 * instance must exist before they are used. Events that arrive before the main frame is loaded are
 * queued in initEvents and replayed by flushInitMessages. The showEx flag decides whether stack
 * trace lines are also printed.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.console.IConsoleWriter;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender used to record system messages in the GUI's message panel that are sent from the Log4j.
 */
public class SystemMessL4JAppender extends AppenderSkeleton {

    /**
     * Formats with the layout of the appender in me, not with that of its enclosing instance.
     */
    private class SwingConsoleWriter implements IConsoleWriter {

        /**
         * Style keys are "none", "debug", "warn", "error", "fatal" and "exception", all built once
         * by the constructor.
         */
        private Map<String, SimpleAttributeSet> ATTR = new HashMap<>();

        public SwingConsoleWriter() {
            createStyles();
        }

        public void write(LoggingEvent event) {
            if (LisaFrame.isLoaded()) {
                LisaMainPanel p = LisaFrame.getLisaMainPanel();
                //in this case we are using the message screen as console
                String format = me.layout.format(event);
                Object message = event.getMessage();
                if (message instanceof String) {
                    String s = (String) message;
                    // Drops the duplicated line end: with the default pattern, the message
                    // "done\n" formats as "INFO  - done\n\n" and is trimmed to "INFO  - done\n". A
                    // message that already ends with "\n\n" keeps both.
                    if (s.endsWith("\n") && !s.endsWith("\n\n") && format.endsWith("\n\n")) {
                        format = format.substring(0, format.length() - 1);
                    }
                }
                // INFO and any level not listed here are written with no style.
                switch (event.getLevel().toInt()) {
                case Level.DEBUG_INT:
                    p.writeToMessageScreen(format, ATTR.get("debug"));
                    break;
                case Level.ERROR_INT:
                    p.writeToMessageScreen(format, ATTR.get("error"));
                    break;
                case Level.FATAL_INT:
                    p.writeToMessageScreen(format, ATTR.get("fatal"));
                    break;
                case Level.INFO_INT:
                    p.writeToMessageScreen(format);
                    break;
                case Level.WARN_INT:
                    // WARN events from loggers whose names start with
                    // "org.apache.commons.httpclient" are dropped.
                    if (!event.getLoggerName().startsWith("org.apache.commons.httpclient")) { // FILTER
                                                                                             // THIS
                                                                                             // MESSAGE
                                                                                             // MESS
                        p.writeToMessageScreen(format, ATTR.get("warn"));
                    }
                    break;
                default:
                    p.writeToMessageScreen(format);
                    break;
                }
                // Stack trace lines are written separately only when the layout does not render
                // throwables itself, which is the case for PatternLayout. Each line gets the
                // "exception" style.
                if (isShowwingExceptions() && me.layout.ignoresThrowable()) {
                    String[] s = event.getThrowableStrRep();
                    if (s != null) {
                        int len = s.length;
                        for (int i = 0; i < len; i++) {
                            p.writeToMessageScreen((new StringBuilder()).append(s[i]).append(Layout.LINE_SEP).toString(), ATTR.get("exception"));
                        }
                    }
                }
            } else {
                // Queued until flushInitMessages replays it.
                initEvents.add(event);
            }
        }

        private void createStyles() {
            SimpleAttributeSet s = new SimpleAttributeSet();
            StyleConstants.setForeground(s, Color.black);
            ATTR.put("none", s);
            s = new SimpleAttributeSet();
            StyleConstants.setForeground(s, new Color(51, 102, 153));
            ATTR.put("debug", s);

            s = new SimpleAttributeSet();
            StyleConstants.setForeground(s, Color.yellow);
            StyleConstants.setBackground(s, Color.black);
            ATTR.put("warn", s);
            s = new SimpleAttributeSet();
            StyleConstants.setForeground(s, Color.red);
            ATTR.put("error", s);
            s = new SimpleAttributeSet();
            StyleConstants.setForeground(s, new Color(184, 7, 61));
            ATTR.put("fatal", s);
            s = new SimpleAttributeSet();
            StyleConstants.setItalic(s, true);
            StyleConstants.setForeground(s, Color.red);
            StyleConstants.setFontSize(s, 12);
            ATTR.put("exception", s);
        }

    }

    /**
     * Static queue of events received before LisaFrame reported itself loaded.
     */
    private static List<LoggingEvent> initEvents = new ArrayList<>();

    private IConsoleWriter consoleWriter;

    private static SystemMessL4JAppender me;

    /**
     * False until setShowExceptions is called, so stack traces are hidden by default.
     */
    private static boolean showEx;

    /**
     * Overridable through the "lisa.gui.log4jfmt" system property; the default gives lines such as
     * "WARN  - text".
     */
    private static final String PATTERN = System.getProperty("lisa.gui.log4jfmt", "%-5p - %m%n");

    /**
     * Each new instance replaces me, and the layout is set before the writer is created.
     */
    public SystemMessL4JAppender() {
        me = this;
        Layout l = new PatternLayout(PATTERN);
        setLayout(l);
        consoleWriter = new SwingConsoleWriter();
    }

    public IConsoleWriter getConsoleWriter() {
        return consoleWriter;
    }

    /**
     * Only takes effect for output while this instance is the one held in me.
     */
    public void setConsoleWriter(IConsoleWriter consoleWriter) {
        this.consoleWriter = consoleWriter;
    }

    /**
     * Passes the event on to the console writer; a failure is reported on standard output.
     */
    protected void append(LoggingEvent event) {
        // Delegates to the static write, so output goes to the writer of the appender in me; on
        // failure the event is lost and a notice is printed to standard output.
        try {
            write(event);
        } catch (Throwable tw) {
            System.out.println(ModuleLegacy.resources.get("gui.sysmgl4j.badwrite"));
        }
    }

    /**
     * This works as a singleton. The appender gets initially set to log4j and from then on we have to obtain it through
     * this method.
     * 
     * @return the most recently created appender
     */
    public static SystemMessL4JAppender getInstance() {
        // Null until the first appender has been constructed.
        return me;
    }

    public static String format(LoggingEvent event) {
        return me.layout.format(event);
    }

    public static void write(LoggingEvent event) {
        me.consoleWriter.write(event);
    }

    public static void setShowExceptions(boolean b) {
        showEx = b;
    }

    public static boolean isShowwingExceptions() {
        return showEx;
    }

    /**
     * Replays queued events in arrival order and then clears the queue. They reach the screen only
     * if LisaFrame.isLoaded() is true when this runs.
     */
    public static void flushInitMessages() {
        if ((initEvents != null) && (initEvents.size() > 0)) {
            Iterator<LoggingEvent> i = initEvents.iterator();
            LoggingEvent e = null;
            while (i.hasNext()) {
                e = i.next();
                write(e);
            }
            initEvents.clear();
        }
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    public void close() {
    }

    /**
     * Returning true tells log4j this appender needs a layout; the constructor supplies a
     * PatternLayout.
     */
    public boolean requiresLayout() {
        return true;
    }
}
