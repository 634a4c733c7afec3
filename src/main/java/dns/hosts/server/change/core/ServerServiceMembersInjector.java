package dns.hosts.server.change.core;

import android.app.Service;
import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Fills the injectable fields of ServerService, so those fields must stay non-private and
 * assignable from this package.
 */
public final class ServerServiceMembersInjector implements MembersInjector<ServerService> {
  private final MembersInjector<Service> serviceInjector;
  private final Provider<HostsFileManager> stateProvider;
  private final Provider<com.squareup.otto.Bus> repositoryProvider;

  public ServerServiceMembersInjector(
      MembersInjector<Service> serviceInjector,
      Provider<HostsFileManager> stateProvider,
      Provider<com.squareup.otto.Bus> repositoryProvider) {
    // These asserts run only with assertions enabled; otherwise a null provider surfaces later, at
    // the first injection.
    assert serviceInjector != null;
    this.serviceInjector = serviceInjector;
    assert stateProvider != null;
    this.stateProvider = stateProvider;
    assert repositoryProvider != null;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public void injectMembers(ServerService instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base-class members go first so this class's fields are set on top of them.
    serviceInjector.injectMembers(instance);
    instance.hostsManager = stateProvider.get();
    instance.hostsRepository = repositoryProvider.get();
  }

  public static MembersInjector<ServerService> create(
      MembersInjector<Service> serviceInjector,
      Provider<HostsFileManager> stateProvider,
      Provider<com.squareup.otto.Bus> repositoryProvider) {
    return new ServerServiceMembersInjector(serviceInjector, stateProvider, repositoryProvider);
  }
}
