/*
 * Covers HomeActivity's own behaviour. It checks the empty state with no servers, and that tapping
 * a routing mode saves it and moves the selection. It checks the buttons and menu item that open
 * settings and the entry screen, and that back moves the task to the back. It also checks toasts:
 * one triggered through MessageUtil, and one shown through a window view when notifications are
 * turned off.
 */
package tech.obdelix.ui

import android.app.NotificationManager
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import tech.obdelix.AppTest
import tech.obdelix.R
import tech.obdelix.extension.toast
import tech.obdelix.util.MessageUtil
import tech.obdelix.util.PreferenceUtils

class HomeActivityTest : AppTest() {
    @Test
    fun withNoServersAsksToAddOneAndDisablesConnecting() {
        // Set before start, with no server selected, so only the saved routing mode and the empty
        // server list decide what home shows.
        PreferenceUtils.routingMode = "3"
        val home = start(HomeActivity::class.java)
        assertEquals(View.VISIBLE, home.view(R.id.add_server).visibility)
        assertFalse(home.view(R.id.progress).isEnabled)
        assertFalse(home.view(R.id.mode_global).isEnabled)
        // Even while disabled, the mode saved as "3" still shows the auto button as selected.
        assertTrue(home.view(R.id.mode_auto).isSelected)
    }

    @Test
    fun tappingAModeSavesItAndMovesTheSelection() {
        selectServer()
        val home = start(HomeActivity::class.java)
        assertTrue(shadowOf(home.view(R.id.mode_direct)).checkedPerformClick())
        // The direct button stores "9" at once, without waiting for a connection.
        assertEquals("9", PreferenceUtils.routingMode)
        assertEquals(listOf(false, false, true), listOf(R.id.mode_global, R.id.mode_auto, R.id.mode_direct)
            .map { home.view(it).isSelected })
    }

    @Test
    fun opensSettingsAndTheEntryScreenAndBackMovesTheTaskBack() {
        val home = start(HomeActivity::class.java)
        home.view(R.id.settings).performClick()
        assertEquals(SimpleSettingsActivity::class.java.name, openedScreen())
        home.view(R.id.add).performClick()
        home.view(R.id.add_server).performClick()
        shadowOf(home).clickMenuItem(R.id.action_add)
        // One check for each of the three routes, in the order they were tapped; each opens the
        // entry screen.
        repeat(3) { assertEquals(AddServerEntryActivity::class.java.name, openedScreen()) }
        home.onBackPressed()
        // Back moves the whole task to the background instead of finishing home.
        assertTrue(shadowOf(home).isTaskMovedToBack)
        val about = start(AboutActivity::class.java)
        // The action bar's home item closes About.
        shadowOf(about).clickMenuItem(android.R.id.home)
        assertTrue(about.isFinishing)
    }

    @Test
    fun toastsShowFromTheReceiverAndWithoutNotificationsThroughCustomToast() {
        start(HomeActivity::class.java)
        // The message sent with code 32 while home is running must surface as the start-failure
        // toast.
        MessageUtil.sendMsg2UI(app, 32, "")
        assertEquals("Failed to start the service", lastToast())
        val message = ShadowToast.getLatestToast().view as TextView
        // A global layout pass has to run before the toast's text is expected to span 27 lines.
        message.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(27, message.text.lines().size)
        // With notifications disabled, the toast is expected as a view added to the window manager
        // rather than as a platform toast.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        toast(R.string.toast_success)
        idle()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        assertEquals("Success", (windows.last() as TextView).text)
    }
}
