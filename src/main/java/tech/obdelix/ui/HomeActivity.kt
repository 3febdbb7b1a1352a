/*
 * Runs the home screen that starts and stops the background service and shows its state. A click
 * on progress either stops the service or starts it through startV2Ray. In "VPN" mode, startV2Ray
 * runs only once VpnService consent is granted. startV2Ray shows a spinner that stays up until the
 * service answers over the "tech.obdelix.action.activity" broadcast. ReceiveMessageHandler turns
 * each int "key" code into an isRunning assignment, and that setter switches the logo and timer
 * views and hides the spinner. syncServerStatus rebuilds the server card and the routing-mode
 * selection from AngConfigManager and PreferenceUtils on create and on every resume.
 */
package tech.obdelix.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.distribute.Distribute
import java.lang.ref.SoftReference
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_home.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import tech.obdelix.R
import tech.obdelix.dto.EConfigType
import tech.obdelix.event.LocaleChangeEvent
import tech.obdelix.extension.defaultDPreference
import tech.obdelix.extension.startActivity
import tech.obdelix.extension.toast
import tech.obdelix.util.AngConfigManager
import tech.obdelix.util.MessageUtil
import tech.obdelix.util.PreferenceUtils
import tech.obdelix.util.SystemUiUtil
import tech.obdelix.util.Utils

class HomeActivity : BaseActivity() {
    private var timerTickerSubscription: Subscription? = null
    private var progressShow: Boolean = false
    /**
     * Both branches end in hideCircle, so any status broadcast that sets this property dismisses
     * the start spinner, whatever the outcome.
     */
    var isRunning = false
        set(running) {
            field = running
            if (running) {
                progress.isSelected = true
                logo.visibility = View.GONE
                time_and_speed_wrapper.visibility = View.VISIBLE
                startTimeTicker()
            } else {
                timerTickerSubscription?.unsubscribe()
                progress.isSelected = false
                logo.visibility = View.VISIBLE
                time_and_speed_wrapper.visibility = View.GONE
            }
            hideCircle()
        }

    private fun startTimeTicker() {
        // An earlier ticker is cancelled first, so two "running" broadcasts in a row (for example
        // 11 then 31) leave one interval ticking, not two stacked ones.
        timerTickerSubscription?.unsubscribe()
        timerTickerSubscription = null
        let { c ->
            val time: Long = defaultDPreference.getPrefLong("pref_v2ray_start_time", 0)
            // With no stored start time the ticker never starts and elapse_time keeps the
            // "00:00:00" written by showCircle. With a start time 65 000 ms ago, each tick passes
            // 65000 (then 66000, and so on) to Utils.parseTime.
            if (time > 0) {
                timerTickerSubscription = Observable.interval(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        c.elapse_time.text = Utils.parseTime(System.currentTimeMillis() - time)
                    }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        timerTickerSubscription?.unsubscribe()
        // Pairs with the register call in onCreate, so the bus stops delivering LocaleChangeEvent
        // to a destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        EventBus.getDefault().register(this)
        SystemUiUtil.initSystemBar(this, 0, systemBarTintManager)
        progress.setOnClickListener {
            if (isRunning) {
                Utils.stopVService(this)
            } else {
                if (defaultDPreference.getPrefString("pref_mode", "VPN") == "VPN") {
                    // prepare returns null when VPN consent is already held. Otherwise it returns
                    // the system consent intent, whose answer arrives in onActivityResult under
                    // REQUEST_CODE_VPN_PREPARE.
                    val intent = VpnService.prepare(this)
                    if (intent == null) {
                        startV2Ray()
                    } else {
                        startActivityForResult(intent, REQUEST_CODE_VPN_PREPARE)
                    }
                } else {
                    startV2Ray()
                }
            }
        }
        settings.setOnClickListener { startActivity(SimpleSettingsActivity::class) }
        add.setOnClickListener { startActivity(AddServerEntryActivity::class) }
        add_server.setOnClickListener { startActivity(AddServerEntryActivity::class) }
        server.setOnClickListener { startActivity(ServerListActivity::class) }
        not_select_server.setOnClickListener { startActivity(ServerListActivity::class) }
        // Called before the listeners can fire, so the start button stays disabled until a valid
        // server selection is confirmed.
        syncServerStatus()
        speed_download.text = "0 B"
        speed_upload.text = "0 B"

        //app center lib
        Distribute.setEnabledForDebuggableBuild(true)
        AppCenter.start(
            application, "<APP_CENTER_APP_SECRET>",
            Analytics::class.java, Crashes::class.java, Distribute::class.java
        )

    }

    private fun syncServerStatus() {
        // Mode buttons and the start button are disabled up front and re-enabled only in the
        // valid-index branch. Example: with 3 configs, index 2 enables them, while index 3 or -1
        // shows not_select_server with both left disabled.
        setModeEnable(false)
        progress.isEnabled = false
        when {
            AngConfigManager.configs.vmess.size <= 0 -> {
                add_server.visibility = View.VISIBLE
                server.visibility = View.GONE
                not_select_server.visibility = View.GONE
            }
            AngConfigManager.configs.index >= 0 &&
                    AngConfigManager.configs.index <= (AngConfigManager.configs.vmess.size - 1) -> {
                add_server.visibility = View.GONE
                server.visibility = View.VISIBLE
                not_select_server.visibility = View.GONE
                setModeEnable(true)
                progress.isEnabled = true
                server_name.text = AngConfigManager.currConfigName()
                server_type.setTypes(
                    ArrayList<Pair<EConfigType, String?>>().let {
                        // A non-empty subscription name becomes a CUSTOM tag placed before the
                        // config's own type tag, so the list holds one or two entries.
                        val subName = AngConfigManager.currConfigSubName()
                        if (subName.isNotEmpty())
                            it.add(Pair(EConfigType.CUSTOM, subName))
                        it.add(Pair(AngConfigManager.currConfigType(), null))
                        it
                    })
            }
            else -> {
                add_server.visibility = View.GONE
                server.visibility = View.GONE
                not_select_server.visibility = View.VISIBLE
            }
        }
        // routing modes: "0" global, "3" auto, "9" direct
        when (PreferenceUtils.routingMode) {
            "0" -> selectedModeView(mode_global)
            "3" -> selectedModeView(mode_auto)
            "9" -> selectedModeView(mode_direct)
        }
    }

    companion object {
        private const val REQUEST_CODE_VPN_PREPARE = 0
    }

    private fun startV2Ray() {
        // Without a selected config this returns before showCircle, so no spinner appears and
        // nothing starts.
        if (AngConfigManager.configs.index < 0) {

            return
        }
        showCircle()
        // When startVService reports false the spinner is hidden at once. Otherwise it stays until
        // a broadcast from the service assigns isRunning.
        if (!Utils.startVService(this)) {
            hideCircle()
        }
    }

    private var mMsgReceive: BroadcastReceiver? = null

    override fun onStart() {
        super.onStart()
        // The screen assumes stopped on each start. The receiver is registered before message 1
        // goes to the service, so a broadcast answer to it can be received.
        isRunning = false
        mMsgReceive = ReceiveMessageHandler(this)
        registerReceiver(mMsgReceive, IntentFilter("tech.obdelix.action.activity"))
        MessageUtil.sendMsg2Service(this, 1, "")
    }

    override fun onStop() {
        super.onStop()
        // Pairs with onStart; clearing the field keeps a later onStop from unregistering the same
        // receiver twice.
        mMsgReceive?.let {
            unregisterReceiver(it)
            mMsgReceive = null
        }
    }

    override fun onResume() {
        super.onResume()
        syncServerStatus()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_VPN_PREPARE) {
            // A denied or cancelled consent dialog leaves the service stopped with no spinner
            // shown.
            if (resultCode == RESULT_OK) {
                startV2Ray()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_home, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_add -> {
                startActivity(AddServerEntryActivity::class)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // Back sends the task to the background instead of finishing, so the activity and its
        // receiver survive until onStop.
        moveTaskToBack(false)
    }

    /**
     * show progress circle
     *
     */
    private fun showCircle() {
        elapse_time.text = "00:00:00"
        // Mode buttons, the server card and the type tags are disabled while starting, so the
        // selection cannot change mid-start.
        setModeEnable(false)
        server.isEnabled = false
        server_type.dispatchSetEnable(false)
        progressShow = true
        progress.show()
    }

    /**
     * dismiss progress circle
     *
     */
    private fun hideCircle() {
        setModeEnable(true)
        server.isEnabled = true
        server_type.dispatchSetEnable(true)
        try {
            // The hide runs 200 ms later on the main thread. The progressShow flag makes several
            // hideCircle calls hide the spinner once per showCircle.
            Observable.timer(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (progressShow) {
                        progressShow = false
                        progress.hide()
                    }
                }
        } catch (e: Exception) {
        }
    }

    /**
     * set mode enable
     *
     * @param enable
     */
    private fun setModeEnable(enable: Boolean) {
        // Applies the flag to every child of the mode container, with no check of which mode is
        // selected.
        mode.run {
            (0 until childCount).forEach {
                mode.getChildAt(it)?.run {
                    isEnabled = enable
                }
            }
        }
    }

    /**
     * change serve mode
     *
     * @param view
     */
    fun changeModeFromUserClick(view: View) {
        // The clicked view's tag holds the routing-mode string. Clicking the already selected mode
        // does nothing.
        view.run {
            PreferenceUtils.routingMode.let {
                val mode = tag as String
                if (it != mode) {
                    PreferenceUtils.routingMode = mode
                    selectedModeView(view)
                    // A running service is stopped and started again 500 ms later, so it picks up
                    // the new routing mode.
                    if (AngConfigManager.isRunning) {
                        Utils.stopVService(this@HomeActivity)
                        Observable.timer(500, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                startV2Ray()
                            }
                    }
                }
            }
        }
    }

    /**
     * select mode
     *
     * @param view
     */
    private fun selectedModeView(view: View) {
        // Every child is deselected before the given view is selected, so at most one mode looks
        // selected.
        mode.run {
            (0 until childCount).forEach {
                mode.getChildAt(it)?.run {
                    isSelected = false
                }
            }
        }
        view.isSelected = true
    }

    private fun showSpeed(text: String) {
        // The text holds download and upload joined by "&". For example, "1.2 KB&300 B" sets
        // download to "1.2 KB" and upload to "300 B".
        text.split("&").run {
            speed_download.text = get(0)
            speed_upload.text = get(1)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LocaleChangeEvent) {
        // A locale change recreates the screen so its strings load in the new language.
        restartActivity()
    }

    private class ReceiveMessageHandler(activity: HomeActivity) : BroadcastReceiver() {
        /**
         * The soft reference means the receiver does not keep the activity strongly reachable. If
         * it has been cleared, the UI updates are skipped but AngConfigManager.isRunning is still
         * set.
         */
        var mReference: SoftReference<HomeActivity> = SoftReference(activity)

        override fun onReceive(ctx: Context?, intent: Intent?) {
            mReference.get().let {
                // message codes sent by the service
                when (intent?.getIntExtra("key", 0)) {
                    11 -> {
                        it?.isRunning = true
                        AngConfigManager.isRunning = true
                    }
                    12 -> {
                        it?.isRunning = false
                        AngConfigManager.isRunning = false
                    }
                    31 -> {
                        it?.isRunning = true
                        AngConfigManager.isRunning = true
                    }
                    32 -> {
                        toast(R.string.toast_services_failure)
                        it?.isRunning = false
                        AngConfigManager.isRunning = false
                    }
                    41 -> {
                        it?.isRunning = false
                        AngConfigManager.isRunning = false
                    }
                    9 -> {
                        intent?.getStringExtra("content").let { text ->
                            if (text != null && text.isNotEmpty() && it != null) {
                                it.showSpeed(text)
                            }
                        }


                    }
                }
            }
        }

    }
}
