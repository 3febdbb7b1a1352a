/*
 * Edits a subscription's remarks and URL in a form and saves the whole config.
 */
package tech.obdelix.ui

import android.content.Intent
import android.os.Bundle
import tech.obdelix.R
import tech.obdelix.dto.AngConfig.SubItemBean
import tech.obdelix.extension.showForm
import tech.obdelix.util.AngConfigManager

/** Edits the subscription at the `position` extra (-1 adds one); from "entry" it then opens the list. */
class SubEditActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.title_sub_setting)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val position = intent.getIntExtra("position", -1)
        val subscriptions = AngConfigManager.configs.subItem
        // The stored object itself, not a copy, so the saved values change the list entry
        // directly.
        val subscription = subscriptions.getOrNull(position) ?: SubItemBean()
        showForm(listOf(R.string.remarks, R.string.url), listOf(subscription.remarks, subscription.url)) {
            subscription.remarks = it[0]
            subscription.url = it[1]
            // Only a new subscription is appended; an edited one is already in the list.
            if (position !in subscriptions.indices) subscriptions.add(subscription)
            AngConfigManager.save()
            // Only when opened with from="entry"; otherwise the screen just closes.
            if (intent.getStringExtra("from") == "entry") startActivity(Intent(this, SubSettingActivity::class.java))
            finish()
        }
    }
}
