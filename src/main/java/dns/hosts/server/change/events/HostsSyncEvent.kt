package dns.hosts.server.change.events

/**
 * Posted on the bus after the app's hosts file has changed.
 */
class HostsSyncEvent
