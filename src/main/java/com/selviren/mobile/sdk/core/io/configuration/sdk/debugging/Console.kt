package com.selviren.mobile.sdk.core.io.configuration.sdk.debugging

import com.google.gson.annotations.SerializedName

/**
 * Describes the console debugging properties for SDK.
 *
 * @param level Define logging level coming from configs.
 * @param privacy Define access level coming from configs.
 * @param logEndpointUrl Define log endpoint URL for debugging coming from configs.
 */
internal data class Console(
    @SerializedName("level")
    val level: String,
    @SerializedName("privacy")
    val privacy: String,
    @SerializedName("log-endpoint-url")
    val logEndpointUrl: String
)
