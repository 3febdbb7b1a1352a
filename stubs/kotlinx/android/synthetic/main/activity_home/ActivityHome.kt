// Stand-in for the kotlin-android-extensions synthetic view properties, whose compiler plugin
// does not load here: one property a view id of the layout activity_home.
package kotlinx.android.synthetic.main.activity_home

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import tech.obdelix.R
import tech.obdelix.widget.ProgressButton
import tech.obdelix.widget.ServerType

/**
 * Each access here calls findViewById again, whereas the kotlin-android-extensions synthetic
 * properties cache the found view for each activity.
 */
val Activity.logo: View get() = findViewById(R.id.logo)
val Activity.time_and_speed_wrapper: View get() = findViewById(R.id.time_and_speed_wrapper)
val Activity.elapse_time: TextView get() = findViewById(R.id.elapse_time)
val Activity.speed_download: TextView get() = findViewById(R.id.speed_download)
val Activity.speed_upload: TextView get() = findViewById(R.id.speed_upload)
val Activity.progress: ProgressButton get() = findViewById(R.id.progress)
val Activity.settings: View get() = findViewById(R.id.settings)
val Activity.add: View get() = findViewById(R.id.add)
val Activity.add_server: View get() = findViewById(R.id.add_server)
val Activity.server: View get() = findViewById(R.id.server)
val Activity.server_name: TextView get() = findViewById(R.id.server_name)
val Activity.server_type: ServerType get() = findViewById(R.id.server_type)
val Activity.not_select_server: View get() = findViewById(R.id.not_select_server)
val Activity.mode: ViewGroup get() = findViewById(R.id.mode)
val Activity.mode_global: View get() = findViewById(R.id.mode_global)
val Activity.mode_auto: View get() = findViewById(R.id.mode_auto)
val Activity.mode_direct: View get() = findViewById(R.id.mode_direct)
