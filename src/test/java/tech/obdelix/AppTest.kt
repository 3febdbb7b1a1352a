/*
 * Base class for Robolectric tests. It resets shared state before each test, builds activities,
 * drives the main looper, and finds views, dialogs, started intents and toasts. The companion
 * holds share links that AngConfigManager's import parses.
 */
package tech.obdelix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.microsoft.appcenter.AppCenter
import java.time.Duration
import java.util.Base64
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import rx.android.schedulers.AndroidSchedulers
import rx.plugins.RxJavaHooks
import tech.obdelix.dto.AngConfig.VmessBean
import tech.obdelix.dto.EConfigType
import tech.obdelix.util.AngConfigManager

/** Runs the app in Robolectric; timers of RxJava's computation scheduler follow its main looper. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        private fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

        /**
         * A vmess JSON with port and aid given as strings, as parseLink reads them; net ws sets
         * network.
         */
        val VMESS_LINK = "vmess://" + base64(
            """{"ps":"v1","add":"localhost","port":"10086","id":"b831381d-6324-4d53-ad4f-8cda48b30811","aid":"2","net":"ws"}"""
        )
        /**
         * The padding is trimmed from the userinfo; the name decodes to "my ss".
         */
        val SS_LINK = "ss://" + base64("aes-256-gcm:secret").trimEnd('=') + "@localhost:8388#my%20ss"
        /**
         * Base64 of both lines, with no "://", so the import takes the decoding path.
         */
        val SUBSCRIPTION = base64("$VMESS_LINK\n$SS_LINK")
    }

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetApp() {
        AppCenter.setNetworkRequestsAllowed(false)
        // Routes computation-scheduler work, such as the service's traffic timer, to the main
        // looper so idle() runs it.
        RxJavaHooks.setOnComputationScheduler { AndroidSchedulers.mainThread() }
        AngConfigManager.isRunning = false
    }

    /**
     * setup() takes the activity through create, start, resume and visible.
     */
    fun <T : Activity> start(activity: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(activity, intent).setup().get()

    /**
     * Advances the paused main looper by millis, running the tasks that fall due.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Fails with a null error when no activity was started.
     */
    fun openedScreen() = nextStarted()!!.component!!.className

    fun Activity.view(id: Int): View = findViewById(id)

    /** Taps [row], then [option] of the dialog that it opens. */
    fun Activity.pick(row: Int, option: Int) {
        view(row).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Adds a SOCKS server on this machine and selects it. */
    fun selectServer() {
        AngConfigManager.saveServer(VmessBean(EConfigType.SOCKS, "local", "localhost", 1080), -1)
        // The new server is last in the list, so its index is size - 1.
        AngConfigManager.setActiveServer(AngConfigManager.configs.vmess.size - 1)
    }

    fun allViews(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else listOf()

    inline fun <reified T : View> Activity.views() = allViews(window.decorView).filterIsInstance<T>()

    /** Types [values] into the form's fields and taps its save button. */
    fun Activity.fillForm(vararg values: String) {
        // Fields pair with values in view-tree order; extra fields or values are left out.
        views<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }
        // The form must hold exactly one button, or single() throws.
        views<Button>().single().performClick()
        idle()
    }

    fun lastToast(): String? {
        // Runs posted work first so a pending toast is shown.
        idle()
        return ShadowToast.getTextOfLatestToast()?.toString()
    }
}
