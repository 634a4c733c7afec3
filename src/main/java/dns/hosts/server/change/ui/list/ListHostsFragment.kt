/*
 * Shows the presenter's hosts in an ArrayAdapter, passes search text to the presenter, and opens
 * AddEditHostFragment in its own place to add or edit. Injection in onAttach comes before
 * onCreate, which reads the hosts file again through the presenter. The adapter is made in
 * onViewCreated before attach, because attach calls showHosts at once. The menu adds a host, opens
 * a DownloadFragment dialog, exports to the app's external Download folder or saves to the app's
 * hosts file.
 */
package dns.hosts.server.change.ui.list

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import dns.hosts.server.change.R
import dns.hosts.server.change.core.Host
import dns.hosts.server.change.ui.BaseFragment
import dns.hosts.server.change.ui.addedit.AddEditHostFragment
import javax.inject.Inject

/**
 * The hosts, one line each, under a search box; its menu adds, downloads, exports and saves.
 */
class ListHostsFragment : BaseFragment() {

    @Inject
    lateinit var presenter: HostsListPresenter

    private lateinit var adapter: ArrayAdapter<Host>

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // Must run before onCreate, which uses presenter.
        app!!.appComponent!!.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // This reload drops unsaved changes. Because it is in onCreate and not in onViewCreated,
        // coming back from the form does not run it, so a host just saved to the list stays.
        presenter.loadHosts(context!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new adapter is made for each view and must exist before attach calls showHosts.
        adapter = ArrayAdapter(context!!, android.R.layout.simple_list_item_1)
        val list = view.findViewById<ListView>(R.id.hostsList)
        list.adapter = adapter
        // Each row's item is the Host itself, which is passed to the form.
        list.setOnItemClickListener { _, _, position, _ -> editHost(adapter.getItem(position)) }
        view.findViewById<EditText>(R.id.search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable) {
                // Each change in the text filters again; clearing the box shows all hosts.
                presenter.search(text.toString())
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Comes last, once the adapter and search box are ready.
        presenter.attach(this)
    }

    override fun onDestroyView() {
        // Detaching first stops the presenter from filling the adapter of a view that is going
        // away.
        presenter.detach()
        super.onDestroyView()
    }

    fun showHosts(hosts: List<Host>) {
        adapter.clear()
        adapter.addAll(hosts)
    }

    fun showMessage(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.list_hosts, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add -> editHost(null)
            R.id.download -> DownloadFragment().show(fragmentManager, DownloadFragment::class.java.name)
            // Exports into the app's own external files folder named "Download".
            R.id.export -> presenter.exportHostsFile(activity!!.getExternalFilesDir("Download"))
            R.id.save -> presenter.saveToAppHostsFile()
            else -> return super.onOptionsItemSelected(item)
        }
        // True marks the four items above as handled.
        return true
    }

    /**
     * Opens the form on host, or on a new host when null.
     */
    private fun editHost(host: Host?) {
        val form = AddEditHostFragment()
        // A null host stores a null string, which the form reads as adding a new host.
        form.arguments = Bundle().apply { putString(AddEditHostFragment.ARG_HOST, host?.toString()) }
        // The target lets the form reach this fragment's presenter.
        form.setTargetFragment(this, 0)
        // Replacing this fragment destroys its view; the back stack entry brings it back when the
        // form pops.
        fragmentManager!!.beginTransaction()
            .replace(R.id.container, form)
            .addToBackStack(null)
            .commit()
    }

    companion object {
        const val TAG = "ListHostsFragment"
    }
}
