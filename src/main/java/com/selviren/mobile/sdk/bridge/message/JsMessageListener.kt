/*
 * Receives string messages from WebView JavaScript through postMessage, callable on any thread.
 */
package com.selviren.mobile.sdk.bridge.message

import android.webkit.JavascriptInterface
import androidx.annotation.AnyThread

internal fun interface JsMessageListener {
    @AnyThread
    @JavascriptInterface
    fun postMessage(message: String)
}
