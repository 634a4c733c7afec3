/*
 * Sets a ListHostsFragment's presenter field after delegating its inherited fields to a
 * BaseFragment injector given at construction.
 */
package dns.hosts.server.change.ui.list;

import dagger.MembersInjector;
import dns.hosts.server.change.ui.BaseFragment;
import javax.inject.Provider;

/**
 * Chains to the BaseFragment injector, so a ListHostsFragment gets the bus as well as its
 * presenter.
 */
public final class ListHostsFragmentMembersInjector implements MembersInjector<ListHostsFragment> {
  private final MembersInjector<BaseFragment> fragmentInjector;
  private final Provider<HostsListPresenter> presenterProvider;

  public ListHostsFragmentMembersInjector(
      MembersInjector<BaseFragment> fragmentInjector,
      Provider<HostsListPresenter> presenterProvider) {
    // These are assertion checks only. With assertions off, a null is stored and fails on the
    // first injection.
    assert fragmentInjector != null;
    this.fragmentInjector = fragmentInjector;
    assert presenterProvider != null;
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(ListHostsFragment instance) {
    // Null is rejected before either step runs, so no partial injection happens.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    fragmentInjector.injectMembers(instance);
    // The presenter provider is not cached, so injecting the same fragment twice replaces its
    // presenter with a new one holding a new controller.
    instance.presenter = presenterProvider.get();
  }

  public static MembersInjector<ListHostsFragment> create(
      MembersInjector<BaseFragment> fragmentInjector,
      Provider<HostsListPresenter> presenterProvider
    ) {

    return new ListHostsFragmentMembersInjector(fragmentInjector, presenterProvider);
  }
}
