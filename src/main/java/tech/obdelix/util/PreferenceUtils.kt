/*
 * Reads and writes the routing and language preferences through the default DPreference store.
 */
package tech.obdelix.util

import tech.obdelix.AngApplication
import tech.obdelix.extension.defaultDPreference

object PreferenceUtils {
    /**
     * A new DPreference on every access; it needs AngApplication.CONTEXT to be set.
     */
    private val prefs get() = AngApplication.CONTEXT.defaultDPreference

    /** "0" global, "3" auto, "9" direct. */
    var routingMode: String
        get() = prefs.getPrefString("pref_routing_mode", "0")
        set(mode) = prefs.setPrefString("pref_routing_mode", mode)

    fun getLanguageMode() = prefs.getPrefString("pref_language", "auto")

    fun setLanguageMode(language: String) = prefs.setPrefString("pref_language", language)
}
