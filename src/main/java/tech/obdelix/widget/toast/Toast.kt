/*
 * Builds toast messages from a literal string or a string resource and shows at most one at a
 * time. makeToast inflates a layout holding a message TextView and wraps either a platform Toast,
 * when notifications are enabled, or a CustomToast otherwise, in a ToastInterface adapter.
 * showToast does the build on the UI thread, cancels the previous toast kept in the file-level
 * variable and stores the new one. After the view's first layout, autoSplitText rewraps the
 * message character by character to fit the view's width.
 */
package tech.obdelix.widget.toast

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.app.NotificationManagerCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewTreeObserver
import android.widget.TextView
import android.widget.Toast

import com.netease.intelligent.base.widget.toast.CustomToastAdapter
import com.netease.intelligent.base.widget.toast.ToastAdapter
import com.netease.intelligent.base.widget.toast.ToastInterface

import tech.obdelix.AngApplication
import tech.obdelix.R

/**
 * Last toast shown, so the next showToast can cancel it; set to null when building or showing
 * throws.
 */
private var toast: ToastInterface? = null
fun makeToast(
    message: String? = null, messageRes: Int? = null, duration: Int = Toast.LENGTH_SHORT,
    layoutRes: Int? = null
): ToastInterface {
    val context = AngApplication.CONTEXT
    // message wins over messageRes; with neither, the text is empty.
    val text = message ?: if (messageRes != null) context.resources.getString(
        messageRes
    ) else ""
    val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?)!!.inflate(
        layoutRes ?: R.layout.toast,
        null
    )
    val messageView = view.findViewById<TextView?>(R.id.message)
    messageView?.text = text
    // Width is only known after layout, and the listener removes itself so the rewrap runs once.
    messageView?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            messageView.viewTreeObserver.removeOnGlobalLayoutListener(this)

            val splitText = messageView.autoSplitText()
            // Assigns only when wrapping changed the text.
            if (!TextUtils.isEmpty(splitText) && splitText != messageView.text.toString()) {
                messageView.text = splitText
            }
        }
    })
    val toast = if (NotificationManagerCompat.from(AngApplication.CONTEXT).areNotificationsEnabled()) {
        val toast = Toast.makeText(context.applicationContext, text, duration)
        ToastAdapter(toast)
    } else {
        @SuppressLint("ShowToast")
        val toast = CustomToast.makeText(context.applicationContext, text, duration)
        CustomToastAdapter(toast)
    }
    toast.setView(view)
    return toast
}

fun showToast(
    message: String? = null, messageRes: Int? = null, duration: Int = Toast.LENGTH_SHORT,
    layoutRes: Int? = null
) {
    // Nothing is shown unless message is non-empty or a resource id is given.
    if (!TextUtils.isEmpty(message) || messageRes != null) {
        AngApplication.runOnUIThread {
            try {
                toast?.cancel()
                toast = makeToast(message, messageRes, duration, layoutRes).apply { show() }
            } catch (t: Throwable) {
                t.printStackTrace()
                toast = null
            }
        }
    }
}

private fun TextView.autoSplitText(): String {
    val rawText = this.text.toString() //原始文本
    val tvPaint = this.paint //paint，包含字体等信息
    // Width available for text, excluding horizontal padding.
    val tvWidth = (this.width - this.paddingLeft - this.paddingRight).toFloat() //控件可用宽度

    //将原始文本按行拆分
    val rawTextLines = rawText.replace("\r".toRegex(), "").split("\n".toRegex())
        .dropLastWhile { it.isEmpty() }.toTypedArray()
    val sbNewText = StringBuilder()
    for (rawTextLine in rawTextLines) {
        if (tvPaint.measureText(rawTextLine) <= tvWidth) {
            //如果整行宽度在控件可用宽度之内，就不处理了
            sbNewText.append(rawTextLine)
        } else {
            //如果整行宽度超过控件可用宽度，则按字符测量，在超过可用宽度的前一个字符处手动换行
            var lineWidth = 0f
            var cnt = 0
            while (cnt != rawTextLine.length) {
                val ch = rawTextLine[cnt]
                val chWidth = tvPaint.measureText(ch.toString())
                lineWidth += chWidth
                // The second check keeps the first character of every line even if wider than the
                // view; with a width of 50 and 30-wide characters: 30 fits, 60 breaks, the reset
                // line re-measures 30 and fits.
                if (lineWidth <= tvWidth || lineWidth == chWidth) {
                    sbNewText.append(ch)
                } else {
                    sbNewText.append("\n")
                    lineWidth = 0f
                    // Step back so the same character is measured again at the start of the new
                    // line, where it stays even when wider than the whole view.
                    --cnt
                }
                ++cnt
            }
        }
        // Every line gets a trailing newline; the last one is removed below unless the raw text
        // itself ended with one.
        sbNewText.append("\n")
    }

    //把结尾多余的\n去掉
    if (!rawText.endsWith("\n")) {
        if (sbNewText.isNotEmpty()) sbNewText.deleteCharAt(sbNewText.length - 1)
    }
    return sbNewText.toString()
}
