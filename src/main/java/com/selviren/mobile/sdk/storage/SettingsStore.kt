/*
 * Declares string storage with optional key prefixes and a read of all entries.
 */
package com.selviren.mobile.sdk.storage

internal interface SettingsStore {
    fun putString(key: String, value: String?, withPrefix: Boolean): String?
    fun getString(key: String, withPrefix: Boolean): String?
    val all: Map<String, String>?
}
