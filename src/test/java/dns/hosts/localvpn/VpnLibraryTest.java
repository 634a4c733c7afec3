/*
 * Robolectric tests for the local VPN library: CheckService as a filter built from white and black
 * lists, NewTrendVpnService's tunnel set-up, filter binding, restart, failure and stop, DNS server
 * choice from preferences, Util's package queries, and VpnManager's domain, address and hosts-file
 * helpers with IPRule expiry. Private members are reached by reflection through field and
 * getDeclaredMethod, so renaming them breaks these tests. The VPN's state is read through the
 * service's companion object, which holds it across services.
 */
package dns.hosts.localvpn;

import static dns.hosts.server.change.TestHost.idle;
import static dns.hosts.server.change.TestHost.packageService;
import static dns.hosts.server.change.TestHost.writeHosts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import com.android.internal.net.VpnConfig;
import dns.hosts.localvpn.core.CheckService;
import dns.hosts.localvpn.core.NewTrendVpnService;
import dns.hosts.localvpn.core.VpnManager;
import dns.hosts.localvpn.entity.Allowed;
import dns.hosts.localvpn.entity.IPRule;
import dns.hosts.localvpn.entity.Packet;
import dns.hosts.localvpn.util.DnsServerResolver;
import dns.hosts.localvpn.util.Util;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnLibraryTest {
  private static final NewTrendVpnService.Companion VPN = NewTrendVpnService.Companion;
  private static final String OWN = "dns.hosts.server.change";
  private final Application app = RuntimeEnvironment.getApplication();

  private static ArrayList<String> list(String... items) {
    return new ArrayList<>(Arrays.asList(items));
  }

  private Intent rules(String whiteIp, String blackIp, String white, String black) {
    return new Intent(app, CheckService.class)
        .putStringArrayListExtra("EXTRA_WHITEIP", whiteIp == null ? null : list(whiteIp))
        .putStringArrayListExtra("EXTRA_BLACKLIP", blackIp == null ? null : list(blackIp.split(",")))
        .putStringArrayListExtra("EXTRA_WHITEDOMAIN", white == null ? null : list(white))
        .putStringArrayListExtra("EXTRA_BLACKDOMAIN", black == null ? null : list(black));
  }

  private ServiceController<CheckService> checkService(String whiteIp, String blackIp, String white, String black) {
    // Creates the service and delivers the rules intent with flags 0 and start id 1.
    return Robolectric.buildService(CheckService.class, rules(whiteIp, blackIp, white, black)).create().startCommand(0, 1);
  }

  /**
   * getDeclaredField searches only the object's own class, not its superclasses.
   */
  private static Object field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  @Test
  public void checkServiceBlocksByListsAndStops() {
    ServiceController<CheckService> black = checkService(null, "1.2.3.4,10.0.0.0/10.0.0.255", null, "ads.black.test");
    // asInterface works because the binder from onBind is the filter object itself.
    DnsFilter filter = DnsFilter.DnsFilterStub.Companion.asInterface(black.get().onBind(new Intent()));
    assertEquals("127.0.0.1", filter.resolveDomain(0, "ads.black.test"));
    assertNull(filter.resolveDomain(0, "news.black.test"));
    assertEquals("BLOCK", filter.resolveAddress(0, "1.2.3.4", 80, null));
    assertEquals("BLOCK", filter.resolveAddress(0, "10.0.0.5", 80, null));
    assertEquals("10.0.1.5", filter.resolveAddress(0, "10.0.1.5", 80, null));

    DnsFilter white = DnsFilter.DnsFilterStub.Companion.asInterface(
        checkService("5.6.7.8", null, "good.white.test", null).get().onBind(new Intent()));
    assertNull(white.resolveDomain(0, "good.white.test"));
    assertEquals("127.0.0.1", white.resolveDomain(0, "other.white.test"));
    assertEquals("5.6.7.8", white.resolveAddress(0, "5.6.7.8", 80, null));
    assertEquals("BLOCK", white.resolveAddress(0, "9.9.9.8", 80, null));

    // A second start replaces the lists instead of adding to them: the same filter no longer
    // blocks ads.black.test or 1.2.3.4.
    black.withIntent(rules(null, "5.5.5.5", null, "other.black.test")).startCommand(0, 2);
    assertNull(filter.resolveDomain(0, "ads.black.test"));
    assertEquals("1.2.3.4", filter.resolveAddress(0, "1.2.3.4", 80, null));

    // A true stop extra makes the service stop itself.
    black.withIntent(new Intent().putExtra("EXTRA_STOP", true)).startCommand(0, 2);
    assertTrue(shadowOf(black.get()).isStoppedBySelf());
  }

  @Test
  public void vpnServiceBuildsTheTunnelBindsItsFilterAndStops() throws Exception {
    // A null prepare result means no VPN consent dialog is needed.
    ShadowVpnService.setPrepareResult(null);
    packageService();
    // The boolean chooses how the app list is used: true gives allowedApplications here, and false
    // gives disallowedApplications further down.
    VpnManager.start(app, list(OWN), list("9.9.9.9", "149.112.112.112"), true, CheckService.class.getName(), "");
    ServiceController<CheckService> filter = checkService(null, "1.2.3.4", null, null);
    // Makes binding CheckService return the filter's binder, so the VPN's bindService connects to
    // it.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, CheckService.class),
        new ComponentName(app, CheckService.class), filter.get().onBind(new Intent()));
    // The next started service is the intent that VpnManager.start sent.
    ServiceController<NewTrendVpnService> vpn = Robolectric.buildService(NewTrendVpnService.class,
        shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    idle();
    assertEquals(VPN.getSTATE_RUNNING(), VPN.getState());
    // The VPN starts the filter service by the class name it was given and holds one binding to
    // it.
    assertEquals(CheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

    // buildVpnBuilder is private, so it is called by reflection; mConfig, mAddresses and mRoutes
    // are private fields of the platform's VpnService.Builder.
    Method build = NewTrendVpnService.class.getDeclaredMethod("buildVpnBuilder");
    build.setAccessible(true);
    Object builder = build.invoke(vpn.get());
    VpnConfig config = (VpnConfig) field(builder, "mConfig");
    assertEquals("DNS Hosts Changer", config.session);
    assertEquals("[10.1.10.1/32]", field(builder, "mAddresses").toString());
    assertTrue(field(builder, "mRoutes").toString().contains("0.0.0.0/0"));
    assertEquals(Arrays.asList("9.9.9.9", "149.112.112.112"), config.dnsServers);
    assertEquals(10000, config.mtu);
    assertEquals(Collections.singletonList(OWN), config.allowedApplications);

    // Cleared so the next started service is the restart intent.
    shadowOf(app).clearStartedServices();
    VpnManager.start(app, list(OWN), null, false, CheckService.class.getName(), "");
    vpn.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    config = (VpnConfig) field(build.invoke(vpn.get()), "mConfig");
    assertEquals(Arrays.asList("8.8.8.8", "8.8.4.4"), config.dnsServers);
    assertEquals(Collections.singletonList(OWN), config.disallowedApplications);
    idle();

    Method check = NewTrendVpnService.class.getDeclaredMethod("isAddressAllowed", Packet.class);
    check.setAccessible(true);
    Packet packet = new Packet();
    packet.setDaddr("1.2.3.4");
    packet.setDport(443);
    Allowed redirected = (Allowed) check.invoke(vpn.get(), packet);
    assertEquals("127.0.0.1", redirected.getRaddr());
    assertEquals(443, redirected.getRport());
    packet.setDaddr("5.6.7.9");
    assertNull(((Allowed) check.invoke(vpn.get(), packet)).getRaddr());

    shadowOf(app).clearStartedServices();
    // The action intent makes the VPN stop itself and unbind its filter; destroy then sets the
    // state to stopped.
    VpnManager.sendAction(app);
    vpn.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
    assertTrue(shadowOf(vpn.get()).isStoppedBySelf());
    assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
    vpn.destroy();
    assertEquals(VPN.getSTATE_STOPPED(), VPN.getState());
  }

  @Test
  public void vpnServiceRestartsWithNoAppsOrStubAndFreesItsLockWhenTheBuilderFails() throws Exception {
    ShadowVpnService.setPrepareResult(null);
    packageService();
    // Every unbind now throws IllegalArgumentException, and the restart below must still succeed.
    shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
    // An empty app list and an empty filter class name still bring the VPN up, and a second start
    // keeps it running.
    VpnManager.start(app, list(), null, true, "", "");
    ServiceController<NewTrendVpnService> vpn = Robolectric.buildService(NewTrendVpnService.class,
        shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    idle();
    assertEquals(VPN.getSTATE_RUNNING(), VPN.getState());
    vpn.startCommand(0, 2);
    idle();
    assertEquals(VPN.getSTATE_RUNNING(), VPN.getState());

    // With the package service gone, building fails: the state becomes failed and routeLock's
    // write lock must be released.
    ShadowServiceManager.setServiceAvailability("package", false);
    vpn.startCommand(0, 3);
    idle();
    assertEquals(VPN.getSTATE_FAILED(), VPN.getState());
    assertFalse(((ReentrantReadWriteLock) field(vpn.get(), "routeLock")).isWriteLocked());
  }

  private List<InetAddress> resolve(String dns, String dns2, boolean ip6) {
    // commit writes synchronously, so the resolver reads the new values.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("dns", dns).putString("dns2", dns2).putBoolean("ip6", ip6).commit();
    return DnsServerResolver.INSTANCE.resolveDnsServers(app);
  }

  @Test
  public void dnsServersComeFromPreferencesThenTheSystem() {
    // Two valid servers are kept in order.
    assertEquals("[/1.1.1.1, /1.0.0.1]", resolve("1.1.1.1", "1.0.0.1", true).toString());
    assertEquals("[/8.8.8.8, /8.8.4.4]", resolve("127.0.0.1", "0.0.0.0", true).toString());
    // With ip6 off the IPv6 server is dropped, and the one left is followed by both system
    // servers, giving three.
    assertEquals("[/1.1.1.1, /8.8.8.8, /8.8.4.4]", resolve("2606:4700::1111", "1.1.1.1", false).toString());
    // With ip6 on both configured servers are kept and nothing is added.
    assertEquals(2, resolve("2606:4700::1111", "1.1.1.1", true).size());
  }

  @Test
  public void utilAnswersForSystemDnsAndPackages() throws Exception {
    assertEquals(Arrays.asList("8.8.8.8", "8.8.4.4"), Util.INSTANCE.getSystemDnsServers(app));
    PackageInfo system = new PackageInfo();
    system.packageName = "system.app";
    system.applicationInfo = new ApplicationInfo();
    // FLAG_SYSTEM marks the package as a system app; this app is not one, and an unknown package
    // gives false without throwing.
    system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    shadowOf(app.getPackageManager()).installPackage(system);
    assertTrue(Util.INSTANCE.isSystemApp("system.app", app));
    assertFalse(Util.INSTANCE.isSystemApp(OWN, app));
    assertFalse(Util.INSTANCE.isSystemApp("unknown.app", app));
    assertTrue(Util.INSTANCE.hasInternetPermission(OWN, app));
    assertFalse(Util.INSTANCE.hasInternetPermission("unknown.app", app));

    PackageInfo own = app.getPackageManager().getPackageInfo(OWN, 0);
    assertTrue(Util.INSTANCE.isPackageEnabled(own, app));
    // An explicit disabled setting makes the package count as disabled; an unknown package with no
    // setting counts as enabled.
    app.getPackageManager().setApplicationEnabledSetting(OWN, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    assertFalse(Util.INSTANCE.isPackageEnabled(own, app));
    PackageInfo unknown = new PackageInfo();
    unknown.packageName = "unknown.app";
    unknown.applicationInfo = new ApplicationInfo();
    assertTrue(Util.INSTANCE.isPackageEnabled(unknown, app));
  }

  @Test
  public void domainsAddressesHostsFileAndRuleExpiry() throws Exception {
    assertEquals("example.com", VpnManager.getBaseDomain("www.example.com"));
    assertEquals("example.com", VpnManager.getBaseDomain("example.com"));
    assertEquals("example.com.cn", VpnManager.getBaseDomain("example.com.cn"));
    assertEquals("example.com.cn", VpnManager.getBaseDomain("a.b.example.com.cn"));

    assertEquals(BigInteger.valueOf(4294967295L), VpnManager.INSTANCE.ipToBigInteger("255.255.255.255"));
    assertEquals(BigInteger.ZERO, VpnManager.INSTANCE.ipToBigInteger("::"));
    assertEquals(new BigInteger("20010db8000000000000000000000001", 16), VpnManager.INSTANCE.ipToBigInteger("2001:db8::1"));
    assertEquals(new BigInteger("ffff01020304", 16), VpnManager.INSTANCE.ipToBigInteger("::ffff:1.2.3.4"));
    assertEquals(new BigInteger("fe80" + "0000".repeat(7), 16), VpnManager.INSTANCE.ipToBigInteger("fe80::"));

    // An empty hosts file counts as having none; one host line is enough to count.
    writeHosts("");
    assertFalse(VpnManager.INSTANCE.hasHostsFile(app));
    writeHosts("10.0.0.1 ads.test\n");
    assertTrue(VpnManager.INSTANCE.hasHostsFile(app));

    long now = System.currentTimeMillis();
    // Setting an earlier expiry does not shorten a rule, while a later one brings an expired rule
    // back.
    IPRule rule = new IPRule(true, now + 60000);
    rule.updateExpires(now - 60000);
    assertFalse(rule.isExpired());
    IPRule old = new IPRule(true, now - 60000);
    assertTrue(old.isExpired());
    old.updateExpires(now + 60000);
    assertFalse(old.isExpired());
  }
}
