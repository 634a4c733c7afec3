/*
 * Binds three switches to AppSettings. Each switch gets its stored value before its listener is
 * added, so filling it in writes nothing back. Start on boot is saved through setAutoBoot, hide
 * from recents through setFlag, and the pattern lock shows as on whenever a stored pattern is not
 * empty. Turning the lock on opens PasswordActivity for a result; turning it off clears the stored
 * pattern.
 */
package dns.hosts.server.change.ui.frag

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import dns.hosts.server.change.R
import dns.hosts.server.change.core.prefs.AppSettings
import dns.hosts.server.change.ui.PasswordActivity

/**
 * The settings page: start on boot, hide from recents and the pattern lock.
 */
class SettingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = context!!
        // isChecked is set before the listener, so the stored value is not written again.
        view.findViewById<Switch>(R.id.autoBoot).run {
            isChecked = AppSettings.getFlag(context, AppSettings.getKeyAutoboot())
            setOnCheckedChangeListener { _, checked -> AppSettings.setAutoBoot(context, checked) }
        }
        view.findViewById<Switch>(R.id.hideApp).run {
            isChecked = AppSettings.getFlag(context, AppSettings.getKeyHideApp())
            setOnCheckedChangeListener { _, checked ->
                AppSettings.setFlag(context, AppSettings.getKeyHideApp(), checked)
            }
        }
        val patternLock = view.findViewById<Switch>(R.id.patternLock)
        // An empty stored pattern means there is no lock.
        patternLock.isChecked = AppSettings.getPattern(context).isNotEmpty()
        patternLock.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                // The switch stays on while PasswordActivity runs; onActivityResult turns it back
                // off when no pattern was saved.
                startActivityForResult(Intent(context, PasswordActivity::class.java), REQUEST_PATTERN)
            } else {
                AppSettings.setPattern(context, "")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // PasswordActivity answers RESULT_OK when set-up is left without a saved pattern.
        if (requestCode == REQUEST_PATTERN && resultCode == Activity.RESULT_OK) {
            // Unchecking fires the listener above, which also stores an empty pattern.
            view!!.findViewById<Switch>(R.id.patternLock).isChecked = false
        }
    }

    companion object {
        /**
         * Tells this request's result apart in onActivityResult.
         */
        private const val REQUEST_PATTERN = 1
    }
}
