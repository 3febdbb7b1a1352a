/*
 * Lists the saved servers by remarks as a single-choice list; a tap makes that row the active
 * server and saves it.
 */
package tech.obdelix.ui

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import tech.obdelix.R
import tech.obdelix.extension.showList
import tech.obdelix.util.AngConfigManager

class ServerListActivity : BaseActivity() {
    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = showList(R.string.title_server_list) { AngConfigManager.setActiveServer(it) }
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on each resume so edits from other screens show, with the saved index checked.
        list.adapter = ArrayAdapter(
            this, android.R.layout.simple_list_item_single_choice, AngConfigManager.configs.vmess.map { it.remarks }
        )
        list.setItemChecked(AngConfigManager.configs.index, true)
    }
}
