package app.util;

import android.content.Context;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.provider.Settings;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.regex.Pattern;

/**
 * IP address helpers: literal parsing without name lookups, host resolution, the address of a
 * link or network interface, and whether the device's network is switched on.
 */
public final class AddressHelper {

    private static final Pattern IPV4 =
            Pattern.compile("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$");
    private static final Pattern IPV6 = Pattern.compile("^[0-9a-fA-F:.]*:[0-9a-fA-F:.]*(%[\\w.]+)?$");

    private AddressHelper() {
    }

    /**
     * Parses an IPv4 or IPv6 literal ("192.0.2.1", "2001:db8::1", "[2001:db8::1]") without any
     * name lookup. Null or empty text gives null; anything else that is no literal throws.
     */
    public static InetAddress toInetAddress(String address) throws UnknownHostException {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        String literal = address.trim();
        if (literal.startsWith("[") && literal.endsWith("]")) {
            literal = literal.substring(1, literal.length() - 1);
        }
        if (!IPV4.matcher(literal).matches() && !IPV6.matcher(literal).matches()) {
            throw new UnknownHostException("not an IP address: " + address);
        }
        return InetAddress.getByName(literal);
    }

    /** A literal is parsed as such; a host name is looked up. */
    public static InetAddress resolve(String host) throws UnknownHostException {
        if (TextUtils.isEmpty(host)) {
            throw new UnknownHostException("no host");
        }
        try {
            return toInetAddress(host);
        } catch (UnknownHostException notLiteral) {
            return InetAddress.getByName(host.trim());
        }
    }

    /**
     * The link's address to use: an IPv4 one first, else the first other address that is neither
     * loopback nor link-local; null without any.
     */
    public static InetAddress findAddress(LinkProperties linkProperties) {
        if (linkProperties == null) {
            return null;
        }
        InetAddress other = null;
        for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
            InetAddress address = linkAddress.getAddress();
            if (address == null || address.isLoopbackAddress() || address.isLinkLocalAddress()) {
                continue;
            }
            if (address instanceof Inet4Address) {
                return address;
            }
            if (other == null) {
                other = address;
            }
        }
        return other;
    }

    public static InetAddress getInetAddress(LinkProperties linkProperties) {
        return findAddress(linkProperties);
    }

    /** The IPv4 address of the named network interface as text, or null. */
    public static String getLocalAddress(String interfaceName) {
        if (TextUtils.isEmpty(interfaceName)) {
            return null;
        }
        try {
            NetworkInterface intf = NetworkInterface.getByName(interfaceName);
            if (intf == null) {
                return null;
            }
            for (Enumeration<InetAddress> e = intf.getInetAddresses(); e.hasMoreElements(); ) {
                InetAddress address = e.nextElement();
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        } catch (SocketException e) {
            Logger.warn("AddressHelper", "getLocalAddress: " + e.getMessage());
        }
        return null;
    }

    /** False while airplane mode is on. */
    public static boolean isNetworkSettingEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) == 0;
    }
}
