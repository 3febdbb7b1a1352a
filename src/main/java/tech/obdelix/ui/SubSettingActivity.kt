/*
 * Lists subscriptions and opens SubEditActivity for a tapped row or for a new one. It also
 * refreshes all of them from their URLs through an RxJava chain.
 */
package tech.obdelix.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import java.net.URL
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import tech.obdelix.R
import tech.obdelix.extension.showList
import tech.obdelix.extension.toast
import tech.obdelix.util.AngConfigManager

class SubSettingActivity : BaseActivity() {
    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = showList(R.string.title_sub_setting) { edit(it) }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on each resume, so subscriptions added or edited in SubEditActivity appear.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, AngConfigManager.configs.subItem.map { it.remarks })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The string resource doubles as the item id, which onOptionsItemSelected matches.
        menu.add(0, R.string.add, 0, R.string.add)
        menu.add(0, R.string.update, 0, R.string.update)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.string.add -> edit(-1)
            R.string.update -> update()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun edit(position: Int) = startActivity(Intent(this, SubEditActivity::class.java).putExtra("position", position))

    /** Downloads every subscription off the main thread, then imports each in place of its old servers. */
    private fun update() {
        // Copies the list first, downloads each URL on the io scheduler and collects all texts.
        // Any failed download ends in onError, with the failure toast and no import.
        Observable.from(AngConfigManager.configs.subItem.toList())
            .map { it.id to URL(it.url).readText() }
            .toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ downloads ->
                val imported = downloads.all { (id, text) -> AngConfigManager.importBatchConfig(text, id) > 0 }
                // all() stops at the first subscription that adds no server, so later ones are not
                // imported. With no subscriptions it is true and shows success.
                toast(if (imported) R.string.toast_success else R.string.toast_failure)
            }, { toast(R.string.toast_failure) })
    }
}
