/*
 * Checks the DNS picker screen and every reader of its choice. A choice is stored as a type plus a
 * custom server list. Type 0 is custom, and types 1 to 6 are the named providers in ARRAYS order.
 * The editor, the home screen's DNS line, HostsFileManager and the VPN start intent must all agree
 * on it. Each test starts with the VPN stopped, consent already given and the package service
 * installed, because starting the VPN goes through VpnService.Builder.
 */
package dns.hosts.server.change.ui;

import static dns.hosts.server.change.TestHost.idle;
import static dns.hosts.server.change.TestHost.packageService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import dns.hosts.localvpn.core.NewTrendVpnService;
import dns.hosts.server.change.R;
import dns.hosts.server.change.core.DnsConfig;
import dns.hosts.server.change.core.HostsFileManager;
import dns.hosts.server.change.core.prefs.AppSettings;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class DnsEditorTest {
  private static final AppSettings.Companion SETTINGS = AppSettings.Companion;
  private static final NewTrendVpnService.Companion VPN = NewTrendVpnService.Companion;
  /**
   * Resource arrays of the six named providers; index type - 1 gives the servers for a saved type,
   * so type 4 reads the fourth array.
   */
  private static final int[] ARRAYS = {R.array.google_dns, R.array.open_dns, R.array.quad9_dns,
      R.array.quad101_dns, R.array.cloudflare_dns, R.array.comodo_secure_dns};
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void stoppedWithConsent() {
    VPN.setState(VPN.getSTATE_STOPPED());
    // A null prepare result means the system asks for no consent, so a start request goes straight
    // to the service.
    ShadowVpnService.setPrepareResult(null);
    packageService();
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static EditDnsActivity openEditor(Intent intent) {
    return Robolectric.buildActivity(EditDnsActivity.class, intent).setup().get();
  }

  /**
   * Stores a choice the way the editor does: the type plus both custom fields.
   */
  private void saveDns(int type, String dns1, String dns2) {
    DnsConfig config = new DnsConfig();
    config.setType(type);
    config.setDns1(dns1);
    config.setDns2(dns2);
    SETTINGS.saveDns(app, config);
  }

  @Test
  public void editorOpensOnTheSavedProviderReadOnly() {
    HomeAcitity home = Robolectric.buildActivity(HomeAcitity.class).setup().get();
    home.findViewById(R.id.dns).performClick();
    EditDnsActivity editor = openEditor(shadowOf(home).getNextStartedActivity());
    // Spinner position equals the saved type, so the default type 1 selects position 1.
    assertEquals(1, ((Spinner) editor.findViewById(R.id.spinner)).getSelectedItemPosition());
    assertEquals("8.8.8.8", text(editor, R.id.dns1));
    assertEquals("8.8.4.4", text(editor, R.id.dns2));
    // A named provider shows its servers, but the fields stay disabled.
    assertFalse(editor.findViewById(R.id.dns1).isEnabled());
  }

  @Test
  public void pickingAProviderThenCustomAndSaving() {
    EditDnsActivity editor = openEditor(null);
    Spinner spinner = editor.findViewById(R.id.spinner);
    // Position 2 is type 2, the second array; its first server appears in dns1 once the selection
    // callback runs on the looper.
    spinner.setSelection(2);
    idle();
    assertEquals("208.67.222.222", text(editor, R.id.dns1));
    // Position 0 is custom and makes the fields editable.
    spinner.setSelection(0);
    idle();
    EditText dns1 = editor.findViewById(R.id.dns1);
    assertTrue(dns1.isEnabled());
    dns1.setText("9.9.9.10");
    ((EditText) editor.findViewById(R.id.dns2)).setText("149.112.112.10");
    editor.findViewById(R.id.addEditHostButton).performClick();
    // Saving finishes the editor with RESULT_OK and stores type 0 with both typed servers.
    assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    assertTrue(editor.isFinishing());
    assertEquals(0, (int) SETTINGS.getDns(app).getFirst());
    assertArrayEquals(new String[] {"9.9.9.10", "149.112.112.10"}, SETTINGS.getDns(app).getSecond());
  }

  @Test
  public void homeFollowsTheEditorAndRestartsTheVpnUnlessFailed() {
    HomeAcitity home = Robolectric.buildActivity(HomeAcitity.class).setup().get();
    home.findViewById(R.id.dns).performClick();
    Intent asked = shadowOf(home).getNextStartedActivity();
    EditDnsActivity editor = openEditor(asked);
    ((Spinner) editor.findViewById(R.id.spinner)).setSelection(5);
    idle();
    editor.findViewById(R.id.addEditHostButton).performClick();

    // In the failed state, the result only refreshes the DNS line, and no service start is sent.
    VPN.setState(VPN.getSTATE_FAILED());
    shadowOf(home).receiveResult(asked, Activity.RESULT_OK, null);
    assertEquals("DNS Server:  1.1.1.1,  1.0.0.1", text(home, R.id.primaryDns));
    assertNull(shadowOf(app).getNextStartedService());

    // Once the VPN is running, the same result restarts it with the new servers.
    VPN.setState(VPN.getSTATE_RUNNING());
    home.findViewById(R.id.dns).performClick();
    // Opening the editor again gives a fresh request intent to answer.
    shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, null);
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(Arrays.asList("1.1.1.1", "1.0.0.1"), start.getStringArrayListExtra(VPN.getExtraDns()));
  }

  @Test
  public void bootPathStartsTheVpnWithTheSavedProvider() {
    // Type 4 with empty custom fields; the boot path must still take the fourth array.
    saveDns(4, "", "");
    // Building StubActivity on its own is what sends the VPN start intent read next.
    Robolectric.buildActivity(StubActivity.class).setup();
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(Arrays.asList("101.101.101.101", "101.102.103.104"),
        start.getStringArrayListExtra(VPN.getExtraDns()));
  }

  @Test
  public void emptyCustomFieldsKeepTheSavedCustomPair() {
    saveDns(0, "9.9.9.10", "149.112.112.10");
    EditDnsActivity editor = openEditor(null);
    assertEquals("9.9.9.10", text(editor, R.id.dns1));
    ((EditText) editor.findViewById(R.id.dns1)).setText("");
    ((EditText) editor.findViewById(R.id.dns2)).setText("");
    // Both fields left empty: saving keeps the earlier custom pair rather than storing blanks.
    editor.findViewById(R.id.addEditHostButton).performClick();
    assertArrayEquals(new String[] {"9.9.9.10", "149.112.112.10"}, SETTINGS.getDns(app).getSecond());
  }

  @Test
  public void allThreeReadersMapTheEditorsIndexAlike() {
    // For every named type, the editor, a new home screen and updateDnsServers must read the same
    // array, so an index shifted by one in any of them fails here.
    for (int type = 1; type <= 6; type++) {
      saveDns(type, "", "");
      String[] expected = app.getResources().getStringArray(ARRAYS[type - 1]);
      EditDnsActivity editor = openEditor(null);
      assertEquals(expected[0], text(editor, R.id.dns1));
      HomeAcitity home = Robolectric.buildActivity(HomeAcitity.class).setup().get();
      assertEquals("DNS Server:  " + expected[0] + ",  " + expected[1], text(home, R.id.primaryDns));
      HostsFileManager manager = new HostsFileManager();
      manager.updateDnsServers(app);
      // The manager takes the whole array, not just its first two servers.
      assertEquals(Arrays.asList(expected), manager.getDnsServers());
    }
  }

  @Test
  public void savedDnsRoundTripsAndNamedTypesKeepTheCustomList() {
    // An empty field is dropped, so a single filled custom field gives a one-element list,
    // whichever field it is.
    saveDns(0, "9.9.9.10", "");
    assertArrayEquals(new String[] {"9.9.9.10"}, SETTINGS.getDns(app).getSecond());
    saveDns(0, "", "149.112.112.10");
    assertArrayEquals(new String[] {"149.112.112.10"}, SETTINGS.getDns(app).getSecond());
    // Saving a named type changes the stored type but leaves the custom list from the previous
    // save.
    saveDns(3, "1.1.1.1", "1.0.0.1");
    assertEquals(3, (int) SETTINGS.getDns(app).getFirst());
    assertArrayEquals(new String[] {"149.112.112.10"}, SETTINGS.getDns(app).getSecond());
  }
}
