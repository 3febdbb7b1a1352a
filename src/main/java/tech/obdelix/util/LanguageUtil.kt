/*
 * Applies the saved language to the JVM default locale and to a context's resources, and switches
 * it on request.
 */
package tech.obdelix.util

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import tech.obdelix.event.LocaleChangeEvent

object LanguageUtil {
    fun initLanguage(context: Context) {
        // "auto" or any unknown value follows the system's first locale.
        val locale = when (PreferenceUtils.getLanguageMode()) {
            "zh_cn" -> Locale.SIMPLIFIED_CHINESE
            "zh_tw" -> Locale.TRADITIONAL_CHINESE
            "en_us" -> Locale.US
            else -> Resources.getSystem().configuration.locales[0]
        }
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = resources.configuration
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    /** Saves [language], shows [activity] in it and tells the other screens. */
    fun changeLanguage(language: String?, activity: Activity) {
        PreferenceUtils.setLanguageMode(language ?: "auto")
        // Applied to the application context, so later screens pick it up. The event lets open
        // screens react, and recreate() redraws this one.
        initLanguage(activity.applicationContext)
        EventBus.getDefault().post(LocaleChangeEvent())
        activity.recreate()
    }
}
