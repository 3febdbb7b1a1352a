/*
 * Shows the app's name and its installed versionName, centered in one text view, under an Up
 * button.
 */
package tech.obdelix.ui

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import tech.obdelix.R

class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.title_about)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(TextView(this).apply {
            gravity = Gravity.CENTER
            // versionName comes from the package manager's record for this package.
            text = getString(R.string.app_name) + "\n" + packageManager.getPackageInfo(packageName, 0).versionName
        })
    }
}
