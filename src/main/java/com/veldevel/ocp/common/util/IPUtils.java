package com.veldevel.ocp.common.util;

/**
 * Server address helpers ("ip:port").
 */
public final class IPUtils {

    private IPUtils() {
    }

    public static String serverName(String ip, Integer port) {
        return ip + ":" + port;
    }

    /** Splits "ip:port" at the last colon; an address without a colon gives one element. */
    public static String[] splitAddress(String address) {
        int i = address.lastIndexOf(':');
        if (i < 0) {
            return new String[] {address};
        }
        return new String[] {address.substring(0, i), address.substring(i + 1)};
    }
}
