package com.selviren.mobile.sdk.base.paymentcontroller.handlers

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.communication.WebViewMessageParams
import com.selviren.mobile.sdk.core.communication.h.CompletionStatus
import com.selviren.mobile.sdk.core.communication.h.MessageTypes
import com.selviren.mobile.sdk.core.communication.h.ResultTypes
import com.selviren.mobile.sdk.core.communication.h.ThreeDSecureKeys
import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.paymentcontroller.PaymentViewController

/**
 * The in-app browser of showInternalBrowser and show3DSecure: it shows each message's url in a
 * dialog with a web view, one at a time, the others queued. While one shows, its sender is the
 * controller's sessionId. A 3-D Secure page that reaches its success or failure url, or is closed,
 * is answered with completed3DSecure and its result.
 */
internal class PaymentMessageHandler(private val controller: PaymentViewController) {

    /**
     * Only one message shows at a time; a non-null dialog means one is showing.
     */
    private val queue = ArrayDeque<WebViewMessage>()

    private var dialog: Dialog? = null

    fun enqueue(message: WebViewMessage) {
        queue.addLast(message)
        // If a dialog is already up, the message waits until a dismissal or a hiding completion
        // calls showNext.
        if (dialog == null) showNext()
    }

    /**
     * Closes the browser and drops what is queued.
     */
    fun reset() {
        queue.clear()
        close()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun showNext() {
        val message = queue.removeFirstOrNull() ?: return
        val is3DSecure = message.action == MessageTypes.show3DSecure
        // 3-D Secure messages carry their page under the main url key; all others use "url".
        val url = if (is3DSecure) message.params[ThreeDSecureKeys.mainUrlKey] else WebViewMessageParams.getUrl(message.params)
        val context = controller.getParentContext()
        if (url == null || context == null) {
            logError("Can't show internal browser for ${message.action}: missing url or parent web view")
            // An unusable message is dropped and the next one tried. Each step removes one
            // message, so this ends when the queue is empty.
            return showNext()
        }
        // Holds the showing message's sender until close clears it.
        controller.sessionId = message.sender
        val threeDSecureClient = if (is3DSecure) ThreeDSecureClient(message) else null
        val webView = WebView(context).apply {
            settings.javaScriptEnabled = true
            // Only 3-D Secure pages get a client that watches urls; other pages keep the web
            // view's default.
            threeDSecureClient?.let { webViewClient = it }
        }
        dialog = Dialog(context, android.R.style.Theme_Material_Light_NoActionBar).apply {
            setContentView(webView)
            setOnDismissListener {
                // Dismissed by the user while it still showed: an unfinished 3-D Secure flow ends
                // dismissed.
                if (dialog === this) {
                    // completed is null for a page that isn't 3-D Secure, so only an unfinished
                    // 3-D Secure flow is answered as dismissed.
                    if (threeDSecureClient?.completed == false) complete(message, ResultTypes.dismissedResult, false)
                    close()
                    showNext()
                }
            }
            show()
        }
        webView.loadUrl(url)
    }

    private fun close() {
        // dialog is cleared before dismiss() so that the dismiss listener sees this dialog as no
        // longer current.
        val showing = dialog
        dialog = null
        controller.sessionId = null
        showing?.dismiss()
    }

    private fun complete(message: WebViewMessage, result: String, hide: Boolean) {
        controller.sendMessage(
            WebViewMessage(
                MessageTypes.completed3DSecure,
                controller.senderName,
                message.sender,
                message.messageId,
                mapOf("status" to CompletionStatus.completedStatus, "result" to result)
            )
        )
        // When not hiding, the result page stays open. Only a user dismissal then moves on, and it
        // sends nothing more because completed is already true.
        if (hide) {
            close()
            showNext()
        }
    }

    /**
     * Follows the 3-D Secure pages to the success or failure url of the message.
     */
    private inner class ThreeDSecureClient(private val message: WebViewMessage) : WebViewClient() {
        var completed = false
            private set

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            val params = message.params
            val result = when {
                // completed keeps a later page load from answering a second time.
                url == null || completed -> null
                // Prefix match, so any url that starts with the success url counts. Success is
                // checked before failure.
                params[ThreeDSecureKeys.successUrlKey]?.let { url.startsWith(it) } == true -> ResultTypes.successResult
                params[ThreeDSecureKeys.failureUrlKey]?.let { url.startsWith(it) } == true -> ResultTypes.failureResult
                else -> null
            } ?: return
            completed = true
            val hideKey = if (result == ResultTypes.successResult) ThreeDSecureKeys.hideOnSuccessKey else ThreeDSecureKeys.hideOnFailureKey
            // The page hides unless the param is exactly "false"; a missing param means hide.
            complete(message, result, params[hideKey] != "false")
        }
    }
}
