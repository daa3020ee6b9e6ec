package com.obvelor.lisa.gui;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes a dump of the heap of this VM through the HotSpot diagnostic bean.
 */
public final class HeapDumper {

    private static final Log log = LogFactory.getLog(HeapDumper.class);

    /** name of the HotSpot diagnostic bean */
    private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

    private HeapDumper() {
    }

    /**
     * @return true when this VM has the HotSpot diagnostic bean, so heap dumps can be written
     */
    public static boolean hasHotspotBean() {
        try {
            // Any failure to query the bean counts as having no bean.
            return ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName(HOTSPOT_BEAN_NAME));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Dumps the live objects of the heap to a file in the temporary directory.
     *
     * @return the path of the dump file, or the reason the dump failed
     */
    public static String dump() {
        // The runtime name is commonly "pid@host", and '@' is replaced for the file name. The
        // stamp is to the second, so two dumps in the same second get the same name, and dumpHeap
        // will not overwrite an existing file.
        String name = "lisa-heap-" + ManagementFactory.getRuntimeMXBean().getName().replace('@', '-') + "-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".hprof";
        File file = new File(System.getProperty("java.io.tmpdir"), name);
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            // TRUE dumps only live objects. The signature strings must match dumpHeap(String,
            // boolean) exactly.
            server.invoke(new ObjectName(HOTSPOT_BEAN_NAME), "dumpHeap", new Object[] { file.getAbsolutePath(), Boolean.TRUE },
                    new String[] { String.class.getName(), boolean.class.getName() });
            log.info("Heap dumped to " + file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (Exception e) {
            log.error("Unable to dump the heap to " + file.getAbsolutePath() + ": " + e.getMessage(), e);
            // The message is returned in place of a path and may be null.
            return e.getMessage();
        }
    }
}
