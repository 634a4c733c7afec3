/*
 * Main screen: a two-page ViewPager kept in step with a bottom RadioGroup, plus a menu for store
 * links, the about dialog and a clean task. Each side drives the other. A page change checks the
 * matching radio button and recolours the labels, and a radio change moves the pager. In non-VIP
 * builds the vip item gets a custom action view that opens the VIP store. The screen inherits
 * BaseActivity's exit dialog on back.
 */
package dns.hosts.server.change.ui

import android.content.Context
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import dns.hosts.server.change.AppConfig
import dns.hosts.server.change.R
import dns.hosts.server.change.task.ConfigLoader
import dns.hosts.server.change.core.HostsFileManager
import kotlinx.android.synthetic.main.act_home.*
import java.io.File

class HomeAcitity : BaseActivity() {

    /**
     * Assigned in onCreate before the pager uses it.
     */
    private lateinit var pagerAdapter: ViewPagerAdapter

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.list_menu1, menu)

        val ly = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // The custom action view replaces the item's default rendering, so its taps reach this
        // listener instead of onOptionsItemSelected. In VIP builds the item stays as inflated.
        if (!AppConfig.isVip) {
            val refreshLayout = ly.inflate(R.layout.iv_refresh, null) as FrameLayout
            val button = refreshLayout.findViewById<TextView>(R.id.textView)
            button.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    this@HomeAcitity.openVipStore()
                }
            })
            if (menu != null) {
                val actionContainer = menu.findItem(R.id.vip)
                actionContainer.actionView = refreshLayout
            }
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Each branch acts, then the item still passes to super, whose result is returned.
        when (item?.itemId) {
            R.id.vip ->
                openVipStore();
            R.id.clear ->
                runCleanTask()
            R.id.about ->
                showAboutDialog()
            R.id.like -> {
                var bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "menu")
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "menu")
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "goRate")
                analytics?.logEvent("goRate", bundle)
                openAppStore();
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun runCleanTask() {
        // A fresh ConfigLoader is created for each call, so repeated menu taps start separate
        // loaders.
        ConfigLoader(this).execute()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_home)
        // Turns off BaseActivity's resume/pause calls. This screen registers in onCreate and
        // unregisters in onDestroy instead, so the pair spans the whole lifetime, including while
        // paused.
        bypassBus = true;
        eventBus?.register(this)
        pagerAdapter = ViewPagerAdapter(getSupportFragmentManager())
        layoutContainer.adapter = pagerAdapter
        setupListeners();
    }

    override fun onDestroy() {
        // Matches the register call made in onCreate.
        eventBus?.unregister(this)
        super.onDestroy()

    }

    fun setupListeners() {

        layoutContainer.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Checking the button fires onCheckedChanged, which asks the pager for the page it
                // already shows.
                bottomBar.setEnabled(false);
                // Only page 0 is told apart; any other position counts as the settings page.
                when (position) {
                    0 -> bottomBar.check(R.id.home);
                    else ->
                        bottomBar.check(R.id.setting);
                }
                bottomBar.setEnabled(true);
                updateTabColors(position);
            }
        });
        bottomBar.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                when (checkedId) {
                    R.id.home ->
                        layoutContainer.setCurrentItem(0)
                    else ->
                        layoutContainer.setCurrentItem(1)
                }
            }
        });
        // Runs after the adapter and both listeners are in place, so the screen opens on the home
        // page.
        layoutContainer.setCurrentItem(0);
    }

    fun updateTabColors(position: Int) {
        when (position) {
            0 -> {
                // The selected tab's label gets colorPrimary and the other gets tab_color.
                home.setTextColor(resources.getColor(R.color.colorPrimary));
                setting.setTextColor(resources.getColor(R.color.tab_color));
            }
            else -> {
                home.setTextColor(resources.getColor(R.color.tab_color));
                setting.setTextColor(resources.getColor(R.color.colorPrimary));
            }
        }
    }

    companion object {

        private val BASE_ID = 300
        private val RESERVED_CODE = 400
        fun getBaseId(): Int {
            return BASE_ID
        }

        fun hasHostsFile(context: Context?): Boolean {
            // With a null context, filesDir is null and File treats the name as a relative path.
            val hostPath = File(context?.filesDir, HostsFileManager.hostsFileName)
            // An empty hosts file counts as having none.
            return hostPath.exists() && hostPath.length() != 0L
        }
    }

}
