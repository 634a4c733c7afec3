package dns.hosts.server.change.ui.list;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dns.hosts.server.change.core.HostsFileManager;
import javax.inject.Provider;

/**
 * Builds controllers by constructor from a repository and a hosts manager, then applies member
 * injection; nothing is cached here.
 */
public final class HostsListControllerFactory implements Factory<HostsListController> {
  private final MembersInjector<HostsListController> hostsListControllerInjector;
  private final Provider<com.squareup.otto.Bus> hostsRepositoryProvider;
  private final Provider<HostsFileManager> serviceStateProvider;

  public HostsListControllerFactory(
      MembersInjector<HostsListController> hostsListControllerInjector,
      Provider<com.squareup.otto.Bus> hostsRepositoryProvider,
      Provider<HostsFileManager> serviceStateProvider) {
    assert hostsListControllerInjector != null;
    this.hostsListControllerInjector = hostsListControllerInjector;
    assert hostsRepositoryProvider != null;
    this.hostsRepositoryProvider = hostsRepositoryProvider;
    assert serviceStateProvider != null;
    this.serviceStateProvider = serviceStateProvider;
  }

  @Override
  public HostsListController get() {
    return createController();
  }

  public HostsListController createController() {
    HostsListController instance =
        new HostsListController(hostsRepositoryProvider.get(), serviceStateProvider.get());
    // Runs after construction, so fields set here are not yet visible inside the constructor.
    hostsListControllerInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<HostsListController> create(
      MembersInjector<HostsListController> hostsListControllerInjector,
      Provider<com.squareup.otto.Bus> hostsRepositoryProvider,
      Provider<HostsFileManager> serviceStateProvider) {
    return new HostsListControllerFactory(hostsListControllerInjector, hostsRepositoryProvider, serviceStateProvider);
  }
}
