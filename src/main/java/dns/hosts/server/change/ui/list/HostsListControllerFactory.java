/*
 * Factory for HostsListController whose get delegates to createController. The component leaves it
 * unwrapped and feeds it to the presenter factory, so each presenter gets a controller of its own.
 */
package dns.hosts.server.change.ui.list;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dns.hosts.server.change.core.HostsFileManager;
import javax.inject.Provider;

/**
 * Builds controllers by constructor from a bus and a hosts manager, then applies member
 * injection; nothing is cached here.
 */
public final class HostsListControllerFactory implements Factory<HostsListController> {
  private final MembersInjector<HostsListController> hostsListControllerInjector;
  private final Provider<com.squareup.otto.Bus> eventBusProvider;
  private final Provider<HostsFileManager> hostsManagerProvider;

  public HostsListControllerFactory(
      MembersInjector<HostsListController> hostsListControllerInjector,
      Provider<com.squareup.otto.Bus> eventBusProvider,
      Provider<HostsFileManager> hostsManagerProvider) {
    // These checks apply only with assertions enabled. A null provider would otherwise fail inside
    // createController.
    assert hostsListControllerInjector != null;
    this.hostsListControllerInjector = hostsListControllerInjector;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert hostsManagerProvider != null;
    this.hostsManagerProvider = hostsManagerProvider;
  }

  @Override
  public HostsListController get() {
    return createController();
  }

  /**
   * Pulls the bus and hosts manager from their providers, passes them to the constructor, then
   * runs member injection on the built object. The component passes a no-op injector, so the
   * constructor arguments carry all the wiring.
   */
  public HostsListController createController() {
    HostsListController instance =
        new HostsListController(eventBusProvider.get(), hostsManagerProvider.get());
    hostsListControllerInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<HostsListController> create(
      MembersInjector<HostsListController> hostsListControllerInjector,
      Provider<com.squareup.otto.Bus> eventBusProvider,
      Provider<HostsFileManager> hostsManagerProvider) {
    return new HostsListControllerFactory(hostsListControllerInjector, eventBusProvider, hostsManagerProvider);
  }
}
