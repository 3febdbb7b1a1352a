/*
 * Helpers for the clipboard, elapsed-time text and starting or stopping V2RayVpnService.
 */
package tech.obdelix.util

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import tech.obdelix.service.V2RayVpnService

object Utils {
    fun getClipboard(context: Context): String =
        context.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString() ?: ""

    fun parseTime(millis: Long): String {
        val seconds = millis / 1000
        // Hours do not wrap: 3723000 ms gives 01:02:03, and 90000000 ms gives 25:00:00.
        return "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    /** Starts the service on the selected server; false when none is selected or its config can't be built. */
    fun startVService(context: Context): Boolean {
        val server = AngConfigManager.currConfig() ?: return false
        // Builds the config only to check it; the service builds it again when it starts.
        V2rayConfigUtil.getV2rayConfig(server, PreferenceUtils.routingMode) ?: return false
        context.startService(Intent(context, V2RayVpnService::class.java))
        return true
    }

    /**
     * Stopping is a broadcast, handled by the running service's receiver.
     */
    fun stopVService(context: Context) = MessageUtil.sendMsg2Service(context, MessageUtil.MSG_STOP, "")
}
