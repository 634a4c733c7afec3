/*
 * Adapts AppModule's bus method to a Dagger Factory. Every get asks the module again with no
 * caching here, and the component wraps this factory in DoubleCheck to share one bus.
 */
package dns.hosts.server.change.core.di;

import dagger.internal.Factory;

public final class HostsRepositoryFactory implements Factory<com.squareup.otto.Bus> {
  private final AppModule module;

  public HostsRepositoryFactory(AppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public com.squareup.otto.Bus get() {
    return provideEventBus();
  }

  public com.squareup.otto.Bus provideEventBus() {
    com.squareup.otto.Bus provided = module.provideEventBus();
    // A null from the module becomes an immediate NullPointerException instead of a null bus
    // reaching injected fields.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<com.squareup.otto.Bus> create(AppModule module) {
    return new HostsRepositoryFactory(module);
  }
}
