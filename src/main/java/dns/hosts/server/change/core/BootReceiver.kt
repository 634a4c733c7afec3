package dns.hosts.server.change.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dns.hosts.server.change.core.prefs.AppSettings
import dns.hosts.server.change.ui.StubActivity

/**
 * Starts the VPN after boot, through StubActivity, when start on boot is on.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_BOOT_COMPLETED == intent.action &&
            AppSettings.getFlag(context, AppSettings.getKeyAutoboot())) {
            context.startActivity(
                Intent(context, StubActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
