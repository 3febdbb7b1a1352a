// Stand-in for the kotlin-android-extensions synthetic view property of the layout activity_launch.
package kotlinx.android.synthetic.main.activity_launch

import android.app.Activity
import android.widget.TextView
import tech.obdelix.R

val Activity.version: TextView get() = findViewById(R.id.version)
