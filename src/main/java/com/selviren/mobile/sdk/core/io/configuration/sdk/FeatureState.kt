/*
 * Holds one feature's on/off switch, read from the JSON key "enabled".
 */
package com.selviren.mobile.sdk.core.io.configuration.sdk

import com.google.gson.annotations.SerializedName

internal data class FeatureState(
    @SerializedName("enabled")
    val enabled: Boolean
)
