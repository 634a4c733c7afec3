/*
 * Keeps an in-memory cache of Host entries. The cache is loaded from the hosts copy in the app's
 * files directory, or from a chosen file, and written back out one Host.toString() per line.
 * loadHosts fills the cache lazily. loadHostsFromFile replaces it only after a successful parse.
 * saveToAppHostsFile and exportHostsFile write whatever the cache holds, and filterHosts searches
 * it without reading from disk. Separately, updateDnsServers resolves the saved DNS choice into at
 * most two addresses kept in dnsServers.
 */
package dns.hosts.server.change.core

import android.content.Context
import dns.hosts.server.change.R
import dns.hosts.server.change.core.prefs.AppSettings
import org.apache.commons.io.FileUtils
import org.apache.commons.io.LineIterator
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.Collections

class HostsFileManager {
    /**
     * Null until the first loadHosts call, then replaced by each forced load or by a successful
     * loadHostsFromFile.
     */
    private var hosts: MutableList<Host>? = null

    companion object {
        val hostsFileName = "hosts"
        private val hostsPath = "/system/etc/$hostsFileName"

        private val charsetName = "UTF-8"
        private const val MOUNT_RO = "ro"
        private const val MOUNT_RW = "rw"
        private const val CMD_RM = "rm -f"
        private const val CMD_CHOWN = "chown 0:0"
        private const val CMD_CHMOD = "chmod 644"
        /**
         * Falls back to a newline when the property is unset, and ends every written line.
         */
        private val lineSeparator = System.getProperty("line.separator", "\n")
    }

    val excludedPackages: ArrayList<String> = ExcludedPackageList()

    /**
     * Returns the cached list unless it is null or forceLoad is set. A call with no context still
     * caches an empty list, so a later call with forceLoad false returns that empty list even when
     * a context is given.
     */
    @Synchronized
    fun loadHosts(forceLoad: Boolean, mContext: Context?=null):MutableList<Host>? {
        if (hosts == null || forceLoad) {
            hosts = Collections.synchronizedList(ArrayList<Host>())
            var itr: LineIterator? = null
            try {
                val f = mContext?.let { File(it.filesDir, hostsFileName) }
                // No context, or a missing or empty copy in the app directory, leaves the list empty
                if (f == null || !f.exists() || f.length() == 0L) {
                    return hosts
                }
                itr = FileUtils.lineIterator(f, charsetName)
                while (itr!!.hasNext()) {
                    val nextLine = itr.nextLine()
                    // Lines for which Host.parse returns null are skipped.
                    val host = Host.parse(nextLine)
                    if (host != null) {
                        hosts!!.add(host)
                    }
                }

            } catch (ioe: IOException) {
                // Hosts parsed before the error stay in the list.
                Timber.e(ioe, "I/O error while opening hosts file")
            } finally {
                if (itr != null) {
                    LineIterator.closeQuietly(itr)
                }
            }
        }
        return hosts
    }




    /**
     * Writes the current cache to the app directory copy and returns false only when that write
     * fails.
     */
    @Synchronized
    fun saveToAppHostsFile(appContext: Context, InputString:String?=null):Boolean{
        if(!writeHostsToAppDir(appContext)){
            Timber.w("Can't create temporary hosts file");
            return false;
        }
        return true;
    }

    fun loadHostsFromFile(singleHostsPath:String?, mContext: Context?): MutableList<Host>? {
        val mHosts:MutableList<Host> = Collections.synchronizedList(ArrayList<Host>())
        var itr: LineIterator? = null
        try {
            // A null path makes the File constructor throw, and the catch below turns that into
            // the broken-file exception.
            val f = singleHostsPath.let { File(it) }
            itr = FileUtils.lineIterator(f, charsetName)
            while (itr!!.hasNext()) {
                val nextLine = itr.nextLine()
                val host = Host.parse(nextLine)
                if (host != null) {
                    mHosts.add(host)
                }
            }

        } catch (e: Exception) {
            mHosts.clear()
        } finally {
            if (itr != null) {
                LineIterator.closeQuietly(itr)
            }
        }
        // The cache is replaced only when at least one host was parsed; a read error empties the
        // list above, so a file that can't be read to its end also ends in this exception.
        if(mHosts.size > 0) {
            hosts = mHosts
            return hosts
        }else{
            throw Exception("Broken hosts file, choose other hosts file instead")
        }
    }

    fun exportHostsFile(path:String):Boolean {
        var osw: OutputStreamWriter? = null
        try {
            // The name adds the current time in milliseconds, so a time of 123 gives hosts123.txt,
            // and exports made at different milliseconds get separate files.
            val tempFile =
                File(path,
                    hostsFileName+System.currentTimeMillis()+".txt"
                )
            if (!tempFile.exists()) {
                tempFile.createNewFile()
            }

            val os = FileOutputStream(tempFile, false)
            osw = OutputStreamWriter(os)
            // Only the cache is written, so a null cache yields an empty file.
            hosts?.let {
                for (host:Host in it){
                    osw.append(host.toString()).append(lineSeparator)
                }
            }
            osw.flush()
        }catch (ioe:IOException){
            Timber.e(ioe, "Error creating temporary hosts file")
            return false;
        }finally {
            try{
                osw?.close();
            }catch (ioe:IOException){
                Timber.e(ioe, "Error while closing writer");
            }
        }
        return true;
    }

    fun filterHosts(constraint: CharSequence):MutableList<Host> {
        // No context is passed, so a cache that was never loaded becomes an empty list here.
        val hosts = loadHosts(false)
        val filteredList = ArrayList<Host>()
        hosts?.let { itHosts->
            for (host in itHosts){
                // Disabled hosts never appear in the results.
                if(!host.isEnabled){
                    continue;
                }
                // Matching is case sensitive: "goo" matches google.com but not Google.com.
                if (host.ip.contains(constraint)
                    || host.hostname.contains(constraint)
                    || (host.comment != null && host.comment.contains(constraint))){
                    filteredList.add(host)
                }
            }
        }

        return filteredList;
    }

    private fun writeHostsToAppDir(mContext:Context):Boolean{
        var osw:OutputStreamWriter?=null
        try{
            val tempFile = File(mContext.filesDir, hostsFileName)
            // The cache is loaded before the stream is opened, because opening with append false
            // truncates the very file that loadHosts would read.
            val hosts = loadHosts(false, mContext)
            val os = FileOutputStream(tempFile, false)
            osw = OutputStreamWriter(os)
            hosts?.let { itHosts->
                for (host in itHosts){
                    osw.append(host.toString()).append(lineSeparator)
                }
            }
            osw.flush()
        }catch(ioe:IOException){
            Timber.e(ioe, "Error creating temporary hosts file");
            return false;
        }finally{
            try{
                osw?.close();
            }catch (ioe:IOException){
                Timber.e(ioe, "Error while closing writer");
            }
        }
        return true;
    }

    /**
     * Holds at most two addresses and is rebuilt by updateDnsServers.
     */
    val dnsServers: ArrayList<String> = ArrayList(2)

    fun updateDnsServers(context: Context){
        val cfg = AppSettings.getDns(context)
        // A first value of 0 uses the saved servers, 1 to 5 pick a bundled list, and any other
        // value falls back to the Comodo list, as in EditDnsActivity.selectDnsProvider.
        val dnsServers: Array<String>? = when (cfg.first) {
            0 -> cfg.second // servers from the saved config
            1 -> context.resources.getStringArray(R.array.google_dns)
            2 -> context.resources.getStringArray(R.array.open_dns)
            3 -> context.resources.getStringArray(R.array.quad9_dns)
            4 -> context.resources.getStringArray(R.array.quad101_dns)
            5 -> context.resources.getStringArray(R.array.cloudflare_dns)
            else -> context.resources.getStringArray(R.array.comodo_secure_dns)
        }
        // Cleared first, so a null or empty source leaves the list empty.
        this.dnsServers.clear()
        if(!dnsServers.isNullOrEmpty()){
            // Only the first two entries are kept: a four-address list gives entries 0 and 1, and
            // a single address gives just that one.
            if(dnsServers.size>1){
                this.dnsServers.add(dnsServers[0])
                this.dnsServers.add(dnsServers[1])
            }
            else{
                this.dnsServers.add(dnsServers[0])
            }
        }
    }
}
