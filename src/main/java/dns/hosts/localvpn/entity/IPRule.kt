/*
 * Pairs a blocked flag with an expiry time in milliseconds, which counts as expired once the clock
 * passes it. updateExpires only moves the expiry later, and equality compares both fields.
 */
package dns.hosts.localvpn.entity

import kotlin.math.max

class IPRule(
    val isBlocked: Boolean,
    private var expires: Long
) {
    val isExpired: Boolean
        get() = System.currentTimeMillis() > expires

    fun updateExpires(time: Long) {
        expires = max(expires, time)
    }

    override fun equals(obj: Any?): Boolean {
        val that = obj as IPRule?
        return this.isBlocked == that!!.isBlocked && expires == that.expires
    }
}
