/*
 * Checks SimpleSettingsActivity: the values on its rows, saving a tapped routing mode, and
 * switching the language, which must restart a home screen that is already open. It also checks
 * that each row opens its screen and that About shows the app name and version.
 */
package tech.obdelix.ui

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tech.obdelix.AppTest
import tech.obdelix.R
import tech.obdelix.util.PreferenceUtils

class SimpleSettingsActivityTest : AppTest() {
    @Test
    fun showsCountsAndModesAndSavesTheTappedRoutingMode() {
        selectServer()
        val settings = start(SimpleSettingsActivity::class.java)
        // With one server selected and nothing else set up, the rows read one server, no
        // subscriptions, Global routing and the System language.
        assertEquals(listOf("1", "0", "Global", "System"), listOf(
            R.id.setting_servers_value, R.id.setting_subscriptions_value,
            R.id.setting_routing_mode_value, R.id.setting_routing_language_value
        ).map { settings.text(it) })
        // The picked mode is saved as "9" and the row label updates to Direct.
        settings.pick(R.id.setting_routing_mode, R.id.routing_mode_direct)
        assertEquals("9", PreferenceUtils.routingMode)
        assertEquals("Direct", settings.text(R.id.setting_routing_mode_value))
    }

    @Test
    fun languageChangeShowsOnSettingsAndRestartsHome() {
        // Home is started first so there is an open screen for the language change to finish.
        val home = start(HomeActivity::class.java)
        start(SimpleSettingsActivity::class.java).pick(R.id.setting_routing_language, R.id.language_zh_tw)
        idle()
        assertEquals("zh_tw", PreferenceUtils.getLanguageMode())
        assertTrue(home.isFinishing)
        // The restarted home, started from the intent that finishing produced, must already use
        // Traditional Chinese strings.
        val restarted = start(HomeActivity::class.java, nextStarted())
        assertEquals("設定", restarted.text(R.id.settings))
        assertEquals("繁體中文", start(SimpleSettingsActivity::class.java).text(R.id.setting_routing_language_value))
    }

    @Test
    fun itemsOpenTheirScreensAndAboutShowsNameAndVersion() {
        val settings = start(SimpleSettingsActivity::class.java)
        for ((row, screen) in listOf(
            R.id.setting_servers to ServerListActivity::class.java,
            R.id.setting_subscriptions to SubSettingActivity::class.java,
            R.id.setting_about to AboutActivity::class.java
        )) {
            settings.view(row).performClick()
            assertEquals(screen.name, openedScreen())
        }
        val about = start(AboutActivity::class.java).window.decorView
        // Name and version must sit on consecutive lines of the About screen's text.
        assertTrue(shadowOf(about).innerText().contains("Obdelix\n1.0.0"))
    }
}
