/*
 * Opens the camera on resume and releases it on pause. It starts the preview once the surface
 * exists, and it tries to decode every preview frame until one yields a QR code.
 */
package tech.obdelix.ui

import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** Shows the camera's preview and returns the text of the first QR code in it as `SCAN_RESULT`. */
class ScannerActivity : BaseActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    internal var camera: Camera? = null
    private lateinit var surface: SurfaceView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        surface = SurfaceView(this)
        surface.holder.addCallback(this)
        setContentView(surface)
    }

    override fun onResume() {
        super.onResume()
        // Camera.open() gives null when there is no back-facing camera; then no preview starts and
        // no frame arrives.
        camera = Camera.open()?.apply { setPreviewCallback(this@ScannerActivity) }
    }

    override fun onPause() {
        super.onPause()
        camera?.run {
            // Detaches the frame callback before release, so no frame reaches a released camera.
            // Nulling camera makes later surface callbacks do nothing.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.run {
            setPreviewDisplay(holder)
            startPreview()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.stopPreview()
    }

    /** Decodes the frame's luminance, its first (Y) plane. */
    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // Frames can still arrive after finish(); this keeps them from setting the result again.
        if (isFinishing) return
        val size = camera.parameters.previewSize
        // The crop is the whole frame, from its top-left corner, not mirrored.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val text = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            return
        }
        setResult(RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
        finish()
    }
}
