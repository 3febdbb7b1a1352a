package tech.obdelix.util

import android.app.Activity

object SystemUiUtil {
    /** Tints the status bar of [activity] with [color]. */
    fun initSystemBar(activity: Activity, color: Int, manager: SystemBarTintManager) {
        manager.setStatusBarTintColor(color)
    }
}
