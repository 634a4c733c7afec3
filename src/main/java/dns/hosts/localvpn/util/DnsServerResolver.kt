/*
 * Builds the ordered list of DNS servers a VPN should use by merging two user-chosen servers from
 * default shared preferences with the network's servers from Util.getSystemDnsServers. Each
 * candidate is parsed and dropped if it is loopback, the wildcard address, or IPv6 while the "ip6"
 * preference is off. When the "lan", "filter" and "use_hosts" preferences are all on, any chosen
 * server in the same subnet as an up, non-loopback local interface is swapped for a fixed public
 * server of the same address family. The whole flow is one stateless call.
 */
package dns.hosts.localvpn.util

import android.content.Context
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import java.math.BigInteger
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

object DnsServerResolver {

    private val TAG = "TrendVpn.IPUtil"

    /**
     * Order matters: preference servers come first and system servers only fill in afterwards, so
     * callers that take the head of the list get the user's choice when it is usable.
     */
    fun resolveDnsServers(context: Context): List<InetAddress> {
        val listResult = ArrayList<InetAddress>()

        val listSystem = Util.getSystemDnsServers(context)

        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val ip6 = sp.getBoolean("ip6", true)
        val vpn1 = sp.getString("dns", null)
        val vpn2 = sp.getString("dns2", null)

        Log.i(TAG, "DNS system=${TextUtils.join(",", listSystem)} VPN1=$vpn1 VPN2=$vpn2")

        if (vpn1 != null) {
            try {
                val dns = InetAddress.getByName(vpn1)
                if (!dns.isLoopbackAddress && !dns.isAnyLocalAddress && (ip6 || dns is Inet4Address)) {
                    listResult.add(dns)
                }
            } catch (ignored: Throwable) {
            }
        }
        if (vpn2 != null) {
            try {
                val dns = InetAddress.getByName(vpn2)
                if (!dns.isLoopbackAddress && !dns.isAnyLocalAddress && (ip6 || dns is Inet4Address)) {
                    listResult.add(dns)
                }
            } catch (ex: Throwable) {
                Log.e(TAG, "$ex\n${Log.getStackTraceString(ex)}")
            }
        }

        // Add system DNS servers when fewer than two VPN DNS servers are usable
        if (listResult.size <= 1) {
            // getSystemDnsServers always yields two entries, so this loop adds at most two more.
            // The contains check keeps a system server that equals a preference server from
            // appearing twice.
            for (s in listSystem) {
                try {
                    val dns = InetAddress.getByName(s)
                    if (!listResult.contains(dns)) {
                        if (!dns.isLoopbackAddress && !dns.isAnyLocalAddress && (ip6 || dns is Inet4Address)) {
                            listResult.add(dns)
                        }
                    }
                } catch (ex: Throwable) {
                    Log.e(TAG, "$ex\n${Log.getStackTraceString(ex)}")
                }
            }
        }

        // Handle LAN access
        val lan = sp.getBoolean("lan", false)
        val filter = sp.getBoolean("filter", false)
        // Both flags must be on for useHosts to be true, and all three of lan, filter and useHosts
        // must be on before any local servers are replaced.
        val useHosts = filter && sp.getBoolean("use_hosts", false)
        if (lan && filter && useHosts) {
            // Replace local DNS servers
            val listLocal = ArrayList<InetAddress>()
            try {
                val nis = NetworkInterface.getNetworkInterfaces()
                if (nis != null) {
                    while (nis.hasMoreElements()) {
                        val ni = nis.nextElement()
                        if (ni != null && ni.isUp && !ni.isLoopback) {
                            val ias = ni.interfaceAddresses
                            if (ias != null) {
                                for (ia in ias) {
                                    // The sign argument 1 makes the raw address bytes a
                                    // non-negative number, so masking compares plain address bits.
                                    val hostAddress = BigInteger(1, ia.address.address)
                                    val prefix = ia.networkPrefixLength
                                    val mask = BigInteger.valueOf(-1)
                                        .shiftLeft(ia.address.address.size * 8 - prefix)

                                    for (dns in listResult) {
                                        // Only servers of the same family as the interface address
                                        // are compared, so IPv4 and IPv6 masks never mix.
                                        if (ia.address.address.size == dns.address.size) {
                                            val dnsAddress = BigInteger(1, dns.address)
                                            if (hostAddress.and(mask) == dnsAddress.and(mask)) {
                                                Log.i(TAG, "Local DNS server host=${ia.address}/${prefix} dns=$dns")
                                                listLocal.add(dns)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (ex: Throwable) {
                Log.e(TAG, "$ex\n${Log.getStackTraceString(ex)}")
            }

            // Add public DNS servers
            val listPublic4 = ArrayList<InetAddress>()
            val listPublic6 = ArrayList<InetAddress>()
            try {
                // Address literals are parsed without a name lookup. The IPv6 pair is only built
                // when IPv6 servers are allowed, so an IPv6 local server is then simply removed
                // without a substitute.
                listPublic4.add(InetAddress.getByName("8.8.8.8"))
                listPublic4.add(InetAddress.getByName("8.8.4.4"))
                if (ip6) {
                    listPublic6.add(InetAddress.getByName("2001:4860:4860::8888"))
                    listPublic6.add(InetAddress.getByName("2001:4860:4860::8844"))
                }
            } catch (ex: Throwable) {
                Log.e(TAG, "$ex\n${Log.getStackTraceString(ex)}")
            }

            // Each local server is removed, and the next unused public server of its family takes
            // its place at the end of the list. Once a family's two public servers are used up,
            // further local servers of that family are dropped without a replacement.
            for (dns in listLocal) {
                listResult.remove(dns)
                if (dns is Inet4Address) {
                    if (listPublic4.size > 0) {
                        listResult.add(listPublic4[0])
                        listPublic4.removeAt(0)
                    }
                } else {
                    if (listPublic6.size > 0) {
                        listResult.add(listPublic6[0])
                        listPublic6.removeAt(0)
                    }
                }
            }
        }

        return listResult
    }

}
