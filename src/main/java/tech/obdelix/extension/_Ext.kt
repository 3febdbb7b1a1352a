package tech.obdelix.extension

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import kotlin.reflect.KClass
import me.dozen.dpreferences.DPreference
import tech.obdelix.R
import tech.obdelix.widget.toast.showToast

/** Shows a string resource; callable from anywhere, a BroadcastReceiver too. */
fun toast(message: Int) = showToast(messageRes = message)

fun Context.startActivity(activity: KClass<*>) = startActivity(Intent(this, activity.java))

/**
 * Builds a new DPreference over the default preferences file name on every access.
 */
val Context.defaultDPreference: DPreference
    get() = DPreference(this, packageName + "_preferences")

/** Shows a field for each label, filled from [values], and a save button that hands them to [onSave]. */
fun Activity.showForm(labels: List<Int?>, values: List<String>, onSave: (List<String>) -> Unit) {
    val form = LinearLayout(this)
    form.orientation = LinearLayout.VERTICAL
    form.setPadding(32, 16, 32, 16)
    // fields keeps one slot per label, null where the label is null, so its indices stay aligned
    // with values.
    val fields = labels.mapIndexed { i, label ->
        label?.let {
            form.addView(TextView(this).apply { setText(it) })
            EditText(this).apply { setText(values[i]); form.addView(this) }
        }
    }
    form.addView(Button(this).apply {
        setText(R.string.save)
        // A null label has no field, so its value passes through unchanged; typed text is trimmed.
        setOnClickListener { onSave(values.mapIndexed { i, value -> fields.getOrNull(i)?.text?.toString()?.trim() ?: value }) }
    })
    setContentView(ScrollView(this).apply { addView(form) })
}

/** Shows a list titled [title] with Up; a tap hands its position to [onTap]. */
fun Activity.showList(title: Int, onTap: (Int) -> Unit) = ListView(this).also {
    setTitle(title)
    actionBar?.setDisplayHomeAsUpEnabled(true)
    it.setOnItemClickListener { _, _, position, _ -> onTap(position) }
    setContentView(it)
}
