/*
 * Adds its view to the window manager as a toast window at the bottom centre that takes no focus
 * and no touches. It schedules its own removal on the main looper.
 */
package tech.obdelix.widget.toast

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

/** A toast drawn in a window of its own, for when notifications (and so Toast) are disabled. */
class CustomToast private constructor(context: Context, private val duration: Int) {
    private val windowManager = context.getSystemService(WindowManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted by show() and removed by cancel(), so a manual cancel also stops the timer.
     */
    private val hide = Runnable { cancel() }
    private var view: View = TextView(context)

    fun setView(view: View) {
        this.view = view
    }

    fun show() {
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_TOAST,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        windowManager.addView(view, params)
        // LENGTH_LONG stays 3500 ms; any other duration stays 2000 ms.
        handler.postDelayed(hide, if (duration == Toast.LENGTH_LONG) 3500L else 2000L)
    }

    fun cancel() {
        handler.removeCallbacks(hide)
        // Calling this before show() or a second time skips removeView, since the view then has no
        // parent.
        if (view.parent != null) windowManager.removeView(view)
    }

    companion object {
        /**
         * The default view is a TextView, so the cast holds here.
         */
        fun makeText(context: Context, text: CharSequence, duration: Int) =
            CustomToast(context, duration).apply { (view as TextView).text = text }
    }
}
