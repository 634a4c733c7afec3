package dns.hosts.server.change.task;

import dagger.MembersInjector;
import dns.hosts.server.change.core.HostsFileManager;
import javax.inject.Provider;

/**
 * Fills the bus and the hosts manager of a ConfigLoader.
 */
public final class ConfigLoaderMembersInjector implements MembersInjector<ConfigLoader> {
  private final MembersInjector<Object> taskInjector;
  private final Provider<com.squareup.otto.Bus> hostsRepositoryProvider;
  private final Provider<HostsFileManager> serviceStateProvider;

  public ConfigLoaderMembersInjector(
      MembersInjector<Object> taskInjector,
      Provider<com.squareup.otto.Bus> hostsRepositoryProvider,
      Provider<HostsFileManager> serviceStateProvider) {
    assert taskInjector != null;
    this.taskInjector = taskInjector;
    assert hostsRepositoryProvider != null;
    this.hostsRepositoryProvider = hostsRepositoryProvider;
    assert serviceStateProvider != null;
    this.serviceStateProvider = serviceStateProvider;
  }

  @Override
  public void injectMembers(ConfigLoader instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    taskInjector.injectMembers(instance);
    instance.hostsRepository = hostsRepositoryProvider.get();
    instance.hostsManager = serviceStateProvider.get();
  }

  public static MembersInjector<ConfigLoader> create(
      MembersInjector<Object> taskInjector,
      Provider<com.squareup.otto.Bus> hostsRepositoryProvider,
      Provider<HostsFileManager> serviceStateProvider) {
    return new ConfigLoaderMembersInjector(taskInjector, hostsRepositoryProvider, serviceStateProvider);
  }
}
