/*
 * Supplies a two-page pager: the home fragment at position 0 and the settings fragment at position
 * 1.
 */
package dns.hosts.server.change.ui

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import dns.hosts.server.change.ui.frag.HomeFragment
import dns.hosts.server.change.ui.frag.SettingFragment

class ViewPagerAdapter(fgr: FragmentManager) : FragmentPagerAdapter(fgr) {
    override fun getItem(position: Int): Fragment {
        // Any position other than 0 yields settings.
        return when(position) {
            0 -> HomeFragment()
            else -> SettingFragment()
        }
    }

    override fun getCount(): Int {
        return 2
    }
}
