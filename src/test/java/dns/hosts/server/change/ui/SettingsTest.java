/*
 * Covers the settings page and what it controls: auto-boot, hiding from recents and the pattern
 * lock. Patterns are drawn as touch events on PasswordActivity's 3x3 lock view and stored as the
 * indexes of their cells, in order. The application's unlocked flag is held on its companion, so
 * each test clears it first, and also gives VPN consent and installs the package service.
 */
package dns.hosts.server.change.ui;

import static dns.hosts.server.change.TestHost.idle;
import static dns.hosts.server.change.TestHost.packageService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Switch;
import android.widget.TextView;
import com.github.ihsg.patternlocker.PatternLockerView;
import dns.hosts.localvpn.core.NewTrendVpnService;
import dns.hosts.server.change.HostsEditorApplication;
import dns.hosts.server.change.R;
import dns.hosts.server.change.core.ServerService;
import dns.hosts.server.change.core.prefs.AppSettings;
import dns.hosts.server.change.ui.frag.DialogFragment;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  private static final AppSettings.Companion SETTINGS = AppSettings.Companion;
  private static final NewTrendVpnService.Companion VPN = NewTrendVpnService.Companion;
  private final HostsEditorApplication app = (HostsEditorApplication) RuntimeEnvironment.getApplication();
  /**
   * Set by openSettings and read by the tests that call it.
   */
  private HomeAcitity home;

  @Before
  public void lockedWithConsent() {
    HostsEditorApplication.Companion.setUnlocked(false);
    ShadowVpnService.setPrepareResult(null);
    packageService();
  }

  /**
   * Builds a home screen, switches to the settings page and returns the switch with the given id.
   */
  private Switch openSettings(int id) {
    home = Robolectric.buildActivity(HomeAcitity.class).setup().get();
    home.findViewById(R.id.setting).performClick();
    idle();
    return home.findViewById(id);
  }

  /** Draws cells with a finger: down on the first, through the others, up on the last. */
  private static void draw(Activity screen, int... cells) {
    PatternLockerView view = screen.findViewById(R.id.lockView);
    // Cell size, with the view split into a 3 by 3 grid.
    float width = view.getWidth() / 3f;
    float height = view.getHeight() / 3f;
    // Sends cells.length + 1 events: down on the first cell, a move through each later cell, and
    // an up on the last one; for 0, 1, 2 that is down 0, move 1, move 2, up 2.
    for (int i = 0; i <= cells.length; i++) {
      int cell = cells[Math.min(i, cells.length - 1)];
      int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      // Touches each cell's centre: cell 5 is column 5 % 3 = 2 and row 5 / 3 = 1, so x is 2.5
      // widths and y is 1.5 heights.
      view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (cell % 3 + .5f) * width, (cell / 3 + .5f) * height, 0));
    }
  }

  private static String said(Activity screen) {
    return ((TextView) screen.findViewById(R.id.dsc)).getText().toString();
  }

  private PasswordActivity password(Intent intent) {
    return Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
  }

  @Test
  public void settingsPageShowsTheSavedValues() {
    SETTINGS.setAutoBoot(app, true);
    SETTINGS.setPattern(app, "01258");
    assertTrue(openSettings(R.id.autoBoot).isChecked());
    assertFalse(((Switch) home.findViewById(R.id.hideApp)).isChecked());
    assertTrue(((Switch) home.findViewById(R.id.patternLock)).isChecked());
  }

  @Test
  public void patternLockSetUpSavesAConfirmedPatternOrTurnsBackOff() {
    Switch lock = openSettings(R.id.patternLock);
    lock.performClick();
    Intent asked = shadowOf(home).getNextStartedActivity();
    PasswordActivity setUp = password(asked);
    draw(setUp, 0, 1, 2);
    // Three cells are too few; five are accepted and asked for once more.
    assertEquals(app.getString(R.string.points_need), said(setUp));
    draw(setUp, 0, 1, 2, 5, 8);
    assertEquals(app.getString(R.string.input_again), said(setUp));
    draw(setUp, 0, 3, 6, 7, 8);
    // A second drawing that differs fails, after which the same pattern must be drawn twice before
    // it is saved.
    assertEquals(app.getString(R.string.pattern_fail), said(setUp));
    draw(setUp, 0, 1, 2, 5, 8);
    draw(setUp, 0, 1, 2, 5, 8);
    assertEquals("01258", SETTINGS.getPattern(app));
    assertTrue(setUp.isFinishing());
    // The finished set-up's result code is fed back to home, which keeps the switch on.
    shadowOf(home).receiveResult(asked, shadowOf(setUp).getResultCode(), null);
    assertTrue(lock.isChecked());

    // Turning the switch off clears the stored pattern at once.
    lock.performClick();
    assertEquals("", SETTINGS.getPattern(app));
    lock.performClick();
    asked = shadowOf(home).getNextStartedActivity();
    setUp = password(asked);
    // Backing out of a new set-up returns a result that turns the switch back off.
    setUp.onBackPressed();
    shadowOf(home).receiveResult(asked, shadowOf(setUp).getResultCode(), null);
    assertFalse(lock.isChecked());
  }

  @Test
  public void unlockAsksOnReturnAndLocksAfterTooManyTries() {
    SETTINGS.setPattern(app, "01258");
    // With a pattern saved, opening home starts the password screen at once, in mode 1000.
    Intent asked = shadowOf(Robolectric.buildActivity(HomeAcitity.class).setup().get()).getNextStartedActivity();
    assertEquals(1000, asked.getIntExtra("MODE", 0));
    PasswordActivity unlock = password(asked);
    // Back does not leave the unlock screen.
    unlock.onBackPressed();
    assertFalse(unlock.isFinishing());
    draw(unlock, 0, 1, 2, 3, 4);
    assertEquals(app.getString(R.string.validate_fail), said(unlock));
    // Five more wrong tries pass the limit, after which even the right pattern does not unlock.
    for (int i = 0; i < 5; i++) {
      draw(unlock, 0, 1, 2, 3, 4);
    }
    assertEquals(app.getString(R.string.max_retry_times), said(unlock));
    draw(unlock, 0, 1, 2, 5, 8);
    assertFalse(unlock.isFinishing());

    // A new unlock screen from the same intent starts with a fresh count, and the right pattern
    // finishes it and sets unlocked.
    unlock = password(asked);
    draw(unlock, 0, 1, 2, 5, 8);
    assertTrue(unlock.isFinishing());
    assertTrue(HostsEditorApplication.Companion.isUnlocked());
  }

  @Test
  public void unlockPassesOneReturnOnlyAndTheCountStaysAtZero() {
    ActivityController<HomeAcitity> screen = Robolectric.buildActivity(HomeAcitity.class).setup();
    // No pattern is saved yet, so no unlock screen starts.
    assertNull(shadowOf(screen.get()).getNextStartedActivity());
    SETTINGS.setPattern(app, "01258");
    HostsEditorApplication.Companion.setUnlocked(true);
    // Already unlocked, the first return to the screen passes without asking.
    screen.pause().stop().restart();
    assertNull(shadowOf(screen.get()).getNextStartedActivity());
    // The second return asks again, so unlocked covers only one return.
    screen.stop().restart();
    assertEquals(PasswordActivity.class.getName(),
        shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    // The count is forced to 0, and stopping once more must not take it below zero.
    app.setActivityCount(0);
    screen.stop();
    assertEquals(0, app.getActivityCount());
  }

  @Test
  public void bootStartsTheVpnThroughStubActivityWhenSet() {
    // A boot broadcast without auto-boot starts nothing.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle();
    assertNull(shadowOf(app).getNextStartedActivity());
    SETTINGS.setAutoBoot(app, true);
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle();
    Intent stub = shadowOf(app).getNextStartedActivity();
    // With auto-boot on, the broadcast starts StubActivity, which finishes at once after sending
    // the VPN start with the default DNS, the app's package and ServerService.
    assertTrue(Robolectric.buildActivity(StubActivity.class, stub).setup().get().isFinishing());
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(Arrays.asList("8.8.8.8", "8.8.4.4"), start.getStringArrayListExtra(VPN.getExtraDns()));
    assertEquals(Collections.singletonList("dns.hosts.server.change"),
        start.getStringArrayListExtra(VPN.getExtraPackageData()));
    assertEquals(ServerService.class.getName(), start.getStringExtra(VPN.getExtraStub()));

    // A non-null prepare result means consent is missing; the stub still finishes, but starts no
    // service and logs under the BOOT RECEVIER tag.
    ShadowVpnService.setPrepareResult(new Intent());
    assertTrue(Robolectric.buildActivity(StubActivity.class, stub).setup().get().isFinishing());
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals("no authrozation", ShadowLog.getLogsForTag("BOOT RECEVIER").get(0).msg);
  }

  @Test
  public void hideFromRecentsSwitchIsWhatRunInBackgroundReads() {
    ActivityManager.AppTask task = ShadowAppTask.newInstance();
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
        .setAppTasks(Collections.singletonList(task));
    // Turning this switch on must be what the back dialog's No answer reads when it hides the
    // task.
    openSettings(R.id.hideApp).performClick();
    home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    idle();
    home.getSupportFragmentManager().getFragments().stream()
        .filter(fragment -> fragment instanceof DialogFragment).findFirst().get()
        .getView().findViewById(R.id.no).performClick();
    assertTrue(shadowOf(task).isExcludedFromRecents());
  }
}
