/*
 * Drives a cold start under Robolectric. The splash screen is created and the main looper is
 * drained so its pending work runs. The intent it fires must name the home screen. That same
 * intent then builds the home screen, whose DNS line and bottom radio buttons are checked against
 * the pager.
 */
package dns.hosts.server.change;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.TextView;
import dns.hosts.server.change.ui.HomeAcitity;
import dns.hosts.server.change.ui.SplashActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher screen through to the home screen, as a user starts the app. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void splashOpensHomeWithDefaultDnsAndBottomBar() {
    // Granted before the splash is built, so its start-up sees the storage permission as already
    // held.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(HomeAcitity.class.getName(), next.getComponent().getClassName());
    // Five more seconds of looper time must start nothing else, so the splash launches the home
    // screen only once.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertNull(shadowOf(splash).getNextStartedActivity());

    HomeAcitity home = Robolectric.buildActivity(HomeAcitity.class, next).setup().get();
    TextView dns = home.findViewById(R.id.primaryDns);
    // With no saved DNS choice, the line shows the default type's pair; note the two spaces after
    // the colon and after the comma.
    assertEquals("DNS Server:  8.8.8.8,  8.8.4.4", dns.getText().toString());

    ViewPager pager = home.findViewById(R.id.layoutContainer);
    ((RadioButton) home.findViewById(R.id.setting)).performClick();
    // The setting button moves the pager to page 1, and the home button moves it back to page 0.
    assertEquals(1, pager.getCurrentItem());
    ((RadioButton) home.findViewById(R.id.home)).performClick();
    assertEquals(0, pager.getCurrentItem());
  }
}
