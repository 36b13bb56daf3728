package com.selviren.mobile.sdk.webview.handlers

import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.paymentcontroller.MessageDelegate
import com.selviren.mobile.sdk.paymentcontroller.PaymentViewController
import com.selviren.mobile.sdk.core.communication.WebViewMessage

/**
 * Handles the focus scrolling events
 */
internal class FocusScrollingDelegate : MessageDelegate {

    /**
     * Defines whether this delegate can handle a [WebViewMessage]
     * @return true if the action property is equal to "focusScroll"
     */
    override fun canHandle(message: WebViewMessage): Boolean {
        return message.action == "focusScroll"
    }

    /**
     * Get the param values for top, left, width, and height of the component and sets it to the  [nativeFunctionsController]
     * @param message A WebViewMessage with [WebViewMessage.action] that equals "focusScroll" and [WebViewMessage.params]
     * @param nativeFunctionsController The nativeFunctionsController that has received the message so response messages can be sent back or data can be saved
     */
    override fun handleMessage(message: WebViewMessage, nativeFunctionsController: PaymentViewController) {
        // get message arguments
        val top = message.params["top"]?.toIntOrNull()
        // Each value is parsed with toIntOrNull, so a missing key or a non-integer such as "12.5"
        // gives null and rejects the whole message below.
        val left = message.params["left"]?.toIntOrNull()
        val width = message.params["width"]?.toIntOrNull()
        val height = message.params["height"]?.toIntOrNull()
        // Only the exact string "true" enables animation; a missing key, "TRUE" or "1" all give
        // false.
        val animated = message.params["animated"] == "true"

        // validate them as non-optional or return on missing values
        if (top == null || left == null || width == null || height == null) {
            logError("FocusScrollingDelegate: Invalid params. \"top\", \"left\", \"width\" and \"height\" are required.")
            return
        }

        // There is no range check, so zero or negative values are passed on as given. No response
        // is sent.
        nativeFunctionsController.scrollFullscreen(top, left, width, height, animated)
    }
}
