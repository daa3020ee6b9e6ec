/*
 * Turns objects into JMS messages and back, in one of two formats: XStream XML in a TextMessage
 * for MSG_FORMAT_TEXT, or Java serialization in an ObjectMessage otherwise. Both directions share
 * one static XStream instance and run a size check that, for oversized ActiveMQ messages, logs a
 * preview and, for fireTestEvents calls, a per-event-name breakdown. When a RemoteExecBase is
 * decoded, the format it arrived in is stored on it.
 */
package com.obvelor.lisa.net;

import org.apache.activemq.command.ActiveMQMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.StrUtil;
import com.thoughtworks.xstream.XStream;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageHandler {

    protected static Log LOG = LogFactory.getLog("com.obvelor.lisa.net.MessageHandler");
    public static final boolean XSTREAM_IT = StrUtil.safeBooleanValue(System.getProperty("lisa.net.xstream"), false);
    private static final boolean COPY_XSTREAM_TO_PROP = StrUtil.safeBooleanValue(System.getProperty("lisa.net.xstream.copy"), false);

    /** when true we check that a message is less than SIZE_THRESHOLD and we log and try to recover detailed messages */
    private static final boolean SIZE_CHECK =  StrUtil.safeBooleanValue(System.getProperty("lisa.net.size.check"), true);
    /** if message ({@link org.apache.activemq.command.ActiveMQMessage#getSize()} is greater than this we log and try to recover msg details */
    private static final int SIZE_THRESHOLD = StrUtil.safeIntValue(System.getProperty("lisa.net.size.threshold.bytes"), 1 << 20);

    /**
     * Built once in the static block: server objects are written as their clients, and XStream's
     * default security is relaxed only for types under com.obvelor.
     */
    private static XStream xstream = null;
    static {
        xstream = new XStream();
        xstream.registerConverter(new PreventLisaServerObjectSerializationConverter());
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[] { "com.obvelor.**" });
    }

    /**
     * Any format other than MSG_FORMAT_TEXT falls through to Java serialization.
     */
    public static Message makeObjectMessage(RemoteExecBase.MessageFormat rb, Session session, Object o) throws JMSException, RemoteException {

        if (LOG.isTraceEnabled()) {
            LOG.trace("About to  serialize: " + o);
        }

        Message msg = rb.equals(RemoteExecBase.MessageFormat.MSG_FORMAT_TEXT)
            ? makeObjectMessageXstream(session, o)
            : makeObjectMessageSerialize(session, o);
        return msg;
    }

    /**
     * @param msg
     * @return java.lang.Object
     * @throws JMSException
     */
    static Object getObjectFromMessage(Message msg) throws JMSException, RemoteException {
        // Only these two message kinds can be decoded. Any other kind fails with
        // IllegalStateException, not RemoteException.
        if (!((msg instanceof ObjectMessage) || (msg instanceof TextMessage))) {
            throw new IllegalStateException(ModuleCore.resources.get("autogen.net.MessageHandler.str.0", new String[] { msg.getClass()
                .getName() }));
        }
        Object ret = msg instanceof TextMessage ? getObjectFromMessageXstream(msg) : getObjectFromMessageSerialize(msg);
        // The decoded object remembers which format it came in, inferred from the message kind.
        if ((ret != null) && RemoteExecBase.class.isAssignableFrom(ret.getClass())) {
            RemoteExecBase reb = (RemoteExecBase) ret;
            reb.setMessageFormat(msg instanceof TextMessage ? RemoteExecBase.MessageFormat.MSG_FORMAT_TEXT : RemoteExecBase.MessageFormat.MSG_FORMAT_OBJECT);
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("deserialized: " + ret);
        }
        // The body is emptied after decoding, so the message cannot be decoded a second time.
        msg.clearBody();

        return ret;
    }

    /**
     * Lists and HashMaps are shallow-copied first, so the XML is written from the copy rather than
     * the caller's live collection.
     */
    private static Message makeObjectMessageXstream(Session session, Object o) throws JMSException, RemoteException {
        if (o instanceof List) {
            // Clone the list so the message works on a copy.
            try {
                // List has no clone method of its own, so reflection looks for a public one on the
                // concrete class. With none, NoSuchMethodException falls back quietly to an
                // ArrayList copy; any other failure also falls back, but with a warning.
                o = o.getClass().getMethod("clone").invoke(o, new Object[] {});
            } catch (Throwable th) {
                if (!(th instanceof NoSuchMethodException)) {
                    LOG.warn("Falling back to ArrayList because we couldn't clone a list.", th);
                }
                o = new ArrayList((List) o);
            }
        } else if (o instanceof HashMap) {
            // Copy the map so the message works on a copy.
            HashMap copy = new HashMap();
            copy.putAll((Map) o);
            o = copy;
        }

        String xml = null;
        try {
            if (LOG.isTraceEnabled()) {
                LOG.trace("About to XML serialize: " + ((o == null) ? "<null>" : o.toString()));
            }
            xml = xstream.toXML(o);
        } catch (Throwable tw) {
            LOG.error("Failed to xstream serialize " + o, tw);

            // Any Throwable from XStream, errors included, reaches the caller as a RemoteException
            // with the cause attached.
            throw new RemoteException(ModuleCore.resources.get("autogen.net.MessageHandler.str.3", new String[] { tw.getMessage() }), tw);
        }
        Message msg = session.createTextMessage(xml);
        sizeCheck(msg, MessageDirection.OUTBOUND);
        if (COPY_XSTREAM_TO_PROP) {
            // When enabled, the whole XML is also stored as a message property, roughly doubling
            // the message size.
            msg.setStringProperty("CopyOfMessageForDebugging", xml);
        }
        return msg;
    }

    private static Message makeObjectMessageSerialize(Session session, Object o) throws JMSException, RemoteException {
        Message msg = null;
        // REQUIRES: the payload to be Serializable
        try {
            // The payload is cast to Serializable, so a non-serializable object fails here with
            // ClassCastException.
            msg = session.createObjectMessage((Serializable) o);
        } catch (ConcurrentModificationException ce) {
            // Sleep briefly and retry once.
            try {
                Thread.sleep(10); // just a nap
            } catch (InterruptedException e) {
            }
            // Only one retry: if the payload changes again during this second attempt, the
            // ConcurrentModificationException reaches the caller.
            msg = session.createObjectMessage((Serializable) o);
        }
        sizeCheck(msg, MessageDirection.OUTBOUND);
        return msg;
    }

    private static Object getObjectFromMessageXstream(Message msg) throws JMSException, RemoteException {
        // The size is checked before the kind check, so an oversized message is logged even if it
        // is then rejected.
        sizeCheck(msg, MessageDirection.INBOUND);

        if (!(msg instanceof TextMessage)) {
            throw new RemoteException(ModuleCore.resources.get("autogen.net.MessageHandler.str.5", new String[] {}));
        }
        TextMessage textMsg = (TextMessage) msg;
        String xml = textMsg.getText();
        try {
            if (LOG.isTraceEnabled()) {
                LOG.trace("About to XML deserialize: " + xml);
            }
            return xstream.fromXML(xml);
        } catch (Throwable tw) {
            throw new RemoteException(ModuleCore.resources.get("autogen.net.MessageHandler.str.6", new String[] { xml, tw.getMessage() }), tw);
        }
    }

    private static Object getObjectFromMessageSerialize(Message msg) throws JMSException, RemoteException {
        sizeCheck(msg, MessageDirection.INBOUND);

        if (!(msg instanceof ObjectMessage)) {
            throw new RemoteException(ModuleCore.resources.get("autogen.net.MessageHandler.str.7", new String[] {}));
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("About to java deserialize " + msg);
        }
        ObjectMessage objM = (ObjectMessage) msg;
        return objM.getObject();
    }

    /**
     * If Message is &gt; SIZE_THRESHOLD bytes then log it and try to recover some detail
     * @param msg    message to check
     * @param dir    INBOUND or OUTBOUND
     */
    private static void sizeCheck(Message msg, MessageDirection dir) {
        // Skipped when lisa.net.size.check is false, or when the message is not an ActiveMQ
        // message, because only those report a size.
        if (!SIZE_CHECK || !(msg instanceof ActiveMQMessage)) {
            return;
        }
        try {
            int size = ((ActiveMQMessage) msg).getSize();
            if (size > SIZE_THRESHOLD) {
                Object o = null;
                LOG.warn("Whoa there.  Big " + dir + " message, " + size + " bytes: " + msg.toString());
                if (msg instanceof TextMessage) {
                    // The XML is parsed into an object so that a large RemoteExecBase can be
                    // broken down below. Only the first 1024 characters of the text are logged.
                    o = xstream.fromXML(((TextMessage) msg).getText());
                    String txt = ((TextMessage) msg).getText();
                    LOG.warn("Txt msg, first 1024 chars: " + txt.substring(0, Math.min(1024, txt.length())));
                } else if (msg instanceof ObjectMessage) {
                    o = ((ObjectMessage) msg).getObject();
                    String txt = (o == null) ? "" : o.toString();
                    LOG.warn("Object msg, toString first 1024 chars: " + txt.substring(0, Math.min(1024, txt.length())));
                } else {
                    LOG.warn("Unknown message format??");
                    o = null;
                }
                // Only a RemoteExecBase whose code is fireTestEvents gets the extra per-event
                // report.
                if (o instanceof RemoteExecBase) {
                    RemoteExecBase code = (RemoteExecBase) o;
                    if ("fireTestEvents".equals(code.getCode())) {
                        debugLargeFireTestEvents(code);
                    }
                }
            }
        } catch (JMSException je) {
            LOG.warn("Error debugging check message size", je);
        }
    }

    private static void debugLargeFireTestEvents(RemoteExecBase code) {
        Serializable[] args = code.getArguments();
        if (args != null) {
            // Treats the first argument as the TestEvent array.
            TestEvent[] events = (TestEvent[]) args[0];
            TreeMap<String, Integer> histogram = new TreeMap<String, Integer>();
            TreeMap<String, Integer> sizes = new TreeMap<String, Integer>();
            // Per event name, counts and estimated sizes are summed, with TreeMap keeping names
            // sorted. For example, two events named X with estimates 36 and 40 give {X=2} and
            // {X=76}.
            for (TestEvent e : events) {
                int id = e.getEventId();
                String name = TestEvent.getNameFromID(id);
                Integer count = histogram.get(name);
                if (count == null) {
                    histogram.put(name, 1);
                    sizes.put(name, approxSizeOfTestEvent(e));
                } else {
                    histogram.put(name, count.intValue() + 1);
                    sizes.put(name, sizes.get(name) + approxSizeOfTestEvent(e));
                }
            }
            LOG.warn("Events/counts " + histogram);
            LOG.warn("approx size in bytes " + sizes);
        }
    }

    /**
     * Two bytes per character of six text fields, plus 16. Strings totalling 10 characters give
     * 10*2+16 = 36.
     */
    private static final int approxSizeOfTestEvent(TestEvent te) {
        return (te.getTestName().length() +
            te.getTestRun().length() +
            te.getSimulator().length() +
            te.getShortDesc().length() +
            te.getLongDesc().length() +
            te.getStepName().length()) * 2 + 16;
    }
}
