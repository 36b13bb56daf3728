package com.selviren.mobile.sdk.core.io.configuration.sdk.debugging

import com.google.gson.annotations.SerializedName

/**
 * Describes the Android specific debugging properties for SDK.
 *
 * @param makeWebViewsDebuggable Define WebView debug setting coming from configs.
 */
internal data class Android(
    @SerializedName("make-webviews-debuggable")
    val makeWebViewsDebuggable: Boolean
)
