/*
 * Shows a yes/no DialogFragment set up from arguments and sends button and dismiss events to a
 * DialogCallback. It is not cancelable unless dismissable is true.
 */
package dns.hosts.server.change

import android.support.v4.app.FragmentManager
import dns.hosts.server.change.ui.frag.DialogFragment

object DialogHelper {
  fun show(
    fragmentManager: FragmentManager,
    callback: DialogCallback,
    title: String,
    yes: String = "yes",
    no: String = "no",
    content: String = "",
    dismissable: Boolean = false
  ) {
    val fragment = DialogFragment()
    fragment.title = title
    fragment.listener = callback
    fragment.noText = no
    fragment.yesText = yes
    fragment.content = content
    fragment.dialogCancelable = dismissable
    // The empty tag means the fragment cannot be told apart by tag from other dialogs in the
    // manager.
    fragment.show(fragmentManager, "")
  }

  interface DialogCallback {
    fun onYes(dialog: DialogFragment)
    fun onNo(dialog: DialogFragment)
    fun onDismiss(dialog: DialogFragment)
  }
}
