package tech.obdelix.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import tech.obdelix.dto.EConfigType

/** A row of badges: a server's type and, where it has one, its subscription. */
class ServerType(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var lightMode = false

    /**
     * Affects only badges made afterwards, so call it before setTypes.
     */
    fun setLightMode() {
        lightMode = true
    }

    /** One badge a pair: its label, else the type's name. */
    fun setTypes(types: List<Pair<EConfigType?, String?>>) {
        removeAllViews()
        types.forEach {
            addView(TextView(context).apply {
                // The label wins over the type; a pair with both null shows an empty badge.
                text = it.second ?: it.first?.name
                setPadding(12, 4, 12, 4)
                // Light mode draws coloured text with no background; otherwise white text on the
                // badge colour.
                setTextColor(if (lightMode) BADGE else Color.WHITE)
                if (!lightMode) setBackgroundColor(BADGE)
            })
        }
    }

    fun dispatchSetEnable(enable: Boolean) {
        isEnabled = enable
        for (i in 0 until childCount) getChildAt(i).isEnabled = enable
    }

    private companion object {
        val BADGE = Color.rgb(0x3F, 0x51, 0xB5)
    }
}
