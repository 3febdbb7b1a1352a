// Replacement for a preference library that no registry here serves: typed reads and writes
// over one SharedPreferences file.
package me.dozen.dpreferences

import android.content.Context

class DPreference(context: Context, name: String) {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getPrefString(key: String, defaultValue: String): String = prefs.getString(key, defaultValue)!!
    fun setPrefString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    fun getPrefLong(key: String, defaultValue: Long) = prefs.getLong(key, defaultValue)
    fun setPrefLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
}
