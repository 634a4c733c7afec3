package dns.hosts.localvpn

import android.os.Binder
import android.os.IBinder

/**
 * What the VPN asks its filter service. A null answer allows; any other answer is used instead.
 */
interface DnsFilter {
    fun resolveDomain(uid: Int, domain: String): String?

    fun resolveAddress(uid: Int, address: String?, port: Int, domain: String?): String?

    /**
     * The binder that a filter service returns from onBind. All services run in the app's one
     * process, so the bound binder is the filter itself.
     */
    abstract class DnsFilterStub : Binder(), DnsFilter {
        companion object {
            fun asInterface(binder: IBinder?): DnsFilter? {
                return binder as? DnsFilter
            }
        }
    }
}
