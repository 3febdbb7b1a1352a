// Stand-in for the support library's AppCompatActivity, which no registry here serves:
// it hands on to the platform's own action bar.
package android.support.v7.app

import android.app.ActionBar
import android.app.Activity

open class AppCompatActivity : Activity() {
    val supportActionBar: ActionBar?
        get() = actionBar
}
