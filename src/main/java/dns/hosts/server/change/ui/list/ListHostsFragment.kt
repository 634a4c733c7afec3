package dns.hosts.server.change.ui.list

import dns.hosts.server.change.ui.BaseFragment
import javax.inject.Inject

class ListHostsFragment : BaseFragment() {
    @Inject
    lateinit var presenter: HostsListPresenter
}
