/*
 * Starts the local VPN with the hosts manager's DNS servers and excluded packages, then closes
 * without showing anything.
 */
package dns.hosts.server.change.ui

import android.content.Context
import android.net.VpnService
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import dns.hosts.localvpn.core.VpnManager
import dns.hosts.server.change.HostsEditorApplication
import dns.hosts.server.change.core.HostsFileManager
import dns.hosts.server.change.core.ServerService
import javax.inject.Inject

class StubActivity : AppCompatActivity() {

    @Inject
    lateinit var mHostsManager: HostsFileManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val appComponent = HostsEditorApplication.get(applicationContext).appComponent
        appComponent!!.inject(this)

        try {
            mHostsManager.updateDnsServers(this)
            // VpnService.prepare returns null only when VPN consent is already granted. Otherwise
            // the start is skipped and only logged, because no consent dialog is launched here.
            if (VpnService.prepare(this) == null) {
                VpnManager.start(this, mHostsManager.excludedPackages,
                    mHostsManager.dnsServers,
                    false,
                    ServerService::class.java.name, HomeAcitity::class.java.name)
            } else {
                Log.e("BOOT RECEVIER", "no authrozation")
            }
        } catch (e: Exception) {
            Log.e("BOOT RECEVIER", "start failed", e)
        }

        // Runs whether the start succeeded, was skipped or threw.
        finish()
    }
}
