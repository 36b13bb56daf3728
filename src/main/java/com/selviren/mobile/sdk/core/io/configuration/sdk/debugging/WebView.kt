package com.selviren.mobile.sdk.core.io.configuration.sdk.debugging

import com.google.gson.annotations.SerializedName

/**
 * Describes the WebView debugging properties for SDK.
 *
 * @param onLoadDebugScriptUrl Define remote WebView debugging script URL coming from configs.
 */
internal data class WebView(
    @SerializedName("onload-debug-script-url")
    val onLoadDebugScriptUrl: String
)
