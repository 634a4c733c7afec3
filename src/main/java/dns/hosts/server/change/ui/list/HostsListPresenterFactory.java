/*
 * Factory that builds a HostsListPresenter around a controller from its provider, then applies
 * member injection. Nothing is cached, so each get yields a new presenter.
 */
package dns.hosts.server.change.ui.list;

import dagger.MembersInjector;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class HostsListPresenterFactory implements Factory<HostsListPresenter> {
  private final MembersInjector<HostsListPresenter> hostsListPresenterInjector;
  private final Provider<HostsListController> hostsListControllerProvider;

  public HostsListPresenterFactory(
      MembersInjector<HostsListPresenter> hostsListPresenterInjector,
      Provider<HostsListController> hostsListControllerProvider) {
    // These checks apply only with assertions enabled. A null provider would otherwise fail inside
    // createPresenter.
    assert hostsListPresenterInjector != null;
    this.hostsListPresenterInjector = hostsListPresenterInjector;
    assert hostsListControllerProvider != null;
    this.hostsListControllerProvider = hostsListControllerProvider;
  }

  @Override
  public HostsListPresenter get() {
    return createPresenter();
  }

  public HostsListPresenter createPresenter() {
    // With the component's unwrapped controller factory, this get constructs a brand-new
    // controller for each presenter.
    HostsListPresenter instance =
        new HostsListPresenter(hostsListControllerProvider.get());
    // The component supplies a no-op injector here, leaving the constructor argument as the
    // presenter's only dependency.
    hostsListPresenterInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<HostsListPresenter> create(
      MembersInjector<HostsListPresenter> hostsListPresenterInjector,
      Provider<HostsListController> hostsListControllerProvider) {
    return new HostsListPresenterFactory(hostsListPresenterInjector, hostsListControllerProvider);
  }
}
