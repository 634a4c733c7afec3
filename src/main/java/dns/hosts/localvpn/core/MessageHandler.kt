/*
 * Handler on the creating thread's Looper; handleMessage knows three codes but does nothing for
 * any, so only posted Runnables do work.
 */
package dns.hosts.localvpn.core

import android.os.Handler
import android.os.Message

class MessageHandler() : Handler() {
    override fun handleMessage(msg: Message) {
        when(msg.what){
            MSG_START -> {}
            MSG_STOP -> {}
            MSG_RESET -> {}
        }
    }

    companion object {
        private const val MSG_START : Int = 0
        private const val MSG_STOP : Int = 1
        private const val MSG_RESET : Int = 2

    }
}
