package dns.hosts.server.change.ui;

import android.support.v7.app.AppCompatActivity;
import dagger.MembersInjector;
import dns.hosts.server.change.core.HostsFileManager;
import javax.inject.Provider;

/**
 * StubActivity receives only the hosts manager, not the repository that BaseActivity gets.
 */
public final class StubActivityMembersInjector implements MembersInjector<StubActivity> {
  private final MembersInjector<AppCompatActivity> appCompatActivityInjector;
  private final Provider<HostsFileManager> serviceStateProvider;

  public StubActivityMembersInjector(
      MembersInjector<AppCompatActivity> appCompatActivityInjector,
      Provider<HostsFileManager> serviceStateProvider) {
    assert appCompatActivityInjector != null;
    this.appCompatActivityInjector = appCompatActivityInjector;
    assert serviceStateProvider != null;
    this.serviceStateProvider = serviceStateProvider;
  }

  @Override
  public void injectMembers(StubActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    appCompatActivityInjector.injectMembers(instance);
    // A new get() on each injection; whether activities share one manager depends only on the
    // provider passed in.
    instance.mHostsManager = serviceStateProvider.get();
  }

  public static MembersInjector<StubActivity> create(
    MembersInjector<AppCompatActivity> appCompatActivityInjector,
    Provider<HostsFileManager> serviceStateProvider) {
    return new StubActivityMembersInjector(appCompatActivityInjector, serviceStateProvider);
  }

}
