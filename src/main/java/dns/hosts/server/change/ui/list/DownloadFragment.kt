/*
 * Shows a dialog that downloads a hosts file over HTTP with OkHttp, saves it in the app's external
 * "Download" files directory, and can hand it to ListHostsActivity to open. The URL comes from the
 * text box, or else from the saved hosts URL, or else from a string resource. Whichever URL is
 * chosen is stored through AppSettings before the request starts. OkHttp runs the request on its
 * own threads, and each callback posts its UI changes to a Handler made in onViewCreated. Once
 * onDestroy clears that handler, late callbacks skip their UI work.
 */
package dns.hosts.server.change.ui.list

import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.google.firebase.analytics.FirebaseAnalytics
import dns.hosts.server.change.R
import dns.hosts.server.change.core.prefs.AppSettings
import dns.hosts.server.change.ui.BaseActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.android.synthetic.main.download.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class DownloadFragment : DialogFragment() {

    /**
     * Made on the main thread, so posts to it run there; null once the fragment is destroyed.
     */
    var handler: Handler? = null
    /**
     * Fallback used when the text box is empty; after a successful download it holds the URL that
     * was used.
     */
    var hostUrl: String? = null
    /**
     * The request in flight, kept so the cancel button and onDestroy can abort it.
     */
    var downloadCall: Call? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.download, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        update.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(v: View?) {
                // The update button passes true, so the file opens after download; the download
                // button passes false and only saves the file.
                startDownload(true)
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "downloadUpdate")
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "downloadUpdate")
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "downloadUpdate")
                (activity as BaseActivity).analytics?.logEvent("downloadUpdate", bundle)
            }
        })

        download.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(v: View?) {
                startDownload(false)
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "download")
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "download")
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "download")
                (activity as BaseActivity).analytics?.logEvent("download", bundle)
            }
        })

        hostUrl = defaultHostConfig
        // If the saved URL is empty, the default from resources fills the box.
        hostUrl = if (!TextUtils.isEmpty(hostUrl)) hostUrl else getString(R.string.default_host_cfg)
        urlBox.setText(hostUrl)

        cancel.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(v: View?) {
                if (downloadCall != null) {
                    downloadCall!!.cancel()
                    downloadCall = null
                }
                dismiss()
            }
        })
        handler = Handler()
    }

    fun startDownload(openAfterDownload: Boolean) {
        var url: String? = urlBox.text.toString()
        if (TextUtils.isEmpty(url)) {
            url = hostUrl
        }

        AppSettings.saveHostsUrl(activity!!, url)
        if (!url.isNullOrEmpty()) {
            progressContainer.visibility = View.VISIBLE
            try {
                downloadFile(url!!, openAfterDownload)
            } catch (e: Exception) {
                progressContainer.visibility = View.GONE
                Toast.makeText(activity, getString(R.string.invalid_access), Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(activity, getString(R.string.invalid_access), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Read fresh on each access and needs an attached activity.
     */
    val defaultHostConfig: String
    get() = AppSettings.getHostsUrl(activity!!)

    fun downloadFile(downloadUrl: String, openAfterDownload: Boolean) {
        val httpClient = OkHttpClient()

        val request: Request = Request.Builder()
            .url(downloadUrl)
            .build()

        downloadCall = httpClient.newCall(request)
        // Stops back-press and outside taps from closing the dialog while the download runs.
        isCancelable = false
        downloadCall!!.enqueue(object : Callback{
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                // This callback runs on an OkHttp worker thread, so the toast and view changes are
                // posted to the main-thread handler.
                handler?.post(object : Runnable{
                    override fun run() {
                        Toast.makeText(activity, getString(R.string.download_fail), Toast.LENGTH_SHORT).show()
                        progressContainer.visibility = View.GONE
                    }
                })
                isCancelable = true
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val activity = activity!!
                    val externalDir: File? = activity.getExternalFilesDir("Download")
                    // The millisecond timestamp gives each download a new file name, so earlier
                    // files are not overwritten.
                    val fileName = "hosts${System.currentTimeMillis()}"
                    val file =
                        File(externalDir, fileName)
                    try {
                        // The whole body is read into memory before it is written.
                        FileOutputStream(file).use { it.write(response.body?.bytes()) }
                    } catch (e: IOException) {
                        // A failed write goes through the normal failure path, and the return
                        // skips the success handling.
                        onFailure(call, e)
                        return
                    }
                    hostUrl = downloadUrl
                    handler?.post(object : Runnable {
                        override fun run() {
                            progressContainer.visibility = View.GONE
                            // Opens the file only when asked to, when the file was written, and
                            // when the host activity is ListHostsActivity.
                            if (openAfterDownload && file.exists() && this@DownloadFragment.activity is ListHostsActivity) {
                                (this@DownloadFragment.activity as ListHostsActivity).openHostsFile(file.absolutePath)
                            }
                            dismiss()
                        }
                    })
                } else {
                    // An error status fails like a lost connection.
                    response.close()
                    // For example, a 404 reply becomes the message "HTTP 404".
                    onFailure(call, IOException("HTTP " + response.code))
                }
                // Runs after success and after the error-status branch alike, so the dialog can be
                // closed again.
                isCancelable = true
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any request still pending so its callbacks do not act on this destroyed
        // fragment.
        if (downloadCall != null) {
            downloadCall!!.cancel()
        }
        downloadCall = null
        handler = null
    }
}
