package dns.hosts.server.change.core

/**
 * The app's own package is always in the list at start, so it stays excluded unless removed.
 */
class ExcludedPackageList: java.util.ArrayList<String>() {
    init {
        add("dns.hosts.server.change")
    }

    override val size: Int
        get() {
            return super.size
        }

    override fun contains(element: String): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: String): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: String): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: String): Boolean {
        return super.remove(element)
    }

}
