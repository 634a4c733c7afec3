package dns.hosts.server.change;

/**
 * The build's settings. This is the free build.
 */
public final class BuildConfig {
  public static final boolean isVip = false;
}
