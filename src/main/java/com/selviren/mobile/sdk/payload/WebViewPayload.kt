package com.selviren.mobile.sdk.payload

import android.webkit.WebView
import com.selviren.mobile.sdk.base.analytics.model.WebViewPayloadWrapper

/**
 * [Payload] implementation which holds information about web views.
 */
internal class WebViewPayload private constructor(

    /**
     * The current url of the web view.
     */
    val webViewUrl: String?,

    /**
     * The instance id of the web view.
     */
    val webViewInstanceId: String?
) : Payload {

    /**
     * The name of the payload which is used as scope for data attached to the event.
     */
    override val name: String = "webView"

    /**
     * Returns the attached data as simple key - value pairs.
     */
    override fun asMap(): Map<String, String?> {
        val map = mutableMapOf<String, String?>()
        map["webViewUrl"] = webViewUrl
        map["webViewInstanceId"] = webViewInstanceId
        return map
    }

    companion object {
        /**
         * Returns the [WebViewPayload] built from a web view.
         */
        @Deprecated("Because of webview cabability to be run only on main thread use #from(webViewPayloadWrapper: WebViewPayloadWrapper?) instead")
        fun fromWebView(webView: WebView?): WebViewPayload {
            return if (webView != null) {
                // WebView.url must be read on the main thread, which is why the wrapper-based
                // factory is preferred; the hash code serves as the instance id.
                WebViewPayload(webView.url, webView.hashCode().toString())
            } else {
                // A null web view still gives a payload, with both keys present but null.
                WebViewPayload(null, null)
            }
        }

        /**
         * Returns the [WebViewPayload] built from a [WebViewPayloadWrapper].
         */
        fun fromPayloadWrapper(webViewPayloadWrapper: WebViewPayloadWrapper?): WebViewPayload {
            return if (webViewPayloadWrapper != null) {
                WebViewPayload(
                    webViewPayloadWrapper.webViewUrl,
                    webViewPayloadWrapper.instanceId.toString()
                )
            } else {
                // A null wrapper gives the same all-null payload as a null web view, so both
                // factories emit identical keys.
                WebViewPayload(null, null)
            }
        }
    }
}
