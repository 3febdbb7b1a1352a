/*
 * Keeps the application context in a static field, loads saved servers at start-up and posts
 * blocks to the main thread's handler.
 */
package tech.obdelix

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import tech.obdelix.util.AngConfigManager

class AngApplication : Application() {
    companion object {
        lateinit var CONTEXT: Context
        private val handler = Handler(Looper.getMainLooper())

        fun runOnUIThread(block: () -> Unit) {
            handler.post(block)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set before load(), which reads preferences through it.
        CONTEXT = this
        AngConfigManager.load()
    }
}
