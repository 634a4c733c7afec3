package dns.hosts.server.change.core

import dns.hosts.server.change.core.prefs.IpAddressParser

/**
 * One line of a hosts file: "ip hostname # comment". A line commented out with "#" is a disabled
 * host.
 */
data class Host(val ip: String, val hostname: String, val comment: String?, val isEnabled: Boolean) {

    override fun toString(): String {
        val line = (if (isEnabled) "" else "#") + ip + " " + hostname
        return if (comment.isNullOrEmpty()) line else "$line #$comment"
    }

    companion object {
        /**
         * Null for a blank, comment-only or malformed line. Names after the first hostname are
         * left out.
         */
        fun parse(line: String): Host? {
            var text = line.trim()
            val enabled = !text.startsWith("#")
            if (!enabled) {
                text = text.substring(1)
            }
            val hash = text.indexOf('#')
            val comment = if (hash < 0) null else text.substring(hash + 1).trim()
            val fields = (if (hash < 0) text else text.substring(0, hash)).trim().split(Regex("\\s+"))
            if (fields.size < 2 || !IpAddressParser.isValidIp(fields[0])) {
                return null
            }
            return Host(fields[0], fields[1], if (comment.isNullOrEmpty()) null else comment, enabled)
        }
    }
}
