package com.selviren.mobile.sdk.core.io.configuration.sdk.endpoints

import com.google.gson.annotations.SerializedName

/**
 * Describes the endpoint properties for SDK.
 *
 * @param testEndpointUrl Define endpoint URL for testing.
 * @param prodEndPointUrl Define endpoint URL for production.
 * @param level Define level coming from configs.
 */
internal data class EndPoints(
    @SerializedName("test-endpoint-url")
    val testEndpointUrl: EndPointUrl,
    @SerializedName("prod-endpoint-url")
    val prodEndPointUrl: EndPointUrl,
    @SerializedName("level")
    val level: Level?
)
