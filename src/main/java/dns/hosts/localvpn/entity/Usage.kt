package dns.hosts.localvpn.entity

/**
 * Traffic that native code reports.
 */
class Usage
