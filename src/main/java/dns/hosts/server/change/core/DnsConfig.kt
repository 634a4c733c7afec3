package dns.hosts.server.change.core

/**
 * The chosen DNS provider: type is the editor's index (0 custom, 1 Google, 2 OpenDNS, 3 Quad9,
 * 4 Quad101, 5 Cloudflare, else Comodo Secure) and dns1, dns2 its two servers.
 */
class DnsConfig {
    var type = 1
    var dns1 = ""
    var dns2 = ""
}
