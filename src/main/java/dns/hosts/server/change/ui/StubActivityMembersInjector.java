/*
 * Member injector for StubActivity: after the AppCompatActivity step, it sets the hosts manager
 * field from its provider.
 */
package dns.hosts.server.change.ui;

import android.support.v7.app.AppCompatActivity;
import dagger.MembersInjector;
import dns.hosts.server.change.core.HostsFileManager;
import javax.inject.Provider;

/**
 * StubActivity receives only the hosts manager, not the bus that BaseActivity gets.
 */
public final class StubActivityMembersInjector implements MembersInjector<StubActivity> {
  private final MembersInjector<AppCompatActivity> appCompatActivityInjector;
  private final Provider<HostsFileManager> hostsManagerProvider;

  public StubActivityMembersInjector(
      MembersInjector<AppCompatActivity> appCompatActivityInjector,
      Provider<HostsFileManager> hostsManagerProvider) {
    // Checked only with assertions enabled. A null provider stored here throws
    // NullPointerException when injectMembers calls get.
    assert appCompatActivityInjector != null;
    this.appCompatActivityInjector = appCompatActivityInjector;
    assert hostsManagerProvider != null;
    this.hostsManagerProvider = hostsManagerProvider;
  }

  @Override
  public void injectMembers(StubActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The component passes a no-op here, so the assignment below is the only field this injector
    // sets.
    appCompatActivityInjector.injectMembers(instance);
    // With the component's wrapped provider, this is the same hosts manager held by ServerService,
    // ConfigLoader and the list controllers.
    instance.mHostsManager = hostsManagerProvider.get();
  }

  public static MembersInjector<StubActivity> create(
    MembersInjector<AppCompatActivity> appCompatActivityInjector,
    Provider<HostsFileManager> hostsManagerProvider) {
    return new StubActivityMembersInjector(appCompatActivityInjector, hostsManagerProvider);
  }

}
