package com.selviren.mobile.sdk.core.io.configuration

import com.google.gson.annotations.SerializedName
import com.selviren.mobile.sdk.core.io.configuration.sdk.Debugging
import com.selviren.mobile.sdk.core.io.configuration.sdk.Features
import com.selviren.mobile.sdk.core.io.configuration.sdk.Initialization
import com.selviren.mobile.sdk.core.io.configuration.sdk.Payments
import com.selviren.mobile.sdk.core.io.configuration.sdk.Texts
import com.selviren.mobile.sdk.core.io.configuration.sdk.endpoints.EndPoints

/**
 * The data class representing the Klarna-sdk part of the config file (object).
 * @see Initialization
 * @see Payments
 * @see EndPoints
 * @see Debugging
 */
internal data class KlarnaSDK(
    @SerializedName("initialization") val initialization: Initialization,
    @SerializedName("payments") val payments: Payments,
    @SerializedName("analytics") val analytics: EndPoints,
    @SerializedName("dev-data") val devData: EndPoints,
    @SerializedName("debugging") val debugging: Debugging,
    @SerializedName("features") val features: Features,
    @SerializedName("texts") val texts: Texts
)
