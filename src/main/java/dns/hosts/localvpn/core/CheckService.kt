/*
 * Bound service that checks domains and IPv4 address strings against whitelist and blacklist rules
 * and answers DNS-filter binder calls with the result. onStartCommand loads the rules from intent
 * extras while holding lock. The binder methods reach checkDomain and isAddressAllowed through
 * companion helpers that hold the same lock, so a lookup never sees a half-rebuilt rule set. Any
 * whitelist entry switches to allow-only mode; otherwise blacklist entries are blocked and
 * everything else passes. Verdicts are kept in one LRU cache, which every reload empties.
 */
package dns.hosts.localvpn.core

import android.app.Service
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import android.util.LruCache
import dns.hosts.localvpn.DnsFilter
import java.math.BigInteger

class CheckService : Service() {
    /**
     * Entries are grouped under the key VpnManager.getBaseDomain returns for them, and a domain
     * matches only when its full string is in the list under its own key.
     */
    private val blackDomainMap = HashMap<String, ArrayList<String>>()
    private val whiteDomainMap= HashMap<String, ArrayList<String>>()
    private val blackIpList = ArrayList<String>()
    private val whiteIpList = ArrayList<String>()
    /**
     * Inclusive lower and upper bounds taken from rule strings with exactly one slash.
     */
    private val blackIpRanges = ArrayList<Pair<BigInteger, BigInteger>>()
    private val whiteIpRanges = ArrayList<Pair<BigInteger, BigInteger>>()
    private val lock = Object()

    companion object {
        private const val extraStop = "EXTRA_STOP"
        private const val extraWhiteIp = "EXTRA_WHITEIP"
        private const val extraBlackIp = "EXTRA_BLACKLIP"
        private const val extraBlackDomain = "EXTRA_BLACKDOMAIN"
        private const val extraWhiteDomain = "EXTRA_WHITEDOMAIN"
        private const val extraConfigFile = "EXTRA_CONFIG_FILE"
        private const val blockedPage = "<html><body> <b>Your accessing page is blocked !</b></body></html>"

        // Lives in the companion, so every instance shares it; domain names and address strings
        // are both keys, up to 1000 entries.
        private val domainCache = LruCache<String, Boolean>(1000)

        private fun isDomainAllowed(service: CheckService, domain:String?):Boolean{
            return synchronized(service.lock) { service.checkDomain(domain) }
        }
        private fun isIpAllowed(service: CheckService, address:String):Boolean{
            return synchronized(service.lock) { service.isAddressAllowed(address) }
        }
    }


    /**
     * 构造域名-全匹配
     */
    fun setBlackDomains(data:ArrayList<String>) {
        // Takes no lock itself, so callers must hold lock, as loadDomainRules does inside
        // onStartCommand; a duplicate entry is stored twice, which does not change contains
        // results.
        blackDomainMap.clear()
        for(item in data){
            var key = VpnManager.getBaseDomain(item)
            if(blackDomainMap.containsKey(key)){
                blackDomainMap[key]!!.add(item)
            }else{
                blackDomainMap[key] = ArrayList<String>()
                blackDomainMap[key]!!.add(item)
            }
        }
    }

    /**
     * Same rebuild and lock rule as setBlackDomains; any entry here turns on allow-only mode in
     * matchDomain and isAddressAllowed.
     */
    fun setWhiteDomains(data:ArrayList<String>){
        whiteDomainMap.clear()
        for(item in data){
            var key = VpnManager.getBaseDomain(item)
            if(whiteDomainMap.containsKey(key)){
                whiteDomainMap[key]!!.add(item)
            }else{
                whiteDomainMap[key] = ArrayList<String>()
                whiteDomainMap[key]!!.add(item)
            }
        }
    }

    /**
     * dns回调
     */
    private val binder : DnsFilter.DnsFilterStub = object : DnsFilter.DnsFilterStub() {
        // A null result means the query may proceed, and the loopback address is the answer for a
        // blocked name.
        override fun resolveDomain(uid: Int, domain: String): String? {
            Log.e("TAG", "block domain:"+domain)
            if(CheckService.isDomainAllowed(this@CheckService, domain)) {
                Log.e("TAG","blcoked:false")
                return null
            }
            Log.e("TAG","blcoked:true")
            return "127.0.0.1"
        }

        // Returns the address unchanged when allowed and the marker "BLOCK" otherwise; the domain
        // argument is not used.
        override fun resolveAddress(uid: Int, address: String?, port: Int, domain: String?): String? {
            if(CheckService.isIpAllowed(this@CheckService, address!!)) {
                return address
            }
            return "BLOCK"
        }

    }


    /**
     * 匹配domain
     */
    private fun checkDomain(domain:String?):Boolean{
        // A missing domain counts as blocked and is not cached.
        if(domain == null){
            return false
        }
        if(domainCache.get(domain) != null){
            return domainCache.get(domain)
        }
        val allow = matchDomain(domain)
        domainCache.put(domain, allow)
        return allow
    }

    private fun matchDomain(domain:String):Boolean{
        var base = VpnManager.getBaseDomain(domain)
        if(!whiteDomainMap.isEmpty() || !whiteIpList.isEmpty()) {
            if (whiteDomainMap.containsKey(base) && whiteDomainMap[base]!!.contains(domain)) {
                return true
            } else {
                return false
            }
        } else if(blackDomainMap.isEmpty() && blackIpList.isEmpty()){
            return true
        } else if(blackDomainMap.containsKey(base) && blackDomainMap[base]!!.contains(domain)){
            return false
        }
        return true

    }

    /**
     * Here all three white collections count for allow-only mode, so with only white domains set,
     * every address fails.
     */
    private fun isAddressAllowed( address:String): Boolean {
        if(address == "123.125.115.110"){
            Log.e("tag",address)
        }
        var cacheResult = domainCache.get(address)
        if(cacheResult != null){
            return cacheResult
        }
        if(whiteDomainMap.isEmpty() && whiteIpList.isEmpty() && whiteIpRanges.isEmpty()) {
            // With no rules of any kind every address passes, and that answer is not cached.
            if(blackDomainMap.isEmpty() && blackIpList.isEmpty() && blackIpRanges.isEmpty()){
                return true
            }
            // matchBlackIpRange reports a hit, so its negation is the verdict: a blacklisted
            // address is stored and returned as false.
            var result = matchBlackIpRange(address)
            domainCache.put(address, !result)
            return !result
        }
        var result =  matchWhiteIpRange(address)
        domainCache.put(address, result)
        return result;
    }

    private fun  matchWhiteIpRange(ipStr:String):Boolean{
        if (whiteIpList.contains(ipStr)) {
            return true
        }
        var ip = VpnManager.ipToBigInteger(ipStr)
        for(item in whiteIpRanges){
            if( item.first.compareTo(ip) <= 0 && ip.compareTo(item.second) <= 0) {
                return true
            }
        }
        return false

    }

    private fun  matchBlackIpRange(ipStr:String):Boolean{
        if (blackIpList.contains(ipStr)) {
            return true
        }
        var ip = VpnManager.ipToBigInteger(ipStr)
        for(item in blackIpRanges){
            if( item.first.compareTo(ip) <= 0 && ip.compareTo(item.second) <= 0) {
                return true
            }
        }
        return false

    }


    override fun unbindService(conn: ServiceConnection?) {
        super.unbindService(conn)
    }

    /**
     * Every bind gets this same binder, so all clients share one rule set.
     */
    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.getBooleanExtra(extraStop,false) == true) {
            //自杀
            stopSelf()
            return super.onStartCommand(intent, flags, startId)
        }
        // IP lists are rebuilt on every start, even when empty. Domain lists are replaced only
        // when a non-empty list arrives, so earlier domain rules otherwise stay. Cached answers
        // are dropped, as they may come from the earlier rules.
        synchronized(lock) {
        loadIpRules(intent?.getStringArrayListExtra(extraWhiteIp),intent?.getStringArrayListExtra(extraBlackIp))
        loadDomainRules(intent?.getStringArrayListExtra(extraWhiteDomain),intent?.getStringArrayListExtra(extraBlackDomain))
        domainCache.evictAll()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun loadDomainRules(whiteDomain:ArrayList<String>? ,blackDomain:ArrayList<String>?) {
        if(whiteDomain != null && whiteDomain.isNotEmpty()){
            setWhiteDomains(whiteDomain)
        }
        if(blackDomain != null && blackDomain.isNotEmpty()){
            setBlackDomains(blackDomain)
        }
    }

    private fun loadIpRules(whiteIp:ArrayList<String>? ,blackIp:ArrayList<String>?) {
        whiteIpRanges.clear()
        whiteIpList.clear()
        if(whiteIp != null && whiteIp.isNotEmpty()){
            for(ip in whiteIp){
                var parts = ip.split("/")
                if(parts.size == 2){
                    whiteIpRanges.add(Pair<BigInteger,BigInteger>(VpnManager.ipToBigInteger(parts[0]),VpnManager.ipToBigInteger(parts[1])))
                }else{
                    whiteIpList.add(ip)
                }
            }
        }

        blackIpRanges.clear()
        blackIpList.clear()
        if(blackIp != null && blackIp.isNotEmpty()){
            for(ip in blackIp){
                var parts = ip.split("/")
                if(parts.size == 2){
                    blackIpRanges.add(Pair<BigInteger,BigInteger>(VpnManager.ipToBigInteger(parts[0]),VpnManager.ipToBigInteger(parts[1])))
                }else{
                    blackIpList.add(ip)
                }
            }
        }

    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
