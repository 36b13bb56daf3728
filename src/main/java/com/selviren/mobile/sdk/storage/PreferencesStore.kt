/*
 * Stores strings in one of two private SharedPreferences files chosen by StorageScope, with the
 * file names read from string resources. Every access first looks up the application through the
 * SDK's common application holder and gives up when it is null. In that case reads return null and
 * putString returns the given value unchanged. Keys can take a prefix defined in resources, and
 * clearAll empties the files of both scopes.
 */
package com.selviren.mobile.sdk.storage

import android.content.Context
import com.selviren.mobile.R
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon

internal class PreferencesStore(scope: StorageScope) : SettingsStore {
    companion object PrefsFiles {
        /**
         * Returns null when no application is set; otherwise the when covers both scopes, so each
         * scope gets a resource name.
         */
        private fun fileNameFor(scope: StorageScope): String? {
            val context = KlarnaMobileSDKCommon.application ?: return null
            return when (scope) {
                StorageScope.SDK -> context.resources.getString(R.string.shared_prefs_sdk_file)
                StorageScope.KP -> context.resources.getString(R.string.shared_prefs_kp_file)
            }
        }

        fun clearAll() {
            val context = KlarnaMobileSDKCommon.application ?: return
            StorageScope.values().forEach { scope ->
                context.getSharedPreferences(fileNameFor(scope), Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply()
            }
        }
    }
    /**
     * Resolved once at construction; if no application existed then, it stays null for this
     * instance.
     */
    private val prefsName: String? = PrefsFiles.fileNameFor(scope)

    enum class StorageScope { SDK, KP }

    override val all: Map<String, String>?
        get() {
            val context = KlarnaMobileSDKCommon.application ?: return null
            val sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            @Suppress("UNCHECKED_CAST")
            return sp.all as Map<String, String>
        }

    override fun getString(key: String, withPrefix: Boolean): String? {
        val context = KlarnaMobileSDKCommon.application ?: return null
        // withPrefix prepends the resource-defined prefix, so the same key with and without it
        // names two different entries.
        val prefix = if (withPrefix) context.resources.getString(R.string.shared_prefs_sdk_prefix) else ""
        val sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        return sp.getString("$prefix$key", null)
    }

    override fun putString(key: String, value: String?, withPrefix: Boolean): String? {
        // A null value removes the key instead of storing it. apply writes in the background, and
        // the method returns the given value either way.
        val context = KlarnaMobileSDKCommon.application ?: return value
        val prefix = if (withPrefix) context.resources.getString(R.string.shared_prefs_sdk_prefix) else ""
        val sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val editor = sp.edit()
        if (value == null) {
            editor.remove("$prefix$key")
        } else {
            editor.putString("$prefix$key", value)
        }
        editor.apply()
        return value
    }
}
