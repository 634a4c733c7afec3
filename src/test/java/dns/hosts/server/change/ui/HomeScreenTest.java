/*
 * Exercises the home screen against the VPN service and the filter service. The go button builds a
 * start intent carrying the action, package list, allow flag, DNS servers and the filter service's
 * class name. One test creates both services from that intent, so the VPN binds ServerService and
 * asks it about domains. Other tests cover the two switches and their stored bits, the consent
 * round trip, the rating prompt, the hosts-file line and menu, and the back-key exit dialog. VPN
 * state is held on the service's companion, so each test first resets it to stopped.
 */
package dns.hosts.server.change.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static dns.hosts.server.change.TestHost.idle;
import static dns.hosts.server.change.TestHost.packageService;
import static dns.hosts.server.change.TestHost.writeHosts;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;
import dns.hosts.localvpn.DnsFilter;
import dns.hosts.localvpn.core.NewTrendVpnService;
import dns.hosts.server.change.R;
import dns.hosts.server.change.core.ServerService;
import dns.hosts.server.change.core.prefs.AppSettings;
import dns.hosts.server.change.events.HostsSyncEvent;
import dns.hosts.server.change.ui.about.AboutDialogFragment;
import dns.hosts.server.change.ui.frag.DialogFragment;
import dns.hosts.server.change.ui.list.ListHostsActivity;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
  private static final NewTrendVpnService.Companion VPN = NewTrendVpnService.Companion;
  private static final AppSettings.Companion SETTINGS = AppSettings.Companion;
  private final Application app = org.robolectric.RuntimeEnvironment.getApplication();

  @Before
  public void stoppedWithConsent() {
    VPN.setState(VPN.getSTATE_STOPPED());
    ShadowVpnService.setPrepareResult(null);
    packageService();
  }

  private HomeAcitity openHome() {
    return Robolectric.buildActivity(HomeAcitity.class).setup().get();
  }

  private String text(HomeAcitity home, int id) {
    return ((TextView) home.findViewById(id)).getText().toString();
  }

  private static boolean isGoChecked(HomeAcitity home) {
    return ((ToggleButton) home.findViewById(R.id.go)).isChecked();
  }

  @Test
  public void switchesAreKeptAndHostsNeedAHostsFile() {
    HomeAcitity home = openHome();
    Switch dns = home.findViewById(R.id.dnsSwitch);
    Switch hosts = home.findViewById(R.id.hostSwitch);
    // Defaults: DNS on, and hosts off because no hosts file exists yet.
    assertTrue(dns.isChecked());
    assertFalse(hosts.isChecked());

    dns.performClick();
    // Turning DNS off shows the allow hint and clears the bit of value 1 in the stored switch
    // value.
    assertEquals(app.getString(R.string.hint_allow), ShadowToast.getTextOfLatestToast());
    assertEquals(0, SETTINGS.getEnableDh(app) & 1);

    // With no hosts file, the hosts switch stays off, opens the hosts list screen and shows the
    // no-hosts hint.
    hosts.performClick();
    assertFalse(hosts.isChecked());
    assertEquals(ListHostsActivity.class.getName(),
        shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    assertEquals(app.getString(R.string.no_hosts_hint), ShadowToast.getTextOfLatestToast());

    // A new home screen reads the stored value, so DNS shows as off; switching it on restores 3.
    dns = openHome().findViewById(R.id.dnsSwitch);
    assertFalse(dns.isChecked());
    dns.performClick();
    assertEquals(3, SETTINGS.getEnableDh(app));
  }

  @Test
  public void goStartsTheVpnThroughTheFilterServiceAndStopsIt() throws Exception {
    // A one-line hosts file, so the bound filter has an answer to give.
    writeHosts("10.0.0.1 ads.test\n");
    HomeAcitity home = openHome();
    home.findViewById(R.id.go_filter).performClick();
    assertTrue(isGoChecked(home));

    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(VPN.getACTION_START(), start.getIntExtra(VPN.getExtraAction(), -1));
    // The start intent lists only the app's own package with allow set to false, carries the
    // default DNS pair and names ServerService as the stub.
    assertEquals(Collections.singletonList("dns.hosts.server.change"),
        start.getStringArrayListExtra(VPN.getExtraPackageData()));
    assertFalse(start.getBooleanExtra(VPN.getExtraAllowApp(), true));
    assertEquals(Arrays.asList("8.8.8.8", "8.8.4.4"), start.getStringArrayListExtra(VPN.getExtraDns()));
    assertEquals(ServerService.class.getName(), start.getStringExtra(VPN.getExtraStub()));

    // ServerService is created by hand and its binder is registered, so when the VPN binds that
    // intent it reaches this instance.
    ServiceController<ServerService> filter = Robolectric.buildService(ServerService.class).create();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(app, ServerService.class), new ComponentName(app, ServerService.class),
        filter.get().onBind(new Intent()));
    // Builds the VPN service from the very start intent; startCommand delivers it with start id 1.
    ServiceController<NewTrendVpnService> vpn =
        Robolectric.buildService(NewTrendVpnService.class, start).create().startCommand(0, 1);
    idle();
    // After the looper runs, the state is running, ServerService has been started and exactly one
    // binding is open.
    assertEquals(VPN.getSTATE_RUNNING(), VPN.getState());
    assertEquals(ServerService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    // Cleared so the next started services read below are the stop intents.
    shadowOf(app).clearStartedServices();
    // The bound filter answers what native code asks.
    Method blocked = NewTrendVpnService.class.getDeclaredMethod("isDomainBlocked", String.class, int.class);
    blocked.setAccessible(true);
    assertEquals("10.0.0.1", blocked.invoke(vpn.get(), "ads.test", 0));
    assertTrue(isGoChecked(home));

    // Pressing go again unchecks it and sends stop intents, the filter service's first and then
    // the VPN's; each is delivered as start id 2 and must make its service stop itself.
    home.findViewById(R.id.go_filter).performClick();
    assertFalse(isGoChecked(home));
    filter.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    assertTrue(shadowOf(filter.get()).isStoppedBySelf());
    vpn.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    assertTrue(shadowOf(vpn.get()).isStoppedBySelf());
    // The state returns to stopped once the VPN service is destroyed.
    vpn.destroy();
    assertEquals(VPN.getSTATE_STOPPED(), VPN.getState());
  }

  @Test
  public void withoutConsentOnlyAnApprovedConsentStartsTheVpn() {
    Intent consent = new Intent("consent");
    // A non-null prepare result means consent is needed, and go launches that intent as an
    // activity.
    ShadowVpnService.setPrepareResult(consent);
    HomeAcitity home = openHome();
    home.findViewById(R.id.go_filter).performClick();
    Intent asked = shadowOf(home).getNextStartedActivity();
    assertEquals("consent", asked.getAction());
    // A cancelled answer starts nothing and leaves the button unchecked.
    shadowOf(home).receiveResult(asked, android.app.Activity.RESULT_CANCELED, null);
    assertEquals(VPN.getSTATE_STOPPED(), VPN.getState());
    assertFalse(isGoChecked(home));

    home.findViewById(R.id.go_filter).performClick();
    asked = shadowOf(home).getNextStartedActivity();
    // Cleared before the approved answer, so the retry finds consent granted and sends the start.
    ShadowVpnService.setPrepareResult(null);
    shadowOf(home).receiveResult(asked, android.app.Activity.RESULT_OK, null);
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(VPN.getACTION_START(), start.getIntExtra(VPN.getExtraAction(), -1));
  }

  @Test
  public void stoppingAJustCreatedVpnAsksForARating() {
    // With a VPN service just created, pressing go shows a rating dialog.
    Robolectric.buildService(NewTrendVpnService.class).create();
    HomeAcitity home = openHome();
    home.findViewById(R.id.go_filter).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertFalse(SETTINGS.isRated(app));
    assertNull(shadowOf(home).getNextStartedActivity());

    home.findViewById(R.id.go_filter).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(SETTINGS.isRated(app));
    assertEquals("market://details?id=dns.hosts.server.change",
        shadowOf(home).getNextStartedActivity().getDataString());
  }

  @Test
  public void filterServiceAnswersEnabledHostsWhileTheHostsSwitchIsOn() throws IOException {
    writeHosts("10.0.0.1 ads.test\n#10.0.0.2 off.test\n");
    // Binds ServerService directly and wraps the binder with the stub's asInterface, the way a
    // client of the interface would.
    DnsFilter filter = DnsFilter.DnsFilterStub.Companion.asInterface(
        Robolectric.buildService(ServerService.class).create().get().onBind(new Intent()));
    // Only enabled hosts resolve; the disabled line and unknown names give null.
    assertEquals("10.0.0.1", filter.resolveDomain(0, "ads.test"));
    assertNull(filter.resolveDomain(0, "off.test"));
    assertNull(filter.resolveDomain(0, "other.test"));
    // resolveAddress hands the address back unchanged.
    assertEquals("1.2.3.4", filter.resolveAddress(0, "1.2.3.4", 80, null));
    // Stored value 1 keeps only the bit the DNS switch owns, so hosts answers stop.
    SETTINGS.setEnableDh(app, 1);
    assertNull(filter.resolveDomain(0, "ads.test"));
  }

  @Test
  public void lastModifiedFollowsHostsSyncEvent() throws IOException {
    HomeAcitity home = openHome();
    assertEquals(app.getString(R.string.no_hosts_hint), text(home, R.id.lastHosts));
    writeHosts("10.0.0.1 ads.test\n");
    // Posting HostsSyncEvent on the home screen's bus refreshes the line from the newly written
    // file.
    home.eventBus.post(new HostsSyncEvent());
    assertTrue(text(home, R.id.lastHosts).startsWith("Last modified:"));
  }

  @Test
  public void menuClearEmptiesTheHostsAndTheLineFollows() throws Exception {
    writeHosts("10.0.0.1 ads.test\n");
    HomeAcitity home = openHome();
    assertTrue(text(home, R.id.lastHosts).startsWith("Last modified:"));
    // Clearing completes off the main thread, so the loop sleeps and drains the looper up to 200
    // times, about two seconds, until the line changes.
    shadowOf(home).clickMenuItem(R.id.clear);
    for (int i = 0; i < 200 && text(home, R.id.lastHosts).startsWith("Last"); i++) {
      Thread.sleep(10);
      idle();
    }
    assertEquals(app.getString(R.string.no_hosts_hint), text(home, R.id.lastHosts));
    // The hosts file remains but is emptied to zero bytes.
    assertEquals(0, new File(app.getFilesDir(), "hosts").length());
  }

  @Test
  public void menuVipAboutAndLike() {
    HomeAcitity home = openHome();
    String vip = "market://details?id=dns.hosts.server.change.vip";
    // The vip menu item and the text inside its action view must both open the same store page.
    shadowOf(home).clickMenuItem(R.id.vip);
    assertEquals(vip, shadowOf(home).getNextStartedActivity().getDataString());
    shadowOf(home).getOptionsMenu().findItem(R.id.vip).getActionView()
        .findViewById(R.id.textView).performClick();
    assertEquals(vip, shadowOf(home).getNextStartedActivity().getDataString());

    shadowOf(home).clickMenuItem(R.id.about);
    idle();
    // About shows its dialog fragment under its TAG once the looper commits it.
    assertNotNull(home.getSupportFragmentManager().findFragmentByTag(AboutDialogFragment.TAG));

    shadowOf(home).clickMenuItem(R.id.like);
    assertEquals("market://details?id=dns.hosts.server.change",
        shadowOf(home).getNextStartedActivity().getDataString());
    // Like also logs a goRate event under the FirebaseAnalytics tag.
    assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
        .anyMatch(log -> log.msg.startsWith("event goRate")));
  }

  /**
   * Presses back, lets the fragment commit, and returns the first DialogFragment found; fails if
   * back shows none.
   */
  private DialogFragment pressBack(HomeAcitity home) {
    home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    idle();
    for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
      if (fragment instanceof DialogFragment) {
        return (DialogFragment) fragment;
      }
    }
    throw new AssertionError("no exit dialog");
  }

  @Test
  public void backExitStopsTheVpnAndFinishes() {
    HomeAcitity home = openHome();
    // Yes on the exit dialog sends a stop action to the VPN and finishes the home screen.
    pressBack(home).getView().findViewById(R.id.yes).performClick();
    Intent stop = shadowOf(app).getNextStartedService();
    assertEquals(VPN.getACTION_STOP(), stop.getIntExtra(VPN.getExtraAction(), -1));
    assertTrue(home.isFinishing());
  }

  @Test
  public void backRunInBackgroundHidesTheTaskOnlyWhenSet() {
    // A single fake app task, so that excluding it from recents can be observed.
    ActivityManager.AppTask task = ShadowAppTask.newInstance();
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
        .setAppTasks(Collections.singletonList(task));
    HomeAcitity home = openHome();
    SETTINGS.setFlag(app, SETTINGS.getKeyHideApp(), true);
    pressBack(home).getView().findViewById(R.id.no).performClick();
    // No on the exit dialog sends the user to the launcher and, with the hide flag set, excludes
    // the task from recents.
    assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    assertTrue(shadowOf(task).isExcludedFromRecents());

    SETTINGS.setFlag(app, SETTINGS.getKeyHideApp(), false);
    pressBack(home).getView().findViewById(R.id.no).performClick();
    // With the flag cleared, the same answer leaves the task no longer excluded.
    assertFalse(shadowOf(task).isExcludedFromRecents());
  }
}
