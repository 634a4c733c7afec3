/*
 * A companion object with one function that takes no arguments and does nothing.
 */
package dns.hosts.server.change.core.prefs

class EmptyHolder {

    companion object {
        fun doNothing() {

        }
    }
}
