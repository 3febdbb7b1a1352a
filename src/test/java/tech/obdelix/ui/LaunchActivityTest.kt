package tech.obdelix.ui

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tech.obdelix.AppTest
import tech.obdelix.R
import tech.obdelix.util.PreferenceUtils

class LaunchActivityTest : AppTest() {
    @Test
    fun startsInSavedLanguageThenHandsOverToHome() {
        PreferenceUtils.setLanguageMode("zh_cn")
        val launch = start(LaunchActivity::class.java)
        assertEquals("1.0.0", launch.text(R.id.version))
        assertEquals("设置", launch.getString(R.string.title_settings))
        Thread.sleep(800)
        idle()
        assertTrue(launch.isFinishing)
        val intent = nextStarted()!!
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        val home = start(HomeActivity::class.java, intent)
        println("Home screen shows: " + home.views<TextView>().filter { it.isShown }.map { it.text })
    }
}
