package dns.hosts.localvpn.entity

/**
 * A DNS answer that native code reports.
 */
class ResourceRecord
