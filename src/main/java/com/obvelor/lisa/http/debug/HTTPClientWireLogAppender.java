/*
 * Turns each message logged to the "org.apache.http.wire" log4j logger into a WireLogEntry for the
 * wire log viewer. append strips the direction marker and one character from each end, classifies
 * the line by request method, header shape or status class, drops a repeated status line, and
 * decodes escaped CR, LF and hex bytes before handing the text to addMessage. enableLogging
 * attaches this appender to that logger and raises it to DEBUG. disableLogging undoes this and
 * restores the level saved by the last enableLogging, so the two are meant to be called in pairs.
 */
package com.obvelor.lisa.http.debug;

import com.obvelor.lisa.core.ModuleCore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

class HTTPClientWireLogAppender extends HttpClientWireLogViewer.LogAppender {
    private Logger content = Logger.getLogger("org.apache.http.wire");
    /**
     * Captured at construction but overwritten by each enableLogging; log4j returns null here when
     * the logger inherits its level, and setting null back makes it inherit again.
     */
    private Level originalContentLevel = this.content.getLevel();
    /**
     * Stripped text of the previous message; used to drop one immediate repeat of a status line.
     */
    private String last;
    /**
     * Group 1 holds the lowercase hex digits of a bracketed byte, e.g. "[0x41]" gives "41".
     */
    private static final Pattern HEX_ENCODED = Pattern.compile("\\[0x([abcdef\\d]+)\\]");
    /**
     * A header line is a token free of separators and whitespace, then ": " and any value, e.g.
     * "Content-Type: text/html"; a request line such as "GET / HTTP/1.1" does not match.
     */
    private static final Pattern HTTP_HEADER = Pattern.compile("[^()<>@,;:/\\[\\]\"?\\\\={}\\s]+: .*");
    /**
     * Each status pattern selects a class by the first digit of the code after the version, e.g.
     * "HTTP/1.1 404 Not Found" matches only HTTP_400.
     */
    private static final Pattern HTTP_100 = Pattern.compile("HTTP/\\d.\\d 1\\d\\d.*");
    private static final Pattern HTTP_200 = Pattern.compile("HTTP/\\d.\\d 2\\d\\d.*");
    private static final Pattern HTTP_300 = Pattern.compile("HTTP/\\d.\\d 3\\d\\d.*");
    private static final Pattern HTTP_400 = Pattern.compile("HTTP/\\d.\\d 4\\d\\d.*");
    private static final Pattern HTTP_500 = Pattern.compile("HTTP/\\d.\\d 5\\d\\d.*");

    public HTTPClientWireLogAppender(WireLogEntryModel model, WireLogEntryTable logEntryTable) {
        super(model, logEntryTable);
    }

    public String getDisplayName() {
        return ModuleCore.resources.get("autogen.http.debug.HTTPClientWireLogAppender.str.0");
    }
    
    private static final Icon HTTP_REQUEST = ModuleCore.resources.getIcon("wire.log.icon.http.request");
    private static final Icon HTTP_RESPONSE = ModuleCore.resources.getIcon("wire.log.icon.http.response");

    protected void append(LoggingEvent loggingEvent) {
        // The event is dropped entirely when any frame on the current call stack belongs to a
        // class whose name starts with this prefix.
        if (classPrefixInStacktrace("com.obvelor.util.license.")) {
            return;
        }

        // The entry starts as Normal with the blank icon and records this appender as its source,
        // which the table uses for filtering.
        WireLogEntry logEntry = new WireLogEntry(this);

        String message = loggingEvent.getRenderedMessage();
        if (message != null) {
            // "<< " marks incoming data and ">> " outgoing; text with neither keeps the Normal
            // type and blank icon.
            if (message.startsWith("<< ")) {
                message = message.substring(3);
                logEntry.setEntryType(WireLogEntryType.Response);
                logEntry.setIcon(HTTP_RESPONSE);
            } else if (message.startsWith(">> ")) {
                message = message.substring(3);
                logEntry.setEntryType(WireLogEntryType.Request);
                logEntry.setIcon(HTTP_REQUEST);
            }

            // Removes one character from each end; text shorter than two characters makes
            // substring throw StringIndexOutOfBoundsException.
            message = message.substring(1, message.length() - 1);
            // Only one repeat is suppressed: for three identical status lines A, A, A, the second
            // is dropped and clears last, so the third is shown.
            if (message.equals(this.last) && message.startsWith("HTTP/")) {
                this.last = null;
                return;
            }

            this.last = message;
            // Request or Response is kept only for request lines of these four methods, status
            // lines and header lines; body and other text becomes Normal.
            if (!message.startsWith("GET ") && !message.startsWith("POST ") && !message.startsWith("PUT ")
                    && !message.startsWith("DELETE ") && !message.startsWith("HTTP/")
                    && !HTTP_HEADER.matcher(message).matches()) {
                logEntry.setEntryType(WireLogEntryType.Normal);
            }

            // A 2xx status keeps its Request/Response type, 1xx and 3xx become Interesting, 4xx
            // Warning and 5xx Error; any other first digit keeps the direction type.
            if (message.startsWith("HTTP/") && !HTTP_200.matcher(message).matches()) {
                if (HTTP_100.matcher(message).matches()) {
                    logEntry.setEntryType(WireLogEntryType.Interesting);
                } else if (HTTP_300.matcher(message).matches()) {
                    logEntry.setEntryType(WireLogEntryType.Interesting);
                } else if (HTTP_400.matcher(message).matches()) {
                    logEntry.setEntryType(WireLogEntryType.Warning);
                } else if (HTTP_500.matcher(message).matches()) {
                    logEntry.setEntryType(WireLogEntryType.Error);
                }
            }

            // String.replace is literal, so the bracketed escape text "[\r]" becomes a real
            // carriage return, not a regex match.
            message = message.replace("[\\r]", "\r");
            message = message.replace("[\\n]", "\n");

            // Each bracketed hex byte is replaced by the char with that code, e.g. "[0x41]"
            // becomes "A"; quoteReplacement stops a decoded "$" or "\" from being read as a group
            // reference.
            Matcher matcher = HEX_ENCODED.matcher(message);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                String match = matcher.group(1);
                if (match != null && match.length() > 0) {
                    int intVal = Integer.parseInt(match, 16);
                    String replace = "" + (char) intVal;
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(replace));
                }
            }
            matcher.appendTail(sb);
            message = sb.toString();
            addMessage(message, logEntry);
        }
    }

    /**
     * Additivity is turned off so wire messages reach only this appender while capture is on; the
     * level is raised only when DEBUG is not already enabled.
     */
    public void enableLogging() {
        this.originalContentLevel = this.content.getLevel();
        this.content.setAdditivity(false);
        this.content.addAppender(this);
        if (!this.content.isDebugEnabled()) {
            this.content.setLevel(Level.DEBUG);
        }
    }

    /**
     * Additivity is set back to true whatever it was before enableLogging.
     */
    public void disableLogging() {
        this.content.removeAppender(this);
        this.content.setLevel(this.originalContentLevel);
        this.content.setAdditivity(true);
    }
}
