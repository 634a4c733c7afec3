/*
 * A Timber tree that writes only messages above WARN priority to the Android log, and never writes
 * the throwable.
 */
package dns.hosts.server.change.core.logging

import android.util.Log
import timber.log.Timber

class LogTree : Timber.Tree() {
  override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
    if (priority> Log.WARN) {
      Log.println(priority, tag, message)
    }
  }
}
