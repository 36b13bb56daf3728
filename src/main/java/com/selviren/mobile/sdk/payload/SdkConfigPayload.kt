package com.selviren.mobile.sdk.payload

import com.selviren.mobile.sdk.config.manager.ConfigManager

/**
 * [Payload] implementation which holds a version for the SDK config file.
 */
internal data class SdkConfigPayload(
    private val version: String?
) : Payload {

    /**
     * The name of the payload which is used as scope for data attached to the event.
     */
    override val name: String = "sdkConfig"

    /**
     * Returns the attached data as simple key - value pairs.
     */
    override fun asMap(): Map<String, String?> {
        val map = mutableMapOf<String, String?>()
        // The key is always present; a missing config gives a null value rather than an absent
        // key.
        map["version"] = version
        return map
    }

    /**
     * Returns the version of the config file or null if it is not available.
     */
    fun getVersionOrNull(): String? {
        return version
    }

    companion object {
        /**
         * Returns the [SdkConfigPayload] built from the current config file.
         * If no config is available - [SdkConfigPayload.getVersionOrNull] returns null
         */
        fun fromConfig(): SdkConfigPayload {
            // Any missing link in the chain (no manager, config or meta) gives a null version
            // instead of failing.
            val version = ConfigManager.getInstance()?.config?.meta?.version
            return SdkConfigPayload(version)
        }
    }
}
