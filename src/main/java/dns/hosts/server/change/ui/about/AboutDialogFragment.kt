/*
 * Builds an alert titled with the app's name whose message is the version string filled with the
 * installed package's versionName; OK only closes it.
 */
package dns.hosts.server.change.ui.about

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import dns.hosts.server.change.R

/**
 * The home menu's about dialog: the app's name and version.
 */
class AboutDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment is not attached to an activity.
        val context = activity!!
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        return AlertDialog.Builder(context)
            .setTitle(R.string.app_name)
            .setMessage(getString(R.string.version, version))
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        const val TAG = "AboutDialogFragment"
    }
}
