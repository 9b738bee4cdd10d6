/*
 * Picks a local IP address from the device's network interfaces.
 */
package com.lorsalin.video.utils

import java.net.Inet4Address
import java.net.NetworkInterface

object IpUtils {
    /**
     * The device's first non-loopback address of an interface that is up, IPv4 when [useIPv4],
     * else IPv6 (without the zone suffix); "" when there is none.
     */
    fun address(useIPv4: Boolean): String {
        // A failed or null interface listing yields "" instead of an exception.
        val interfaces = runCatching { NetworkInterface.getNetworkInterfaces()?.toList() }.getOrNull() ?: return ""
        for (ni in interfaces) {
            if (!ni.isUp || ni.isLoopback) continue
            for (addr in ni.inetAddresses.toList()) {
                if (addr.isLoopbackAddress || (addr is Inet4Address) != useIPv4) continue
                // Drops a zone suffix such as "%wlan0"; a null host address moves on to the next
                // address.
                return addr.hostAddress?.substringBefore('%') ?: continue
            }
        }
        return ""
    }
}
