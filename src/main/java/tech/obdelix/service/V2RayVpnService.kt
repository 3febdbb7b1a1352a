/*
 * Hosts the core inside a VpnService. Each start command releases any earlier run, builds a TUN
 * interface in VPN mode, builds the selected server's config and starts the core, then reports
 * traffic every second. A broadcast receiver, registered in onCreate and removed in onDestroy,
 * answers status queries and stop requests sent through MessageUtil. The stop paths end in
 * release(), which shares the tun, core and traffic state; AngConfigManager.isRunning follows the
 * core's start and stop.
 */
package tech.obdelix.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.text.format.Formatter
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import tech.obdelix.R
import tech.obdelix.extension.defaultDPreference
import tech.obdelix.util.AngConfigManager
import tech.obdelix.util.MessageUtil
import tech.obdelix.util.PreferenceUtils
import tech.obdelix.util.V2rayConfigUtil
import v2ray.V2RayCore

/**
 * Runs the selected server's config on the core, in VPN mode behind a TUN interface. It answers
 * query 1 with 11/12 (running or not) and reports 31 started, 32 failed, 41 stopped, 9 traffic.
 */
class V2RayVpnService : VpnService() {
    internal val core = V2RayCore()
    private var tun: ParcelFileDescriptor? = null
    private var traffic: Subscription? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // An intent without a key reads as 0 and matches no branch.
            when (intent?.getIntExtra("key", 0)) {
                1 -> MessageUtil.sendMsg2UI(this@V2RayVpnService, if (core.isRunning) 11 else 12, "")
                MessageUtil.MSG_STOP -> stopV2Ray(41)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerReceiver(receiver, IntentFilter(MessageUtil.ACTION_SERVICE))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Clears a previous run first, so a repeated start leaves no old interface or timer
        // behind.
        release()
        try {
            if (defaultDPreference.getPrefString("pref_mode", "VPN") == "VPN") {
                tun = Builder().setSession(getString(R.string.app_name))
                    .addAddress(InetAddress.getByName("10.0.0.2"), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .establish() ?: throw IllegalStateException("no VPN interface")
            }
            val server = AngConfigManager.currConfig() ?: throw IllegalStateException("no server")
            // A CUSTOM server with invalid JSON yields null, so the !! throws and the start fails
            // with 32.
            core.start(V2rayConfigUtil.getV2rayConfig(server, PreferenceUtils.routingMode)!!)
        } catch (e: Exception) {
            e.printStackTrace()
            stopV2Ray(32)
            // Not sticky, so the system does not restart a failed start.
            return START_NOT_STICKY
        }
        defaultDPreference.setPrefLong("pref_v2ray_start_time", System.currentTimeMillis())
        AngConfigManager.isRunning = true
        MessageUtil.sendMsg2UI(this, 31, "")
        // Observable.interval ticks on RxJava's computation scheduler, so these broadcasts are
        // sent from a background thread; the content is download and upload joined by '&'.
        traffic = Observable.interval(1, TimeUnit.SECONDS).subscribe {
            val download = Formatter.formatFileSize(this, core.queryStats(false))
            val upload = Formatter.formatFileSize(this, core.queryStats(true))
            MessageUtil.sendMsg2UI(this, 9, "$download/s&$upload/s")
        }
        return START_STICKY
    }

    override fun onRevoke() = stopV2Ray(41)

    override fun onDestroy() {
        release()
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    /** Stops the core and the interface, answers [key] and ends the service. */
    private fun stopV2Ray(key: Int) {
        release()
        AngConfigManager.isRunning = false
        MessageUtil.sendMsg2UI(this, key, "")
        stopSelf()
    }

    /**
     * Stops the timer before the core, so no later tick queries it, and nulls tun so a second call
     * does not close it again.
     */
    private fun release() {
        traffic?.unsubscribe()
        core.stop()
        tun?.close()
        tun = null
    }
}
