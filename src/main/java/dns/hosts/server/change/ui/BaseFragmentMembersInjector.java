package dns.hosts.server.change.ui;

import android.support.v4.app.Fragment;
import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * The component uses this for BaseFragment, for AddEditHostFragment and as the parent step of
 * ListHostsFragment; it sets only the repository field.
 */
public final class BaseFragmentMembersInjector implements MembersInjector<BaseFragment> {
  private final MembersInjector<Fragment> fragmentInjector;
  private final Provider<com.squareup.otto.Bus> hostsRepositoryProvider;

  public BaseFragmentMembersInjector(
      MembersInjector<Fragment> fragmentInjector,
      Provider<com.squareup.otto.Bus> hostsRepositoryProvider) {
    assert fragmentInjector != null;
    this.fragmentInjector = fragmentInjector;
    assert hostsRepositoryProvider != null;
    this.hostsRepositoryProvider = hostsRepositoryProvider;
  }

  @Override
  public void injectMembers(BaseFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Parent injection first, then this class's field.
    fragmentInjector.injectMembers(instance);
    instance.eventBus = hostsRepositoryProvider.get();
  }

  public static MembersInjector<BaseFragment> create(
      MembersInjector<Fragment> fragmentInjector, Provider<com.squareup.otto.Bus> hostsRepositoryProvider) {
    return new BaseFragmentMembersInjector(fragmentInjector, hostsRepositoryProvider);
  }

}
