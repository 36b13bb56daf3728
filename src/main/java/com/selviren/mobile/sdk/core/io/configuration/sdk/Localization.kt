/*
 * One translation of a text, pairing a locale with the translated value.
 */
package com.selviren.mobile.sdk.core.io.configuration.sdk

import com.google.gson.annotations.SerializedName

internal data class Localization(
    @SerializedName("locale")
    val locale: String,

    @SerializedName("value")
    val value: String
)
