/*
 * Captures the debug trace of the Sun/Oracle (sun.security.ssl) or IBM (com.ibm.jsse2) SSL
 * implementation and turns it into classified wire log entries plus a per-thread handshake
 * summary. A static initializer uses reflection to find each vendor's debug option field and the
 * static debug fields of its SSL classes. enableLogging saves those fields, replaces them with
 * values that switch tracing on, and attaches this appender to the "System.out" log4j logger;
 * disableLogging puts the saved values back once the shared nesting count returns to zero. append
 * filters events by call stack, classifies each line, advances the calling thread's
 * SSLHandshakeStatus, and prints the status table once the handshake is complete.
 */
package com.obvelor.lisa.http.debug;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.cpdlg.scan.ScanUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class SSLLogAppender extends HttpClientWireLogViewer.LogAppender {
    @NonNls
    public final static String copyrightNotice = "Copyright 2013 Example Software  All rights reserved";
    private final static Log log = LogFactory.getLog(SSLLogAppender.class);
    @NonNls
    private static Logger content = Logger.getLogger("System.out");
    @NonNls
    protected static final String LINE_SEPERATOR = System.getProperty("line.separator");
    /**
     * Simple names of sun.security.ssl classes whose static "debug" field is replaced while
     * logging is on; a class or field missing from the running JDK is logged and skipped, and the
     * rest are still used.
     */
    @NonNls
    private static final String[] SUN_SSL_DEBUG_CLASSES = new String[]{
        "CipherBox",
        "EngineWriter",
        "HandshakeMessage",
        "Handshaker",
        "InputRecord",
        "JsseJce",
        "OutputRecord",
        "SSLContextImpl",
        "SSLEngineImpl",
        "SSLSessionContextImpl",
        "SSLSessionImpl",
        "SSLSocketImpl",
        "SunX509KeyManagerImpl",
        "TrustManagerFactoryImpl",
        "X509KeyManagerImpl",
        "X509TrustManagerImpl"
    };
    /**
     * Original values of every patched field, keyed by field and saved at the outermost
     * enableLogging, so disableLogging can write them back.
     */
    private static final Map<Field, Object> originalSSLDebugClassesValues = new HashMap<Field, Object>();
    /**
     * The field to update with the ssl:debug args
     */
    private static List<Field> debugArgsFields = new LinkedList<Field>();
    /**
     * The map of fields to update with the result from the getInstance debug call
     */
    private static final Map<Field, Method> debugFieldsGetInstanceMap = new HashMap<Field, Method>();

    /**
     * Nesting counter shared by all instances; enableLogging and disableLogging also lock on this
     * object, so checking the level and patching the fields happen as one step.
     */
    private static class StackLevel {
        private int level = 0;

        public synchronized int getLevel() {
            return level;
        }

        public synchronized void levelUp() {
            level++;
        }

        public synchronized void levelDown() {
            level--;
        }
    }

    private static final StackLevel stack = new StackLevel();
    /**
     * Set to KNOWN when either vendor's Debug class loads; while it stays UNKNOWN, append,
     * enableLogging and disableLogging return at once.
     */
    private static JDK jdk = JDK.UNKNOWN;

    private enum JDK {
        KNOWN, UNKNOWN;
    }

    /**
     * Logger level captured when the nesting count is zero and applied to the logger again when
     * the count returns to zero.
     */
    private Level originalContentLevel = content.getLevel();
    /**
     * Each thread tracks its own handshake, created on first use, so handshakes running at the
     * same time on different threads do not mix; append swaps in a fresh status when a new
     * handshake starts after a completed one.
     */
    private ThreadLocal<SSLHandshakeStatus> status = new ThreadLocal<SSLHandshakeStatus>() {
        protected SSLHandshakeStatus initialValue() {
            return new SSLHandshakeStatus();
        }
    };

    static {
        // A ClassNotFoundException here only means this vendor is absent; the IBM lookup below
        // still runs either way.
        try {
            Class<?> debugClass = Class.forName("sun.security.ssl.Debug");
            jdk = JDK.KNOWN;
            log.debug("Found Sun/Oracle JDK Debug classes");
            try {
                debugArgsFields.add(debugClass.getDeclaredField("args"));
            } catch (NoSuchFieldException e) {
                log.error("Unable to find args field on sun Debug class");
            }
            try {
                // getMethod only finds a public getInstance; without it no debug fields are
                // collected for this vendor, though the option field above may still be set.
                Method getInstance = debugClass.getMethod("getInstance", String.class);
                for (String name : SUN_SSL_DEBUG_CLASSES) {
                    try {
                        Class clazz = Class.forName("sun.security.ssl." + name);
                        Field field = clazz.getDeclaredField("debug");
                        debugFieldsGetInstanceMap.put(field, getInstance);
                    } catch (NoSuchFieldException e) {
                        log.error("Unable to set ssl debugging for sun.security.ssl." + name, e);
                    } catch (ClassNotFoundException e) {
                        log.error("Unable to load sun.security.ssl." + name + " class", e);
                    }
                }
            } catch (NoSuchMethodException e) {
                log.error("Unable to find getInstance method on debug class");
            }
        } catch (ClassNotFoundException ignore) {
        }
        try {
            // Probes for the IBM provider; if both vendors' classes load, fields from both end up
            // in the same collections.
            Class<?> debugClass = Class.forName("com.ibm.jsse2.Debug");
            jdk = JDK.KNOWN;
            log.debug("Found IBM JDK Debug classes");
            {
                // The IBM option field is picked by shape rather than by name: the first declared
                // field that is private, static, non-final and a String. Declaration order decides
                // the match.
                Field[] declaredFields = debugClass.getDeclaredFields();
                for (Field field : declaredFields) {
                    if (Modifier.isPrivate(field.getModifiers())
                            && Modifier.isStatic(field.getModifiers())
                            && !Modifier.isFinal(field.getModifiers())
                            && field.getType().getName().equals("java.lang.String")) {
                        debugArgsFields.add(field);
                        log.debug("Found IBM JDK Debug args field " + field.getName());
                        break;
                    }
                }
            }
            try {
                Method getInstance = debugClass.getMethod("getInstance", String.class);
                // IBM provider classes are listed from the jar on the boot class path whose path
                // ends in ibmjsseprovider2.jar.
                String[] classpath = ScanUtils.getBootClassPath();

                for (String path : classpath) {
                    log.debug("looking for ibmjsseprovider2.jar in " + path);
                    if (path.endsWith("ibmjsseprovider2.jar")) {
                        try {
                            JarFile jarFile = new JarFile(path);
                            Enumeration<JarEntry> entries = jarFile.entries();
                            while (entries.hasMoreElements()) {
                                JarEntry jarEntry = entries.nextElement();
                                String name = jarEntry.getName();
                                log.debug("Checking class " + name);
                                // Only top-level classes directly in com/ibm/jsse2 are loaded. For
                                // example, com/ibm/jsse2/Foo.class gives substring Foo and class
                                // com.ibm.jsse2.Foo, while com/ibm/jsse2/a/B.class and
                                // com/ibm/jsse2/Foo$1.class are skipped.
                                if (name.startsWith("com/ibm/jsse2/") && name.endsWith(".class")) {
                                    String substring = name.substring("com/ibm/jsse2/".length(), name.length() - ".class".length());
                                    if (!substring.contains("/") && !substring.contains("$")) {
                                        String className = name.substring(0, name.length() - ".class".length()).replace("/", ".");
                                        log.debug("Loading class " + className);
                                        try {
                                            // Class.forName also runs the class's static
                                            // initializer; any failure, including an Error, is
                                            // logged and the scan moves on to the next entry.
                                            Class<?> jsseClass = Class.forName(className);
                                            Field[] fieldsToSearch = jsseClass.getDeclaredFields();
                                            {
                                                // Only the first field of type com.ibm.jsse2.Debug
                                                // in each class is mapped; classes without such a
                                                // field add nothing.
                                                for (Field field : fieldsToSearch) {
                                                    if (field.getType().getName().equals("com.ibm.jsse2.Debug")) {
                                                        log.debug("Adding field " + field.getName());
                                                        debugFieldsGetInstanceMap.put(field, getInstance);
                                                        break;
                                                    }
                                                }
                                            }
                                        } catch(ClassNotFoundException|SecurityException|IllegalArgumentException e) {
                                            log.error("Problem loading class " + className, e);
                                        } catch(Throwable t) {
                                            log.error("ERROR Problem loading class " + className, t);
                                        }
                                    }
                                }
                            }
                            // After one jar has been scanned the search stops, so later matching
                            // jars are ignored; if opening a jar throws IOException, the loop goes
                            // on to the next path instead.
                            break;
                        } catch (IOException e) {
                            log.error("Unable to load jar file for ibmjsseprovider2.jar", e);
                        }
                    }
                }
            } catch (NoSuchMethodException e) {
                log.error("Unable to find getInstance method on debug class");
            }
        } catch (ClassNotFoundException ignore) {
        }

        // Lets the later get and set calls reach these private static fields.
        for (Field debugArgsField : debugArgsFields) {
            debugArgsField.setAccessible(true);
        }
        for (Field field : debugFieldsGetInstanceMap.keySet()) {
            try {
                field.setAccessible(true);
                // Removes FINAL from the Field object's own modifiers through
                // java.lang.reflect.Field's internal "modifiers" field, so the later Field.set on
                // the static debug fields is not refused as final; if that lookup or write fails,
                // the error is logged and the field is left as it was.
                Field modifiersField = Field.class.getDeclaredField("modifiers");
                modifiersField.setAccessible(true);
                modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
            } catch(NoSuchFieldException|IllegalAccessException e) {
                log.error("Unable to set field value for " + field.getName(), e);
            }
        }
    }

    public SSLLogAppender(WireLogEntryModel model) {
        super(model);
    }

    public SSLLogAppender(WireLogEntryModel model, WireLogEntryTable logEntryTable) {
        super(model, logEntryTable);
    }

    /**
     * Returns the status of the calling thread only; other threads' handshakes are not visible
     * through it.
     */
    public SSLHandshakeStatus getStatus() {
        return this.status.get();
    }

    /**
     * Icons loaded once per class: SSL marks trace lines and SSL_RESULTS marks summary lines.
     */
    private static final Icon SSL = ModuleCore.resources.getIcon("wire.log.icon.ssl", new Object[0]);
    private static final Icon SSL_RESULTS = ModuleCore.resources.getIcon("wire.log.icon.ssl.results", new Object[0]);

    public String getDisplayName() {
        return ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.str.0", new String[0]);
    }

    /**
     * Turns one logging event into entries. The else-if chain is checked in order, so a line
     * starting with "***" is never treated as "**", and "%% Resuming" is matched before the
     * general "%%". Each line also updates the thread's handshake status.
     */
    protected void append(LoggingEvent loggingEvent) {
        if (jdk == JDK.UNKNOWN) {
            return;
        }
        // Only events raised while a JSSE class is on the current call stack are processed, as
        // judged by classPrefixInStacktrace.
        if (!classPrefixInStacktrace("sun.security.ssl.")
                && !classPrefixInStacktrace("com.ibm.jsse2.")) {
            return;
        }
        if (classPrefixInStacktrace("com.obvelor.util.license.")) {
            // skip messages raised from license code
            return;
        }

        // A null message becomes empty, which still splits into one empty line and yields one
        // Ignore entry.
        String m = loggingEvent.getRenderedMessage();
        if (m == null) {
            m = "";
        }
        // split takes a regular expression; "\n" and "\r\n" contain no special characters, so the
        // line separator matches literally.
        String[] messages = m.split(LINE_SEPERATOR);
        for (String message : messages) {
            WireLogEntry logEntry = new WireLogEntry(SSLLogAppender.this);
            if (message.startsWith("***")) {
                logEntry.setEntryType(WireLogEntryType.Important);
                // A ClientHello after a completed handshake starts a new status, so the table of
                // the earlier handshake is kept and printed only once.
                if (message.startsWith("*** ClientHello, ")) {
                    if (status.get().isComplete()) {
                        status.set(new SSLHandshakeStatus());
                    }
                    // Records the client role when the ClientHandshaker class is on the stack; the
                    // flag can only turn on, never back off.
                    status.get().setClientServer();
                    status.get().getClientHello().setState(SSLHandshakeStatus.RunStatus.RUN);
                } else if (message.startsWith("*** ServerHello, ")) {
                    status.get().setClientServer();
                    status.get().getServerHello().setState(SSLHandshakeStatus.RunStatus.RUN);
                } else if (message.startsWith("*** CertificateRequest")) {
                    status.get().getClientCertRequest().setState(SSLHandshakeStatus.RunStatus.RUN);
                } else if (message.startsWith("*** ServerHelloDone")) {
                    status.get().getServerHelloDone().setState(SSLHandshakeStatus.RunStatus.RUN);
                    if (status.get().getClientCertRequest().getState() == SSLHandshakeStatus.RunStatus.UNKNOWN) {
                        status.get().getClientCertRequest().setState(SSLHandshakeStatus.RunStatus.SKIPPED);
                    }
                    if (status.get().getServerCert().getState() == SSLHandshakeStatus.RunStatus.UNKNOWN) {
                        status.get().getServerCert().setState(SSLHandshakeStatus.RunStatus.SKIPPED);
                    }
                    if (status.get().getServerKeyExchange().getState() == SSLHandshakeStatus.RunStatus.UNKNOWN) {
                        status.get().getServerKeyExchange().setState(SSLHandshakeStatus.RunStatus.SKIPPED);
                    }
                } else if (message.startsWith("*** ClientKeyExchange, DH")
                        || message.startsWith("*** ClientKeyExchange, RSA PreMasterSecret, ")
                        || message.startsWith("*** ECDHClientKeyExchange")) {
                    // A ClientKeyExchange settles the client-certificate steps. If the client sent
                    // a certificate, its trust step stays UNKNOWN until the server's Finished. If
                    // neither step was seen, both become WARN when the server asked for a
                    // certificate, or SKIPPED otherwise.
                    status.get().getClientKeyExchange().setState(SSLHandshakeStatus.RunStatus.RUN);
                    if (status.get().getClientCert().getState() == SSLHandshakeStatus.RunStatus.RUN
                            && status.get().getTrustClientCert().getState() == SSLHandshakeStatus.RunStatus.UNKNOWN) {
                        // nothing to do (sanity)
                    } else if (status.get().getClientCert().getState() == SSLHandshakeStatus.RunStatus.UNKNOWN
                            && status.get().getTrustClientCert().getState() == SSLHandshakeStatus.RunStatus.UNKNOWN) {
                        if (status.get().getClientCertRequest().getState() == SSLHandshakeStatus.RunStatus.RUN) {
                            status.get().getTrustClientCert().setState(SSLHandshakeStatus.RunStatus.WARN);
                            status.get().getClientCert().setState(SSLHandshakeStatus.RunStatus.WARN);
                        } else {
                            status.get().getTrustClientCert().setState(SSLHandshakeStatus.RunStatus.SKIPPED);
                            status.get().getClientCert().setState(SSLHandshakeStatus.RunStatus.SKIPPED);
                        }
                    }
                } else if (message.startsWith("*** CertificateVerify")) {
                    status.get().getClientCertVerification().setState(SSLHandshakeStatus.RunStatus.RUN);
                } else if (message.startsWith("*** HelloRequest (empty)")) {
                    // no state change
                } else if (message.startsWith("*** Certificate chain")) {
                    // Which side a certificate chain belongs to is decided by timing: before
                    // ServerHelloDone it is the server's certificate, after it the client's.
                    if (status.get().getServerHelloDone().getState() == SSLHandshakeStatus.RunStatus.UNKNOWN) {
                        status.get().getServerCert().setState(SSLHandshakeStatus.RunStatus.RUN);
                    } else {
                        status.get().getClientCert().setState(SSLHandshakeStatus.RunStatus.RUN);
                    }
                } else if (message.startsWith("*** RSA ServerKeyExchange")
                        || message.startsWith("*** Diffie-Hellman ServerKeyExchange")
                        || message.startsWith("*** ECDH ServerKeyExchange")) {
                    // A server key exchange that follows a server certificate implies the client
                    // accepted that certificate, so an unseen trust step becomes ASSUMED.
                    status.get().getServerKeyExchange().setState(SSLHandshakeStatus.RunStatus.RUN);
                    if (status.get().getServerCert().getState() == SSLHandshakeStatus.RunStatus.RUN
                            && status.get().getTrustServerCert().getState() == SSLHandshakeStatus.RunStatus.UNKNOWN) {
                        status.get().getTrustServerCert().setState(SSLHandshakeStatus.RunStatus.ASSUMED);
                    }
                } else if (message.startsWith("*** Finished")) {
                    // The first Finished counts as the client's and the second as the server's.
                    // For example, the sequence CCS, Finished, CCS, Finished marks client CCS,
                    // client Finished, server CCS and server Finished in that order.
                    if (status.get().getClientFinished().getState() == SSLHandshakeStatus.RunStatus.UNKNOWN) {
                        status.get().getClientFinished().setState(SSLHandshakeStatus.RunStatus.RUN);
                        if (status.get().getClientChangeCipherSpec().getState() == SSLHandshakeStatus.RunStatus.UNKNOWN) {
                            status.get().getClientChangeCipherSpec().setState(SSLHandshakeStatus.RunStatus.SKIPPED);
                        }
                        // If the client's certificate verification was never seen, it copies
                        // SKIPPED or WARN from the request step, or becomes WARN when a
                        // certificate was requested and the request ran.
                        if (status.get().getClientCertVerification().getState() == SSLHandshakeStatus.RunStatus.UNKNOWN) {
                            if (status.get().getClientCertRequest().getState() == SSLHandshakeStatus.RunStatus.SKIPPED
                                    || status.get().getClientCertRequest().getState() == SSLHandshakeStatus.RunStatus.WARN) {
                                status.get().getClientCertVerification().setState(status.get().getClientCertRequest().getState());
                            } else if (status.get().getClientCertRequest().getState() == SSLHandshakeStatus.RunStatus.RUN) {
                                status.get().getClientCertVerification().setState(SSLHandshakeStatus.RunStatus.WARN);
                            }
                        }
                    } else {
                        status.get().getServerFinished().setState(SSLHandshakeStatus.RunStatus.RUN);
                        // Marking the status complete here is what lets the summary block at the
                        // end of this method print.
                        status.get().setComplete(true);
                        if (status.get().getServerChangeCipherSpec().getState() == SSLHandshakeStatus.RunStatus.UNKNOWN) {
                            status.get().getServerChangeCipherSpec().setState(SSLHandshakeStatus.RunStatus.SKIPPED);
                        }
                        if (status.get().getClientCert().getState() == SSLHandshakeStatus.RunStatus.RUN
                                && status.get().getTrustClientCert().getState() == SSLHandshakeStatus.RunStatus.UNKNOWN) {
                            status.get().getTrustClientCert().setState(SSLHandshakeStatus.RunStatus.ASSUMED);
                        }
                    }
                }
            } else if (message.contains("Change Cipher Spec")) {
                logEntry.setEntryType(WireLogEntryType.Important);
                // Uses the same timing rule as Finished: before the client Finished the change
                // cipher spec is the client's, after it the server's.
                if (status.get().getClientFinished().getState() == SSLHandshakeStatus.RunStatus.UNKNOWN) {
                    status.get().getClientChangeCipherSpec().setState(SSLHandshakeStatus.RunStatus.RUN);
                } else {
                    status.get().getServerChangeCipherSpec().setState(SSLHandshakeStatus.RunStatus.RUN);
                }
            } else if (message.startsWith("**")) {
                logEntry.setEntryType(WireLogEntryType.Interesting);
            } else if (message.contains("ALERT")) {
                logEntry.setEntryType(WireLogEntryType.Important);
                // Keeps the text after the first comma and the space that follows it; for "main,
                // RECV ALERT: fatal, x" this gives "RECV ALERT: fatal, x". With no comma, indexOf
                // returns -1 and only the first character is dropped.
                status.get().setAlert(message.substring(message.indexOf(",") + 2));
            } else if (message.contains("handling exception:")) {
                // Keeps the text after the marker and one more character. For "main, handling
                // exception: java.net.SocketException: Connection reset" this gives
                // "java.net.SocketException: Connection reset", which determineProblem compares by
                // exact match.
                status.get().setException(message.substring(message.indexOf("handling exception:") + "handling exception:".length() + 1));
                logEntry.setEntryType(WireLogEntryType.Error);
            } else if (message.contains("Ignoring unsupported cipher suite:")) {
                logEntry.setEntryType(WireLogEntryType.Ignore);
            } else if (message.startsWith("%% Resuming") || message.startsWith("%% Server resumed")) {
                // A resumed session reuses the earlier keys; after a completed handshake it starts
                // a fresh status, and the certificate and key-exchange steps are marked SKIPPED.
                if (status.get().isComplete()) {
                    status.set(new SSLHandshakeStatus());
                }
                status.get().setResuming();
                logEntry.setEntryType(WireLogEntryType.Interesting);
            } else if (message.startsWith("%%")) {
                logEntry.setEntryType(WireLogEntryType.Interesting);
            } else if (message.startsWith("  Subject: ")) {
                logEntry.setEntryType(WireLogEntryType.Interesting);
            } else if (message.contains("Handshake") && (message.contains("READ: ") || message.contains("WRITE: "))) {
                logEntry.setEntryType(WireLogEntryType.Interesting);
            } else if (message.contains("client hello message")) {
                logEntry.setEntryType(WireLogEntryType.Important);
            } else if (message.startsWith("Found trusted certificate:")) {
                logEntry.setEntryType(WireLogEntryType.Interesting);
            } else if (message.contains("called closeInternal")) {
                logEntry.setEntryType(WireLogEntryType.Ignore);
                // A close marks the status complete, so a summary is printed even when the
                // handshake never reached the server's Finished.
                status.get().setClosed();
            } else {
                logEntry.setEntryType(WireLogEntryType.Ignore);
            }
            // Tabs become four spaces before the text is stored, so indentation in the entry does
            // not depend on tab width.
            message = message.replace("\t", "    "); // replace tab characters
            logEntry.setIcon(SSL);
            addMessage(message, logEntry);
        }

        // Each status is printed at most once, guarded by the written flag. On a thread named
        // "Finalizer" the summary is not printed and the flag stays false.
        if (status.get().isComplete() &&
                !status.get().isWritten() &&
                !"Finalizer".equals(Thread.currentThread().getName())) {
            for (String s : status.get().toString().split(LINE_SEPERATOR)) {
                WireLogEntry logEntry = new WireLogEntry(SSLLogAppender.this);
                logEntry.setIcon(SSL_RESULTS);
                logEntry.setEntryType(WireLogEntryType.Summary);
                // Each line of the status text is passed as the single argument of a resource
                // template and becomes its own Summary entry.
                addMessage(ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.str.1", new String[]{s}), logEntry);
            }
            status.get().setWritten(true);
        }
    }

    /**
     * Calls nest. Every call attaches this appender, but only the outermost one (level 0) saves
     * the logger level and the field values and installs the debug settings. For example, after
     * two enables and one disable the SSL tracing is still on; the second disable restores it.
     */
    @NonNls
    public void enableLogging() {
        if (jdk == JDK.UNKNOWN) {
            return;
        }
        synchronized (stack) {

            if (stack.getLevel() == 0) {
                originalContentLevel = content.getLevel();
                content.setAdditivity(false);
            }

            content.addAppender(this);

            if (stack.getLevel() == 0) {
                // The SSL trace is logged at INFO, so the level must be at least that low for
                // events to reach the appenders.
                content.setLevel(Level.INFO);

                for (Field debugArgsField : debugArgsFields) {
                    try {
                        originalSSLDebugClassesValues.put(debugArgsField, debugArgsField.get(null));
                        // The saved original may be null; disableLogging writes back whatever was
                        // read here.
                        debugArgsField.set(null, "ssl:handshake:verbose:keymanager:trustmanager");
                    } catch (IllegalAccessException e) {
                        log.error("Unable to set ssl debugging", e);
                    }
                }

                for (Field field : debugFieldsGetInstanceMap.keySet()) {
                    try {
                        originalSSLDebugClassesValues.put(field, field.get(null));
                        // getInstance is static, so it is invoked with a null target; its result
                        // replaces the class's debug object until disableLogging restores the
                        // saved value.
                        field.set(null, debugFieldsGetInstanceMap.get(field).invoke(null, "ssl"));
                    } catch (IllegalAccessException|InvocationTargetException e) {
                        log.error("Unable to set ssl debugging for " + field.getName(), e);
                    }
                }
            }

            stack.levelUp();
        }
    }

    /**
     * Decrements before checking, so only the call that brings the count back to zero restores the
     * level and the saved field values. Additivity is set back to true rather than to a saved
     * value.
     */
    public void disableLogging() {
        if (jdk == JDK.UNKNOWN) {
            return;
        }
        synchronized (stack) {
            stack.levelDown();

            content.removeAppender(this);

            if (stack.getLevel() == 0) {
                content.setLevel(originalContentLevel);
                content.setAdditivity(true);
                for (Field debugArgsField : debugArgsFields) {
                    try {
                        debugArgsField.set(null, originalSSLDebugClassesValues.get(debugArgsField));
                    } catch (IllegalAccessException e) {
                        log.error("Unable to set ssl debugging for " + debugArgsField.getName(), e);
                    }
                }
                for (Field field : debugFieldsGetInstanceMap.keySet()) {
                    try {
                        field.set(null, originalSSLDebugClassesValues.get(field));
                    } catch (IllegalAccessException e) {
                        log.error("Unable to set ssl debugging for " + field.getName(), e);
                    }
                }
            }
        }
    }

    /**
     * Ordered table of fifteen handshake steps, each holding a RunStatus, plus the alert and
     * exception text and flags for role, resumption, completion and printing. append drives its
     * state, and toString and determineProblem read it.
     */
    public static class SSLHandshakeStatus {
        /**
         * True once any call to setClientServer sees the client handshaker on the stack; it is
         * never reset within one status.
         */
        private boolean client = false;

        /**
         * Field initializers run in declaration order, so each Step joins the list and takes the
         * next number in that order: clientHello is 1 and serverFinished is 15. steps must stay
         * declared above them, and reordering the fields reorders the printed table.
         */
        private int stepnum = 1;
        private List<Step> steps = new LinkedList<Step>();
        private Step clientHello = new Step(steps, stepnum++, "", ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.0", new String[0]), Direction.CLIENT_TO_SERVER);
        private Step serverHello = new Step(steps, stepnum++, "", ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.1", new String[0]), Direction.SERVER_TO_CLIENT);
        private Step serverCert = new Step(steps, stepnum++, ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.21", new String[0]), ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.2", new String[0]), Direction.SERVER_TO_CLIENT);
        private Step clientCertRequest = new Step(steps, stepnum++, ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.22", new String[0]), ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.3", new String[0]), Direction.SERVER_TO_CLIENT);
        private Step trustServerCert = new Step(steps, stepnum++, ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.21", new String[0]), ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.4", new String[0]), Direction.CLIENT_ACTION);
        private Step serverKeyExchange = new Step(steps, stepnum++, ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.23", new String[0]), ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.5", new String[0]), Direction.SERVER_TO_CLIENT);
        private Step serverHelloDone = new Step(steps, stepnum++, "", ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.6", new String[0]), Direction.SERVER_TO_CLIENT);
        private Step clientCert = new Step(steps, stepnum++, ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.22", new String[0]), ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.7", new String[0]), Direction.CLIENT_TO_SERVER);
        private Step trustClientCert = new Step(steps, stepnum++,
                ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.22", new String[0]),
                ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.8", new String[0]),
                Direction.SERVER_ACTION);
        private Step clientKeyExchange = new Step(steps, stepnum++, "", ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.9", new String[0]), Direction.CLIENT_TO_SERVER);
        private Step clientCertVerification = new Step(steps, stepnum++, ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.22", new String[0]), ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.10", new String[0]), Direction.CLIENT_TO_SERVER);
        private Step clientChangeCipherSpec = new Step(steps, stepnum++, "", ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.11", new String[0]), Direction.CLIENT_TO_SERVER);
        private Step clientFinished = new Step(steps, stepnum++, "", ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.12", new String[0]), Direction.CLIENT_TO_SERVER);
        private Step serverChangeCipherSpec = new Step(steps, stepnum++, "", ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.13", new String[0]), Direction.SERVER_TO_CLIENT);
        private Step serverFinished = new Step(steps, stepnum++, "", ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.14", new String[0]), Direction.SERVER_TO_CLIENT);
        private boolean resuming = false;
        private boolean complete = false;
        /**
         * Set by append after the summary is printed, so a complete status is shown only once.
         */
        private boolean written = false;
        @NonNls
        private String alert = "";
        @NonNls
        private String exception = "";
        private boolean closed = false;

        /**
         * Builds the summary from a header with the current thread's name, a role line (with an
         * extra marker when resuming), one row per step, the alert and exception if present, and
         * the diagnosed problem unless it is NONE.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.15", new String[]{Thread.currentThread().getName()})).append(LINE_SEPERATOR);
            // Without a ServerHello the role is checked again from the stack at the moment the
            // summary is built.
            if (getServerHello().getState() == RunStatus.UNKNOWN) {
                setClientServer();
            }
            // The role line shows client when the flag is set, otherwise server when the
            // ServerHello ran, and a third text when neither applies.
            sb.append(client ? ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.16", new String[0]) : (getServerHello().getState() == RunStatus.RUN ? ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.17", new String[0]) : ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.18", new String[0])));
            if (resuming) {
                sb.append(ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.19", new String[0]));
            }
            sb.append(LINE_SEPERATOR);

            sb.append(ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.str.20", new String[0])).append(LINE_SEPERATOR);
            sb.append(LINE_SEPERATOR);
            for (Step step : steps) {
                sb.append(step.toString()).append(LINE_SEPERATOR);
            }
            sb.append(LINE_SEPERATOR);
            if (alert.length() > 0) {
                sb.append(alert).append(LINE_SEPERATOR);
            }
            if (exception.length() > 0) {
                sb.append(exception).append(LINE_SEPERATOR);
            }
            Problem problem = determineProblem();
            if (problem != Problem.NONE) {
                sb.append(problem.getFormatedString()).append(LINE_SEPERATOR);
            }
            return sb.toString();
        }

        public boolean isComplete() {
            return complete;
        }

        public void setComplete(boolean complete) {
            this.complete = complete;
        }

        public boolean isWritten() {
            return written;
        }

        public void setWritten(boolean written) {
            this.written = written;
        }

        public Step getClientHello() {
            return clientHello;
        }

        public Step getServerHello() {
            return serverHello;
        }

        public Step getServerCert() {
            return serverCert;
        }

        public Step getClientCertRequest() {
            return clientCertRequest;
        }

        public Step getTrustServerCert() {
            return trustServerCert;
        }

        public Step getServerKeyExchange() {
            return serverKeyExchange;
        }

        public Step getServerHelloDone() {
            return serverHelloDone;
        }

        public Step getClientCert() {
            return clientCert;
        }

        public Step getTrustClientCert() {
            return trustClientCert;
        }

        public Step getClientKeyExchange() {
            return clientKeyExchange;
        }

        public Step getClientCertVerification() {
            return clientCertVerification;
        }

        public Step getClientChangeCipherSpec() {
            return clientChangeCipherSpec;
        }

        public Step getClientFinished() {
            return clientFinished;
        }

        public Step getServerChangeCipherSpec() {
            return serverChangeCipherSpec;
        }

        public Step getServerFinished() {
            return serverFinished;
        }

        public String getAlert() {
            return alert;
        }

        public void setAlert(String alert) {
            this.alert = alert;
        }

        public String getException() {
            return exception;
        }

        public void setException(String exception) {
            this.exception = exception;
        }

        /**
         * Only the Sun class name is checked, so under the IBM provider the flag stays false.
         */
        public void setClientServer() {
            client |= HttpClientWireLogViewer.LogAppender.classPrefixInStacktrace("sun.security.ssl.ClientHandshaker");
        }

        public boolean isClient() {
            return client;
        }

        /**
         * Closing also marks the status complete, so append prints the summary for the handshake
         * as it stands.
         */
        public void setClosed() {
            setComplete(true);
            closed = true;
        }

        /**
         * On resumption only the hello, change cipher spec and Finished steps can still run; every
         * certificate and key-exchange step is set to SKIPPED, even if it was seen earlier.
         */
        public void setResuming() {
            resuming = true;
            getServerCert().setState(RunStatus.SKIPPED);
            getClientCertRequest().setState(RunStatus.SKIPPED);
            getTrustServerCert().setState(RunStatus.SKIPPED);
            getServerKeyExchange().setState(RunStatus.SKIPPED);
            getServerHelloDone().setState(RunStatus.SKIPPED);
            getClientCert().setState(RunStatus.SKIPPED);
            getTrustClientCert().setState(RunStatus.SKIPPED);
            getClientKeyExchange().setState(RunStatus.SKIPPED);
            getClientCertVerification().setState(RunStatus.SKIPPED);
        }

        /**
         * UNKNOWN means not seen yet; SKIPPED means inferred not to happen; RUN means seen in the
         * trace; ASSUMED means inferred from a later message; WARN means expected but not seen.
         */
        private enum RunStatus {
            UNKNOWN, SKIPPED, RUN, ASSUMED, WARN;
        }

        /**
         * Arrow or marker shown beside a step: an arrow for a message in that direction, or a "v"
         * in the left or right column for a check made by that side alone.
         */
        public static enum Direction {
            CLIENT_TO_SERVER("-->"),
            SERVER_TO_CLIENT("<--"),
            CLIENT_ACTION("v  "),
            SERVER_ACTION("  v");
            private final String formatedString;

            Direction(String s) {
                this.formatedString = s;
            }

            public String getFormatedString() {
                return formatedString;
            }
        }

        /**
         * Diagnosis appended to the summary; the text for NONE is empty, and toString never prints
         * it.
         */
        public static enum Problem {
            NONE(""),
            INVALID_CLIENT_CERT(ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.Problem.str.0", new String[0])),
            INVALID_SERVER_CERT(ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.Problem.str.1", new String[0])),
            NOT_EXPECTING_SSL(ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.Problem.str.2", new String[0])),
            NO_CIPHER_SUITES(ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.Problem.str.3", new String[0])),
            UNKNOWN(ModuleCore.resources.get("autogen.http.debug.SSLLogAppender.SSLHandshakeStatus.Problem.str.4", new String[0]));
            private String formatedString;

            Problem(String s) {
                this.formatedString = s;
            }

            public String getFormatedString() {
                return formatedString;
            }
        }

        /**
         * Returns NONE when the server Finished ran with no alert or exception, and UNKNOWN when
         * no ClientHello was seen and nothing failed. Otherwise the exact exception text is
         * matched; a case that does not return falls through to UNKNOWN. For example,
         * "javax.net.ssl.SSLHandshakeException: no cipher suites in common" gives
         * NO_CIPHER_SUITES, and an alert with an empty exception matches no case and gives
         * UNKNOWN.
         */
        public Problem determineProblem() {
            if (getServerFinished().getState() == RunStatus.RUN
                    && getAlert().equals("") && exception.equals("")) {
                return Problem.NONE;
            } else if (getClientHello().getState() == RunStatus.UNKNOWN
                    && getAlert().equals("") && exception.equals("")) {
                return Problem.UNKNOWN;
            } else {
                switch(exception) {
                    case "java.net.SocketException: Connection reset":
                    case "java.net.SocketException: Broken pipe":
                    case "javax.net.ssl.SSLHandshakeException: Received fatal alert: certificate_unknown":
                    case "javax.net.ssl.SSLHandshakeException: Received fatal alert: bad_certificate":
                        // A reset or rejected connection is blamed on the client certificate only
                        // when this side is the client, it sent a certificate, and the server
                        // never confirmed trust or sent its change cipher spec.
                        if (client
                                && getClientCert().getState() == RunStatus.RUN
                                && getTrustClientCert().getState() == RunStatus.UNKNOWN
                                && getServerChangeCipherSpec().getState() == RunStatus.UNKNOWN) {
                            return Problem.INVALID_CLIENT_CERT;
                        }
                        break;
                    case "java.net.SocketException: Socket closed":
                        if (getClientHello().getState() == RunStatus.RUN
                                && getServerHello().getState() == RunStatus.UNKNOWN
                                && "".equals(alert)) {
                        }
                        break;
                    case "javax.net.ssl.SSLException: Unrecognized SSL message, plaintext connection?":
                        return Problem.NOT_EXPECTING_SSL;
                    case "java.lang.RuntimeException: Could not generate DH keypair":
                        break;
                    case "javax.net.ssl.SSLHandshakeException: no cipher suites in common":
                        return Problem.NO_CIPHER_SUITES;
                    case "javax.net.ssl.SSLHandshakeException: Remote host closed connection during handshake":
                        // When this side is the server and the peer closed after ServerHelloDone
                        // without server trust being confirmed, the server certificate is blamed.
                        // When a ClientHello got no ServerHello, the peer is taken not to expect
                        // SSL.
                        if (!client
                                && getServerHelloDone().getState() == RunStatus.RUN
                                && getTrustServerCert().getState() != RunStatus.RUN) {
                            return Problem.INVALID_SERVER_CERT;
                        } else if (getClientHello().getState() == RunStatus.RUN
                                && getServerHello().getState() != RunStatus.RUN) {
                            return Problem.NOT_EXPECTING_SSL;
                        }
                        break;
                    case "java.lang.IllegalStateException: Internal error":
                }

                return Problem.UNKNOWN;
            }
        }

        /**
         * One row of the summary table; its column widths are shared by all rows, so rows from
         * every status line up.
         */
        public static class Step {
            /**
             * Equals the longest RunStatus name plus one: UNKNOWN, SKIPPED and ASSUMED have 7
             * characters, so the width is 8.
             */
            static int runStatusMaxLength = 0;

            static {
                for (RunStatus status : RunStatus.values()) {
                    runStatusMaxLength = StrictMath.max(runStatusMaxLength, status.toString().length());
                }
                runStatusMaxLength++;
            }

            /**
             * Grows with every Step built in any status and never shrinks, so every table uses the
             * widest description seen so far.
             */
            static int descriptionMaxLength = 0;
            private final String description;
            private final int number;
            private final String optional;
            private RunStatus state = RunStatus.UNKNOWN;
            private final Direction clientToServer;

            /**
             * Adds itself to the given list on construction, so the order of construction is the
             * display order.
             */
            public Step(List<Step> steps, int number, String optional, String description, Direction clientToServer) {
                this.description = description;
                descriptionMaxLength = StrictMath.max(description.length(), descriptionMaxLength);
                this.number = number;
                this.optional = optional;
                this.clientToServer = clientToServer;
                steps.add(this);
            }

            public void setState(RunStatus state) {
                this.state = state;
            }

            public RunStatus getState() {
                return state;
            }

            @NonNls
            public String toString() {
                // Client rows right-align the description and put the arrow after it; other rows
                // right-align the arrow in a field of arrow length plus description width plus
                // one, then left-align the description. With a description width of 20, a client
                // arrow starts 21 characters past the state column, and a server arrow padded to
                // 24 lands at the same offset, so all arrows line up in one column.
                switch (clientToServer) {
                    case CLIENT_ACTION:
                    case CLIENT_TO_SERVER:
                        return String.format("%1$2s%5$1s %3$-" + runStatusMaxLength + "s %2$" +
                                descriptionMaxLength + "s %4$s",
                                number,
                                description,
                                state,
                                clientToServer.getFormatedString(),
                                optional);
                    default:
                        return String.format("%1$2s%5$1s %3$-" + runStatusMaxLength + "s %4$" +
                                (clientToServer.getFormatedString().length() + descriptionMaxLength + 1) +
                                "s %2$-" + descriptionMaxLength + "s",
                                number,
                                description,
                                state,
                                clientToServer.getFormatedString(),
                                optional);
                }
            }
        }
    }

}
