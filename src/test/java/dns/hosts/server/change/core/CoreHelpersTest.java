/*
 * Checks small shared helpers one at a time: stored settings and their defaults, the log tree's
 * level cutoff, dp-to-pixel conversion and the reusable yes/no dialog. Robolectric gives each test
 * a new application with empty preferences, so every test starts from the defaults.
 */
package dns.hosts.server.change.core;

import static dns.hosts.server.change.TestHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;
import dns.hosts.server.change.DialogHelper;
import dns.hosts.server.change.R;
import dns.hosts.server.change.core.logging.LogTree;
import dns.hosts.server.change.core.prefs.AppSettings;
import dns.hosts.server.change.core.prefs.DisplayUtils;
import dns.hosts.server.change.ui.HomeAcitity;
import dns.hosts.server.change.ui.frag.DialogFragment;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CoreHelpersTest {
  /**
   * Kotlin companion object of AppSettings, reached from Java through its generated getters.
   */
  private static final AppSettings.Companion SETTINGS = AppSettings.Companion;
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void settingsKeepTheirValuesAndDefaults() {
    // Default switch value 3 has both low bits set, which the home screen tests read as DNS on
    // plus hosts allowed.
    assertEquals(3, SETTINGS.getEnableDh(app));
    assertEquals("", SETTINGS.getPattern(app));
    assertEquals("", SETTINGS.getHostsUrl(app));
    assertEquals(1, (int) SETTINGS.getDns(app).getFirst());
    // The default DNS choice is type 1, the first named provider, with a custom list holding a
    // single empty string.
    assertArrayEquals(new String[] {""}, SETTINGS.getDns(app).getSecond());
    assertFalse(SETTINGS.isRated(app));
    assertFalse(SETTINGS.getFlag(app, SETTINGS.getKeyOffProtect()));

    SETTINGS.setEnableDh(app, 2);
    SETTINGS.saveHostsUrl(app, "http://127.0.0.1/hosts");
    // Saving an empty URL after a real one leaves the real one stored, as the assertion below
    // shows.
    SETTINGS.saveHostsUrl(app, "");
    SETTINGS.markRated(app);
    SETTINGS.setOffProtect(app, true);
    assertEquals(2, SETTINGS.getEnableDh(app));
    assertEquals("http://127.0.0.1/hosts", SETTINGS.getHostsUrl(app));
    assertTrue(SETTINGS.isRated(app));
    assertTrue(SETTINGS.getFlag(app, SETTINGS.getKeyOffProtect()));
  }

  @Test
  public void logTreePassesOnlyAboveWarn() {
    LogTree tree = new LogTree();
    tree.w("quiet %d", 1);
    tree.e("loud %d", 2);
    List<String> logged = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      // Each entry becomes its priority number and message, so Log.ERROR (6) gives "6 loud 2".
      logged.add(item.type + " " + item.msg);
    }
    // Only the error reaches the log; the warning is dropped, so the tree's cutoff sits above
    // WARN.
    assertTrue(logged.contains(Log.ERROR + " loud 2"));
    assertFalse(logged.contains(Log.WARN + " quiet 1"));
  }

  @Test
  @Config(qualifiers = "xxhdpi")
  public void dpBecomePixelsByDensity() {
    // The xxhdpi qualifier means density 3, so 10 dp becomes exactly 30 px.
    assertEquals(30f, DisplayUtils.Companion.dpToPixels(10f, app), 0f);
    // 0.5 dp is 1.5 px, which the rounded variant turns into 2.
    assertEquals(2, DisplayUtils.Companion.dpToPixelsRounded(0.5f, app));
  }

  @Test
  public void dialogButtonsReachTheCallback() {
    HomeAcitity home = Robolectric.buildActivity(HomeAcitity.class).setup().get();
    List<String> heard = new ArrayList<>();
    DialogHelper.DialogCallback callback = new DialogHelper.DialogCallback() {
      @Override public void onYes(DialogFragment dialog) { heard.add("yes"); }
      @Override public void onNo(DialogFragment dialog) { heard.add("no"); }
      @Override public void onDismiss(DialogFragment dialog) { heard.add("close"); }
    };
    DialogHelper.INSTANCE.show(home.getSupportFragmentManager(), callback, "title", "Y", "N", "", false);
    // Fragment transactions commit on the main looper, so it is drained before the dialog is
    // looked up.
    idle();
    DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("");
    // All three buttons are clicked on the same dialog instance, and each must reach its own
    // callback method, in click order.
    dialog.getView().findViewById(R.id.yes).performClick();
    dialog.getView().findViewById(R.id.no).performClick();
    dialog.getView().findViewById(R.id.close).performClick();
    idle();
    assertEquals("[yes, no, close]", heard.toString());
    // After the close click and a looper pass, no DialogFragment may remain attached to the
    // activity.
    assertTrue(home.getSupportFragmentManager().getFragments().stream()
        .noneMatch(fragment -> fragment instanceof DialogFragment));
  }
}
