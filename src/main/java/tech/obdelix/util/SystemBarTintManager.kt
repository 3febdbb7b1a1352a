package tech.obdelix.util

import android.app.Activity

class SystemBarTintManager(private val activity: Activity) {
    fun setStatusBarTintColor(color: Int) {
        activity.window.statusBarColor = color
    }
}
