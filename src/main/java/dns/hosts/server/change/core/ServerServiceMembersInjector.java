/*
 * Fills a ServerService's hosts manager and bus fields after first running the injector for its
 * Service supertype. The component builds one of these through create and calls injectMembers for
 * each service it is handed.
 */
package dns.hosts.server.change.core;

import android.app.Service;
import dagger.MembersInjector;
import javax.inject.Provider;

public final class ServerServiceMembersInjector implements MembersInjector<ServerService> {
  private final MembersInjector<Service> serviceInjector;
  private final Provider<HostsFileManager> hostsManagerProvider;
  private final Provider<com.squareup.otto.Bus> eventBusProvider;

  public ServerServiceMembersInjector(
      MembersInjector<Service> serviceInjector,
      Provider<HostsFileManager> hostsManagerProvider,
      Provider<com.squareup.otto.Bus> eventBusProvider) {
    // These checks run only when assertions are enabled. Otherwise a null provider is stored and
    // fails on the first injectMembers call.
    assert serviceInjector != null;
    this.serviceInjector = serviceInjector;
    assert hostsManagerProvider != null;
    this.hostsManagerProvider = hostsManagerProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public void injectMembers(ServerService instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype step runs first so the subclass fields are set last. Each call takes values
    // from the providers again.
    serviceInjector.injectMembers(instance);
    instance.hostsManager = hostsManagerProvider.get();
    instance.eventBus = eventBusProvider.get();
  }

  public static MembersInjector<ServerService> create(
      MembersInjector<Service> serviceInjector,
      Provider<HostsFileManager> hostsManagerProvider,
      Provider<com.squareup.otto.Bus> eventBusProvider) {
    return new ServerServiceMembersInjector(serviceInjector, hostsManagerProvider, eventBusProvider);
  }
}
