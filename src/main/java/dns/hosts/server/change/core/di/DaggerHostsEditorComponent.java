package dns.hosts.server.change.core.di;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dns.hosts.server.change.components.EditorFragment;
import dns.hosts.server.change.components.EditorFragmentMembersInjector;
import dns.hosts.server.change.components.HostsFileWriter;
import dns.hosts.server.change.components.HostsFileWriterMembersInjector;
import dns.hosts.server.change.components.HostsNotifier;
import dns.hosts.server.change.components.HostsNotifierMembersInjector;
import dns.hosts.server.change.components.SettingsFragment;
import dns.hosts.server.change.components.SettingsFragmentMembersInjector;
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

/**
 * Every injector and provider is built once, at construction; the inject methods only read these
 * fields and keep no per-call state.
 */
public final class DaggerHostsEditorComponent implements AppComponent {
  private MembersInjector<BaseActivity> baseActivityInjector;
  private Provider<com.a.a.b_2> hostsRepositoryProvider;
  private MembersInjector<SettingsFragment> settingsFragmentInjector;
  private Provider<HostsFileManager> serviceStateProvider;
  private MembersInjector<BaseFragment> baseFragmentInjector;
  private MembersInjector<AddEditHostFragment> addEditHostFragmentInjector;
  private MembersInjector<EditorFragment> editorFragmentInjector;
  private Provider<HostsListController> hostsListControllerProvider;
  private Provider<HostsListPresenter> hostsListPresenterProvider;
  private MembersInjector<ListHostsFragment> listHostsFragmentInjector;
  private MembersInjector<ServerService> serverServiceInjector;
  private MembersInjector<HostsFileWriter> hostsFileWriterInjector;
  private MembersInjector<HostsNotifier> hostsNotifierInjector;
  private MembersInjector<StubActivity> stubActivityInjector;

  /**
   * Private, so instances come only from Builder.build(), which ensures a non-null module.
   */
  private DaggerHostsEditorComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each provider or injector must be assigned before a later line passes it on, or
   * null is captured and the receiving constructor's asserts fail when assertions are on.
   */
  private void initialize(final Builder builder) {
    // the repository and the state are wrapped so the component reuses one instance of each
    this.hostsRepositoryProvider =
        a.a.c_2.a(HostsRepositoryFactory.create(builder.module));
    this.baseActivityInjector =
        BaseActivityMembersInjector.create(MembersInjectors.noOp(), hostsRepositoryProvider);
    this.serviceStateProvider = a.a.c_2.a(StateFactory.create());
    this.settingsFragmentInjector =
        SettingsFragmentMembersInjector.create(MembersInjectors.noOp(), hostsRepositoryProvider, serviceStateProvider);
    this.baseFragmentInjector =
        BaseFragmentMembersInjector.create(MembersInjectors.noOp(), hostsRepositoryProvider);
    // Adds nothing of its own, so an AddEditHostFragment receives only the base-fragment fields.
    this.addEditHostFragmentInjector = MembersInjectors.delegatingTo(baseFragmentInjector);
    this.editorFragmentInjector =
        EditorFragmentMembersInjector.create(MembersInjectors.noOp(), hostsRepositoryProvider, serviceStateProvider);
    // Left unwrapped, so each get() builds a new controller from the repository and state
    // providers above.
    this.hostsListControllerProvider =
        HostsListControllerFactory.create(MembersInjectors.noOp(), hostsRepositoryProvider, serviceStateProvider);
    // Also unwrapped, so every ListHostsFragment injection gets its own presenter and its own
    // controller.
    this.hostsListPresenterProvider =
        HostsListPresenterFactory.create(MembersInjectors.noOp(), hostsListControllerProvider);
    // Chains to the base-fragment injector so the repository field is set before the presenter.
    this.listHostsFragmentInjector =
        ListHostsFragmentMembersInjector.create(baseFragmentInjector, hostsListPresenterProvider);
    this.serverServiceInjector =
        ServerServiceMembersInjector.create(
            MembersInjectors.noOp(),
            serviceStateProvider,
            hostsRepositoryProvider);
    this.hostsFileWriterInjector =
        HostsFileWriterMembersInjector.create(MembersInjectors.noOp(), hostsRepositoryProvider, serviceStateProvider);
    this.hostsNotifierInjector =
        HostsNotifierMembersInjector.create(MembersInjectors.noOp(), hostsRepositoryProvider, serviceStateProvider);
    this.stubActivityInjector =
        StubActivityMembersInjector.create(MembersInjectors.noOp(), serviceStateProvider);
  }

  @Override
  public void inject(BaseActivity baseActivity) {
    baseActivityInjector.injectMembers(baseActivity);
  }

  @Override
  public void inject(SettingsFragment settingsFragment) {
    settingsFragmentInjector.injectMembers(settingsFragment);
  }

  @Override
  public void inject(AddEditHostFragment addEditHostFragment) {
    addEditHostFragmentInjector.injectMembers(addEditHostFragment);
  }

  @Override
  public void inject(EditorFragment editorFragment) {
    editorFragmentInjector.injectMembers(editorFragment);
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
  public void inject(HostsFileWriter hostsFileWriter) {
    hostsFileWriterInjector.injectMembers(hostsFileWriter);
  }

  @Override
  public void inject(HostsNotifier hostsNotifier) {
    hostsNotifierInjector.injectMembers(hostsNotifier);
  }

  @Override
  public void inject(StubActivity stubActivity) {
    stubActivityInjector.injectMembers(stubActivity);
  }

  public static final class Builder {
    private AppModule module;

    private Builder() {}

    public AppComponent build() {
      // With no module set, a default AppModule is used, so builder().build() works on its own.
      if (module == null) {
        this.module = new AppModule();
      }
      return new DaggerHostsEditorComponent(this);
    }

    public Builder setModule(AppModule module) {
      // Null is rejected here rather than letting build() quietly substitute a default.
      if (module == null) {
        throw new NullPointerException("hostsEditorModule");
      }
      this.module = module;
      return this;
    }
  }
}
