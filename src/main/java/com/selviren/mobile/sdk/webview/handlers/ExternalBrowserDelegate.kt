/*
 * Turns an "openExternalBrowser" message into a call to the controller's openExternalUri. The url
 * param is read, given an https scheme if it has none, checked against Android's web-url pattern
 * and then parsed. Every failure only logs an error and returns, so the sender gets no reply
 * message.
 */
package com.selviren.mobile.sdk.webview.handlers

import android.net.Uri
import android.util.Patterns
import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.paymentcontroller.MessageDelegate
import com.selviren.mobile.sdk.paymentcontroller.PaymentViewController
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.communication.WebViewMessageParams

/**
 * Handle "Open external browser"
 */
internal class ExternalBrowserDelegate : MessageDelegate {
    override fun handleMessage(message: WebViewMessage, nativeFunctionsController: PaymentViewController) {
        if (!canHandle(message)) {
            logError("ExternalBrowserDelegate handleMessage: Can only handle \"openExternalBrowser\" message")
            return
        }

        val paramUrl = WebViewMessageParams.getUrl(message.params)
        if (paramUrl == null) {
            logError("ExternalBrowserDelegate handleMessage: Incorrect or missing url")
            return
        }

        val urlFormatted = if (!paramUrl.contains("://")) {
            "https://$paramUrl"
        } else {
            paramUrl
        }

        // Runs after the prefixing, so the pattern always sees a url that has a scheme.
        if (!Patterns.WEB_URL.matcher(urlFormatted).matches()) {
            logError("ExternalBrowserDelegate handleMessage: An invalid url was provided")
            return
        }

        val uri = try {
            Uri.parse(urlFormatted)
        } catch (e: Throwable) {
            logError("Failed to parse url, exception: ${e.message}")
            return
        }

        nativeFunctionsController.openExternalUri(uri)
    }

    override fun canHandle(message: WebViewMessage): Boolean {
        return message.action == "openExternalBrowser"
    }
}
