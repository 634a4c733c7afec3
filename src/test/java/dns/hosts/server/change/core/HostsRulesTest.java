/*
 * Plain JUnit checks of the hosts rules. They cover parsing a single line into a Host and printing
 * it back, validating IPv4 and IPv6 text, and loading, filtering and saving through
 * HostsFileManager. Input files come from a TemporaryFolder, so each test writes its own.
 */
package dns.hosts.server.change.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import dns.hosts.server.change.core.prefs.IpAddressParser;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HostsRulesTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void hostLinesParseAndPrintBack() {
    Host host = Host.Companion.parse("  10.0.0.1\tads.test   # ad server ");
    // Parsing trims the line, collapses tabs and space runs into single spaces, and keeps the text
    // after # as the comment, which prints back as "#ad server".
    assertEquals("10.0.0.1 ads.test #ad server", host.toString());
    assertEquals("ad server", host.getComment());
    // A # directly before an address marks a disabled host, not a comment line, and the address is
    // still read.
    Host off = Host.Companion.parse("#::1 off.test");
    assertFalse(off.isEnabled());
    assertEquals("::1", off.getIp());
    for (Host each : new Host[] {host, off, Host.Companion.parse("10.0.0.2 plain.test")}) {
      // Printing and parsing again must give an equal Host for enabled, disabled and comment-free
      // lines alike.
      assertEquals(each, Host.Companion.parse(each.toString()));
    }
    // Blank lines, bare comments, an address with no name, an out-of-range octet and a name placed
    // before the address all yield null.
    for (String line : new String[] {"", "   ", "#", "# only a comment", "10.0.0.1", "300.1.1.1 bad.test",
        "ads.test 10.0.0.1"}) {
      assertNull(line, Host.Companion.parse(line));
    }
  }

  @Test
  public void ipAddressesOfBothFamilies() {
    for (String ip : new String[] {"0.0.0.0", "255.255.255.255", "::", "::1", "1::", "2001:db8::1",
        "1:2:3:4:5:6:7:8", "1:2:3:4:5:6:7::", "::ffff:1.2.3.4"}) {
      assertTrue(ip, IpAddressParser.INSTANCE.isValidIp(ip));
    }
    // Also rejected: leading zeros, a second ::, nine groups, a five-digit group, and an embedded
    // IPv4 part that is short or followed by more groups.
    for (String ip : new String[] {"", "abc", "256.1.1.1", "1.2.3", "1.2.3.4.5", "01.2.3.4", "1..2.3",
        "1:2:3:4:5:6:7:8:9", "1::2::3", ":1:2", "12345::", "1.2.3.4:5::", "::1.2.3", "g::1"}) {
      assertFalse(ip, IpAddressParser.INSTANCE.isValidIp(ip));
    }
  }

  private String file(String text) throws IOException {
    File file = folder.newFile();
    try (FileWriter writer = new FileWriter(file)) {
      writer.write(text);
    }
    return file.getPath();
  }

  @Test
  public void aHostsFileReplacesTheListOnlyWhenItHoldsAHost() throws Exception {
    HostsFileManager manager = new HostsFileManager();
    manager.loadHostsFromFile(file("10.0.0.1 ads.test\n#10.0.0.2 ads.off\n"), null);
    // First a file holding only a comment line, then a path that does not exist; each load must
    // throw.
    for (String broken : new String[] {file("# none\n"), folder.getRoot() + "/missing"}) {
      try {
        manager.loadHostsFromFile(broken, null);
        throw new AssertionError("no exception for " + broken);
      } catch (Exception expected) {
        // After each failed load, both hosts from the first file, one of them disabled, are still
        // listed.
        assertEquals(2, manager.loadHosts(false, null).size());
      }
    }
    // Of the two loaded hosts, only one is returned for "ads".
    assertEquals(1, manager.filterHosts("ads").size());
  }

  @Test
  public void searchingOrSavingBeforeAnyLoadKeepsTheSavedHosts() throws Exception {
    File dir = folder.newFolder();
    // A ContextWrapper around null that answers only getFilesDir, so the manager's reads and
    // writes land in the temporary folder.
    Context context = new ContextWrapper(null) {
      @Override
      public File getFilesDir() {
        return dir;
      }
    };
    File saved = new File(dir, HostsFileManager.Companion.getHostsFileName());
    Files.write(saved.toPath(), "10.0.0.1 ads.test\n".getBytes());
    // A new manager has loaded nothing, so a search finds no hosts even though the saved file
    // holds one.
    assertTrue(new HostsFileManager().filterHosts("ads").isEmpty());
    // Saving before any load still reports success and leaves the saved file unchanged byte for
    // byte.
    assertTrue(new HostsFileManager().saveToAppHostsFile(context, null));
    assertEquals("10.0.0.1 ads.test\n", new String(Files.readAllBytes(saved.toPath())));
  }
}
