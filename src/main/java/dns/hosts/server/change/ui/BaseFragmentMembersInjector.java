/*
 * Member injector that sets a fragment's bus field after a Fragment-level step supplied at
 * construction.
 */
package dns.hosts.server.change.ui;

import android.support.v4.app.Fragment;
import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * The component uses this for BaseFragment, for AddEditHostFragment and as the parent step of
 * ListHostsFragment; it sets only the bus field.
 */
public final class BaseFragmentMembersInjector implements MembersInjector<BaseFragment> {
  private final MembersInjector<Fragment> fragmentInjector;
  private final Provider<com.squareup.otto.Bus> eventBusProvider;

  public BaseFragmentMembersInjector(
      MembersInjector<Fragment> fragmentInjector,
      Provider<com.squareup.otto.Bus> eventBusProvider) {
    // Checked only with assertions enabled. A null stored here fails later, when injectMembers
    // runs.
    assert fragmentInjector != null;
    this.fragmentInjector = fragmentInjector;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public void injectMembers(BaseFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The Fragment-level step runs first, then the bus is set. Any subclass injector that chains
    // here inherits this order.
    fragmentInjector.injectMembers(instance);
    // Every fragment injected by one component receives the same bus, because the provider it
    // passes in is DoubleCheck-wrapped.
    instance.eventBus = eventBusProvider.get();
  }

  public static MembersInjector<BaseFragment> create(
      MembersInjector<Fragment> fragmentInjector, Provider<com.squareup.otto.Bus> eventBusProvider) {
    return new BaseFragmentMembersInjector(fragmentInjector, eventBusProvider);
  }

}
