/*
 * Imports two servers, taps the second in the list, and expects it to become the selection. Home
 * and settings are then expected to show the selected server and the server count.
 */
package tech.obdelix.ui

import android.view.View
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tech.obdelix.AppTest
import tech.obdelix.R
import tech.obdelix.util.AngConfigManager

class ServerListActivityTest : AppTest() {
    @Test
    fun tappingAServerSelectsItForHomeAndSettings() {
        AngConfigManager.importBatchConfig("$VMESS_LINK\n$SS_LINK", "")
        val list = start(ServerListActivity::class.java).views<ListView>().single()
        // Position 1 is the second imported link, the ss server whose remark is "my ss".
        assertTrue(shadowOf(list).performItemClick(1))
        assertEquals(1, AngConfigManager.configs.index)
        val home = start(HomeActivity::class.java)
        assertEquals("my ss", home.text(R.id.server_name))
        // The type widget's text is the plain type name here, with no subscription prefix.
        assertEquals("SHADOWSOCKS", shadowOf(home.view(R.id.server_type)).innerText())
        assertTrue(home.view(R.id.progress).isEnabled)
        val settings = start(SimpleSettingsActivity::class.java)
        assertEquals("2", settings.text(R.id.setting_servers_value))
        assertEquals(View.VISIBLE, settings.view(R.id.selected_server_info).visibility)
        assertEquals("my ss", settings.text(R.id.server_name))
    }
}
