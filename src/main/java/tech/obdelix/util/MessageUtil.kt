package tech.obdelix.util

import android.content.Context
import android.content.Intent

/** Broadcasts between the screens and the VPN service: an int `key` and a string `content`. */
object MessageUtil {
    const val ACTION_SERVICE = "tech.obdelix.action.service"
    /**
     * Sent to the service to stop it; the service answers 41.
     */
    const val MSG_STOP = 4

    fun sendMsg2Service(ctx: Context, what: Int, content: String) = send(ctx, ACTION_SERVICE, what, content)

    fun sendMsg2UI(ctx: Context, what: Int, content: String) = send(ctx, "tech.obdelix.action.activity", what, content)

    /**
     * setPackage keeps the broadcast inside this app.
     */
    private fun send(ctx: Context, action: String, what: Int, content: String) =
        ctx.sendBroadcast(Intent(action).setPackage(ctx.packageName).putExtra("key", what).putExtra("content", content))
}
