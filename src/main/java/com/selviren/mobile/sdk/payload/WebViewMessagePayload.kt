package com.selviren.mobile.sdk.payload

import com.selviren.mobile.sdk.core.communication.WebViewMessage

/**
 * [Payload] implementation which holds information about the web view message.
 */
internal data class WebViewMessagePayload private constructor(
    /**
     * The action of the message.
     */
    val action: String?,

    /**
     * The sender of the message.
     */
    val sender: String?,

    /**
     * The receiver specified by the message - if it is part of one.
     */
    val receiver: String?,

    /**
     * The parameters of the message if there are such.
     */
    val params: Map<String, String>?,

    /**
     * The id of the message.
     */
    val id: String?
) : Payload {

    /**
     * The name of the payload which is used as scope for data attached to the event.
     */
    override val name: String = "webViewMessage"

    /**
     * Returns the attached data as simple key - value pairs.
     */
    override fun asMap(): Map<String, String?> {
        val map = mutableMapOf<String, String?>()
        map["action"] = action
        map["sender"] = sender
        map["id"] = id
        map["receiver"] = receiver
        // Params are flattened to one key per entry with a "param_" prefix, e.g. {"a": "1"}
        // becomes param_a = "1"; the plain "params" key appears only when there are none.
        if (params.isNullOrEmpty()) {
            map["params"] = null
        } else {
            params.forEach { entry ->
                map["param_${entry.key}"] = entry.value
            }
        }
        return map
    }

    companion object {
        /**
         * Returns the [WebViewMessagePayload] built from the web view message.
         */
        fun fromWebViewMessage(webViewMessage: WebViewMessage?): WebViewMessagePayload {
            // A null message still gives a payload, with every field null, instead of failing.
            return WebViewMessagePayload(
                action = webViewMessage?.action,
                sender = webViewMessage?.sender,
                receiver = webViewMessage?.receiver,
                params = webViewMessage?.params,
                id = webViewMessage?.messageId
            )
        }
    }
}
