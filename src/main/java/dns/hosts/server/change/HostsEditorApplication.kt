/*
 * Application entry that plants a Timber tree, builds the Dagger component, and puts up a pattern
 * lock when the app comes to the foreground. A lifecycle callback counts started activities,
 * leaving out splash, stub, password and ad screens. When the count rises from zero and a pattern
 * is stored, PasswordActivity is launched unless the shared unlocked flag is set. Either way the
 * flag is then cleared.
 */
package dns.hosts.server.change

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.google.android.gms.ads.AdActivity
import dns.hosts.server.change.core.di.AppComponent
import dns.hosts.server.change.core.di.AppModule
import dns.hosts.server.change.core.di.DaggerHostsEditorComponent
import dns.hosts.server.change.core.logging.LogTree
import dns.hosts.server.change.core.prefs.AppSettings
import dns.hosts.server.change.ui.PasswordActivity
import dns.hosts.server.change.ui.SplashActivity
import dns.hosts.server.change.ui.StubActivity
import timber.log.Timber

class HostsEditorApplication : Application() {
  var appComponent: AppComponent? = null
    private set

  /**
   * Number of counted activities currently started. Zero means the app is in the background as far
   * as the lock is concerned.
   */
  var activityCount = 0

  override fun onCreate() {
    super.onCreate()

    initTimber()
    initComponent()

    savedPassword = AppSettings.getPattern(this)

    registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityStarted(activity: Activity?) {
        if (activity !is SplashActivity && activity !is StubActivity && activity !is PasswordActivity && activity !is AdActivity) {
          if (activity != null) {
            if (activityCount == 0) {
              if (!isUnlocked() && !TextUtils.isEmpty(AppSettings.getPattern(this@HostsEditorApplication))) {
                val i = Intent(this@HostsEditorApplication, PasswordActivity::class.java)
                i.putExtra("MODE", 1000)
                activity.startActivity(i)
              }
              // Clearing the flag after the check means one unlock covers only a single return to
              // the foreground. The next return from zero asks for the pattern again.
              setUnlocked(false)
            }
            activityCount++
          }
        }
      }

      override fun onActivityStopped(activity: Activity?) {
        if (activity !is SplashActivity && activity !is StubActivity && activity !is PasswordActivity && activity !is AdActivity) {
          // The count is never allowed below zero, even if stops arrive without matching starts.
          if (activity != null && activityCount > 0) {
            activityCount--
          }
        }
      }

      override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {}

      override fun onActivityResumed(activity: Activity?) {}

      override fun onActivityPaused(activity: Activity?) {}

      override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {}

      override fun onActivityDestroyed(activity: Activity?) {}
    })
  }

  private fun initComponent() {
    appComponent = DaggerHostsEditorComponent
      .builder()
      .setModule(AppModule())
      .build()
  }

  private fun initTimber() {
    Timber.plant(LogTree())
  }

  companion object {
    /**
     * Allows HostsEditorApplication[context] from any Context. The cast throws if the application
     * object is some other class.
     */
    operator fun get(context: Context): HostsEditorApplication {
      return context.applicationContext as HostsEditorApplication
    }

    /**
     * Companion fields are process-wide, so the unlocked state outlives single activities but not
     * the process.
     */
    private var savedPassword = ""
    private var unlocked = false

    fun setUnlocked(u: Boolean) {
      unlocked = u
    }

    fun isUnlocked(): Boolean {
      return unlocked
    }
  }
}
