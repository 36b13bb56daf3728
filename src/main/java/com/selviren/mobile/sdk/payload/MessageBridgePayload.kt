package com.selviren.mobile.sdk.payload

import com.selviren.mobile.sdk.core.webview.WebViewBridgeMessage
import com.selviren.mobile.sdk.core.webview.WebViewWrapper

/**
 * Analytics payload with the version of the message bridge.
 *
 * This class implements the [Payload] interface.
 *
 * @property version The version of the message bridge.
 */
internal data class MessageBridgePayload(val version: String?) : Payload {

    override val name = "messageBridge"

    override fun asMap(): MutableMap<String, String?> {
        return mutableMapOf("version" to version)
    }

    /**
     * Two factories, because the version can come from a bridge message or from the wrapper
     * itself.
     */
    companion object Factory {

        /**
         * Creates a [MessageBridgePayload] instance from a [WebViewBridgeMessage].
         *
         * @param message A [WebViewBridgeMessage] instance that represents the bridge message.
         * @return [MessageBridgePayload] instance containing the version from the bridge data of the [WebViewBridgeMessage].
         */
        fun fromBridgeMessage(message: WebViewBridgeMessage?): MessageBridgePayload {
            // A null message, missing bridge data or missing version all give a null version
            // rather than an error.
            val version: String? = message?.bridgeData?.version

            return MessageBridgePayload(version)
        }

        /**
         * Creates a [MessageBridgePayload] instance from a [WebViewWrapper].
         *
         * @param wrapper A [WebViewWrapper] instance.
         * @return [MessageBridgePayload] instance containing the version from the [WebViewWrapper].
         */
        fun fromWebViewWrapper(wrapper: WebViewWrapper?): MessageBridgePayload {
            // A null wrapper gives a payload with a null version.
            val version: String? = wrapper?.version

            return MessageBridgePayload(version)
        }
    }
}
