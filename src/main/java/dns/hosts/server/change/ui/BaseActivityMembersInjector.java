package dns.hosts.server.change.ui;

import android.support.v7.app.AppCompatActivity;
import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets the repository field on BaseActivity after the AppCompatActivity step runs; the component
 * passes a no-op for that step.
 */
public final class BaseActivityMembersInjector implements MembersInjector<BaseActivity> {

  private final MembersInjector<AppCompatActivity> appCompatActivityInjector;
  private final Provider<com.squareup.otto.Bus> hostsRepositoryProvider;

  public BaseActivityMembersInjector(
      MembersInjector<AppCompatActivity> appCompatActivityInjector,
      Provider<com.squareup.otto.Bus> hostsRepositoryProvider) {
    assert appCompatActivityInjector != null;
    this.appCompatActivityInjector = appCompatActivityInjector;
    assert hostsRepositoryProvider != null;
    this.hostsRepositoryProvider = hostsRepositoryProvider;
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    // A null instance fails at once with a clear message instead of inside the field assignment.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    appCompatActivityInjector.injectMembers(instance);
    instance.eventBus = hostsRepositoryProvider.get();
  }

  public static MembersInjector<BaseActivity> create(
      MembersInjector<AppCompatActivity> appCompatActivityInjector,
      Provider<com.squareup.otto.Bus> hostsRepositoryProvider) {
    return new BaseActivityMembersInjector(appCompatActivityInjector, hostsRepositoryProvider);
  }

}
