/*
 * Covers subscriptions. Adding one from the entry screen must list it and count it in settings.
 * Updating one downloads from a local HTTP server and replaces that subscription's servers. An
 * update that cannot reach the server must toast Failure.
 */
package tech.obdelix.ui

import android.view.View
import android.widget.ListView
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers
import tech.obdelix.AppTest
import tech.obdelix.R
import tech.obdelix.dto.AngConfig.SubItemBean
import tech.obdelix.util.AngConfigManager

class SubSettingActivityTest : AppTest() {
    @Test
    fun firstSubscriptionFromTheEntryScreenIsListedAndCounted() {
        start(AddServerEntryActivity::class.java).view(R.id.add_server_by_sub).performClick()
        // Saving the form with a name and URL adds the first subscription and moves on to the
        // subscription list.
        start(SubEditActivity::class.java, nextStarted()).fillForm("mine", "http://localhost/sub")
        assertEquals(SubSettingActivity::class.java.name, openedScreen())
        assertEquals("mine", start(SubSettingActivity::class.java).views<ListView>().single().adapter.getItem(0))
        val settings = start(SimpleSettingsActivity::class.java)
        assertEquals("1", settings.text(R.id.setting_subscriptions_value))
    }

    @Test
    fun updateReplacesTheSubscriptionsServersAndToastsWhenItFails() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A response length of 0 sends the body chunked, so the whole SUBSCRIPTION text arrives
        // without a declared length.
        server.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write(SUBSCRIPTION.toByteArray()) } }
        server.start()
        // Makes Rx's io scheduler run work in place, so each update finishes within the menu click
        // and its toast can be checked straight away.
        RxJavaHooks.setOnIOScheduler { Schedulers.immediate() }
        val subscription = SubItemBean("sub1", "mine", "http://127.0.0.1:${server.address.port}/")
        AngConfigManager.configs.subItem.add(subscription)
        val list = start(SubSettingActivity::class.java)
        repeat(2) {
            shadowOf(list).clickMenuItem(R.string.update)
            assertEquals("Success", lastToast())
        }
        server.stop(0)
        // Two updates still leave two servers, both tagged sub1, so an update replaces the
        // subscription's servers rather than appending to them.
        assertEquals(listOf("sub1", "sub1"), AngConfigManager.configs.vmess.map { it.subid })
        AngConfigManager.setActiveServer(1)
        val home = start(HomeActivity::class.java)
        // For a server from a subscription, the type widget prefixes the subscription name.
        assertEquals("mine SHADOWSOCKS", shadowOf(home.view(R.id.server_type)).innerText())
        // The HTTP server is stopped, so this update cannot fetch anything.
        shadowOf(list).clickMenuItem(R.string.update)
        assertEquals("Failure", lastToast())
    }
}
