package com.selviren.mobile.sdk.core.io.configuration

import com.google.gson.annotations.SerializedName

/**
 * The data class representing the entire config file (object).
 * @property meta Meta data about the config fetched.
 * @property configuration Configuration data with data related to SDK configuration.
 */
internal data class ConfigFile(
    @SerializedName("meta") val meta: Meta,
    @SerializedName("configuration") val configuration: Configuration
)
