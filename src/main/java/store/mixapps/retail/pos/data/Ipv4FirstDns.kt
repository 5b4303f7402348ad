/*
 * Resolves hostnames for an OkHttp client through the system resolver and returns only the IPv4
 * addresses when there are any. When the system lookup throws, two pairs of hostnames map to fixed
 * addresses and every other host rethrows the error.
 */
package store.mixapps.retail.pos.data

import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

/**
 * Prefers IPv4 addresses; when the system lookup fails for a known host,
 * falls back to its fixed address.
 */
class Ipv4FirstDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val all = try {
            Dns.SYSTEM.lookup(hostname)
        } catch (e: UnknownHostException) {
            if (hostname.equals("retail.example", ignoreCase = true) ||
                hostname.equals("retail-info.example", ignoreCase = true)
            ) {
                return listOf(InetAddress.getByName("203.0.113.10"))
            }
            if (hostname.equals("demos.retail.example", ignoreCase = true) ||
                hostname.equals("rust.retail.example", ignoreCase = true)
            ) {
                return listOf(InetAddress.getByName("203.0.113.20"))
            }
            throw e
        }

        // If the host has only IPv6 addresses, the full list is returned unchanged.
        val v4 = all.filterIsInstance<Inet4Address>()
        return v4.ifEmpty { all }
    }
}
