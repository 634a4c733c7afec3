package dns.hosts.server.change.ui.list

import com.squareup.otto.Bus
import dns.hosts.server.change.core.HostsFileManager

class HostsListController(private val bus: Bus, private val hostsManager: HostsFileManager)
