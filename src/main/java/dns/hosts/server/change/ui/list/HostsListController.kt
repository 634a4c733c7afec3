package dns.hosts.server.change.ui.list

import android.content.Context
import com.squareup.otto.Bus
import dns.hosts.server.change.core.Host
import dns.hosts.server.change.core.HostsFileManager
import dns.hosts.server.change.events.HostsSyncEvent
import java.io.File

/**
 * The hosts list's work on the app's shared HostsFileManager; saving tells the bus.
 */
class HostsListController(private val bus: Bus, private val hostsManager: HostsFileManager) {

    /**
     * Reads the app's hosts file again, dropping changes that were not saved.
     */
    fun loadHosts(context: Context) {
        hostsManager.loadHosts(true, context)
    }

    fun hosts(context: Context): List<Host> {
        return hostsManager.loadHosts(false, context).orEmpty()
    }

    fun filterHosts(constraint: CharSequence): List<Host> {
        return hostsManager.filterHosts(constraint)
    }

    fun saveHost(old: Host?, host: Host) {
        val hosts = hostsManager.loadHosts(false)!!
        val index = if (old == null) -1 else hosts.indexOf(old)
        if (index < 0) hosts.add(host) else hosts[index] = host
    }

    /**
     * Throws when the file holds no host.
     */
    fun openHostsFile(path: String, context: Context) {
        hostsManager.loadHostsFromFile(path, context)
    }

    fun exportHostsFile(dir: File): Boolean {
        return hostsManager.exportHostsFile(dir.path)
    }

    fun saveToAppHostsFile(context: Context): Boolean {
        val saved = hostsManager.saveToAppHostsFile(context)
        if (saved) {
            bus.post(HostsSyncEvent())
        }
        return saved
    }
}
