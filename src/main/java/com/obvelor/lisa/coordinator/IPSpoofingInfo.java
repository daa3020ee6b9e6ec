package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Data for IP Spoofing
 */
public class IPSpoofingInfo implements Serializable {

    /**
     * Serial version.
     */
    private static final long serialVersionUID = 7869272857545312842L;

    private static final Logger logger = Logger.getLogger(IPSpoofingInfo.class);

    /**
     * Pattern to detect MAC-48 addresses.
     */
    @NonNls
    private static final Pattern MAC_48_ADDRESS_PATTERN = Pattern.compile("([0-9a-fA-F][0-9a-fA-F]-){5}([0-9a-fA-F][0-9a-fA-F])");

    /**
     * XML constant.
     */
    @NonNls
    private static final String IPSPOOFING_TAG_NAME = "ipspoofing";

    /**
     * XML constant.
     */
    @NonNls
    private static final String USE_IPV4_TAG_NAME = "useIPv4";

    /**
     * XML constant.
     */
    @NonNls
    private static final String USE_IPV6_TAG_NAME = "useIPv6";

    /**
     * XML constant.
     */
    @NonNls
    private static final String IP_SPOOFING_ENABLED_TAG_NAME = "ipSpoofingEnabled";

    /**
     * XML constant.
     */
    @NonNls
    private static final String SELECTION_ALGORITHM_TAG_NAME = "selectionAlgorithm";

    /**
     * Name of the TestExec property used to store a comma-separated list of network interfaces
     * whose IP addresses are used for IP spoofing.
     */
    public static final String LISA_IPSPOOFING_INTERFACES_PROPERTY_NAME = "lisa.ipspoofing.interfaces";

    /**
     * IP spoofing enabled flag. Default is false.
     */
    private boolean ipSpoofingEnabled = false;

    /**
     * Use IPv4 addresses flag.
     */
    private boolean useIPv4 = true;

    /**
     * Use IPv6 addresses flag.
     */
    private boolean useIPv6 = false;

    /**
     * Selection algorithm.
     */
    private SelectionAlgorithm selectionAlgorithm = SelectionAlgorithm.ROUND_ROBIN;

    /**
     * Default constructor.
     */
    public IPSpoofingInfo() {
    }

    /**
     * Is IP Spoofing Enabled?
     *
     * @return True if enabled
     */
    public boolean isIPSpoofingEnabled() {
        return ipSpoofingEnabled;
    }

    /**
     * Enable/disable IP Spoofing
     *
     * @param ipSpoofingEnabled True to set that IP Spoofing should be enabled
     */
    public void setIpSpoofingEnabled(boolean ipSpoofingEnabled) {
        this.ipSpoofingEnabled = ipSpoofingEnabled;
    }

    /**
     * Get selection algorithm.
     *
     * @return algorithm
     */
    public SelectionAlgorithm getSelectionAlgorithm() {
        return selectionAlgorithm;
    }

    /**
     * Set selection algorithm.
     *
     * @param selectionAlgorithm algorithm
     */
    public void setSelectionAlgorithm(SelectionAlgorithm selectionAlgorithm) {
        this.selectionAlgorithm = selectionAlgorithm;
    }

    /**
     * Are IPv4 addresses enabled?
     *
     * @return true if enabled
     */
    public boolean isUseIPv4() {
        return useIPv4;
    }

    /**
     * Enable or disable IPv4 addresses.
     *
     * @param useIPv4 true or false
     */
    public void setUseIPv4(boolean useIPv4) {
        this.useIPv4 = useIPv4;
    }

    /**
     * Are IPv6 addresses enabled?
     *
     * @return true if enabled
     */
    public boolean isUseIPv6() {
        return useIPv6;
    }

    /**
     * Enable or disable IPv6 addresses.
     *
     * @param useIPv6 true or false
     */
    public void setUseIPv6(boolean useIPv6) {
        this.useIPv6 = useIPv6;
    }

    /**
     * Write to an XML stream
     *
     * @param s The stream
     */
    public void writeXML(PrintWriter s) {
        if (s == null) {
            return;
        }

        // The tag names and the enum's toString value written here must match what fromXML reads
        // back.
        XMLUtils.streamOpenTag(s, IPSPOOFING_TAG_NAME);
        XMLUtils.streamTagAndChild(s, IP_SPOOFING_ENABLED_TAG_NAME, Boolean.toString(isIPSpoofingEnabled()));
        XMLUtils.streamTagAndChild(s, USE_IPV4_TAG_NAME, Boolean.toString(isUseIPv4()));
        XMLUtils.streamTagAndChild(s, USE_IPV6_TAG_NAME, Boolean.toString(isUseIPv6()));
        // This throws NullPointerException if setSelectionAlgorithm was given null.
        XMLUtils.streamTagAndChild(s, SELECTION_ALGORITHM_TAG_NAME, getSelectionAlgorithm().toString());
        XMLUtils.streamCloseTag(s, IPSPOOFING_TAG_NAME);
    }

    /**
     * Create an instance from an XML DOM element
     *
     * @param e Element to construct
     * @return an IPSpoofingInfo pulled out of the XML
     */
    public static IPSpoofingInfo fromXML(Element e) {
        if (e == null) {
            return null;
        }

        Element myElem;

        // The settings are read from an "ipspoofing" child of the given element, not from the
        // element itself. Null is returned when that child is absent.
        myElem = XMLUtils.findChildElement(e, IPSPOOFING_TAG_NAME);
        if (myElem != null) {
            IPSpoofingInfo res = new IPSpoofingInfo();
            // Boolean.parseBoolean returns false for a missing tag. An element without useIPv4
            // therefore disables IPv4, even though a new instance defaults to true.
            res.setIpSpoofingEnabled(Boolean.parseBoolean(XMLUtils.findChildGetItsText(myElem, IP_SPOOFING_ENABLED_TAG_NAME)));
            res.setUseIPv4(Boolean.parseBoolean(XMLUtils.findChildGetItsText(myElem, USE_IPV4_TAG_NAME)));
            res.setUseIPv6(Boolean.parseBoolean(XMLUtils.findChildGetItsText(myElem, USE_IPV6_TAG_NAME)));

            // a missing or unknown value falls back to round robin
            SelectionAlgorithm algorithm = null;
            try {
                // valueOf throws NullPointerException when the tag is missing and
                // IllegalArgumentException when the name is unknown or differs in case.
                algorithm = SelectionAlgorithm.valueOf(XMLUtils.findChildGetItsText(myElem, SELECTION_ALGORITHM_TAG_NAME));
            }
            catch (IllegalArgumentException | NullPointerException ex) {
                algorithm = null;
            }
            if (algorithm == null) {
                algorithm = SelectionAlgorithm.ROUND_ROBIN;
            }

            res.setSelectionAlgorithm(algorithm);
            return res;
        }

        return null;
    }

    /**
     * Gets the IP addresses for the given info and comma-separated list of network interfaces.
     * The given list of network interfaces is assumed to contain either interface names or MAC addresses.
     * If the given string is empty, the IP addresses of the local host are returned.
     *
     * @param info                         IP spoofing info. Cannot be null.
     * @param commaSeparatedNetworkInterfaces Comma-separated list of interface names or MAC addresses (e.g. "eth0, lo" or "00-50-56-C0-00-01,00-00-00-00-00-00"). Can be empty or null.
     * @return list of IP addresses for the given info and network interfaces
     * @throws SocketException in case there was a problem reading the network interface properties
     */
    public static List<InetAddress> getIPAddresses(IPSpoofingInfo info, String commaSeparatedNetworkInterfaces) throws SocketException {
        if (logger.isDebugEnabled()) {
            logger.debug("IP Spoofing: getIPAddresses(): info=" + info + ", commaSeparatedNetworkInterfaces=" + commaSeparatedNetworkInterfaces);
        }

        // A null or empty list means only the local host's interface is used, not every interface
        // on the machine.
        if (StrUtil.isEmpty(commaSeparatedNetworkInterfaces)) {
            return getIPAddressesForLocalHost(info);
        }

        // A set is used because the same address can come from several tokens, for example a name
        // and a MAC of the same interface, and each address must appear once. The order of the
        // returned list therefore follows hash order, not the order of the interfaces.
        Set<InetAddress> addresses = new HashSet<InetAddress>();

        // parse the interface list
        List<String> nic = parseNetworkInterfaces(commaSeparatedNetworkInterfaces);
        for (String anic : nic) {
            // Each token is tried first as a MAC address. A token that parses as one is never
            // looked up by interface name or display name, even when no interface has that
            // address.
            byte[] hardwareAddress = parseMACAddress(anic);
            if (hardwareAddress != null) {
                if (OSUtils.isJVMVersion16Plus()) {
                    addresses.addAll(getIPAddressesByHardwareAddress(info, hardwareAddress));
                }
                else {
                    logger.warn("IP Spoofing: getIPAddresses(): including network interfaces by MAC address is only supported in JDK 1.6+.");
                }
                // The continue keeps a MAC-shaped token from falling through to the name lookups,
                // including on older JVMs where it only produces a warning.
                continue;
            }

            List<InetAddress> addressesByInterfaceName = getIPAddressesByInterfaceName(info, anic);
            // The display-name lookup runs only when the interface name gives no usable address.
            // An interface that is found but whose addresses are all filtered out by
            // useForSpoofing is therefore looked up a second time by display name.
            if (addressesByInterfaceName.isEmpty()) {
                addressesByInterfaceName = getIPAddressesByDisplayName(info, anic);
            }

            addresses.addAll(addressesByInterfaceName);
        }

        // Every path returns an unmodifiable list, possibly empty, and never null. Callers must
        // copy the list before they change it.
        return Collections.unmodifiableList(new ArrayList<InetAddress>(addresses));
    }

    /**
     * Gets the list of IP addresses which match the given IP spoofing info for the local host.
     *
     * @param info IP spoofing info. Cannot be null.
     * @return list of IPv4/6 addresses for the given info and local host
     * @throws SocketException in case there was a problem reading the network interface properties
     */
    private static List<InetAddress> getIPAddressesForLocalHost(IPSpoofingInfo info) throws SocketException {
        if (logger.isDebugEnabled()) {
            logger.debug("IP Spoofing: getIPAddressesForLocalHost(): info=" + info);
        }

        Set<InetAddress> result = new HashSet<InetAddress>();

        InetAddress localHost = OSUtils.getHost();
        if (logger.isDebugEnabled()) {
            logger.debug("IP Spoofing: getIPAddressesForLocalHost(): local host IP address=" + localHost);
        }
        // getByInetAddress returns null when no interface owns the host address, and the result is
        // then an empty list.
        NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localHost);
        if (networkInterface != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("IP Spoofing: getIPAddressesForLocalHost(): found interface, processing IP addresses, networkInterface=" + networkInterface);
            }

            Enumeration<InetAddress> inetAddressEnumeration = networkInterface.getInetAddresses();
            while (inetAddressEnumeration.hasMoreElements()) {
                InetAddress inetAddress = inetAddressEnumeration.nextElement();
                if (useForSpoofing(inetAddress, info)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("IP Spoofing: getIPAddressesForLocalHost(): adding IP address to list, inetAddress=" + inetAddress);
                    }
                    result.add(inetAddress);
                }
            }
        }

        return Collections.unmodifiableList(new ArrayList<InetAddress>(result));
    }

    /**
     * Gets the list of IP addresses which match the given IP spoofing info and hardware address.
     *
     * @param info            IP spoofing info. Cannot be null.
     * @param hardwareAddress Hardware address. Cannot be null.
     * @return list of IPv4/6 addresses for the given info and interface
     * @throws SocketException in case there was a problem reading the network interface properties
     */
    private static List<InetAddress> getIPAddressesByHardwareAddress(IPSpoofingInfo info, byte[] hardwareAddress) throws SocketException {
        if (logger.isDebugEnabled()) {
            logger.debug("IP Spoofing: getIPAddressesByHardwareAddress(): info=" + info + ", hardwareAddress=" + encodeMACAddress(hardwareAddress));
        }

        Set<InetAddress> result = new HashSet<InetAddress>();

        Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
        while (networkInterfaceEnumeration.hasMoreElements()) {
            NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
            // A null hardware address from reflection (on older JVMs or on error) never equals the
            // parsed 6-byte array, so nothing matches in that case.
            if (Arrays.equals(hardwareAddress, getHardwareAddressUsingReflection(networkInterface))) {
                if (logger.isDebugEnabled()) {
                    logger.debug("IP Spoofing: getIPAddressesByHardwareAddress(): found interface, processing IP addresses, networkInterface=" + networkInterface);
                }

                Enumeration<InetAddress> inetAddressEnumeration = networkInterface.getInetAddresses();
                while (inetAddressEnumeration.hasMoreElements()) {
                    InetAddress inetAddress = inetAddressEnumeration.nextElement();
                    if (useForSpoofing(inetAddress, info)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("IP Spoofing: getIPAddressesByHardwareAddress(): adding IP address to list, inetAddress=" + inetAddress);
                        }
                        result.add(inetAddress);
                    }
                }
                // Only the first interface with a matching hardware address contributes. The break
                // has the same effect in the display-name search.
                break;
            }
        }

        return Collections.unmodifiableList(new ArrayList<InetAddress>(result));
    }

    /**
     * Gets the list of IP addresses which match the given IP spoofing info and display name.
     *
     * @param info                         IP spoofing info. Cannot be null.
     * @param networkInterfaceDisplayName Network interface display name. Can be null or empty.
     * @return list of IPv4/6 addresses for the given info and interface
     * @throws SocketException in case there was a problem reading the network interface properties
     */
    private static List<InetAddress> getIPAddressesByDisplayName(IPSpoofingInfo info, String networkInterfaceDisplayName) throws SocketException {
        if (logger.isDebugEnabled()) {
            logger.debug("IP Spoofing: getIPAddressesByDisplayName(): info=" + info + ", networkInterfaceDisplayName=" + networkInterfaceDisplayName);
        }

        Set<InetAddress> result = new HashSet<InetAddress>();

        Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
        while (networkInterfaceEnumeration.hasMoreElements()) {
            NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
            // safeString makes a null name on either side compare as an empty string. The
            // comparison ignores case.
            if (StrUtil.safeString(networkInterfaceDisplayName).equalsIgnoreCase(StrUtil.safeString(networkInterface.getDisplayName()))) {
                if (logger.isDebugEnabled()) {
                    logger.debug("IP Spoofing: getIPAddressesByDisplayName(): found interface, processing IP addresses, networkInterface=" + networkInterface);
                }

                Enumeration<InetAddress> inetAddressEnumeration = networkInterface.getInetAddresses();
                while (inetAddressEnumeration.hasMoreElements()) {
                    InetAddress inetAddress = inetAddressEnumeration.nextElement();
                    if (useForSpoofing(inetAddress, info)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("IP Spoofing: getIPAddressesByDisplayName(): adding IP address to list, inetAddress=" + inetAddress);
                        }
                        result.add(inetAddress);
                    }
                }
                break;
            }
        }

        return Collections.unmodifiableList(new ArrayList<InetAddress>(result));
    }

    /**
     * Gets the list of IP addresses which match the given IP spoofing info and network interface name.
     *
     * @param info                 IP spoofing info. Cannot be null.
     * @param networkInterfaceName Network interface name. Can be null or empty.
     * @return list of IPv4/6 addresses for the given info and interface
     * @throws SocketException in case there was a problem reading the network interface properties
     */
    private static List<InetAddress> getIPAddressesByInterfaceName(IPSpoofingInfo info, String networkInterfaceName) throws SocketException {
        if (logger.isDebugEnabled()) {
            logger.debug("IP Spoofing: getIPAddressesByInterfaceName(): info=" + info + ", networkInterfaceName=" + networkInterfaceName);
        }

        Set<InetAddress> result = new HashSet<InetAddress>();

        // An interface name that is not found returns null here, and the caller then falls back to
        // the display-name search.
        NetworkInterface networkInterface = NetworkInterface.getByName(networkInterfaceName);
        if (networkInterface != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("IP Spoofing: getIPAddressesByInterfaceName(): found interface, processing IP addresses, networkInterface=" + networkInterface);
            }

            Enumeration<InetAddress> inetAddressEnumeration = networkInterface.getInetAddresses();
            while (inetAddressEnumeration.hasMoreElements()) {
                InetAddress inetAddress = inetAddressEnumeration.nextElement();
                if (useForSpoofing(inetAddress, info)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("IP Spoofing: getIPAddressesByInterfaceName(): adding IP address to list, inetAddress=" + inetAddress);
                    }
                    result.add(inetAddress);
                }
            }
        }

        return Collections.unmodifiableList(new ArrayList<InetAddress>(result));
    }

    /**
     * Indicates if the given InetAddress should be used for IP spoofing according to the given IPSpoofingInfo.
     *
     * @param inetAddress IP address.
     * @param info        IP spoofing properties.
     * @return true if the given InetAddress should be used for IP spoofing according to the given IPSpoofingInfo.
     */
    private static boolean useForSpoofing(InetAddress inetAddress, IPSpoofingInfo info) {
        // Loopback addresses are always excluded, whatever the IPv4 and IPv6 flags say. If both
        // flags are false, no address passes.
        if (inetAddress.isLoopbackAddress()) {
            if (logger.isDebugEnabled()) {
                logger.debug("IP Spoofing: useForSpoofing(): won't include loopback address, inetAddress=" + inetAddress);
            }
            return false;
        }
        if (!info.isUseIPv4() && inetAddress instanceof Inet4Address) {
            if (logger.isDebugEnabled()) {
                logger.debug("IP Spoofing: useForSpoofing(): won't include IPv4 address, inetAddress=" + inetAddress);
            }
            return false;
        }
        if (!info.isUseIPv6() && inetAddress instanceof Inet6Address) {
            if (logger.isDebugEnabled()) {
                logger.debug("IP Spoofing: useForSpoofing(): won't include IPv6 address, inetAddress=" + inetAddress);
            }
            return false;
        }

        return true;
    }

    /**
     * Parses the given comma-separated list of network interfaces.
     * Network interface names are trimmed before adding them to the list.
     *
     * @param commaSeparatedNetworkInterfaces comma-separated list of network interfaces. For example: 'eth0,00-50-56-C0-00-01, lo '.
     * @return list of network interfaces trimmed
     */
    private static List<String> parseNetworkInterfaces(String commaSeparatedNetworkInterfaces) {
        if (logger.isDebugEnabled()) {
            logger.debug("IP Spoofing: parseNetworkInterfaces(): commaSeparatedNetworkInterfaces=" + commaSeparatedNetworkInterfaces);
        }

        List<String> result = new ArrayList<String>();

        // Because StringTokenizer skips empty fields, ",," yields no empty tokens. A token made
        // only of spaces still becomes "" after trim.
        StringTokenizer st = new StringTokenizer(commaSeparatedNetworkInterfaces, ",", false);
        while (st.hasMoreTokens()) {
            String s = st.nextToken().trim();
            result.add(s);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("IP Spoofing: parseNetworkInterfaces(): list=" + result);
        }

        return result;
    }

    /**
     * Parses the given MAC address.
     * The ':' character is replaced by the '-' character.
     * The resulting string must be a valid MAC-48 address.
     *
     * @param macAddressString mac address string to parse. Can be null or empty.
     * @return 6-bytes address or null if address is syntactically invalid
     */
    public static byte[] parseMACAddress(String macAddressString) {
        if (macAddressString == null) {
            return null;
        }

        // Colon-separated input such as "00:50:56:C0:00:01" is normalised to dashes so one pattern
        // covers both forms. A mix of separators passes as well, and so do the all-colon and
        // all-dash forms.
        macAddressString = macAddressString.replace(':', '-');

        // matches() requires the whole string to be the address, so surrounding text or a trailing
        // separator yields null. Callers pass tokens already trimmed by parseNetworkInterfaces.
        Matcher matcher = MAC_48_ADDRESS_PATTERN.matcher(macAddressString);
        if (matcher.matches()) {
            // The six pairs give exactly 48 bits, so the value always fits in a long and parseLong
            // cannot overflow. For example "00-50-56-C0-00-01" becomes 0x005056C00001, and res[0]
            // takes bits 47..40 (0x00) while res[5] takes the low byte (0x01).
            long macAddressLong = Long.parseLong(matcher.group(0).replace("-", ""), 16);
            byte[] res = new byte[6];
            res[0] = (byte) (macAddressLong >> 40);
            res[1] = (byte) (macAddressLong >> 32);
            res[2] = (byte) (macAddressLong >> 24);
            res[3] = (byte) (macAddressLong >> 16);
            res[4] = (byte) (macAddressLong >> 8);
            res[5] = (byte) macAddressLong;
            return res;
        }

        return null;
    }

    /**
     * Pretty prints the given MAC address.
     *
     * @param host MAC address. Can be null.
     * @return pretty-printed MAC address with leading zeroes added as needed, or null if the address is null or not 6 bytes long.
     */
    public static String encodeMACAddress(byte[] host) {
        // Only 6-byte MAC-48 values are printed. Anything else, including EUI-64 hardware
        // addresses, gives null.
        if (host == null || host.length != 6) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (byte aHost : host) {
            // The mask stops sign extension of a negative byte, so 0xC0 prints as "C0" and not
            // "FFFFFFC0".
            int i = aHost & 0xFF;

            String zeroesPad = "";
            String hex = Integer.toHexString(i);
            if (hex.length() == 1) {
                zeroesPad += "0";
            }

            sb.append(zeroesPad).append(hex.toUpperCase()).append("-");
        }

        // This removes the dash left after the last byte. The earlier length check guarantees the
        // builder is not empty here.
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    /**
     * Returns the hardware address for the given network interface using reflection.
     * If JVM version running is less than JDK 1.6 do nothing. Executing this method on JDK 1.5 will throw exceptions,
     * since the method getHardwareAddress() was only added to the NetworkInterface class as of JDK 1.6.
     *
     * @param networkInterface network interface. Cannot be null.
     * @return byte array with hardware address for the network interface or null if not supported or on error
     */
    private static byte[] getHardwareAddressUsingReflection(NetworkInterface networkInterface) {
        if (OSUtils.isJVMVersion16Plus()) {
            try {
                // The method is looked up reflectively so that this class still loads on JVMs
                // whose NetworkInterface lacks getHardwareAddress.
                Method method = NetworkInterface.class.getDeclaredMethod("getHardwareAddress");
                return (byte[]) method.invoke(networkInterface);
            }
            catch (Exception e) {
                // The exception is logged and not thrown, so a failure makes the interface look as
                // if it has no hardware address.
                logger.error("IP Spoofing: unexpected exception.", e);
            }
        }

        return null;
    }

    /**
     * Gets the list of comma-separated network interfaces from the TestExec state.
     *
     * @param testExec TestExec
     * @return list of comma-separated network interfaces
     */
    public static String getCommaSeparatedInterfaces(TestExec testExec) {
        if (testExec != null) {
            // A missing property gives null, and getIPAddresses treats that as "use the local
            // host".
            return testExec.getStateString(LISA_IPSPOOFING_INTERFACES_PROPERTY_NAME, null);
        }
        else {
            return null;
        }
    }

    /**
     * IP Spoofing address selection algorithm.
     */
    public static enum SelectionAlgorithm {
        /**
         * The constant names are persisted to XML and read back with valueOf, so renaming one
         * silently turns a stored value into ROUND_ROBIN.
         */
        ROUND_ROBIN, RANDOM
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("IPSpoofingInfo");
        sb.append("{ipSpoofingEnabled=").append(ipSpoofingEnabled);
        sb.append(", useIPv4=").append(useIPv4);
        sb.append(", useIPv6=").append(useIPv6);
        sb.append(", selectionAlgorithm=").append(selectionAlgorithm);
        sb.append('}');
        return sb.toString();
    }
}
