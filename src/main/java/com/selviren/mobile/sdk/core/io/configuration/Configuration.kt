package com.selviren.mobile.sdk.core.io.configuration

import com.google.gson.annotations.SerializedName

/**
 * The data class representing the Configuration part of the config file (object).
 * @property klarnaSdk The Klarna SDK part of the configuration.
 */
internal data class Configuration(
    @SerializedName("klarna-sdk") val klarnaSdk: KlarnaSDK
)
