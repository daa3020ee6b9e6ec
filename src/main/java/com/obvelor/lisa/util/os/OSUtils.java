package com.obvelor.lisa.util.os;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Facts about the operating system and host this program runs on.
 */
public final class OSUtils {
    private static final Log log = LogFactory.getLog(OSUtils.class);

    /**
     * The empty default keeps every check below free of null; an unknown system counts as neither
     * Windows nor OS X.
     */
    private static final String OS_NAME = System.getProperty("os.name", "");

    private static volatile InetAddress host;

    private OSUtils() {
    }

    public static String getOperatingSystemName() {
        return OS_NAME;
    }

    public static boolean isWindows() {
        // Locale.ENGLISH keeps the lowercasing from depending on the default locale (for example,
        // Turkish dotted and dotless i).
        return OS_NAME.toLowerCase(Locale.ENGLISH).startsWith("windows");
    }

    public static boolean isOSX() {
        String n = OS_NAME.toLowerCase(Locale.ENGLISH);
        return n.startsWith("mac os x") || n.startsWith("darwin");
    }

    /** @return whether this JVM is Java 6 or later */
    public static boolean isJVMVersion16Plus() {
        // Old style values drop their "1." prefix: "1.6" becomes 6 and "1.8" becomes 8. New style
        // values such as "11" are parsed as they are. The "0" default counts as earlier than 6.
        String spec = System.getProperty("java.specification.version", "0");
        if (spec.startsWith("1.")) {
            spec = spec.substring(2);
        }
        try {
            return Integer.parseInt(spec) >= 6;
        } catch (NumberFormatException e) {
            // A value that is not a whole number counts as earlier than Java 6.
            return false;
        }
    }

    /**
     * @return the address of this host; the loopback address when the host name cannot be
     *         resolved
     */
    public static InetAddress getHost() {
        // Read once into a local so that the check and the return see the same value. Two threads
        // may both resolve the address the first time, which is harmless.
        InetAddress h = host;
        if (h == null) {
            try {
                h = InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                log.warn("Unable to resolve the local host name: " + e.getMessage());
                // The loopback fallback is cached too, so later calls do not try to resolve the
                // name again.
                h = InetAddress.getLoopbackAddress();
            }
            host = h;
        }
        return h;
    }

    /** @return the name of this host */
    public static String getHostName() {
        return getHost().getHostName();
    }

    /** @return the fully qualified name of this host */
    public static String getCanonicalHostName() {
        return getHost().getCanonicalHostName();
    }

    /**
     * @return the fully qualified name of the given host
     * @throws UnknownHostException when the host name cannot be resolved
     */
    public static String getCanonicalHostName(String hostName) throws UnknownHostException {
        return InetAddress.getByName(hostName).getCanonicalHostName();
    }

    /**
     * @return the process id of a started process
     */
    public static long getPid_Handle(Process proc) {
        return proc.pid();
    }

    /**
     * Gives the short (8.3) form of a Windows path, which holds no spaces. On other systems the
     * path is returned as given.
     *
     * @throws FileNotFoundException when the file does not exist
     */
    public static String buildWindowsFriendlyPath(String path) throws FileNotFoundException {
        File f = new File(path);
        // Checked before the system test, so a missing file throws on every system.
        if (!f.exists()) {
            throw new FileNotFoundException(path);
        }
        if (!isWindows()) {
            return path;
        }
        try {
            // cmd's %~sI expands the loop variable to its short form. The quotes keep a path with
            // spaces as one item.
            Process p = new ProcessBuilder("cmd", "/c", "for %I in (\"" + f.getAbsolutePath() + "\") do @echo %~sI")
                    .redirectErrorStream(true).start();
            String line;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.defaultCharset()))) {
                // Only the first line is used.
                line = in.readLine();
            }
            // Waits only after reading the output, so the process cannot block on a full pipe.
            p.waitFor();
            if (line != null && line.trim().length() > 0) {
                return line.trim();
            }
        } catch (Exception e) {
            // Any failure leaves the path as it was given.
            log.debug("Unable to find the short path of " + path, e);
        }
        return path;
    }
}
