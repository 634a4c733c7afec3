/*
 * Starts and stops a VPN service through intents and mirrors its shared state field. start checks
 * VPN consent, then sends a start intent with the app list, DNS servers, mode flags and caller
 * names, while sendAction sends a stop intent. Separate helpers turn IPv4 or IPv6 text into a
 * non-negative BigInteger, cut a host name down to its base domain, and check for a hosts file.
 */
package dns.hosts.localvpn.core

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import java.io.File
import java.math.BigInteger

object VpnManager {

    private const val TAG = "VpnManager"

    fun getVpnState(): Int {
        return NewTrendVpnService.state
    }

    fun init() {
    }

    @JvmStatic
    fun start(
        activity: Context,
        apps: ArrayList<String>,
        dnsServers: ArrayList<String>? = null,
        allowAppsMode: Boolean = true,
        stub: String = "",
        activityName: String = ""
    ) {
        // Reset first, so a value from an earlier run does not survive a new call.
        NewTrendVpnService.state = NewTrendVpnService.STATE_STOPPED
        // prepare returns null once VPN consent is granted; otherwise only the state is set to
        // failed and nothing is started.
        val prepare = VpnService.prepare(activity)
        if (prepare == null) {
            Log.i(TAG, "Prepare done")
            launchService(activity, apps, dnsServers, allowAppsMode, stub, activityName)
        } else NewTrendVpnService.run {
            state = STATE_FAILED; Log.i(TAG, "No Vpn permission!")
        }
    }

    @JvmStatic
    fun sendAction(context: Context) {
        val intent = Intent(
            context,
            NewTrendVpnService::class.java
        ).apply {
            putExtra(NewTrendVpnService.extraAction, NewTrendVpnService.ACTION_STOP)
        }
        context.startService(intent)
    }

    private fun launchService(
        context: Context,
        appList: ArrayList<String>,
        dnsServers: ArrayList<String>?,
        allowAppsMode: Boolean,
        stub: String,
        activityName: String
    ) {
        // Every setting travels as an extra on one start intent.
        val intent = Intent(
            context,
            NewTrendVpnService::class.java
        ).let {
            it.putExtra(NewTrendVpnService.extraPackageName, context.packageName)
            it.putExtra(NewTrendVpnService.extraPackageData, appList)
            it.putExtra(NewTrendVpnService.extraActivity, activityName)
            it.putExtra(NewTrendVpnService.extraAction, NewTrendVpnService.ACTION_START)
            it.putExtra(NewTrendVpnService.extraAllowApp, allowAppsMode)
            it.putExtra(NewTrendVpnService.extraStub, stub)
            // extraDns is only present when a list was given.
            if (dnsServers != null) {
                it.putExtra(NewTrendVpnService.extraDns, dnsServers)
            }
            it
        }
        context.startService(intent)
    }

    fun ipToBigInteger(ipInString: String): BigInteger {
        var ipInString = ipInString
        ipInString = ipInString.replace(" ", "")
        var bytes: ByteArray
        if (ipInString.contains(":")) bytes = parseIpv6(ipInString)
        else bytes = parseIpv4(ipInString)
        return BigInteger(bytes)
    }

    private fun parseIpv6(ipInString: String): ByteArray {
        var ipInString = ipInString
        // Byte 0 is the zero sign byte; bytes 1 to 16 are written from the end.
        val bytes = ByteArray(17)
        bytes[0] = 0
        // Trimming one outer colon leaves "::1" or "1::" with a single empty block.
        if (ipInString.startsWith(":")) {
            ipInString = ipInString.substring(1)
        }
        if (ipInString.endsWith(":")) {
            ipInString = ipInString.substring(0, ipInString.length - 1)
        }
        val blocks = ipInString.split(":".toRegex()).toTypedArray()
        var hasIpv4 = 0
        // bytes are filled from the end towards the front
        var position = 16
        var i = blocks.size - 1
        while (i >= 0) {
            val currentBlock = blocks[i]
            // A dotted IPv4 tail fills two groups, so hasIpv4 counts it as an extra block.
            if (currentBlock.contains(".")) {
                val ipv4 = parseIpv4(currentBlock)
                bytes[position--] = ipv4[4]
                bytes[position--] = ipv4[3]
                bytes[position--] = ipv4[2]
                bytes[position--] = ipv4[1]
                hasIpv4 = 1
            } else if (currentBlock == "") {
                // "::" stands for the zero groups missing from the address
                var zeroBlocks = 9 - (blocks.size + hasIpv4)
                while (zeroBlocks-- > 0) {
                    bytes[position--] = 0
                    bytes[position--] = 0
                }
            } else {
                val num = Integer.parseInt(currentBlock, 16)
                bytes[position--] = num.toByte()
                bytes[position--] = (num shr 8).toByte()
            }
            --i
        }
        return bytes
    }

    private fun parseIpv4(ipInString: String): ByteArray {
        // toByte keeps the low eight bits, so 255 is stored as -1 yet read as 255 behind the zero
        // byte.
        val bytes = ByteArray(5)
        bytes[0] = 0
        val dotPos0 = ipInString.indexOf(".")
        val dotPos1 = ipInString.indexOf(".", dotPos0 + 1)
        val dotPos2 = ipInString.indexOf(".", dotPos1 + 1)
        bytes[1] = ipInString.substring(0, dotPos0).toInt().toByte()
        bytes[2] = ipInString.substring(dotPos0 + 1, dotPos1).toInt().toByte()
        bytes[3] = ipInString.substring(dotPos1 + 1, dotPos2).toInt().toByte()
        bytes[4] = ipInString.substring(dotPos2 + 1).toInt().toByte()
        return bytes
    }

    @JvmStatic
    fun getBaseDomain(name: String): String {
        var dot = 0
        var dotCount = 0
        var dotTLD = 0
        var isTwoTLD = false
        var i = name.length
        while (i > 0) {
            if (name[--i] == '.') {
                ++dotCount
                if (dotTLD == 0) dotTLD = i
            }
            if (dotCount >= 2) {
                dot = i + 1
                if (dotCount == 2) {
                    if (!isTwoTLD) {
                        val tld = name.substring(dot)
                        if (tld.startsWith("net.", true) ||
                            tld.startsWith("com.", true) ||
                            tld.startsWith("org.", true) ||
                            tld.startsWith("edu.", true) ||
                            tld.startsWith("gov.", true)
                        ) isTwoTLD = true
                        else return tld
                    } else if (i == 0) return name
                } else return name.substring(dot)
            }
        }
        return name.substring(dot)
    }

    /**
     * True only if filesDir holds a non-empty file named hosts.
     */
    fun hasHostsFile(context: Context?): Boolean {
        val hostsFile = File(context?.filesDir, "hosts")
        return (hostsFile.exists() && hostsFile.length() != 0L)
    }

    /**
     * Runs on first use of VpnManager, loading native-lib before any method runs.
     */
    init {
        System.loadLibrary("native-lib")
    }
}
