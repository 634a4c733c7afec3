/*
 * VpnService that routes all IPv4 traffic into a tunnel, passes the tunnel descriptor to native
 * code, and checks addresses through a DnsFilter binder got by binding to a stub service.
 * onStartCommand reads the target package, stub class, app list, mode and DNS servers from the
 * intent, then posts startVpn to the handler. startVpn tears down any earlier tunnel and binding
 * before building new ones. stopVpn releases both, and onDestroy also finishes native state.
 */
package dns.hosts.localvpn.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import dns.hosts.localvpn.DnsFilter
import dns.hosts.localvpn.R
import dns.hosts.localvpn.entity.Allowed
import dns.hosts.localvpn.entity.Packet
import dns.hosts.localvpn.entity.ResourceRecord
import dns.hosts.localvpn.entity.Usage
import dns.hosts.localvpn.util.DnsServerResolver
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.locks.ReentrantReadWriteLock

class NewTrendVpnService : VpnService() {

    companion object {
        public val extraDns : String = "dns_extra"
        public val extraAllowApp : String = "allow_app"
        public val extraStub : String = "STUB"
        public val extraActivity : String = "activity_extra"
        private val extraOffReceiver : String = "OFF_RECEVIER"

        private val TAG = "NewTrendVpnService"
        private const val SERVER_PACKAGE : String = "dns.hosts.localvpn.server"
        val extraPackageName : String = "package_name"
        val extraPackageData : String = "package_data"
        val extraAction: String = "action_extra"

        /**
         * An intent with no extraAction counts as ACTION_STOP, the default onStartCommand reads it
         * with.
         */
        val ACTION_STOP : Int = 0
        val ACTION_START : Int = 1

        val STATE_STOPPED : Int = 0
        val STATE_CREATED : Int = 1
        val STATE_RUNNING : Int = 2
        val STATE_FAILED: Int = 3

        /**
         * Process-wide: CREATED in onCreate, RUNNING after startVpn, FAILED if the posted startVpn
         * throws, STOPPED in onDestroy.
         */
        var state : Int = STATE_STOPPED
    }


    /**
     * Call order: jni_init in onCreate, jni_start with the tunnel descriptor in startVpn, jni_stop
     * before the descriptor closes, jni_done in onDestroy after the last stop.
     */
    private external fun jni_init(sdk: Int)
    private external fun jni_start(tun: Int, fwd53: Boolean, rcode: Int, loglevel: Int)
    private external fun jni_get_mtu(): Int
    private external fun jni_stop(tun: Int, clr: Boolean)
    private external fun jni_done()


    private var tunFd: ParcelFileDescriptor? = null
    private var dnsServers : List<String>? = null
    private var targetPackage : String? = null
    private var activityName : String? = null
    private var stubClassName : String? = null
    private var offReceiverName : String? = null
    private var allowedApps : List<String>? = null

    private var handler: MessageHandler? = null
    private var vpnCallback: DnsFilter? = null
    private var serviceConnection: ServiceConnection? = null

    /**
     * Cleared by a stop request or a null intent; onDestroy sends the kill broadcast only while it
     * is true.
     */
    private var running: Boolean = true

    /**
     * Fair locks; routeLock's write side is held while apps are added to the builder, and its read
     * side during domain lookups.
     */
    private val routeLock = ReentrantReadWriteLock(true)
    private val filterLock = ReentrantReadWriteLock(true)
    private var allowAppsMode: Boolean = true

    private fun buildVpnBuilder(): Builder {
        val mtu : Int
        val builder = Builder()
        builder.setSession(getString(R.string.app_name))
        Log.i(TAG, "vpn4=" + "10.1.10.1")
        builder.addAddress(InetAddress.getByName("10.1.10.1"), 32)

        // With no configured servers, the IPv4 servers from DnsServerResolver are used. Configured
        // strings are parsed in order, and since the try wraps the whole loop, the first one that
        // fails to parse ends it, so later entries are not added.
        if(dnsServers == null || dnsServers!!.size == 0) {
            run {
                for (dns in DnsServerResolver.resolveDnsServers(this)) {
                    if (dns is Inet4Address) {
                        Log.i(TAG, "dns=" + dns)
                        builder.addDnsServer(dns)
                    }
                }
            }
        }else{
            try {
            for(dns in dnsServers!!){
                builder.addDnsServer(InetAddress.getByName(dns));
            }
            }catch(e:Exception){

            }

        }
        // The default route sends all IPv4 traffic into the tunnel; no IPv6 address or route is
        // added.
        builder.addRoute(InetAddress.getByName("0.0.0.0"), 0)

        Log.i(TAG, "IPv6=" + false)
        // The MTU comes from native code, which relies on jni_init having run in onCreate.
        mtu = jni_get_mtu()

        Log.i(TAG, "MTU=$mtu")
        builder.setMtu(mtu)
        // The builder's allowed and disallowed application methods exist from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            routeLock.writeLock().lock()
            try {
            if (allowedApps!= null && allowedApps!!.size > 0) {
                if (allowAppsMode)
                    for (app in allowedApps!!) {
                        builder.addAllowedApplication(app)
                    }
                else
                    for (app in allowedApps!!) {
                        builder.addDisallowedApplication(app)
                    }
            } else {
                if (allowAppsMode)
                    // With an empty list, an empty package name goes to the builder in the chosen
                    // mode.
                    builder.addAllowedApplication("")
                else
                    builder.addDisallowedApplication("")
            }
            } finally {
            routeLock.writeLock().unlock()
            }
        }
        return builder
    }

    override fun onCreate() {
        state= STATE_CREATED
        // Created on the thread running onCreate, so posted work such as startVpn runs there.
        handler = MessageHandler()
        VpnManager.init()

        jni_init(Build.VERSION.SDK_INT)
        super.onCreate()
    }

    private fun bindStubService (){
        try {
            val stubClass = Class.forName(stubClassName)
            this.bindService(Intent(this, stubClass), serviceConnection!!, Context.BIND_AUTO_CREATE)
        }catch(e:Exception){
            // Never registered, so stopVpn must not unbind it.
            serviceConnection = null
        }

    }

    /**
     * blocked:String or null(allow)
     */
    private fun isDomainBlocked(domain: String, uid:Int):String?{
        // The read lock keeps this lookup apart from a builder rebuild that holds the write lock,
        // and the catch lets the unlock run. No binder or a failed call yields null, which means
        // allowed.
        routeLock.readLock().lock()
        var blocked: String? = null
        try {
            blocked = vpnCallback?.resolveDomain(uid,domain)
        }catch(e:Exception){
            Log.e(TAG,e.message)
        }
        routeLock.readLock().unlock()
        return blocked
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as a sticky restart delivers, stops the service and clears running so
        // onDestroy skips the kill broadcast.
        if (intent == null) {
            running = false
            stopSelf()
            return super.onStartCommand(intent, flags, startId)
        }
        if(intent.getIntExtra(extraAction, ACTION_STOP) == ACTION_STOP) {
            run {
                try {
                    stopVpn()
                } catch (e: Exception) {
                }
            }
            stopSelf()
            running = false
            return super.onStartCommand(intent, flags, startId)
        }
        try {
            this.targetPackage = intent.getStringExtra(extraPackageName)
            this.stubClassName = intent.getStringExtra(extraStub)

            this.activityName = intent.getStringExtra(extraActivity)

            allowedApps = intent.getStringArrayListExtra(extraPackageData)
            allowAppsMode = intent.getBooleanExtra(extraAllowApp, true)
            this.dnsServers = intent.getStringArrayListExtra(extraDns)
            this.offReceiverName = intent.getStringExtra(extraOffReceiver)

        }catch( e:Exception){
        }
        if(allowedApps == null){
            allowedApps = ArrayList<String>()
        }


        // startVpn runs after this method returns; an exception in it sets STATE_FAILED instead of
        // propagating.
        handler?.post{
            try {
                startVpn()
            }catch(e:Exception){
                state = STATE_FAILED
                e.printStackTrace()
            }

        }

        return START_STICKY
    }

    /**
     * The stub is started first, then the earlier tunnel and binding are torn down, a new
     * connection is bound and the new tunnel goes to jni_start. vpnCallback stays null until
     * onServiceConnected runs, so early address checks get a default Allowed.
     */
    fun startVpn(){
        startStub()
        stopVpn()
        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(cn : ComponentName, binder : IBinder)
            {
                vpnCallback = DnsFilter.DnsFilterStub.asInterface(binder)
            }

            override fun onServiceDisconnected(cn : ComponentName)
            {
            }
        }
        bindStubService()
        tunFd = establishTunnel(buildVpnBuilder())
        if (tunFd != null) {
            this.jni_start(tunFd!!.fd, false, 0, 3)
        }

        state = STATE_RUNNING

    }

    /**
     * A null or empty class name skips the start; a failure is shown and logged, and startVpn
     * carries on.
     */
    private fun startStub(){
        if(TextUtils.isEmpty(stubClassName)){
            return
        }
        try {
            val stubClass = Class.forName(stubClassName)
            startService(Intent(this, stubClass))
        }catch(e:Exception){
            Toast.makeText(this,"Sequece"+stubClassName,Toast.LENGTH_LONG).show()
            Log.e(TAG,"start stub fail:"+stubClassName)
        }
    }

    /**
     * vpnCallback is cleared before unbinding so lookups stop using the binder, and jni_stop runs
     * while the descriptor is still open.
     */
    private fun stopVpn() {
        val conn = serviceConnection
        if (conn != null) {
            vpnCallback = null
            this.unbindService(conn)
        }
        serviceConnection = null

        if(tunFd != null) {
            jni_stop(tunFd!!.fd, false)
            tunFd!!.close()
            tunFd = null
        }
    }

    /**
     * SecurityException reaches the caller; any other failure is logged and yields null, as does a
     * null from establish, and then jni_start is skipped.
     */
    private fun establishTunnel(builder: Builder): ParcelFileDescriptor? {
        try {
            return builder.establish()
        } catch (ex: SecurityException) {
            throw ex
        } catch (ex: Throwable) {
            Log.e(TAG, ex.toString() + "\n" + Log.getStackTraceString(ex))
            return null
        }
    }

    override fun onDestroy() {
        Log.e(TAG,"onDestroy")
        //kill stub
        if(running) {
            val killIntent = Intent("dns.hosts.localvpn.core.VPN_KILL")
            killIntent.setPackage(targetPackage)
            sendBroadcast(killIntent)
        }
        // Only IOException, such as from closing the descriptor, is caught.
        try {
            stopVpn()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        jni_done()
        state = STATE_STOPPED
        serviceConnection = null
        super.onDestroy()
    }

    // Callbacks invoked from native code
    private fun logPacket(packet: Packet) {}
    private fun dnsResolved(rr: ResourceRecord) {}
    private fun accountUsage(usage: Usage) {}

    /**
     * The binder is asked about the destination address with no domain. A "BLOCK" answer sends the
     * connection to the loopback address on the same port; no binder, any other answer or an
     * exception leaves Allowed as constructed.
     */
    private fun isAddressAllowed(packet: Packet): Allowed {
        filterLock.readLock().lock()
        val allowed = Allowed()
        val daddr = packet.daddr
        val dport = packet.dport
        if (vpnCallback != null) {
            try {
                if ("BLOCK" == vpnCallback!!.resolveAddress(packet.uid, daddr, dport, null)) {
                    allowed.raddr = "127.0.0.1"
                    allowed.rport = dport
                }
            } catch (ignored:Exception) {
            }

        }
        filterLock.readLock().unlock()
        return allowed
    }


}
