package com.selviren.mobile.sdk.payload

import com.selviren.mobile.sdk.core.webview.WebViewWrapper

/**
 * [Payload] implementation which holds information about the web view wrapper.
 */
internal class WebViewWrapperPayload(
    val wrapperInstanceId: String?
) : Payload {

    /**
     * The name of the payload which is used as scope for data attached to the event.
     */
    override val name: String = "webViewWrapper"

    /**
     * Returns the attached data as simple key - value pairs.
     */
    override fun asMap(): Map<String, String?> {
        val map = mutableMapOf<String, String?>()
        map["wrapperInstanceId"] = wrapperInstanceId
        return map
    }

    companion object {
        /**
         * Returns the [WebViewWrapperPayload] built from a web view wrapper.
         */
        fun fromWebViewWrapper(webViewWrapper: WebViewWrapper?): WebViewWrapperPayload {
            // A null wrapper gives a payload whose single key maps to null, so the key is always
            // emitted.
            return if (webViewWrapper != null) {
                WebViewWrapperPayload(webViewWrapper.instanceId)
            } else {
                WebViewWrapperPayload(null)
            }
        }
    }
}
