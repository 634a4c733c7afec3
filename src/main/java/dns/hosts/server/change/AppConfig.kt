package dns.hosts.server.change

/**
 * What this build unlocks. The free build unlocks nothing: ads show and the VIP entry stays.
 */
object AppConfig {
    val isVip = false
    val isPremium = false
}
