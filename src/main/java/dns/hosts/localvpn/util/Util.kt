/*
 * Package helpers for the VPN: read the active network's two DNS servers with fixed public
 * fallbacks, and query the package manager for system status, the INTERNET grant and enabled
 * state. getSystemDnsServers takes its data from LinkProperties on API 26 and later and from
 * native property reads before that. The package checks are independent one-shot queries that turn
 * lookup failures into false.
 */
package dns.hosts.localvpn.util

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.os.Build
import android.text.TextUtils
import android.util.Log

object Util {

    /**
     * Implemented natively, so the library holding it must be loaded before the pre-API-26 branch
     * of getSystemDnsServers runs, or the call throws UnsatisfiedLinkError.
     */
    private external fun jni_getprop(name: String): String?

    private val TAG = "TrendVpn.Util"

    private val eucountries = listOf(
        "AT",
        "BE",
        "BG",
        "HR",
        "CY",
        "CZ",
        "DK",
        "EE",
        "FI",
        "FR",
        "DE",
        "GR",
        "HU",
        "IS",
        "IE",
        "IT",
        "LV",
        "LI",
        "LT",
        "LU",
        "MT",
        "NL",
        "NO",
        "PL",
        "PT",
        "RO",
        "SK",
        "SI",
        "ES",
        "SE",
        "GB"
    )

    private val cache = HashMap<String, String>()

    fun getSystemDnsServers(context: Context): List<String> {
        // Get default DNS servers of network
        var dns1: String? = null
        var dns2: String? = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val cm: ConnectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A device with no active network skips straight to the fallbacks.
            val an: Network? = cm.activeNetwork
            if (an != null) {
                val lp: LinkProperties? = cm.getLinkProperties(an)
                if (lp != null) {
                    val dns = lp.dnsServers

                    if (dns != null) {
                        if (dns.isNotEmpty()) {
                            dns1 = dns[0].hostAddress
                        }
                        if (dns.size > 1) {
                            dns2 = dns[1].hostAddress
                        }
                        // Every reported server is logged, but only the first two are returned.
                        for (i in dns) {
                            Log.i(TAG,"DNS from LP: ${i.hostAddress}")
                        }
                    }
                }
            }
        } else {
            // Get DNS servers from system properties
            dns1 = jni_getprop("net.dns1")
            dns2 = jni_getprop("net.dns2")
        }

        // Use DNS servers of Google
        if (TextUtils.isEmpty(dns1)) {
            dns1 = "8.8.8.8"
        }
        if (TextUtils.isEmpty(dns2)) {
            dns2 = "8.8.4.4"
        }
        val listDns = ArrayList<String>()
        listDns.add(dns1!!)
        listDns.add(dns2!!)

        return listDns
    }

    /**
     * Returns true for preinstalled apps and for updated preinstalled apps. An unknown package
     * name returns false rather than throwing.
     */
    fun isSystemApp(
        packageName: String,
        context: Context
    ): Boolean {
        var system = false
        try {
            val pInfo: PackageInfo = context.packageManager.getPackageInfo(packageName,0)
            val aInfo: ApplicationInfo = pInfo.applicationInfo
            if ((aInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                system = true
            }
        } catch (_: PackageManager.NameNotFoundException) {
        }
        return system
    }

    fun hasInternetPermission(
        packageName: String,
        context: Context
    ): Boolean {
        val pm: PackageManager = context.packageManager
        // True only when INTERNET is granted to that package name, as reported by
        // PackageManager.checkPermission.
        return pm.checkPermission(Manifest.permission.INTERNET, packageName) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Only an explicit ENABLED state, or DEFAULT with the manifest flag on, counts as enabled.
     * Every disabled state returns false.
     */
    fun isPackageEnabled(info: PackageInfo, context: Context): Boolean {
        val setting: Int = try {
            context.packageManager.getApplicationEnabledSetting(info.packageName)
        } catch (ex: IllegalArgumentException) {
            Log.w(TAG, "$ex\n${Log.getStackTraceString(ex)}")
            // 0 equals COMPONENT_ENABLED_STATE_DEFAULT, so an unknown package falls back to
            // info.applicationInfo.enabled.
            0
        }

        when (setting) {
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> return info.applicationInfo.enabled
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> return true
        }

        return false
    }
}
