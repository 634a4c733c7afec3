/*
 * Keeps app settings in one private SharedPreferences file, through static companion functions
 * that each open that file from the passed Context and read or write one key. Every write ends
 * with commit(), which saves before returning; the boolean it returns is ignored. When a key is
 * absent, the getters return a fixed default: false for flags, 3 for the enable value, 1 for the
 * DNS type, and an empty string for the pattern and the hosts URL. DNS servers are saved as one
 * comma-joined string next to a type integer, and are split back apart on read.
 */
package dns.hosts.server.change.core.prefs

import android.content.Context
import android.text.TextUtils
import dns.hosts.server.change.core.DnsConfig

class AppSettings {

  companion object {

    /**
     * Keys stay private and are reached through getters, so callers of getFlag and setFlag can
     * pass the same strings these methods use.
     */
    private val PREF_NAME = "setting"
    private val KEY_DNS = "key_dns"
    private val KEY_TYPE_DNS = "key_type_dns"
    private val KEY_ENABLE_DH = "enable_dh"
    private val KEY_HOSTS = "KEY_HOSTS"
    private val KEY_RATE = "KEY_RATE"
    private val KEY_PATTERN = "key_pattern"
    private val KEY_AUTOBOOT = "key_autoboot"
    private val KEY_UN_PROTECT = "key_un_protect"
    private val KEY_OFF_PROTECT = "key_off_protect"
    private val KEY_LAST_AD_TIME = "key_last_ad_time"
    private val KEY_HIDE_APP = "key_hide_app"

    fun getPrefName(): String {
      return PREF_NAME
    }

    fun getKeyDns(): String {
      return KEY_DNS
    }

    fun getKeyTypeDns(): String {
      return KEY_TYPE_DNS
    }

    fun getKeyEnableDh(): String {
      return KEY_ENABLE_DH
    }

    fun getKeyHosts(): String {
      return KEY_HOSTS
    }

    fun getKeyRate(): String {
      return KEY_RATE
    }

    fun getKeyPattern(): String {
      return KEY_PATTERN
    }

    fun getKeyAutoboot(): String {
      return KEY_AUTOBOOT
    }

    fun getKeyOffProtect(): String {
      return KEY_OFF_PROTECT
    }

    fun getKeyLastAdTime(): String {
      return KEY_LAST_AD_TIME
    }

    fun getKeyHideApp(): String {
      return KEY_HIDE_APP
    }

    fun saveLastAdTime(context: Context, time: Long) {
      context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE).edit().putLong(getKeyLastAdTime(), time).commit()
    }

    fun setAutoBoot(context: Context, value: Boolean) {
      context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE).edit().putBoolean(getKeyAutoboot(), value).commit()
    }

    fun setOffProtect(context: Context, value: Boolean) {
      context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE).edit().putBoolean(getKeyOffProtect(), value).commit()
    }

    /**
     * Any key in the settings file can be passed here, and a key that was never saved reads as
     * false.
     */
    fun getFlag(context: Context, key: String): Boolean {
      return context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE).getBoolean(key, false)
    }

    @Synchronized
    fun setFlag(context: Context, key: String, value: Boolean) {
      context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE).edit().putBoolean(key, value).commit()
    }

    fun setEnableDh(context: Context, value: Int) {
      context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE).edit().putInt(getKeyEnableDh(), value).commit()
    }

    fun setPattern(context: Context, flag: String) {
      context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE).edit().putString(getKeyPattern(), flag).commit()
    }

    fun getPattern(context: Context): String {
      // A missing key returns "" rather than null.
      return context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE).getString(getKeyPattern(), "")
    }

    fun getEnableDh(context: Context): Int {
      // Returns 3 until setEnableDh has stored a value.
      return context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE).getInt(getKeyEnableDh(), 3)
    }

    /**
     * The type is always saved, but the server list is written only when the type is 0, so saving
     * any other type leaves the previous list in place.
     */
    fun saveDns(context: Context, dns: DnsConfig) {
      val p = context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE)
      val edit = p.edit()
      edit.putInt(getKeyTypeDns(), dns.type)
      if (dns.type == 0) {
        var servers: String? = null
        if (!TextUtils.isEmpty(dns.dns1)) {
          servers = dns.dns1
        }

        if (!TextUtils.isEmpty(dns.dns2)) {
          // Joins the two entries: dns1 "a" with dns2 "b" gives "a,b", while an empty dns1 with
          // dns2 "b" gives just "b".
          servers = if (TextUtils.isEmpty(servers)) {
            dns.dns2
          } else {
            servers + "," + dns.dns2
          }
        }

        // If both entries are empty, nothing is written and the list saved earlier stays.
        if (!TextUtils.isEmpty(servers)) {
          edit.putString(getKeyDns(), servers)
        }
      }
      edit.commit()
    }

    fun getDns(context: Context): Pair<Int, Array<String>> {
      val p = context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE)
      val typeDns = p.getInt(getKeyTypeDns(), 1)
      // A missing or empty list splits into a one-element array holding "", not an empty array;
      // "a,b" gives ["a","b"].
      val dnsArr = p.getString(getKeyDns(), "").split(",").toTypedArray()
      return Pair(typeDns, dnsArr)
    }

    fun getHostsUrl(context: Context): String {
      val p = context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE)
      return p.getString(getKeyHosts(), "")
    }

    fun isRated(context: Context): Boolean {
      return context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE).getBoolean(getKeyRate(), false)
    }

    /**
     * Only ever sets the flag to true; nothing in this class sets it back to false.
     */
    fun markRated(context: Context) {
      val p = context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE)
      val edit = p.edit()
      edit.putBoolean(getKeyRate(), true)
      edit.commit()
    }

    fun saveHostsUrl(context: Context, url: String?) {
      // Null or empty input is ignored, so the stored URL cannot be cleared through this method.
      if (TextUtils.isEmpty(url)) {
        return
      }
      val p = context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE)
      val edit = p.edit()
      edit.putString(getKeyHosts(), url)
      edit.commit()
    }
  }
}
