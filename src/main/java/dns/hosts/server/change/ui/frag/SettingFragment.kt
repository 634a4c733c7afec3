package dns.hosts.server.change.ui.frag

import android.support.v4.app.Fragment

class SettingFragment : Fragment()
