package dns.hosts.server.change.ui.list

class HostsListPresenter(private val controller: HostsListController)
