package tech.obdelix.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tech.obdelix.AppTest
import tech.obdelix.R
import tech.obdelix.util.PreferenceUtils

class LaunchActivityTest : AppTest() {
    /** What a view tree shows: the texts of its visible text views. */
    private fun shownTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> listOf()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> listOf()
    }

    @Test
    fun startsInSavedLanguageThenHandsOverToHome() {
        PreferenceUtils.setLanguageMode("zh_cn")
        val launch = start(LaunchActivity::class.java)
        assertEquals("1.0.0", launch.findViewById<TextView>(R.id.version).text)
        assertEquals("设置", launch.getString(R.string.title_settings))
        Thread.sleep(800)
        idle()
        assertTrue(launch.isFinishing)
        val intent = nextStarted()!!
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        val home = start(HomeActivity::class.java, intent)
        println("Home screen shows: " + shownTexts(home.window.decorView))
    }
}
