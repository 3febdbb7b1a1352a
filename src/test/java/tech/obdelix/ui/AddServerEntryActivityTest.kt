/*
 * Exercises AddServerEntryActivity's ways of adding servers: clipboard links, the three manual
 * forms, a custom JSON config, and a QR scan with the camera permission granted or denied. Each
 * test checks the toast, the server list held by AngConfigManager.configs.vmess, and which screen
 * opens next. The camera tests depend on the RxPermissions stub: if the permission is already
 * granted it answers at once, and otherwise it waits for a headless fragment that the test feeds a
 * result.
 */
package tech.obdelix.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.tbruyelle.rxpermissions.RxPermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tech.obdelix.AppTest
import tech.obdelix.R
import tech.obdelix.dto.AngConfig.VmessBean
import tech.obdelix.dto.EConfigType
import tech.obdelix.util.AngConfigManager

class AddServerEntryActivityTest : AppTest() {
    /**
     * Compared with openedScreen() to check that a successful add moves on to the server list.
     */
    private val serverList = ServerListActivity::class.java.name

    @Test
    fun importsTheLinksOnTheClipboard() {
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // A clip with no recognisable link imports nothing and must toast Failure.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "no link here"))
        start(AddServerEntryActivity::class.java).pick(R.id.add_server_by_config, R.id.import_clipboard)
        assertEquals("Failure", lastToast())
        clipboard.setPrimaryClip(ClipData.newPlainText("", "$VMESS_LINK\nss://broken\n$SS_LINK\nsocks://localhost:1080#s5"))
        val entry = start(AddServerEntryActivity::class.java)
        entry.pick(R.id.add_server_by_config, R.id.import_clipboard)
        assertEquals("Success", lastToast())
        assertEquals(listOf(
            VmessBean(EConfigType.VMESS, "v1", "localhost", 10086, "b831381d-6324-4d53-ad4f-8cda48b30811", 2, "auto", "ws"),
            VmessBean(EConfigType.SHADOWSOCKS, "my ss", "localhost", 8388, "secret", security = "aes-256-gcm"),
            VmessBean(EConfigType.SOCKS, "s5", "localhost", 1080)
        ), AngConfigManager.configs.vmess)
        assertEquals(serverList, openedScreen())
        // The entry screen closes itself once the import succeeds.
        assertTrue(entry.isFinishing)
    }

    @Test
    fun eachManualOptionOpensItsFormAndSavingAddsTheServer() {
        val entry = start(AddServerEntryActivity::class.java)
        val opened = listOf(R.id.import_manually_vmess, R.id.import_manually_ss, R.id.import_manually_socks)
            .map { entry.pick(R.id.add_server_by_config, it); nextStarted()!! }
        assertEquals(listOf(ServerActivity::class.java, Server3Activity::class.java, Server4Activity::class.java).map { it.name },
            opened.map { it.component!!.className })
        // Started with the intent the menu produced, so the form sees whatever extras the entry
        // screen put in it.
        val socks = start(Server4Activity::class.java, opened[2])
        socks.fillForm("home", "localhost", "1080")
        // single() throws unless exactly one server exists, so saving the form adds exactly one
        // entry, typed SOCKS.
        assertEquals(EConfigType.SOCKS, AngConfigManager.configs.vmess.single().configType)
        assertTrue(socks.isFinishing)
        assertEquals(serverList, openedScreen())
        assertTrue(entry.isFinishing)
    }

    @Test
    fun customConfigIsAddedOnlyWhenValid() {
        val entry = start(AddServerEntryActivity::class.java)
        // A JSON object without outbounds is rejected; the single() at 165 confirms it added
        // nothing.
        entry.importCustomizeConfig("{\"inbounds\": []}")
        assertEquals("Invalid config", lastToast())
        entry.importCustomizeConfig("{\"inbounds\": [], \"outbounds\": []}")
        assertEquals(EConfigType.CUSTOM, AngConfigManager.configs.vmess.single().configType)
        assertEquals(serverList, openedScreen())
    }

    @Test
    fun qrCodeSeenByTheCameraIsImportedOnceTheCameraIsGranted() {
        // With the permission already granted, the RxPermissions stub emits true without a
        // fragment, so the click opens the scanner directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val entry = start(AddServerEntryActivity::class.java)
        entry.view(R.id.add_server_by_qr_code).performClick()
        val scan = shadowOf(entry).nextStartedActivityForResult.intent
        val scanner = start(ScannerActivity::class.java, scan)
        val size = scanner.camera!!.parameters.previewSize
        // The QR matrix has the preview's width and height, so each matrix cell maps to exactly
        // one luminance byte.
        val code = QRCodeWriter().encode(VMESS_LINK, BarcodeFormat.QR_CODE, size.width, size.height)
        // The array is sized as a YUV 4:2:0 frame: width*height luminance bytes followed by half
        // as many chroma bytes (a 4x2 preview gives 8+4=12). Dark modules become 0 and every other
        // byte becomes -1 (0xFF), so the code reads as black on white.
        shadowOf(scanner.camera).invokePreviewCallback(ByteArray(size.width * size.height * 3 / 2) {
            if (it < size.width * size.height && code[it % size.width, it / size.width]) 0 else -1
        })
        assertTrue(scanner.isFinishing)
        // Robolectric does not return results between activities, so the scanner's result code and
        // intent are passed back to the entry screen by hand.
        shadowOf(entry).receiveResult(scan, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals("Success", lastToast())
        assertEquals("v1", AngConfigManager.configs.vmess.single().remarks)
        assertEquals(serverList, openedScreen())
    }

    @Test
    fun deniedCameraToastsAndOpensNoScanner() {
        val entry = start(AddServerEntryActivity::class.java)
        entry.view(R.id.add_server_by_qr_code).performClick()
        val asked = shadowOf(entry).nextStartedActivityForResult.intent
        // Without a grant, the click starts the platform's permission request, whose names extra
        // must hold only CAMERA.
        assertEquals(Manifest.permission.CAMERA, asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.single())
        // Request code 1 matches the one the stub's fragment uses; a denied grant makes it emit
        // false.
        entry.fragmentManager.findFragmentByTag(RxPermissions.TAG)
            .onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permission denied", lastToast())
        // After a denial no scanner is started for a result.
        assertNull(shadowOf(entry).nextStartedActivityForResult)
    }
}
