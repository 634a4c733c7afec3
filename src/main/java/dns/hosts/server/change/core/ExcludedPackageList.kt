/*
 * A string list whose only initial entry is the app's own package name.
 */
package dns.hosts.server.change.core

class ExcludedPackageList: java.util.ArrayList<String>() {
    init {
        add("dns.hosts.server.change")
    }
}
