/*
 * Wires the app's object graph: initialize builds every provider and injector once from the
 * builder's module, and each inject method forwards its target to the matching injector. The bus
 * and hosts manager providers are shared state, so the activities, fragments, service, loader and
 * list controllers wired through them share two instances, the bus and the hosts manager, for the
 * component's lifetime. List presenters and controllers, in contrast, are built anew per
 * injection. A component is created only through builder().build(), which supplies a default
 * module when none was set.
 */
package dns.hosts.server.change.core.di;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;
import dns.hosts.server.change.task.ConfigLoader;
import dns.hosts.server.change.task.ConfigLoaderMembersInjector;
import dns.hosts.server.change.core.HostsFileManager;
import dns.hosts.server.change.core.ServerService;
import dns.hosts.server.change.core.ServerServiceMembersInjector;
import dns.hosts.server.change.core.StateFactory;
import dns.hosts.server.change.ui.BaseActivity;
import dns.hosts.server.change.ui.BaseActivityMembersInjector;
import dns.hosts.server.change.ui.BaseFragment;
import dns.hosts.server.change.ui.BaseFragmentMembersInjector;
import dns.hosts.server.change.ui.StubActivity;
import dns.hosts.server.change.ui.StubActivityMembersInjector;
import dns.hosts.server.change.ui.addedit.AddEditHostFragment;
import dns.hosts.server.change.ui.list.HostsListController;
import dns.hosts.server.change.ui.list.HostsListControllerFactory;
import dns.hosts.server.change.ui.list.HostsListPresenter;
import dns.hosts.server.change.ui.list.HostsListPresenterFactory;
import dns.hosts.server.change.ui.list.ListHostsFragment;
import dns.hosts.server.change.ui.list.ListHostsFragmentMembersInjector;
import javax.inject.Provider;

public final class DaggerHostsEditorComponent implements AppComponent {
  private MembersInjector<BaseActivity> baseActivityInjector;
  private Provider<com.squareup.otto.Bus> eventBusProvider;
  private Provider<HostsFileManager> hostsManagerProvider;
  private MembersInjector<BaseFragment> baseFragmentInjector;
  private MembersInjector<AddEditHostFragment> addEditHostFragmentInjector;
  private Provider<HostsListController> hostsListControllerProvider;
  private Provider<HostsListPresenter> hostsListPresenterProvider;
  private MembersInjector<ListHostsFragment> listHostsFragmentInjector;
  private MembersInjector<ServerService> serverServiceInjector;
  private MembersInjector<ConfigLoader> configLoaderInjector;
  private MembersInjector<StubActivity> stubActivityInjector;

  /**
   * Private, so a component exists only through Builder.build, which guarantees a non-null module
   * before initialize reads it.
   */
  private DaggerHostsEditorComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here. Each create call captures the provider field's current value, so the bus
   * and hosts manager providers must be assigned before any injector that takes them. Otherwise
   * that injector holds null and fails on use.
   */
  private void initialize(final Builder builder) {
    // the bus and the hosts manager are wrapped so the component reuses one instance of each
    this.eventBusProvider =
        DoubleCheck.provider(HostsRepositoryFactory.create(builder.module));
    // With a no-op parent step, the bus is the only field this injector sets on a BaseActivity.
    this.baseActivityInjector =
        BaseActivityMembersInjector.create(MembersInjectors.noOp(), eventBusProvider);
    this.hostsManagerProvider = DoubleCheck.provider(StateFactory.create());
    this.baseFragmentInjector =
        BaseFragmentMembersInjector.create(MembersInjectors.noOp(), eventBusProvider);
    // AddEditHostFragment gets exactly what the base-fragment injector sets, the bus, and nothing
    // of its own.
    this.addEditHostFragmentInjector = MembersInjectors.delegatingTo(baseFragmentInjector);
    // Left unwrapped, so each get() builds a new controller from the bus and hosts manager
    // providers above.
    this.hostsListControllerProvider =
        HostsListControllerFactory.create(MembersInjectors.noOp(), eventBusProvider, hostsManagerProvider);
    // This one is also unwrapped. Injecting two ListHostsFragments yields two presenters, each
    // holding its own new controller, yet both controllers share the one bus and hosts manager.
    this.hostsListPresenterProvider =
        HostsListPresenterFactory.create(MembersInjectors.noOp(), hostsListControllerProvider);
    // Chains to the base-fragment injector so the bus field is set before the presenter.
    this.listHostsFragmentInjector =
        ListHostsFragmentMembersInjector.create(baseFragmentInjector, hostsListPresenterProvider);
    this.serverServiceInjector =
        ServerServiceMembersInjector.create(
            MembersInjectors.noOp(),
            hostsManagerProvider,
            eventBusProvider);
    // A ConfigLoader gets the same bus and hosts manager instances as the service and the list
    // controllers.
    this.configLoaderInjector =
        ConfigLoaderMembersInjector.create(MembersInjectors.noOp(), eventBusProvider, hostsManagerProvider);
    this.stubActivityInjector =
        StubActivityMembersInjector.create(MembersInjectors.noOp(), hostsManagerProvider);
  }

  /**
   * A null activity reaches the injector's own null check and throws NullPointerException.
   */
  @Override
  public void inject(BaseActivity baseActivity) {
    baseActivityInjector.injectMembers(baseActivity);
  }

  @Override
  public void inject(AddEditHostFragment addEditHostFragment) {
    addEditHostFragmentInjector.injectMembers(addEditHostFragment);
  }

  @Override
  public void inject(ListHostsFragment listHostsFragment) {
    listHostsFragmentInjector.injectMembers(listHostsFragment);
  }

  @Override
  public void inject(ServerService serverService) {
    serverServiceInjector.injectMembers(serverService);
  }

  @Override
  public void inject(ConfigLoader configLoader) {
    configLoaderInjector.injectMembers(configLoader);
  }

  @Override
  public void inject(StubActivity stubActivity) {
    stubActivityInjector.injectMembers(stubActivity);
  }

  public static final class Builder {
    private AppModule module;

    private Builder() {}

    /**
     * Calling build without setModule falls back to a new AppModule, so the module is never null
     * when initialize reads it.
     */
    public AppComponent build() {
      if (module == null) {
        this.module = new AppModule();
      }
      return new DaggerHostsEditorComponent(this);
    }

    /**
     * Rejects null at once and returns the builder for chaining; a second call replaces the
     * earlier module.
     */
    public Builder setModule(AppModule module) {
      if (module == null) {
        throw new NullPointerException("hostsEditorModule");
      }
      this.module = module;
      return this;
    }
  }
}
