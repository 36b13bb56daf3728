/*
 * Handles the three in-app browser actions for a PaymentViewController. "showInternalBrowser" is
 * refused with a "success" "false" response when the controller already holds a session id from a
 * different sender or when the url param is missing. Otherwise the message is enqueued on the
 * controller and a "success" "true" response is sent back under the original messageId.
 * "show3DSecure" is enqueued without any response, and "hideInternalBrowser" resets the
 * controller's web views. Each handled action also logs a debug analytics event after its handler
 * returns.
 */
package com.selviren.mobile.sdk.webview.handlers

import com.selviren.mobile.sdk.base.analytics.createDebugEvent
import com.selviren.mobile.sdk.base.analytics.createErrorEvent
import com.selviren.mobile.sdk.base.analytics.logAnalyticEvent
import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.paymentcontroller.MessageDelegate
import com.selviren.mobile.sdk.paymentcontroller.PaymentViewController
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.communication.WebViewMessageParams

internal class InternalBrowserDelegate : MessageDelegate {
    private fun showBrowser(message: WebViewMessage, nativeFunctionsController: PaymentViewController) {
        if (nativeFunctionsController.hasSessionId()) {
            val sessionId = nativeFunctionsController.sessionId
            logAnalyticEvent(createErrorEvent("tryingToOpenInAppBrowserTwice",
                    "Tried to show a internal browser while another one is already showing." +
                            " Previous source $sessionId new source ${message.sender}")
                    .withRelatedMessage(message))

            // A session id equal to the sender lets the request continue after the error event
            // above, so the same source may show again; only a different source is refused.
            if (sessionId != message.sender) {
                logError("InternalBrowserDelegate showBrowser: Wrong source, ${message.sender} != $sessionId")

                val response = WebViewMessage(
                        "showInternalBrowserResponse",
                        nativeFunctionsController.senderName,
                        message.sender,
                        message.messageId,
                        mapOf("success" to "false")
                )
                nativeFunctionsController.sendMessage(response)
                return
            }
        }

        // The url is only checked for presence here; it travels on inside the enqueued message
        // itself.
        val urlToShow = WebViewMessageParams.getUrl(message.params)
        if (urlToShow == null) {
            logError("InternalBrowserDelegate showBrowser: Failed to get url from params in message")
            nativeFunctionsController.sendMessage(WebViewMessage(
                    "showInternalBrowserResponse",
                    nativeFunctionsController.senderName,
                    message.sender,
                    message.messageId,
                    mapOf("success" to "false")
            ))
            return
        }
        // The request is enqueued before the reply, so the sender is told success only once the
        // controller holds the request.
        nativeFunctionsController.enqueueMessage(message)
        val response = WebViewMessage(
                "showInternalBrowserResponse",
                nativeFunctionsController.senderName,
                message.sender,
                message.messageId,
                mapOf("success" to "true")
        )
        nativeFunctionsController.sendMessage(response)
    }

    private fun hideBrowser(message: WebViewMessage, nativeFunctionsController: PaymentViewController) {
        // The message is not read; hiding resets the web views whatever the sender or the session.
        nativeFunctionsController.resetWebViews()
    }

    private fun show3DSecure(message: WebViewMessage, nativeFunctionsController: PaymentViewController) {
        // Unlike showBrowser, no session or url check is made and no response is sent back.
        nativeFunctionsController.enqueueMessage(message)
    }

    override fun handleMessage(message: WebViewMessage, nativeFunctionsController: PaymentViewController) {
        when (message.action) {
            "showInternalBrowser" -> {
                showBrowser(message, nativeFunctionsController)
                // Logged after showBrowser returns, so the event fires whether the show succeeded
                // or was refused.
                logAnalyticEvent(createDebugEvent("openInternalBrowser")
                        .withRelatedMessage(message)
                        .withParam("type" to "internal-v1"))
            }
            "hideInternalBrowser" -> {
                hideBrowser(message, nativeFunctionsController)
                logAnalyticEvent(createDebugEvent("closeInternalBrowser")
                        .withRelatedMessage(message))
            }
            "show3DSecure" -> {
                show3DSecure(message, nativeFunctionsController)
                logAnalyticEvent(createDebugEvent("openInternalBrowser")
                        .withRelatedMessage(message)
                        .withParam("type" to "3ds"))
            }
            else -> {
                logError("InternalBrowserDelegate handleMessage: Failed to handle message, got unexpected message action ${message.action}")
            }
        }

    }

    /**
     * Matches the three actions that handleMessage switches on.
     */
    override fun canHandle(message: WebViewMessage): Boolean {
        return message.action == "hideInternalBrowser" ||
                message.action == "showInternalBrowser" ||
                message.action == "show3DSecure"
    }
}
