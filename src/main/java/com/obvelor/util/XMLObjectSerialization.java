package com.obvelor.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Turns objects into XML text and back, with XStream.
 */
public final class XMLObjectSerialization {

    private static final Log logger = LogFactory.getLog(XMLObjectSerialization.class);

    /**
     * One XStream per thread, so no instance is used by two threads at once.
     */
    private static final ThreadLocal<XStream> XSTREAMS = new ThreadLocal<XStream>() {
        @Override
        protected XStream initialValue() {
            XStream x = new XStream();
            x.addPermission(AnyTypePermission.ANY);
            // Threads that have no context class loader use this class's loader.
            x.setClassLoader(Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : XMLObjectSerialization.class.getClassLoader());
            return x;
        }
    };

    private XMLObjectSerialization() {
    }

    private static XStream xstream() {
        XStream x = XSTREAMS.get();
        // Set again on every use, because the thread's context loader may have changed since its
        // XStream was made.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl != null) {
            x.setClassLoader(cl);
        }
        return x;
    }

    /**
     * @return the object as XML; when it cannot be serialized, its toString() (or "null")
     */
    public static String safeObjectToXML(Object o) {
        if (o == null) {
            return "null";
        }
        try {
            return xstream().toXML(o);
        } catch (Throwable t) {
            logger.debug("Unable to serialize " + o.getClass().getName() + " to XML", t);
            return o.toString();
        }
    }

    /**
     * Serializes the object; when that fails, tries again up to retries more times, since a
     * concurrently changing object may fail only now and then.
     */
    public static String objectToXMLTryHard(Object o, int retries) {
        RuntimeException last = null;
        // retries 0 means one attempt and 2 means three. Only RuntimeExceptions are retried; an
        // Error passes at once.
        for (int i = 0; i <= retries; i++) {
            try {
                return xstream().toXML(o);
            } catch (RuntimeException e) {
                last = e;
            }
        }
        throw last;
    }

    /**
     * Reads back an object written by safeObjectToXML.
     */
    public static Object xmlToObject(String xml) {
        // "null" is what safeObjectToXML writes for a null object, so it reads back as null.
        if (xml == null || xml.equals("null")) {
            return null;
        }
        return xstream().fromXML(xml);
    }
}
