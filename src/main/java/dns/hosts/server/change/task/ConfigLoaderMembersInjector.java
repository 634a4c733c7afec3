/*
 * Sets a ConfigLoader's bus and hosts manager from providers, after first handing the instance to
 * a general injector. create only forwards to the constructor, and each injectMembers call asks
 * each provider for one value.
 */
package dns.hosts.server.change.task;

import dagger.MembersInjector;
import dns.hosts.server.change.core.HostsFileManager;
import javax.inject.Provider;

/**
 * Fills the bus and the hosts manager of a ConfigLoader.
 */
public final class ConfigLoaderMembersInjector implements MembersInjector<ConfigLoader> {
  private final MembersInjector<Object> taskInjector;
  private final Provider<com.squareup.otto.Bus> eventBusProvider;
  private final Provider<HostsFileManager> hostsManagerProvider;

  public ConfigLoaderMembersInjector(
      MembersInjector<Object> taskInjector,
      Provider<com.squareup.otto.Bus> eventBusProvider,
      Provider<HostsFileManager> hostsManagerProvider) {
    // These checks only run when the JVM has assertions enabled.
    assert taskInjector != null;
    this.taskInjector = taskInjector;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert hostsManagerProvider != null;
    this.hostsManagerProvider = hostsManagerProvider;
  }

  @Override
  public void injectMembers(ConfigLoader instance) {
    // A null target fails here with a clear message rather than on the first field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The general injector runs first; the two fields are then set from fresh provider calls.
    taskInjector.injectMembers(instance);
    instance.eventBus = eventBusProvider.get();
    instance.hostsManager = hostsManagerProvider.get();
  }

  public static MembersInjector<ConfigLoader> create(
      MembersInjector<Object> taskInjector,
      Provider<com.squareup.otto.Bus> eventBusProvider,
      Provider<HostsFileManager> hostsManagerProvider) {
    return new ConfigLoaderMembersInjector(taskInjector, eventBusProvider, hostsManagerProvider);
  }
}
