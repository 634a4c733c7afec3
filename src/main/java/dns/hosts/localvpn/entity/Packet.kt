package dns.hosts.localvpn.entity

/**
 * A packet that native code asks about: the app's uid and where it goes.
 */
class Packet {
    var uid = 0
    var daddr: String? = null
    var dport = 0
}
