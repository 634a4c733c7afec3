/*
 * Sits between ListHostsFragment and HostsListController, keeping the attached fragment and the
 * current search text. Changes end in showHosts, which gives the view either all hosts or the
 * filtered ones. While detached, loadHosts and saveHost still reach the controller but nothing is
 * shown, and openHostsFile, exportHostsFile and saveToAppHostsFile return at once.
 */
package dns.hosts.server.change.ui.list

import android.content.Context
import dns.hosts.server.change.R
import dns.hosts.server.change.core.Host
import java.io.File

/**
 * What the hosts list shows and says: all hosts, or those that match the search.
 */
class HostsListPresenter(private val controller: HostsListController) {

    private var view: ListHostsFragment? = null
    /**
     * Empty means no search: showHosts then shows all hosts.
     */
    private var constraint = ""

    fun loadHosts(context: Context) {
        controller.loadHosts(context)
    }

    fun attach(view: ListHostsFragment) {
        this.view = view
        // Showing on attach lets a view that comes back, such as after the edit form closes, get
        // the current list.
        showHosts()
    }

    fun detach() {
        view = null
    }

    fun search(constraint: String) {
        this.constraint = constraint
        showHosts()
    }

    /**
     * Puts host in the place of old, or adds it when old is null.
     */
    fun saveHost(old: Host?, host: Host) {
        controller.saveHost(old, host)
        showHosts()
    }

    fun openHostsFile(path: String) {
        val view = view ?: return
        try {
            controller.openHostsFile(path, view.context!!)
            showHosts()
        } catch (e: Exception) {
            view.showMessage(e.message.toString())
        }
    }

    fun exportHostsFile(dir: File) {
        val view = view ?: return
        view.showMessage(
            if (controller.exportHostsFile(dir)) view.getString(R.string.exported_to, dir.path)
            else view.getString(R.string.export_fail)
        )
    }

    fun saveToAppHostsFile() {
        val view = view ?: return
        val saved = controller.saveToAppHostsFile(view.context!!)
        view.showMessage(view.getString(if (saved) R.string.saved else R.string.save_fail))
    }

    private fun showHosts() {
        val view = view ?: return
        // The filtered branch needs no context, because filterHosts takes only the constraint.
        view.showHosts(
            if (constraint.isEmpty()) controller.hosts(view.context!!)
            else controller.filterHosts(constraint)
        )
    }
}
