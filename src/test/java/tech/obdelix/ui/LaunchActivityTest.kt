/*
 * Starts LaunchActivity under a zh-rCN device locale with English saved as the language, and
 * expects English strings and version 1.0.0. It then expects the screen to finish after a short
 * wait and open HomeActivity, which it starts and whose visible texts it prints.
 */
package tech.obdelix.ui

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import tech.obdelix.AppTest
import tech.obdelix.R
import tech.obdelix.util.PreferenceUtils

class LaunchActivityTest : AppTest() {
    @Test
    @Config(qualifiers = "zh-rCN")
    fun startsInSavedLanguageThenHandsOverToHome() {
        PreferenceUtils.setLanguageMode("en_us")
        val launch = start(LaunchActivity::class.java)
        assertEquals("1.0.0", launch.text(R.id.version))
        assertEquals("Settings", launch.getString(R.string.title_settings))
        // 800 ms of real time passes, then idle() runs pending tasks; only after both is the
        // handover expected.
        Thread.sleep(800)
        idle()
        assertTrue(launch.isFinishing)
        val intent = nextStarted()!!
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        val home = start(HomeActivity::class.java, intent)
        // Prints for a person reading the output and asserts nothing.
        println("Home screen shows: " + home.views<TextView>().filter { it.isShown }.map { it.text })
    }
}
