package dns.hosts.server.change.ui.addedit

import dns.hosts.server.change.ui.BaseFragment

class AddEditHostFragment : BaseFragment()
