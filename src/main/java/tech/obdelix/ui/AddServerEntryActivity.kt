/*
 * Screen offering three ways to add servers: scanning a QR code, a bottom sheet with clipboard and
 * manual-entry choices, and subscriptions. Scan results arrive in onActivityResult and, like
 * clipboard text, go through importBatchConfig to AngConfigManager. Any success opens
 * ServerListActivity and finishes this screen. The activity stays registered with EventBus from
 * onCreate until onDestroy, so an AddServerSuccessEvent posted elsewhere triggers the same jump.
 */
package tech.obdelix.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.tbruyelle.rxpermissions.RxPermissions
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.obdelix.R
import tech.obdelix.event.AddServerSuccessEvent
import tech.obdelix.extension.toast
import tech.obdelix.util.AngConfigManager
import tech.obdelix.util.Utils
import tech.obdelix.util.V2rayConfigUtil

class AddServerEntryActivity : BaseActivity() {
    companion object {
        /**
         * Request code the QR button passes to startActivityForResult; onActivityResult acts only
         * on this code.
         */
        private const val REQUEST_SCAN = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_server_entry)
        // Must stay paired with the unregister in onDestroy, or the bus keeps a reference to the
        // destroyed activity.
        EventBus.getDefault().register(this)

        title = getString(R.string.title_add_server_entry)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.add_server_by_qr_code).setOnClickListener {
            importQRcode(REQUEST_SCAN)
        }

        findViewById<Button>(R.id.add_server_by_config).setOnClickListener {
            // A new dialog is built on each tap and styled as a bottom action sheet: full width,
            // content height, transparent window background.
            val dialog = Dialog(this)
            dialog.setContentView(R.layout.layout_add_server_by_config)
            val window = dialog.window
            window?.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window?.setBackgroundDrawableResource(R.color.transparent)
            window?.setWindowAnimations(R.style.ActionSheetAnimationStyle)
            // Each option dismisses the dialog after acting. A successful clipboard import may
            // already have finished the activity through jumpToServerList.
            dialog.findViewById<View>(R.id.import_clipboard).setOnClickListener {
                importClipboard()
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.import_manually_vmess).setOnClickListener {
                // Each manual choice opens its editor with position -1 from getOptionIntent, only
                // the target class differs.
                startActivity(getOptionIntent().setClass(this, ServerActivity::class.java))
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.import_manually_ss).setOnClickListener {
                startActivity(getOptionIntent().setClass(this, Server3Activity::class.java))
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.import_manually_socks).setOnClickListener {
                startActivity(getOptionIntent().setClass(this, Server4Activity::class.java))
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.import_manually_cancel).setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
        }

        findViewById<Button>(R.id.add_server_by_sub).setOnClickListener {
            // With no subscriptions yet, the editor opens for a new one (position -1, from
            // "entry"); otherwise the subscription settings open. In both cases this screen
            // finishes.
            if (AngConfigManager.configs.subItem.isEmpty()) {
                startActivity(
                    Intent(this, SubEditActivity::class.java)
                        .putExtra("position", -1)
                        .putExtra("from", "entry")
                )
            } else {
                startActivity(Intent(this, SubSettingActivity::class.java))
            }
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * MAIN mode delivers on the UI thread, so startActivity and finish run there whatever thread
     * posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AddServerSuccessEvent) {
        jumpToServerList()
    }

    /**
     * new intent for adding a server (position -1)
     */
    fun getOptionIntent(): Intent {
        return Intent().putExtra("position", -1)
    }

    /**
     * import config from qrcode
     */
    fun importQRcode(requestCode: Int): Boolean {
        // The permission result comes back asynchronously, so the returned true only means the
        // request was started. A denial shows a toast and opens no scanner.
        RxPermissions(this)
                .request(Manifest.permission.CAMERA)
                .subscribe {
                    if (it)
                        startActivityForResult(Intent(this, ScannerActivity::class.java), requestCode)
                    else
                        toast(R.string.toast_permission_denied)
                }
        return true
    }

    /**
     * import config from clipboard
     */
    fun importClipboard(): Boolean {
        // Returns false only when reading the clipboard or importing throws. An import that adds
        // nothing still returns true after importBatchConfig shows the failure toast.
        try {
            importBatchConfig(Utils.getClipboard(this))
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * import customized config
     */
    fun importCustomizeConfig(server: String?) {
        // Null input returns with no message, while text that fails V2rayConfigUtil.isValidConfig
        // gets the invalid-config toast.
        if (server == null)
            return
        // check if it's valid json config
        if (!V2rayConfigUtil.isValidConfig(server)) {
            toast(R.string.toast_config_file_invalid)
            return
        }

        val config = AngConfigManager.importCustomizeConfig(server)
        // A result above zero is passed to toast as the message to show. Zero or below counts as
        // success and opens the server list.
        if (config > 0) {
            toast(config)
        } else {
            toast(R.string.toast_success)
            jumpToServerList()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Cancelled scans are ignored. A null data intent passes null on to importBatchConfig.
            REQUEST_SCAN -> if (resultCode == Activity.RESULT_OK) {
                importBatchConfig(data?.getStringExtra("SCAN_RESULT"))
            }
        }
    }

    /**
     * import batch config
     */
    private fun importBatchConfig(server: String?, subid: String? = "") {
        // subid defaults to an empty string. Only a count above zero counts as success; zero or
        // less shows the failure toast and the screen stays open.
        val count = AngConfigManager.importBatchConfig(server, subid)
        if (count > 0) {
            toast(R.string.toast_success)
            jumpToServerList()
        } else {
            toast(R.string.toast_failure)
        }
    }

    private fun jumpToServerList() {
        startActivity(Intent(this, ServerListActivity::class.java))
        // Finishing removes this screen from the back stack, so pressing back from the server list
        // does not return here.
        finish()
    }
}
