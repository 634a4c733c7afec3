/*
 * Member injector for BaseActivity. The component builds it once and calls it for each activity
 * passed to inject.
 */
package dns.hosts.server.change.ui;

import android.support.v7.app.AppCompatActivity;
import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets the bus field on BaseActivity after the AppCompatActivity step runs; the component
 * passes a no-op for that step.
 */
public final class BaseActivityMembersInjector implements MembersInjector<BaseActivity> {

  private final MembersInjector<AppCompatActivity> appCompatActivityInjector;
  private final Provider<com.squareup.otto.Bus> eventBusProvider;

  public BaseActivityMembersInjector(
      MembersInjector<AppCompatActivity> appCompatActivityInjector,
      Provider<com.squareup.otto.Bus> eventBusProvider) {
    // These are assertion checks only. With assertions disabled, a null argument is stored and
    // surfaces as a NullPointerException at injection time.
    assert appCompatActivityInjector != null;
    this.appCompatActivityInjector = appCompatActivityInjector;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The parent step runs first. The bus is then pulled from the provider on each call, and it is
    // the same instance whenever the provider is the component's wrapped one.
    appCompatActivityInjector.injectMembers(instance);
    instance.eventBus = eventBusProvider.get();
  }

  public static MembersInjector<BaseActivity> create(
      MembersInjector<AppCompatActivity> appCompatActivityInjector,
      Provider<com.squareup.otto.Bus> eventBusProvider) {
    return new BaseActivityMembersInjector(appCompatActivityInjector, eventBusProvider);
  }

}
