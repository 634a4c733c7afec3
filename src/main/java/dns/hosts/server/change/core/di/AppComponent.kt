/*
 * Declares one inject overload per receiving class (a config loader, a server service, two
 * activities and two fragments), chosen by the argument's type; the interface holds no state and
 * shows no implementation.
 */
package dns.hosts.server.change.core.di

import dns.hosts.server.change.task.ConfigLoader
import dns.hosts.server.change.core.ServerService
import dns.hosts.server.change.ui.BaseActivity
import dns.hosts.server.change.ui.StubActivity
import dns.hosts.server.change.ui.addedit.AddEditHostFragment
import dns.hosts.server.change.ui.list.ListHostsFragment

interface AppComponent {
  fun inject(loader: ConfigLoader)
  fun inject(serverService: ServerService)
  fun inject(activity: BaseActivity)
  fun inject(activity: StubActivity)
  fun inject(addEditHostFragment: AddEditHostFragment)
  fun inject(listHostsFragment: ListHostsFragment)



}
