/*
 * Sets an activity window's status bar color; initSystemBar ignores its activity and uses the
 * manager's.
 */
package tech.obdelix.util

import android.app.Activity

object SystemUiUtil {
    fun initSystemBar(activity: Activity, color: Int, manager: SystemBarTintManager) {
        manager.setStatusBarTintColor(color)
    }
}

class SystemBarTintManager(private val activity: Activity) {
    fun setStatusBarTintColor(color: Int) {
        activity.window.statusBarColor = color
    }
}
