/*
 * Clears the shared hosts list in the background, writes the now empty list to the app's hosts
 * file, then posts HostsSyncEvent on the main thread whatever the write returned.
 */
package dns.hosts.server.change.task

import android.app.Activity
import android.os.AsyncTask
import com.squareup.otto.Bus
import dns.hosts.server.change.HostsEditorApplication
import dns.hosts.server.change.core.HostsFileManager
import dns.hosts.server.change.events.HostsSyncEvent
import javax.inject.Inject

/**
 * The home menu's "clear": empties the app's hosts copy off the main thread, then posts
 * HostsSyncEvent.
 */
class ConfigLoader(activity: Activity) : AsyncTask<Void, Void, Boolean>() {

    @Inject
    lateinit var eventBus: Bus

    @Inject
    lateinit var hostsManager: HostsFileManager

    private val context = activity.applicationContext

    /**
     * Injection runs in the constructor, so both fields are set before the task executes.
     */
    init {
        HostsEditorApplication.get(activity).appComponent!!.inject(this)
    }

    override fun doInBackground(vararg params: Void?): Boolean {
        // With no list loaded nothing is cleared, but the save still runs.
        hostsManager.loadHosts(false, context)?.clear()
        return hostsManager.saveToAppHostsFile(context)
    }

    override fun onPostExecute(result: Boolean) {
        eventBus.post(HostsSyncEvent())
    }
}
