package com.selviren.mobile.sdk.core.io.configuration

import com.google.gson.annotations.SerializedName

/**
 * The data class representing the Meta part of the config file (object).
 * @property version The version of the config fetched.
 * @property schema The schema of the config fetched.
 */
internal data class Meta(
    @SerializedName("version") val version: String,
    @SerializedName("schema") val schema: String
)
