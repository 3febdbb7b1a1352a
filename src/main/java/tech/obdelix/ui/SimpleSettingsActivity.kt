/*
 * Builds the settings screen, where each row either opens another activity or shows a bottom sheet
 * dialog for choosing a routing mode or a language. Chosen routing modes are written to
 * PreferenceUtils, and the proxy service is restarted if AngConfigManager reports it running.
 * syncData fills every value label from AngConfigManager's configs and the stored preferences. It
 * runs on each onResume, so counts and labels are refreshed whenever the screen returns to the
 * foreground.
 */
package tech.obdelix.ui

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import tech.obdelix.R
import tech.obdelix.dto.EConfigType
import tech.obdelix.extension.startActivity
import tech.obdelix.util.AngConfigManager
import tech.obdelix.util.LanguageUtil
import tech.obdelix.util.PreferenceUtils
import tech.obdelix.util.Utils
import tech.obdelix.widget.ServerType

class SimpleSettingsActivity : BaseActivity() {
    /**
     * Cached copy of the stored routing mode, set only by syncData; onResume runs before the user
     * can tap anything, so it is assigned before routingModeOnClick compares against it.
     */
    private lateinit var routingMode: String
    /**
     * Only wires the click listeners here; the value labels stay unfilled until onResume calls
     * syncData.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_settings)
        this.title = getString(R.string.title_settings)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.findViewById<View>(R.id.setting_servers).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    this@SimpleSettingsActivity.startActivity(ServerListActivity::class)
                }
            }
        )
        this.findViewById<View>(R.id.setting_subscriptions).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    this@SimpleSettingsActivity.startActivity(SubSettingActivity::class)
                }
            }
        )
        this.findViewById<View>(R.id.setting_routing_mode).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // A new Dialog is built on every tap, so listeners are bound to this dialog
                    // instance and nothing is kept between openings.
                    val dialog = Dialog(this@SimpleSettingsActivity)
                    dialog.setContentView(R.layout.layout_routing_mode)
                    // The window is configured before show(): it is anchored to the bottom,
                    // stretched to full width with its height wrapping the content, given
                    // a transparent background so the layout's own shape shows, and given a
                    // slide-style animation.
                    val window = dialog.window
                    window?.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                    window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    window?.setBackgroundDrawableResource(R.color.transparent)
                    window?.setWindowAnimations(R.style.ActionSheetAnimationStyle)
                    // The three mode options share one handler; the tag on the tapped view carries
                    // the mode value, so the view itself is passed on rather than a constant.
                    dialog.findViewById<View>(R.id.routing_mode_auto).setOnClickListener(
                        View.OnClickListener {
                            this@SimpleSettingsActivity.routingModeOnClick(it)
                            dialog.dismiss()
                        }
                    )
                    dialog.findViewById<View>(R.id.routing_mode_global)
                        .setOnClickListener(
                            View.OnClickListener {
                                this@SimpleSettingsActivity.routingModeOnClick(it)
                                dialog.dismiss()
                            }
                        )
                    dialog.findViewById<View>(R.id.routing_mode_direct)
                        .setOnClickListener(
                            View.OnClickListener {
                                this@SimpleSettingsActivity.routingModeOnClick(it)
                                dialog.dismiss()
                            }
                        )
                    // Cancel only dismisses, leaving the stored routing mode untouched.
                    dialog.findViewById<View>(R.id.routing_mode_cancel)
                        .setOnClickListener(
                            View.OnClickListener {
                                dialog.dismiss()
                            }
                        )
                    dialog.show()
                }
            }
        )
        this.findViewById<View>(R.id.setting_routing_language).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Built and styled the same way as the routing mode sheet, bottom-anchored and
                    // full width.
                    val dialog = Dialog(this@SimpleSettingsActivity)
                    dialog.setContentView(R.layout.layout_language)
                    val window = dialog.window
                    window?.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                    window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    window?.setBackgroundDrawableResource(R.color.transparent)
                    window?.setWindowAnimations(R.style.ActionSheetAnimationStyle)
                    // Each language option passes its own view, so languageOnClick reads the
                    // chosen language from the view's tag.
                    dialog.findViewById<View>(R.id.language_auto).setOnClickListener(
                        View.OnClickListener {
                            this@SimpleSettingsActivity.languageOnClick(it)
                            dialog.dismiss()
                        }
                    )
                    dialog.findViewById<View>(R.id.language_zh_cn)
                        .setOnClickListener(
                            View.OnClickListener {
                                this@SimpleSettingsActivity.languageOnClick(it)
                                dialog.dismiss()
                            }
                        )
                    dialog.findViewById<View>(R.id.language_zh_tw)
                        .setOnClickListener(
                            View.OnClickListener {
                                this@SimpleSettingsActivity.languageOnClick(it)
                                dialog.dismiss()
                            }
                        )
                    dialog.findViewById<View>(R.id.language_en_us)
                        .setOnClickListener(
                            View.OnClickListener {
                                this@SimpleSettingsActivity.languageOnClick(it)
                                dialog.dismiss()
                            }
                        )
                    dialog.findViewById<View>(R.id.language_cancel)
                        .setOnClickListener(
                            View.OnClickListener {
                                dialog.dismiss()
                            }
                        )
                    dialog.show()
                }
            }
        )
        this.findViewById<View>(R.id.setting_about).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    this@SimpleSettingsActivity.startActivity(AboutActivity::class)
                }
            }
        )
    }

    /**
     * Reads the tag as a nullable String and hands it, with this activity, to
     * LanguageUtil.changeLanguage; no check or local state update is done here.
     */
    fun languageOnClick(view: View?) {
        val tag = view?.getTag() as String?

        LanguageUtil.changeLanguage(tag, this)
    }

    /**
     * Acts only when the tapped tag differs from the cached mode; for example, with "3" cached,
     * tapping the option tagged "0" stores "0", restarts a running proxy and relabels the row,
     * while tapping the "3" option again does nothing.
     */
    fun routingModeOnClick(view: View?) {
        if (view?.getTag() as String? != this.routingMode) {
            PreferenceUtils.routingMode = view?.getTag() as String
            // The restart happens only while running, so a stopped proxy is not started by
            // changing the mode.
            if (AngConfigManager.isRunning) {
                this.restartProxy()
            }
            // Refreshing here also reloads routingMode, so the next tap is compared against the
            // newly stored value.
            this.syncData()
        }
    }

    /**
     * Re-reads everything on each resume, so counts changed in the server list or subscription
     * screens show up on return.
     */
    override fun onResume() {
        super.onResume()
        this.syncData()
    }

    /**
     * Reads AngConfigManager.configs and PreferenceUtils and writes every value label, and the
     * selected-server block, from them.
     */
    private fun syncData() {
        // An empty list shows "0"; otherwise the size is shown, so 5 server entries display "5".
        if (AngConfigManager.configs.vmess.size <= 0) {
            this.findViewById<TextView>(
                R.id.setting_servers_value
            ).setText("0")
        } else {
            this.findViewById<TextView>(
                R.id.setting_servers_value
            ).setText(
                AngConfigManager.configs.vmess.size.toString()
            )
        }
        if (AngConfigManager.configs.subItem.size <= 0) {
            this.findViewById<TextView>(
                R.id.setting_subscriptions_value
            ).setText("0")
        } else {
            this.findViewById<TextView>(
                R.id.setting_subscriptions_value
            ).setText(
                AngConfigManager.configs.subItem.size.toString()
            )
        }
        // The when below has no else branch, so a stored value other than "0", "3" or "9" leaves
        // the label with whatever text it already had.
        this.routingMode = PreferenceUtils.routingMode
        // Stored routing mode values: "0" global, "3" automatic, "9" direct
        when (this.routingMode) {
            "0" -> this.findViewById<TextView>(
                R.id.setting_routing_mode_value
            ).setText(
                this.getResources().getString(R.string.route_mode_global)
            )
            "3" -> this.findViewById<TextView>(
                R.id.setting_routing_mode_value
            ).setText(
                this.getResources().getString(R.string.route_mode_automatic)
            )
            "9" -> this.findViewById<TextView>(
                R.id.setting_routing_mode_value
            ).setText(
                this.getResources().getString(R.string.route_mode_direct)
            )
        }
        val currentLanguage = PreferenceUtils.getLanguageMode()
        // Any stored language code other than the three listed, including an empty one, shows the
        // automatic language label.
        val currentLanguageId =
            when (currentLanguage) {
                "zh_cn" -> R.string.language_zh_cn
                "zh_tw" -> R.string.language_zh_tw
                "en_us" -> R.string.language_en_us
                else -> R.string.language_auto
            }
        this.findViewById<TextView>(
            R.id.setting_routing_language_value
        ).setText(
            this.getResources().getString(currentLanguageId)
        )
        // The selected-server block is shown only when the list is non-empty and index lies in
        // 0..size-1; with 3 servers, index 2 shows it, while index 3 or -1 hides it.
        if (AngConfigManager.configs.vmess.size <= 0) {
            this.findViewById<View>(
                R.id.selected_server_info
            ).setVisibility(View.GONE)
        } else if (
            AngConfigManager.configs.index >= 0 &&
                AngConfigManager.configs.index <=
                AngConfigManager.configs.vmess.size - 1
        ) {
            this.findViewById<View>(
                R.id.selected_server_info
            ).setVisibility(View.VISIBLE)
        } else {
            this.findViewById<View>(
                R.id.selected_server_info
            ).setVisibility(View.GONE)
        }
        // The name is written even when the block above was hidden.
        this.findViewById<TextView>(
            R.id.server_name
        ).setText(AngConfigManager.currConfigName())
        // The subscription name, when non-empty, goes first as a CUSTOM entry; the current
        // config's type follows with a null label.
        val types = ArrayList<Pair<EConfigType?, String?>>()
        val subName = AngConfigManager.currConfigSubName()
        if (subName.length > 0) {
            types.add(Pair(EConfigType.CUSTOM, subName))
        }
        types.add(Pair(AngConfigManager.currConfigType(), null))
        // Light mode is applied on every sync, right before the type list is set.
        this.findViewById<ServerType>(R.id.server_type).setLightMode()
        this.findViewById<ServerType>(
            R.id.server_type
        ).setTypes(types)
    }

    /**
     * Stops and then starts the service, so it comes back up after the new routing mode has been
     * stored.
     */
    private fun restartProxy() {
        Utils.stopVService(this)
        Utils.startVService(this)
    }
}
