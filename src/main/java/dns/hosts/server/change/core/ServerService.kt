/*
 * Hands the VPN one filter binder that answers DNS lookups from the hosts list held by the
 * injected HostsFileManager. onCreate must inject before the binder is asked anything, since
 * resolveDomain reads hostsManager, and onBind returns the same filter object on every bind. A
 * start intent whose stop extra is true ends the service.
 */
package dns.hosts.server.change.core

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.squareup.otto.Bus
import dns.hosts.localvpn.DnsFilter
import dns.hosts.server.change.HostsEditorApplication
import dns.hosts.server.change.core.prefs.AppSettings
import javax.inject.Inject

/**
 * The app's filter service, which the VPN starts and binds. While the hosts switch is on, a
 * domain that an enabled host names is answered with that host's IP; everything else is allowed.
 */
class ServerService : Service() {

    @Inject
    lateinit var hostsManager: HostsFileManager

    @Inject
    lateinit var eventBus: Bus

    private val filter = object : DnsFilter.DnsFilterStub() {
        override fun resolveDomain(uid: Int, domain: String): String? {
            // Only the bit with value 2 of this setting turns lookups on: for 3, "3 and 2" is 2
            // and matching goes on; for 1, "1 and 2" is 0 and every domain is allowed.
            if (AppSettings.getEnableDh(this@ServerService) and 2 == 0) {
                return null
            }
            // A null list leaves nothing to match, so the lookup is allowed.
            val hosts = hostsManager.loadHosts(false, this@ServerService) ?: return null
            // The scan holds the list's own lock. The first enabled host wins, compared ignoring
            // case, so a lookup for "Ads.Test" gets the IP of host "ads.test".
            return synchronized(hosts) {
                hosts.firstOrNull { it.isEnabled && it.hostname.equals(domain, true) }?.ip
            }
        }

        override fun resolveAddress(uid: Int, address: String?, port: Int, domain: String?): String? {
            // The address comes back unchanged, so each connection keeps its destination; a null
            // address returns null, which also allows.
            return address
        }
    }

    override fun onCreate() {
        super.onCreate()
        HostsEditorApplication.get(this).appComponent!!.inject(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or a missing or false extra leaves the service running.
        if (intent?.getBooleanExtra(getExtraKey(), false) == true) {
            stopSelf()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder {
        return filter
    }

    companion object {
        private const val EXTRA_STOP = "EXTRA_STOP"

        fun getExtraKey(): String {
            return EXTRA_STOP
        }
    }
}
