// Stand-in for the support library's NotificationManagerCompat, which no registry here serves:
// it hands on to the platform's NotificationManager.
package android.support.v4.app

import android.app.NotificationManager
import android.content.Context

class NotificationManagerCompat private constructor(private val manager: NotificationManager) {
    fun areNotificationsEnabled() = manager.areNotificationsEnabled()

    companion object {
        fun from(context: Context) =
            NotificationManagerCompat(context.getSystemService(NotificationManager::class.java))
    }
}
