/*
 * Serves key-value storage requests from web content through the controller's settings store.
 * "putData" writes a value with putSetting and "getData" reads one with getSetting. Both then
 * answer the sender through sendDataResponse with the matching "...Response" action and the
 * request's messageId. A request without a key is only logged and gets no reply.
 */
package com.selviren.mobile.sdk.webview.handlers

import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.paymentcontroller.MessageDelegate
import com.selviren.mobile.sdk.paymentcontroller.PaymentViewController as NativeFunctionsController
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.communication.WebViewMessageParams

internal class StorageMessageHandler : MessageDelegate {

    override fun canHandle(message: WebViewMessage): Boolean {
        return when (message.action) {
            "putData" -> true
            "getData" -> true
            else -> false
        }
    }

    override fun handleMessage(
        message: WebViewMessage,
        nativeFunctionsController: NativeFunctionsController
    ) {
        // canHandle limits the actions to these two, so no other branch is needed.
        when (message.action) {
            "putData" -> handlePutData(
                message = message,
                nativeFunctionsController = nativeFunctionsController
            )
            "getData" -> handleGetData(
                message = message,
                nativeFunctionsController = nativeFunctionsController
            )
        }
    }

    fun handleGetData(
        message: WebViewMessage,
        nativeFunctionsController: NativeFunctionsController
    ) {
        val key = WebViewMessageParams.getKey(message.params)
        // Without a key no lookup happens and the sender receives no reply.
        if (key != null) {
            // The value comes from getSetting and is returned as given. A null result
            // leaves "value" out of the reply.
            val value = nativeFunctionsController.getSetting(key)
            sendDataResponse(
                key = key,
                value = value,
                action = "getDataResponse",
                message = message,
                nativeFunctionsController = nativeFunctionsController
            )
        } else {
            logError("Missing key field in message.")
        }
    }

    fun handlePutData(
        message: WebViewMessage,
        nativeFunctionsController: NativeFunctionsController
    ) {
        val key = WebViewMessageParams.getKey(message.params)
        // The incoming value is passed to putSetting as WebViewMessageParams reads it.
        if (key != null) {
            // The reply carries whatever putSetting returns for the key and incoming value, the
            // value as stored.
            val value = nativeFunctionsController.putSetting(
                key = key,
                value = WebViewMessageParams.getValue(message.params)
            )
            sendDataResponse(
                key = key,
                value = value,
                action = "putDataResponse",
                message = message,
                nativeFunctionsController = nativeFunctionsController
            )
        } else {
            logError("Missing key field in message.")
        }
    }

    fun sendDataResponse(
        key: String,
        value: String?,
        action: String,
        message: WebViewMessage,
        nativeFunctionsController: NativeFunctionsController
    ) {
        // "key" is always present, and "value" is added only when it is non-null, e.g. key "k"
        // with a null value yields params {key=k} alone.
        val responseParams = mutableMapOf<String, String>(
            "key" to key
        ).also {
            value?.let { value -> it["value"] = value }
        }
        // The reply targets the request's sender and reuses its messageId so the caller can pair
        // it with the request.
        nativeFunctionsController.sendMessage(
            WebViewMessage(
                action = action,
                sender = nativeFunctionsController.senderName,
                target = message.sender,
                messageId = message.messageId,
                params = responseParams
            )
        )
    }
}
