/*
 * Shows a confirm dialog whose title, body and button labels come from public fields the caller
 * sets before showing it, because onViewCreated copies them into the views only once. Yes, No and
 * close each report to the optional listener, but only close also dismisses, so Yes and No leave
 * dismissal to the listener. onStart applies dialogCancelable to both back press and outside
 * touches and sizes the window, and onPause dismisses the dialog whenever the fragment pauses.
 */
package dns.hosts.server.change.ui.frag

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import dns.hosts.server.change.DialogHelper
import dns.hosts.server.change.R

class DialogFragment : android.support.v4.app.DialogFragment() {

    var listener: DialogHelper.DialogCallback? = null
    /**
     * Read only in onStart; the default false makes back press and outside touches leave the
     * dialog open.
     */
    var dialogCancelable = false
    var title = ""
    var yesText = ""
    var noText = ""
    var content = ""

    /**
     * Inflated without a parent, so the root's layout params are not applied; onStart sets the
     * window width itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.frag_dilag, null, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val yes = view.findViewById<Button>(R.id.yes)
        yes.text = yesText
        val no = view.findViewById<Button>(R.id.no)
        no.text = noText
        val dialogTitle = view.findViewById<TextView>(R.id.title)
        dialogTitle.text = title
        val text = view.findViewById<TextView>(R.id.content)
        text.text = content
        view.findViewById<Button>(R.id.yes).setOnClickListener{ listener?.onYes(this) }
        view.findViewById<Button>(R.id.no).setOnClickListener{ listener?.onNo(this) }
        view.findViewById<ImageButton>(R.id.close).setOnClickListener {
            listener?.onDismiss(this)
            this.dismiss()
        }
    }

    override fun onPause() {
        super.onPause()
        this.dismiss()
    }

    override fun onStart() {
        super.onStart()
        dialog?.setCancelable(dialogCancelable)
        dialog?.setCanceledOnTouchOutside(dialogCancelable)

        val dialogWindow = dialog?.window
        if (dialogWindow != null) {
            // Width is 80% of the screen's width, e.g. 1000 px becomes 800.
            dialogWindow.setLayout((resources.displayMetrics.widthPixels * .8).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
