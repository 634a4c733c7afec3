/*
 * Holds a remote address and port, which are null and zero by default.
 */
package dns.hosts.localvpn.entity

class Allowed {
    var raddr: String? = null
    var rport = 0

    constructor()

    constructor(raddr: String, rport: Int) {
        this.raddr = raddr; this.rport = rport
    }
}
