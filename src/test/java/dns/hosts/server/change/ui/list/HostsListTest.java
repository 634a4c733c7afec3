/*
 * Robolectric tests that drive ListHostsActivity, and HomeAcitity where it links in, through its
 * views, menu items and download fragment, then check the rendered rows, the latest toast and the
 * files written. The screen field is set by open() or directly by a test, and every view helper
 * reads it. Download tests serve hosts text from a MockWebServer on the loopback address and use
 * await to wait for background work to reach the main thread.
 */
package dns.hosts.server.change.ui.list;

import static dns.hosts.server.change.TestHost.idle;
import static dns.hosts.server.change.TestHost.writeHosts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import dns.hosts.server.change.R;
import dns.hosts.server.change.ui.HomeAcitity;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HostsListTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Must be assigned before any helper below is called, since each of them reads it.
   */
  private ListHostsActivity screen;

  private void open() {
    screen = Robolectric.buildActivity(ListHostsActivity.class).setup().get();
  }

  private ListView list() {
    return screen.findViewById(R.id.hostsList);
  }

  /**
   * Renders the row through the adapter's getView with no recycled view and returns its text, so
   * asserts compare the displayed form; for example an input comment "# ad server" shows as "#ad
   * server".
   */
  private String line(int position) {
    return ((TextView) list().getAdapter().getView(position, null, list())).getText().toString();
  }

  private void type(int id, String text) {
    ((EditText) screen.findViewById(id)).setText(text);
  }

  /**
   * Calls idle after the click so that work the click posts has run before the test asserts.
   */
  private void menu(int id) {
    shadowOf(screen).clickMenuItem(id);
    idle();
  }

  /**
   * Polls up to 500 times with 10 ms sleeps, about five seconds, calling idle each round so
   * results posted from the download thread get delivered; on timeout it returns quietly and the
   * following assert is what fails.
   */
  private static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
  }

  /**
   * The fragment is found by its class-name tag and is null once dismissed, which the download
   * tests take as the sign that the request has finished.
   */
  private Fragment download() {
    return screen.getSupportFragmentManager().findFragmentByTag(DownloadFragment.class.getName());
  }

  /**
   * Needs the download fragment open, that is after menu(R.id.download), or download() is null.
   */
  private EditText urlBox() {
    return download().getView().findViewById(R.id.urlBox);
  }

  private void press(int id) {
    download().getView().findViewById(id).performClick();
  }

  @Test
  public void homeHostsButtonOpensTheList() throws Exception {
    // One enabled entry with a comment and one disabled entry whose line starts with '#'.
    writeHosts("10.0.0.1 ads.test # ad server\n#10.0.0.2 off.test\n");
    HomeAcitity home = Robolectric.buildActivity(HomeAcitity.class).setup().get();
    home.findViewById(R.id.hosts).performClick();
    // The list activity is built from the intent that the home button started, so this checks what
    // that button launches.
    screen = Robolectric.buildActivity(ListHostsActivity.class,
        shadowOf(home).getNextStartedActivity()).setup().get();
    assertEquals("10.0.0.1 ads.test #ad server", line(0));
    assertEquals("#10.0.0.2 off.test", line(1));
    // With the hosts file in the files directory deleted, a fresh screen shows no rows.
    new File(app.getFilesDir(), "hosts").delete();
    open();
    assertEquals(0, list().getCount());
  }

  @Test
  public void addRefusesBadInputThenEditChangesTheHost() {
    open();
    menu(R.id.add);
    // Both are refused: the first has an octet over 255 and the second has only three parts.
    for (String ip : new String[] {"300.1.1.1", "1.2.3"}) {
      type(R.id.ip, ip);
      type(R.id.hostname, "new.test");
      screen.findViewById(R.id.saveHost).performClick();
      assertEquals(app.getString(R.string.invalid_ip), ShadowToast.getTextOfLatestToast());
    }
    type(R.id.ip, "10.0.0.9");
    type(R.id.hostname, "");
    screen.findViewById(R.id.saveHost).performClick();
    assertEquals(app.getString(R.string.empty_hostname), ShadowToast.getTextOfLatestToast());
    type(R.id.hostname, "new.test");
    type(R.id.comment, "mine");
    screen.findViewById(R.id.saveHost).performClick();
    idle();
    assertEquals("10.0.0.9 new.test #mine", line(0));

    // Clicking row 0 loads that host into the form; saving then replaces it instead of adding, so
    // the count stays 1.
    list().performItemClick(null, 0, 0);
    idle();
    assertEquals("new.test", ((EditText) screen.findViewById(R.id.hostname)).getText().toString());
    type(R.id.hostname, "changed.test");
    screen.findViewById(R.id.saveHost).performClick();
    idle();
    assertEquals(1, list().getCount());
    assertEquals("10.0.0.9 changed.test #mine", line(0));
  }

  @Test
  public void searchShowsEnabledMatchesUntilCleared() throws Exception {
    writeHosts("10.0.0.1 ads.test\n10.0.0.2 tracker.test # ads\n#10.0.0.3 ads.off\n10.0.0.4 ok.test\n");
    open();
    type(R.id.search, "ads");
    assertEquals(2, list().getCount());
    assertEquals("10.0.0.1 ads.test", line(0));
    assertEquals("10.0.0.2 tracker.test #ads", line(1));
    type(R.id.search, "");
    assertEquals(4, list().getCount());
  }

  @Test
  public void downloadSavesAndUpdateAlsoOpens() throws Exception {
    MockWebServer server = new MockWebServer();
    // Port 0 takes any free port. Two responses are queued because the Download press and the
    // Update press each fetch once.
    server.start(InetAddress.getByName("127.0.0.1"), 0);
    server.enqueue(new MockResponse().setBody("10.0.0.7 dl.test\n"));
    server.enqueue(new MockResponse().setBody("10.0.0.7 dl.test\n"));
    String url = server.url("/hosts").toString();
    open();
    menu(R.id.download);
    assertEquals(app.getString(R.string.default_host_cfg),
        urlBox().getText().toString());
    urlBox().setText(url);
    press(R.id.download);
    await(() -> download() == null);
    File[] saved = app.getExternalFilesDir("Download").listFiles();
    assertEquals(1, saved.length);
    assertTrue(saved[0].getName().startsWith("hosts"));
    // Download only stores the file in the external Download directory; the list stays empty until
    // Update.
    assertEquals(0, list().getCount());

    menu(R.id.download);
    // The box keeps the last URL used instead of the default.
    assertEquals(url, urlBox().getText().toString());
    press(R.id.update);
    await(() -> download() == null);
    assertEquals("10.0.0.7 dl.test", line(0));
    server.shutdown();
  }

  @Test
  public void malformedUrlErrorStatusAndFailingServerSaySoAndKeepTheList() throws Exception {
    writeHosts("10.0.0.1 ads.test\n");
    MockWebServer server = new MockWebServer();
    server.enqueue(new MockResponse().setResponseCode(404));
    server.start(InetAddress.getByName("127.0.0.1"), 0);
    String url = server.url("/hosts").toString();
    open();
    menu(R.id.download);
    urlBox().setText("not a url");
    press(R.id.download);
    // A malformed URL is rejected before any request is sent.
    assertEquals(app.getString(R.string.invalid_access), ShadowToast.getTextOfLatestToast());
    urlBox().setText(url);
    press(R.id.update);
    await(() -> app.getString(R.string.download_fail).equals(ShadowToast.getTextOfLatestToast()));
    // After the 404 the progress area is hidden again.
    assertEquals(View.GONE, download().getView().findViewById(R.id.progressContainer).getVisibility());
    server.shutdown();
    // The toast is reset so that await waits for a new failure toast, now from the refused
    // connection, rather than matching the earlier one.
    ShadowToast.reset();
    press(R.id.update);
    await(() -> app.getString(R.string.download_fail).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(app.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
    assertEquals("10.0.0.1 ads.test", line(0));
  }

  @Test
  public void openingABrokenFileSaysSoAndKeepsTheList() throws Exception {
    writeHosts("10.0.0.1 ads.test\n");
    // A file holding only a comment line is treated as broken.
    File broken = new File(app.getCacheDir(), "broken");
    try (FileWriter writer = new FileWriter(broken)) {
      writer.write("# nothing here\n");
    }
    open();
    screen.openHostsFile(broken.getPath());
    assertEquals("Broken hosts file, choose other hosts file instead", ShadowToast.getTextOfLatestToast());
    assertEquals("10.0.0.1 ads.test", line(0));
  }

  @Test
  public void exportWritesTheListAndSaysWhere() throws Exception {
    writeHosts("10.0.0.1 ads.test\n");
    open();
    menu(R.id.export);
    File dir = app.getExternalFilesDir("Download");
    assertEquals(app.getString(R.string.exported_to, dir.getPath()), ShadowToast.getTextOfLatestToast());
    File[] files = dir.listFiles();
    // The exported name is "hosts", then digits, then ".txt".
    assertTrue(files[0].getName().matches("hosts\\d+\\.txt"));
    assertEquals("10.0.0.1 ads.test", new String(java.nio.file.Files.readAllBytes(files[0].toPath())).trim());
  }

  @Test
  public void saveWritesTheAppCopyAndHomeFollows() {
    // Home is created before the save so the test can check that its last-modified text and switch
    // update afterwards.
    HomeAcitity home = Robolectric.buildActivity(HomeAcitity.class).setup().get();
    open();
    menu(R.id.add);
    type(R.id.ip, "10.0.0.9");
    type(R.id.hostname, "new.test");
    screen.findViewById(R.id.saveHost).performClick();
    idle();
    menu(R.id.save);
    assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
    assertTrue(new File(app.getFilesDir(), "hosts").length() > 0);
    assertTrue(((TextView) home.findViewById(R.id.lastHosts)).getText().toString().startsWith("Last modified:"));
    assertTrue(((Switch) home.findViewById(R.id.hostSwitch)).isChecked());
  }
}
