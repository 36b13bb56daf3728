/*
 * Holds the endpoint of the initialization script, read from the hyphenated JSON key
 * "init-script-url" rather than the property name.
 */
package com.selviren.mobile.sdk.core.io.configuration.sdk

import com.google.gson.annotations.SerializedName
import com.selviren.mobile.sdk.core.io.configuration.sdk.endpoints.EndPointUrl

internal data class Initialization(
    @SerializedName("init-script-url")
    val initScriptUrl: EndPointUrl
)
