package tech.obdelix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.microsoft.appcenter.AppCenter
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import rx.android.schedulers.AndroidSchedulers
import rx.plugins.RxJavaHooks
import tech.obdelix.util.AngConfigManager

/** Runs the app in Robolectric; timers of RxJava's computation scheduler follow its main looper. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetApp() {
        AppCenter.setNetworkRequestsAllowed(false)
        RxJavaHooks.setOnComputationScheduler { AndroidSchedulers.mainThread() }
        AngConfigManager.isRunning = false
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    fun <T : Activity> start(activity: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(activity, intent).setup().get()

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun lastToast(): String? {
        idle()
        return ShadowToast.getTextOfLatestToast()?.toString()
    }
}
