package dns.hosts.server.change.ui.list

import dns.hosts.server.change.ui.BaseActivity

class ListHostsActivity : BaseActivity() {
    fun openHostsFile(path: String) {
    }
}
