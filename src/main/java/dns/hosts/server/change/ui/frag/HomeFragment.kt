/*
 * Drives the home screen that turns the local VPN on and off and chooses what it filters. The DNS
 * and hosts switches are kept as two bits of state, saved to AppSettings on each change and read
 * back in onViewCreated. The go button either calls startVpn, which may first ask for VPN consent
 * and finish in onActivityResult, or calls startServer, which starts ServerService with its extra
 * set and calls VpnManager.sendAction. refreshDnsList fills dnsServers before any start, and the
 * hosts status is refreshed when a HostsSyncEvent arrives on the activity's event bus between
 * onViewCreated and onDestroyView.
 */
package dns.hosts.server.change.ui.frag

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import com.squareup.otto.Subscribe
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import dns.hosts.localvpn.core.NewTrendVpnService
import dns.hosts.localvpn.core.VpnManager
import dns.hosts.server.change.AppConfig
import dns.hosts.server.change.R
import dns.hosts.server.change.events.HostsSyncEvent
import dns.hosts.server.change.core.HostsFileManager
import dns.hosts.server.change.core.ServerService
import dns.hosts.server.change.core.prefs.AppSettings
import dns.hosts.server.change.ui.BaseActivity
import dns.hosts.server.change.ui.EditDnsActivity
import dns.hosts.server.change.ui.HomeAcitity
import dns.hosts.server.change.ui.list.ListHostsActivity
import java.io.File
import java.text.SimpleDateFormat

class HomeFragment : Fragment() {
    /**
     * Bit value 1 is the DNS switch and bit value 2 the hosts switch, so 0 means both off and 3
     * means both on.
     */
    var state: Int = 0
    var analytics: FirebaseAnalytics? = null
        private set
    /**
     * Must differ from HomeAcitity.getBaseId(), because onActivityResult checks this value
     * first.
     */
    private val requestCode = 10000
    /**
     * Passed to every VpnManager.start call here; the list starts out holding this app's own
     * package name.
     */
    private var excludedPackages: ArrayList<String> = PackageFilterList()
    /**
     * Filled with at most two addresses by refreshDnsList; startVpn hands this same list to
     * VpnManager, so it has to be refreshed before a start.
     */
    private val dnsServers = ArrayList<String>(2)

    /**
     * An ArrayList that already holds the app's package name when constructed.
     */
    class PackageFilterList : ArrayList<String> {
        constructor() : super() {
            add("dns.hosts.server.change")
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_home, null)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        analytics = FirebaseAnalytics.getInstance(context!!)
        //default
        refreshDnsList()
        //get state
        state = AppSettings.getEnableDh(context!!)
        // The DNS switch is restored from bit 1 before its listener is attached, so restoring it
        // does not fire the listener and rewrite the saved state.
        view.findViewById<Switch>(R.id.dnsSwitch).isChecked = (state and 1) != 0
        view.findViewById<Switch>(R.id.dnsSwitch).setOnCheckedChangeListener { _, checked ->
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "dnsSwitch")
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "dnsSwitch")
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "dnsSwitch")
            analytics?.logEvent("dnsSwitch", params)
            if (checked) {
                // Keep the hosts bit and set the DNS bit, e.g. state 2 becomes 3.
                state = (state and 2) + 1
            } else {
                val hosts: Switch = view.findViewById(R.id.hostSwitch)
                // Hint when this turns the last remaining filter off.
                if (!hosts.isChecked) showAllowHint()
                // Clear the DNS bit, e.g. 3 becomes 2.
                state = (state and 2)
            }
            AppSettings.setEnableDh(context!!, state)
        }
        view.findViewById<Switch>(R.id.hostSwitch).setOnCheckedChangeListener { _, checked ->
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "hostSwitch")
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "hostSwitch")
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "hostSwitch")
            analytics?.logEvent("hostSwitch", params)
            if (checked) {
                // With no hosts file, the switch is turned back off and the hosts list opens so
                // the user can pick one.
                if (!HomeAcitity.hasHostsFile(context)) {
                    view.findViewById<Switch>(R.id.hostSwitch).run {
                        isEnabled = false
                        isChecked = false
                        isEnabled = true
                    }
                    openHostsList()
                    Toast.makeText(context, getString(R.string.no_hosts_hint), Toast.LENGTH_SHORT).show()
                }
                // Keep the DNS bit and set the hosts bit, e.g. 1 becomes 3.
                state = (state and 1) + 2
            } else {
                val dns: Switch = view.findViewById(R.id.dnsSwitch)
                if (!dns.isChecked) showAllowHint()
                // Clear the hosts bit, e.g. 3 becomes 1.
                state = (state and 1)
            }
            AppSettings.setEnableDh(context!!, state)
        }
        val btn = view.findViewById<ToggleButton>(R.id.go)
        // Checked means the VPN state is anything other than STATE_STOPPED; onResume and
        // onActivityResult use the same test.
        btn.isChecked = VpnManager.getVpnState() != NewTrendVpnService.STATE_STOPPED
        view.findViewById<Button>(R.id.go_filter).setOnClickListener {
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "go")
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "go")
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "startVpn")
            analytics?.logEvent("startVpn", params)
            val dns = view.findViewById<Switch>(R.id.dnsSwitch).isChecked
            val hosts = view.findViewById<Switch>(R.id.hostSwitch).isChecked
            // With neither switch on the VPN is not started: startServer runs and the toggle is
            // forced back off.
            if (!dns && !hosts) {
                showAllowHint()
                startServer()
                view.findViewById<ToggleButton>(R.id.go).isChecked = false
                return@setOnClickListener
            }
            // The toggle is set from the VPN state at click time, not from its own flip: a stopped
            // VPN is started, and any other state calls startServer.
            if (VpnManager.getVpnState() == NewTrendVpnService.STATE_STOPPED) {
                view.findViewById<ToggleButton>(R.id.go).isChecked = true
                startVpn()
            } else {
                view.findViewById<ToggleButton>(R.id.go).isChecked = false
                startServer()
            }
        }
        view.findViewById<Button>(R.id.hosts).setOnClickListener {
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "goHosts")
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "goHosts")
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "goHosts")
            analytics?.logEvent("goHosts", params)
            openHostsList()
        }
        view.findViewById<Button>(R.id.dns).setOnClickListener {
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "goDns")
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "goDns")
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "goDns")
            analytics?.logEvent("goDns", params)
            openDnsEditor()
        }
        refreshHostsStatus()
        loadAd()
        (activity as BaseActivity).eventBus?.register(this)
    }

    override fun onDestroyView() {
        (activity as BaseActivity).eventBus?.unregister(this)
        super.onDestroyView()
    }

    /**
     * Otto delivers this only while the fragment is registered on the activity's bus, from
     * onViewCreated to onDestroyView, when the view exists for refreshHostsStatus.
     */
    @Subscribe
    fun onSyncHost(event: HostsSyncEvent) {
        refreshHostsStatus()
    }

    fun openHostsList() {
        startActivity(Intent(context, ListHostsActivity::class.java))
    }

    fun openDnsEditor() {
        // Uses HomeAcitity.getBaseId() as the request code; onActivityResult reloads the DNS list
        // when this returns RESULT_OK.
        startActivityForResult(Intent(context, EditDnsActivity::class.java), HomeAcitity.getBaseId())
    }

    private fun refreshHostsStatus() {
        val file = File(activity!!.filesDir,
                HostsFileManager.hostsFileName)
        // A missing file and an empty file both count as having no hosts.
        if (!file.exists() || file.length() == 0L) {
            view!!.findViewById<TextView>(R.id.lastHosts).text = getString(R.string.no_hosts_hint)
        } else {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            view!!.findViewById<TextView>(R.id.lastHosts).text =
                    "Last modified:  ${sdf.format(file.lastModified())}"
        }
        view!!.findViewById<Switch>(R.id.hostSwitch).run {
            isEnabled = false
            // On only when the hosts bit is set and the hosts file has hosts.
            isChecked = ((state and 2) != 0) && HomeAcitity.hasHostsFile(this@HomeFragment.context)
            isEnabled = true
        }
    }

    fun loadAd() {
        // Premium users get no ad; otherwise a banner is added to the content layout and aligned
        // to its bottom before the request is loaded.
        if (!AppConfig.isPremium) {
            val mAd = AdView(context)
            val builder = AdRequest.Builder()
            with(mAd) {
                adUnitId = "ca-app-pub-0000000000000000/0000000000"
                val adRequest = builder.build()
                adSize = AdSize.a
                view!!.findViewById<RelativeLayout>(R.id.content).addView(mAd)
                val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                layoutParams = params
                loadAd(adRequest)
            }
        }
    }

    fun startVpn() {
        // VpnService.prepare returns null once the user has granted VPN consent, so the VPN starts
        // at once; otherwise the system consent screen opens and the start happens in
        // onActivityResult.
        val intent = VpnService.prepare(context)
        if (intent == null) {
            VpnManager.start(activity!!, excludedPackages, dnsServers, false, ServerService::class.java.name)
        } else {
            startActivityForResult(intent, requestCode)
        }
    }

    override fun onResume() {
        super.onResume()
        view!!.findViewById<ToggleButton>(R.id.go).run {
            isChecked = VpnManager.getVpnState() != NewTrendVpnService.STATE_STOPPED
        }
    }

    override fun onActivityResult(reqCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(reqCode, resultCode, intent)
        // Consent result: start only when granted, then sync the toggle either way, so a refusal
        // leaves it unchecked.
        if (reqCode == requestCode) {
            if (resultCode == Activity.RESULT_OK) VpnManager.start(activity!!, excludedPackages, dnsServers, false, ServerService::class.java.name)
            view!!.findViewById<ToggleButton>(R.id.go).run {
                isChecked = VpnManager.getVpnState() != NewTrendVpnService.STATE_STOPPED
            }
        } else if (reqCode == HomeAcitity.getBaseId() && resultCode == Activity.RESULT_OK) {
            // After the DNS editor saves, reload the servers and call startVpn again with them
            // unless the VPN state is STATE_FAILED.
            refreshDnsList()
            if (VpnManager.getVpnState() != NewTrendVpnService.STATE_FAILED) startVpn()
        }
    }

    fun showAllowHint() = Toast.makeText(context, getString(R.string.hint_allow),
            Toast.LENGTH_LONG).show()

    fun startServer() {
        // Read before sendAction so the rate prompt depends on the state at call time: it appears
        // only in STATE_CREATED and only if the app is not yet marked rated.
        val showRateEntry = VpnManager.getVpnState() == NewTrendVpnService.STATE_CREATED
        context!!.run {
            startService(Intent(this, ServerService::class.java).apply {
                putExtra(ServerService.getExtraKey(), true)
            })
            VpnManager.sendAction(this)
            var showRate = false
            if (showRateEntry && !AppSettings.isRated(this)) {
                showRate = true
            }

            if (showRate) {
                AlertDialog.Builder(this)
                        .setView(R.layout.love_rate)
                        .setPositiveButton(R.string.love,
                                { _, _ ->
                                    val params = Bundle()
                                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "click")
                                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, "dialog")
                                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "goRate")
                                    analytics?.logEvent("rate", params)
                                    (activity as HomeAcitity).openAppStore()
                                    // Only the positive button marks the app rated, so declining
                                    // leaves the prompt eligible on a later call.
                                    AppSettings.markRated(context!!)
                                })
                        .setNegativeButton(R.string.suck_it,
                                { _, _ ->
                                    val params = Bundle()
                                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "click")
                                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, "dialog")
                                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "noRate")
                                    analytics?.logEvent("rate", params)
                                }
                        ).create()
                        .apply {
                            // AlertDialog buttons can be fetched only after show(), so the colours
                            // are set after it.
                            show()
                            getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(resources.getColor(R.color.colorPrimaryLight))
                            getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.green))
                        }

            }
        }
    }

    /**
     * Reads the saved provider choice, copies at most its first two addresses into dnsServers, and
     * shows every address in the label.
     */
    fun refreshDnsList() {
        val dnsInfo = AppSettings.getDns(context!!)
        // 1 to 5 pick a preset list, 0 uses the custom servers stored in dnsInfo.second, and any
        // other value falls back to the Comodo list, as in EditDnsActivity.selectDnsProvider.
        val defaultDns: Array<String> = when (dnsInfo.first) {
            1 -> resources.getStringArray(R.array.google_dns)
            2 -> resources.getStringArray(R.array.open_dns)
            3 -> resources.getStringArray(R.array.quad9_dns)
            4 -> resources.getStringArray(R.array.quad101_dns)
            5 -> resources.getStringArray(R.array.cloudflare_dns)
            0 -> dnsInfo.second
            else -> resources.getStringArray(R.array.comodo_secure_dns)
        }
        dnsServers.clear()
        // An empty array leaves dnsServers empty; one address gives one entry, and three or more
        // are cut to two, e.g. [a, b, c] gives [a, b].
        if (defaultDns.isNotEmpty()) {
            if (defaultDns.size > 1) {
                dnsServers.add(defaultDns[0])
                dnsServers.add(defaultDns[1])
            } else {
                dnsServers.add(defaultDns[0])
            }
        }
        view!!.findViewById<TextView>(R.id.primaryDns).text =
                "DNS Server:  ${defaultDns.joinToString(",  ")}"
    }
}
