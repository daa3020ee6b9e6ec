package com.obvelor.util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.URL;
import java.security.CodeSource;
import java.util.Locale;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Facts about the platform and the running JVM.
 */
public class Utilities {

    /** getOperatingSystem: Windows. */
    public static final int OS_WINDOWS = 1;
    /** getOperatingSystem: Mac OS X. */
    public static final int OS_MAC = 4;
    /** getOperatingSystem: Solaris. */
    public static final int OS_SOLARIS = 8;
    /** getOperatingSystem: Linux. */
    public static final int OS_LINUX = 16;
    /** getOperatingSystem: another Unix. */
    public static final int OS_OTHER_UNIX = 32;
    /** getOperatingSystem: anything else. */
    public static final int OS_OTHER = 64;

    /**
     * Read once when the class loads; later changes to os.name are not seen.
     */
    private static final int OS = detectOperatingSystem();

    public Utilities() {
    }

    private static int detectOperatingSystem() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        if (name.startsWith("windows")) {
            return OS_WINDOWS;
        }
        if (name.startsWith("mac")) {
            return OS_MAC;
        }
        if (name.startsWith("sunos") || name.startsWith("solaris")) {
            return OS_SOLARIS;
        }
        if (name.startsWith("linux")) {
            return OS_LINUX;
        }
        // These match anywhere in the name, e.g. "freebsd" and "netbsd" both contain "bsd".
        if (name.contains("bsd") || name.contains("aix") || name.contains("hp-ux") || name.contains("irix")) {
            return OS_OTHER_UNIX;
        }
        return OS_OTHER;
    }

    /**
     * @return one of the OS_ constants
     */
    public static int getOperatingSystem() {
        return OS;
    }

    public static boolean isWindows() {
        return OS == OS_WINDOWS;
    }

    public static boolean isOSX() {
        return OS == OS_MAC;
    }

    public static boolean isLinux() {
        return OS == OS_LINUX;
    }

    /**
     * @return true on the Unix systems other than Mac OS X
     */
    public static boolean isUnix() {
        return OS == OS_LINUX || OS == OS_SOLARIS || OS == OS_OTHER_UNIX;
    }

    /**
     * @return the major version of the running Java platform (8 for "1.8", 17 for "17")
     */
    private static int getJavaMajorVersion() {
        // With no property, "1.0" becomes "0" and gives 0, so both version checks below return
        // false.
        String v = System.getProperty("java.specification.version", "1.0");
        if (v.startsWith("1.")) {
            v = v.substring(2);
        }
        int dot = v.indexOf('.');
        // Examples: "1.8" -> "8" -> 8; "17" has no dot -> 17; "1.4.2" -> "4.2" -> "4" -> 4.
        return StrUtil.safeIntValue(dot < 0 ? v : v.substring(0, dot), 0);
    }

    public static boolean isJVMVersion14Plus() {
        // Compares the major number, so current versions such as 17 pass as well.
        return getJavaMajorVersion() >= 4;
    }

    public static boolean isJVMVersion16Plus() {
        return getJavaMajorVersion() >= 6;
    }

    /**
     * Turns a path into the Windows form: backslashes, and no leading slash before a drive
     * letter ("/C:/dir" becomes "C:\dir").
     */
    public static String buildWindowsFriendlyPath(String path) {
        if (path == null) {
            return null;
        }
        String p = path;
        if (p.length() > 2 && p.charAt(0) == '/' && Character.isLetter(p.charAt(1)) && p.charAt(2) == ':') {
            p = p.substring(1);
        }
        return p.replace('/', '\\');
    }

    /**
     * @return true when a value of class valueClass can be given for a parameter of class
     * paramClass; primitives match their wrappers
     */
    public static boolean areClassesCompatible(Class<?> paramClass, Class<?> valueClass) {
        if (paramClass == null || valueClass == null) {
            // Two nulls count as compatible; a single null never does.
            return paramClass == valueClass;
        }
        // Boxing both sides lets int and Integer match either way. Widening does not match: an int
        // value is not compatible with a long parameter, because Integer is not a Long.
        return box(paramClass).isAssignableFrom(box(valueClass));
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == Integer.TYPE) return Integer.class;
        if (c == Long.TYPE) return Long.class;
        if (c == Boolean.TYPE) return Boolean.class;
        if (c == Double.TYPE) return Double.class;
        if (c == Float.TYPE) return Float.class;
        if (c == Short.TYPE) return Short.class;
        if (c == Byte.TYPE) return Byte.class;
        if (c == Character.TYPE) return Character.class;
        // void is the only primitive left at this point.
        return Void.class;
    }

    /**
     * @return where the class was loaded from (its jar or directory), or a note that it has no
     * code source (classes of the JDK)
     */
    public static String getCodeSourceLocation(Class<?> c) {
        if (c == null) {
            return "null";
        }
        CodeSource cs = c.getProtectionDomain() == null ? null : c.getProtectionDomain().getCodeSource();
        if (cs != null && cs.getLocation() != null) {
            return cs.getLocation().toString();
        }
        // The leading '/' makes the name absolute instead of relative to the class's package. A
        // nested class keeps its '$' in getName, which matches its class file name.
        URL u = c.getResource("/" + c.getName().replace('.', '/') + ".class");
        return u == null ? "<no code source>" : u.toString();
    }

    /**
     * @return the heap in use, committed and at most, in MB
     */
    public static String getJvmHeapInfo() {
        Runtime rt = Runtime.getRuntime();
        long mb = 1024L * 1024L;
        long total = rt.totalMemory();
        // Heap in use counts only the committed heap; the part still free below max is not
        // included.
        long used = total - rt.freeMemory();
        return "Heap used=" + (used / mb) + "MB total=" + (total / mb) + "MB max=" + (rt.maxMemory() / mb) + "MB";
    }

    /**
     * @return the processor count and the system load average
     */
    public static String getCpuInfo() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        double load = os.getSystemLoadAverage();
        // getSystemLoadAverage is negative where the platform gives no load average, and load is
        // then left out.
        return "CPUs=" + os.getAvailableProcessors() + (load >= 0 ? " load=" + String.format("%.2f", load) : "");
    }

    /**
     * Sets up logging to the console at DEBUG, for running a class on its own while debugging.
     */
    public static void debugRunSetup() {
        // Each call adds another console appender to the root logger, so after two calls every
        // line is printed twice.
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.DEBUG);
    }
}
