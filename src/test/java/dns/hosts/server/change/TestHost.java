package dns.hosts.server.change;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.pm.IPackageManager;
import android.os.Looper;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/** What the tests share: the main looper, the app's hosts file and the system's package service. */
public final class TestHost {
  private TestHost() {}

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static File writeHosts(String text) throws IOException {
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "hosts");
    try (FileWriter writer = new FileWriter(file)) {
      writer.write(text);
    }
    return file;
  }

  /** VpnService.Builder checks each app with the system's package service: Robolectric's own. */
  public static void packageService() {
    ShadowServiceManager.addBinderService(
        "package", IPackageManager.class, ActivityThread.getPackageManager());
  }
}
