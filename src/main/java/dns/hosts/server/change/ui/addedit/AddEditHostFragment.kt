/*
 * Carries the host being edited as a hosts-file line: the list stores Host.toString() under
 * ARG_HOST and this form reads it back with Host.parse. Saving checks the IP and hostname, builds
 * a new Host that keeps the old enabled state, hands old and new to the list's presenter, then
 * pops the back stack to return to the list.
 */
package dns.hosts.server.change.ui.addedit

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import dns.hosts.server.change.R
import dns.hosts.server.change.core.Host
import dns.hosts.server.change.core.prefs.IpAddressParser
import dns.hosts.server.change.ui.BaseFragment
import dns.hosts.server.change.ui.list.ListHostsFragment

/**
 * The form that adds a host to the list, or edits the host given in its arguments.
 */
class AddEditHostFragment : BaseFragment() {

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        app!!.appComponent!!.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_add_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument, or a line that Host.parse rejects, leaves host null, so the form
        // adds a host instead of editing one.
        val host = arguments?.getString(ARG_HOST)?.let { Host.parse(it) }
        val ip = view.findViewById<EditText>(R.id.ip)
        val hostname = view.findViewById<EditText>(R.id.hostname)
        val comment = view.findViewById<EditText>(R.id.comment)
        if (host != null) {
            ip.setText(host.ip)
            hostname.setText(host.hostname)
            comment.setText(host.comment)
        }
        view.findViewById<View>(R.id.saveHost).setOnClickListener {
            val newIp = ip.text.toString().trim()
            val newHostname = hostname.text.toString().trim()
            val newComment = comment.text.toString().trim()
            when {
                // The IP is checked first, so "1.2.3" with an empty hostname shows only the
                // invalid IP message.
                !IpAddressParser.isValidIp(newIp) -> showMessage(R.string.invalid_ip)
                newHostname.isEmpty() -> showMessage(R.string.empty_hostname)
                else -> {
                    // An empty comment becomes null, so toString writes no "#"; a new host starts
                    // enabled.
                    val edited = Host(newIp, newHostname, newComment.ifEmpty { null }, host?.isEnabled ?: true)
                    (targetFragment as ListHostsFragment).presenter.saveHost(host, edited)
                    // The list's view was destroyed while this form replaced it, so the presenter
                    // shows nothing now; the list is redrawn when popping reattaches it.
                    fragmentManager!!.popBackStack()
                }
            }
        }
    }

    private fun showMessage(message: Int) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        const val ARG_HOST = "host"
    }
}
