/*
 * Groups the console, webview and android debugging settings from the configuration JSON; Gson
 * fills each property from the key named in its SerializedName annotation.
 */
package com.selviren.mobile.sdk.core.io.configuration.sdk

import com.google.gson.annotations.SerializedName
import com.selviren.mobile.sdk.core.io.configuration.sdk.debugging.Android
import com.selviren.mobile.sdk.core.io.configuration.sdk.debugging.Console
import com.selviren.mobile.sdk.core.io.configuration.sdk.debugging.WebView

internal data class Debugging(
    @SerializedName("console")
    val console: Console,

    @SerializedName("webview")
    val webView: WebView,

    @SerializedName("android")
    val android: Android
)
