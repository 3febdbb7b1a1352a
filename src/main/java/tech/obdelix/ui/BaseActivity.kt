/*
 * Common base for the app's screens: maps the action-bar home button to back navigation, creates a
 * SystemBarTintManager lazily on first access, and can relaunch the current screen.
 */
package tech.obdelix.ui

import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import tech.obdelix.util.SystemBarTintManager

abstract class BaseActivity : AppCompatActivity() {

    val systemBarTintManager: SystemBarTintManager by lazy {
        SystemBarTintManager(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun restartActivity() {
        finish()
        // Relaunches with the same intent, so its extras carry over.
        startActivity(intent)
    }
}
