/*
 * Reads the active network and the addresses of the device's interfaces. Connection checks go
 * through the ConnectivityManager's active network. MAC and IP addresses come from walking
 * java.net.NetworkInterface, returning "" on any failure or when nothing matches.
 */
package ixdetec.tabs.com.iotapplication.cloud.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Network state and addresses of this device.
 */
public class NetworkUtils {

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is missing or there is no active network; both callers treat that
        // as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    @SuppressWarnings("deprecation")
    public static String getConnectionInfo(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "Connection : none";
        }
        // Gives e.g. "Connection : WIFI" or "Connection : MOBILE".
        return "Connection : " + info.getTypeName();
    }

    /** The hardware address of the named interface, e.g. "wlan0", or "" when there is none. */
    public static String getMacAddress(String interfaceName) {
        try {
            // getNetworkInterfaces can return null; the exception that follows is caught and the
            // method gives "".
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // With a null name, the first interface found is used.
                if (interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName)) {
                    continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    // The first matching interface decides, so one without a hardware address
                    // gives "" without checking the others.
                    return "";
                }
                StringBuilder buf = new StringBuilder();
                for (byte b : mac) {
                    // A negative byte prints as its unsigned value: e.g. the bytes 0x02, 0x00,
                    // 0xAB build "02:00:AB:".
                    buf.append(String.format("%02X:", b));
                }
                if (buf.length() > 0) {
                    // Drops the trailing colon, giving "02:00:AB".
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /** The first non-loopback address of the device, IPv4 when useIPv4 is true, else IPv6. */
    public static String getIpAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Interfaces and addresses are taken in enumeration order, and the first
                // non-loopback address of the requested family wins.
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) {
                        continue;
                    }
                    String host = addr.getHostAddress();
                    boolean isIPv4 = addr instanceof Inet4Address;
                    if (useIPv4 && isIPv4) {
                        return host;
                    }
                    if (!useIPv4 && !isIPv4) {
                        int zone = host.indexOf('%');
                        // Strips the zone suffix and uppercases the rest: e.g. "fe80::1%wlan0"
                        // becomes "FE80::1".
                        return zone < 0 ? host.toUpperCase() : host.substring(0, zone).toUpperCase();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
