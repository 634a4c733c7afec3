/*
 * Keeps the hosting application and activity while attached and clears both in onDetach. The event
 * bus stays registered only from onResume to onPause. Unlike BaseActivity, it does not inject
 * eventBus and has no bypass flag, so eventBus must be set before onResume or the !! throws.
 */
package dns.hosts.server.change.ui

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.squareup.otto.Bus
import dns.hosts.server.change.HostsEditorApplication
import javax.inject.Inject

open class BaseFragment : Fragment() {

    @Inject
    @JvmField
    var eventBus: Bus? = null
    protected var app: HostsEditorApplication? = null
    protected var hostActivity: AppCompatActivity? = null

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        app = HostsEditorApplication.get(activity!!)
        // Throws ClassCastException if the host is not an AppCompatActivity.
        hostActivity = activity as AppCompatActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained fragment outlives configuration changes, which is why onDetach drops its
        // activity and app references.
        setRetainInstance(true)
    }

    override fun onResume() {
        super.onResume()
        eventBus!!.register(this)
    }

    override fun onPause() {
        eventBus!!.unregister(this)
        super.onPause()
    }

    override fun onDetach() {
        app = null
        hostActivity = null
        super.onDetach()
    }
}
