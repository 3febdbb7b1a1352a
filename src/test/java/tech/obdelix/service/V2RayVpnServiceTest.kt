/*
 * Drives V2RayVpnService end to end from HomeActivity. connect() taps the progress button and
 * answers the activity that home starts for a result with RESULT_OK. It then hands the recorded
 * start intent to a service that Robolectric builds, because Robolectric's startService only
 * records the intent. ShadowTunBuilder decides whether establish() returns a descriptor, so one
 * test can see the start fail. The tests then read the core's running flag and config text, and
 * the timer, traffic and selection shown on home.
 */
package tech.obdelix.service

import android.app.Activity
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import tech.obdelix.AppTest
import tech.obdelix.R
import tech.obdelix.ui.HomeActivity
import tech.obdelix.ui.SimpleSettingsActivity

/** The TUN interface is the device: this shadow hands out a file in its place, or none. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    companion object {
        /**
         * The flag lives in the companion, so it persists across tests in the same JVM; connect()
         * sets it on every call, so no test that uses connect() inherits an earlier value.
         */
        var available = true
    }

    /**
     * A temporary file opened read-write gives the service a real descriptor to hold; returning
     * null lets the service see no interface, which the test at 83 expects to end in a failure
     * toast.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor? = if (!available) null else
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}

/**
 * The class-level Config makes every test here route VpnService.Builder.establish() through
 * ShadowTunBuilder.
 */
@Config(shadows = [ShadowTunBuilder::class])
class V2RayVpnServiceTest : AppTest() {
    /**
     * Set only by connect(); reading progress before connect() has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var home: HomeActivity
    /**
     * A getter rather than a stored view, so it looks the view up on whatever home holds at the
     * moment of access.
     */
    private val progress get() = home.view(R.id.progress)

    /** Taps connect on home with a server selected, grants consent and runs the service it starts. */
    private fun connect(tunAvailable: Boolean = true): V2RayVpnService {
        ShadowTunBuilder.available = tunAvailable
        selectServer()
        home = start(HomeActivity::class.java)
        progress.performClick()
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        return runStartedService(Robolectric.buildService(V2RayVpnService::class.java).create().get())
    }

    private fun runStartedService(service: V2RayVpnService): V2RayVpnService {
        // nextStartedService removes the recorded intent, so each call delivers the most recent
        // start that has not been delivered yet; the routing test relies on this for two restarts
        // of the same service object.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 0)
        idle()
        return service
    }

    @Test
    fun connectRunsTheSelectedServerAndShowsTimeAndTraffic() {
        val service = connect()
        assertTrue(service.core.isRunning)
        // Plain substring match, so key order and spacing in the generated config must match this
        // fragment exactly.
        assertTrue(service.core.config.contains("{\"address\":\"localhost\",\"port\":1080}"))
        assertTrue(progress.isSelected)
        idle(1000)
        assertEquals("00:00:01", home.text(R.id.elapse_time))
        // The core starts its counters at zero and nothing here adds traffic, so queryStats gives
        // 0 and the rate reads 0 B/s.
        assertEquals("0 B/s", home.text(R.id.speed_download))
    }

    @Test
    fun secondTapStopsAndAReopenedHomeAsksForTheState() {
        val service = connect()
        // A second home opened while the service runs is expected, after idle(), to show the
        // running state it asked for.
        val reopened = start(HomeActivity::class.java)
        idle()
        assertTrue(reopened.view(R.id.progress).isSelected)
        // progress still points at the first home, so the stop comes from the original screen.
        progress.performClick()
        idle()
        assertFalse(service.core.isRunning)
        assertFalse(progress.isSelected)
        idle(1000)
        // A further second passes and the timer still reads zero, so stopping has also reset the
        // elapsed time.
        assertEquals("00:00:00", home.text(R.id.elapse_time))
    }

    @Test
    fun missingInterfaceToastsTheFailureAndShowsStopped() {
        val service = connect(tunAvailable = false)
        assertEquals("Failed to start the service", lastToast())
        assertFalse(service.core.isRunning || progress.isSelected)
    }

    @Test
    fun changingTheRoutingWhileRunningRestartsWithIt() {
        val service = connect()
        home.view(R.id.mode_direct).performClick()
        // Within 500 ms of the tap the core must be stopped; the new start intent is then
        // delivered by hand.
        idle(500)
        assertFalse(service.core.isRunning)
        assertTrue(runStartedService(service).core.config.contains("\"network\":\"tcp,udp\",\"outboundTag\":\"direct\""))
        start(SimpleSettingsActivity::class.java).pick(R.id.setting_routing_mode, R.id.routing_mode_auto)
        idle()
        assertTrue(runStartedService(service).core.config.contains("geoip:private"))
    }
}
