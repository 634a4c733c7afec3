package dns.hosts.server.change.ui.list

import android.os.Bundle
import dns.hosts.server.change.R
import dns.hosts.server.change.ui.BaseActivity

/**
 * The hosts list screen. Its fragment shows the hosts; the form to add or edit one replaces it
 * in the container.
 */
class ListHostsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_list)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.container, ListHostsFragment(), ListHostsFragment.TAG)
                .commit()
        }
    }

    /**
     * Shows the hosts of the file at path, or says why it cannot.
     */
    fun openHostsFile(path: String) {
        val list = supportFragmentManager.findFragmentByTag(ListHostsFragment.TAG) as ListHostsFragment
        list.presenter.openHostsFile(path)
    }
}
