/*
 * Lists the switchable SDK features, of which card scanning, under "cardScanning", is the only
 * one.
 */
package com.selviren.mobile.sdk.core.io.configuration.sdk

import com.google.gson.annotations.SerializedName

internal data class Features(
    @SerializedName("cardScanning")
    val cardScanning: FeatureState
)
