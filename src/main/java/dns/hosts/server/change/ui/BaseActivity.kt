package dns.hosts.server.change.ui

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.WindowManager
import com.squareup.otto.Bus
import com.google.firebase.analytics.FirebaseAnalytics
import dns.hosts.localvpn.core.VpnManager
import dns.hosts.server.change.DialogHelper
import dns.hosts.server.change.HostsEditorApplication
import dns.hosts.server.change.R
import dns.hosts.server.change.core.prefs.AppSettings
import dns.hosts.server.change.ui.about.AboutDialogFragment
import dns.hosts.server.change.ui.frag.DialogFragment
import javax.inject.Inject

/**
 * Base for app screens. It injects dependencies in onCreate and pairs the eventBus register and
 * unregister calls across resume and pause unless bypassBus is set.
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * Set in onCreate; as a lateinit property, reading it before then throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var app: HostsEditorApplication

    /**
     * Filled by the inject call in onCreate; the !! uses in onResume and onPause assume injection
     * has already run.
     */
    @Inject
    @JvmField
    var eventBus: Bus? = null
    var bypassBus = false
    /**
     * Null until onCreate; callers go through ?. so an event logged earlier is dropped rather than
     * crashing.
     */
    var analytics: FirebaseAnalytics? = null
        private set

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        app = HostsEditorApplication.get(this)
        // appComponent!! throws if the application has no component yet, and injection has to
        // happen here because onResume dereferences eventBus.
        app.appComponent!!.inject(this)
        analytics = FirebaseAnalytics.getInstance(this)
    }

    protected override fun onResume() {
        super.onResume()

        // Subclasses that set bypassBus (HomeAcitity) make these calls themselves. The flag must
        // be set before the first onResume and stay fixed, so every register gets a matching unregister.
        if (!bypassBus) {
            eventBus!!.register(this)
        }
    }

    protected override fun onPause() {
        if (!bypassBus) {
            eventBus!!.unregister(this)
        }

        // Mirrors onResume: registration happens after super, unregistration before it.
        super.onPause()
    }

    protected fun showAboutDialog() {
        val fm = getSupportFragmentManager()
        val dialog = AboutDialogFragment()
        dialog.show(fm, AboutDialogFragment.TAG)
    }

    fun openVipStore() {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "buy")
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "buy")
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "goRate")
        // The event is logged before the launch attempt, so it is recorded even when no store app
        // opens.
        analytics?.logEvent("buy", bundle)
        // parseUri with flags 0 builds a view intent for the market URI; if nothing can handle it,
        // startActivity throws and the empty catch turns the tap into a no-op.
        try {
            val intent =
                Intent.parseUri(String.format("market://details?id=%s", "dns.hosts.server.change.vip"), 0)
            startActivity(intent)
        } catch (e: Exception) {
        }

    }

    fun openAppStore() {
        try {
            val intent =
                Intent.parseUri(String.format("market://details?id=%s", "dns.hosts.server.change"), 0)
            startActivity(intent)
        } catch (e: Exception) {
        }

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only HomeAcitity gets the exit dialog; back on other screens falls through to
            // default handling.
            if (this is HomeAcitity) {
                val callback =  object : DialogHelper.DialogCallback {
                    override fun onYes(dialog: DialogFragment) {
                        // The direct-exit choice: calls VpnManager.sendAction with this activity,
                        // then closes the dialog and finishes.
                        VpnManager.sendAction(this@BaseActivity);
                        dialog.dismiss();
                        finish();
                    }

                    override fun onNo(dialog: DialogFragment) {
                        dialog.dismiss();
                        // The background-run choice keeps the app alive and goes to the launcher,
                        // hiding the task from recents when the hide-app flag is on.
                        moveToHome(AppSettings.getFlag(this@BaseActivity, AppSettings.getKeyHideApp()));
                    }

                    override fun onDismiss(dialog: DialogFragment) {

                    }
                }
                val title = getString(R.string.exit_app);
                val yes = getString(R.string.direct_exit);
                val no = getString(R.string.background_run);
                DialogHelper.show(this.getSupportFragmentManager(), callback, title, yes, no)
                // Returning true consumes back, so default handling does not also close the screen
                // while the dialog is up.
                return true;
            }
        } else if (KeyEvent.KEYCODE_HOME == keyCode) {
            // Home is not consumed: after moveToHome the event still reaches super.onKeyDown.
            moveToHome(AppSettings.getFlag(this, AppSettings.getKeyHideApp()));
        }
        return super.onKeyDown(keyCode, event);
    }

    fun moveToHome(hide: Boolean) {
        val activityManager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager;
        if (hide) {
            // Only the first of this app's tasks is changed. The flag is written in both branches,
            // so turning the setting off restores the recents entry.
            val recentTasks: List<ActivityManager.AppTask>? = activityManager.appTasks;
            if (recentTasks != null && (recentTasks.size > 0)) {
                recentTasks[0].setExcludeFromRecents(true);
            }
        } else {
            val recentTasks: List<ActivityManager.AppTask>? = activityManager.appTasks;
            if (recentTasks != null && recentTasks.size > 0) {
                recentTasks[0].setExcludeFromRecents(false)
            }
        }
        // Starting the MAIN/HOME intent shows the launcher and puts this task in the background
        // without finishing it.
        val startMain = Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(startMain);
    }

}
