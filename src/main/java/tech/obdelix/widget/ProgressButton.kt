/*
 * A frame holding a spinner that fills it; the spinner stays hidden until show(), and hide() hides
 * it again.
 */
package tech.obdelix.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar

/** The connect control; show() and hide() its spinning circle. */
class ProgressButton(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Built and added once, in the initializer; GONE takes no space while it is hidden.
     */
    private val circle = ProgressBar(context).also {
        it.visibility = GONE
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    fun show() {
        circle.visibility = VISIBLE
    }

    fun hide() {
        circle.visibility = GONE
    }
}
