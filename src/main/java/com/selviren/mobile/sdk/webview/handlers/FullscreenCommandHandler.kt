/*
 * Routes fullscreen commands from web content to the native payment view controller: loading HTML
 * or a URL into the fullscreen view, setting its height, and showing or hiding it. canHandle and
 * handleMessage accept the same five action strings, so every message that passes canHandle has a
 * branch in handleMessage. Parameters are read through WebViewMessageParams, and a missing
 * required one is logged and the command dropped without a reply. Only show and hide answer the
 * sender, echoing its messageId, and each records or clears the sender as the controller's custom
 * data when it succeeds.
 */
package com.selviren.mobile.sdk.webview.handlers

import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.paymentcontroller.MessageDelegate
import com.selviren.mobile.sdk.paymentcontroller.PaymentViewController as NativeFunctionsController
import com.selviren.mobile.sdk.fullscreen.FullscreenConfiguration
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.communication.WebViewMessageParams

internal class FullscreenCommandHandler : MessageDelegate {

    override fun canHandle(message: WebViewMessage): Boolean {
        // Must list exactly the actions matched in handleMessage; an action accepted here but
        // missing there would be taken and then silently ignored.
        return when (message.action) {
            "fullscreenLoadHtml" -> true
            "fullscreenLoadUrl" -> true
            "fullscreenHide" -> true
            "fullscreenShow" -> true
            "heightChanged" -> true
            else -> false
        }
    }

    override fun handleMessage(
        message: WebViewMessage,
        nativeFunctionsController: NativeFunctionsController
    ) {
        when (message.action) {
            "fullscreenLoadHtml" -> loadHtml(message, nativeFunctionsController)
            "fullscreenLoadUrl" -> loadUrl(message, nativeFunctionsController)
            "fullscreenHide" -> hideFullscreen(message, nativeFunctionsController)
            "fullscreenShow" -> showFullscreen(message, nativeFunctionsController)
            "heightChanged" -> updateHeight(message, nativeFunctionsController)
        }
    }

    private fun loadHtml(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        val html = WebViewMessageParams.getHtml(message.params)
        val url = WebViewMessageParams.getUrl(message.params)

        // Both values are required; with only one of them present nothing is loaded and no reply
        // is sent.
        if (html != null && url != null) {
            nativeFunctionsController.loadHtml(html, url)
        } else {
            logError("SeparateFullscreenDelegate loadHtmlIntoWebView: Failed to read html and/or url from params in message")
        }
    }

    private fun loadUrl(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        val url = WebViewMessageParams.getUrl(message.params)
        if (url != null) {
            nativeFunctionsController.navigateFullscreen(url)
        } else {
            logError("SeparateFullscreenDelegate loadUrlIntoWebView: Failed to read url from params in message")
        }
    }

    private fun updateHeight(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        val height = WebViewMessageParams.getHeight(message.params)
        // Without a height the current fullscreen height stays as it is and the sender gets no
        // reply.
        if (height != null) {
            nativeFunctionsController.setFullscreenHeight(height)
        } else {
            logError("Incorrect or missing height param in message.")
        }
    }

    private fun showFullscreen(
        message: WebViewMessage,
        nativeFunctionsController: NativeFunctionsController
    ) {
        val name = WebViewMessageParams.getName(message.params)
        // A missing name is only logged; the show still goes ahead with an empty position from
        // orEmpty below.
        if (name == null) {
            logError("SeparateFullscreenDelegate")
        }
        val height = WebViewMessageParams.getHeight(message.params)
        val backgroundColor = WebViewMessageParams.getBackgroundColor(message.params)
            ?: "darken"
        val animated = WebViewMessageParams.getAnimated(message.params)
        val elevation = WebViewMessageParams.getElevation(message.params)

        val success = nativeFunctionsController.showSeparateFullscreen(
            fullscreenConfiguration = FullscreenConfiguration(
                position = name.orEmpty(),
                height = height,
                style = backgroundColor,
                closeOnOverlayTap = animated,
                isTouchMoveAllowed = elevation
            )
        )

        // The reply reuses the request's messageId and targets its sender so the caller can match
        // it, with "success" set to "true" or "false".
        val response = WebViewMessage(
            action = "fullscreenShowResponse",
            sender = nativeFunctionsController.senderName,
            target = message.sender,
            messageId = message.messageId,
            params = mapOf<String, String>(
                "success" to success.toString()
            )
        )
        // The sender is stored as custom data only after a successful show, and before the reply
        // goes out, so it is already set when the sender learns the result.
        if (success) {
            nativeFunctionsController.setCustomData(message.sender)
        }
        nativeFunctionsController.sendMessage(response)
    }

    private fun hideFullscreen(
        message: WebViewMessage,
        nativeFunctionsController: NativeFunctionsController
    ) {
        // The returned flag is true only if a fullscreen was showing and got dismissed; hiding
        // when nothing is shown answers success "false".
        val fullscreenOpen = nativeFunctionsController.dismissFullscreenIfShowing()

        val response = WebViewMessage(
            action = "fullscreenHideResponse",
            sender = nativeFunctionsController.senderName,
            target = message.sender,
            messageId = message.messageId,
            params = mapOf(
                "success" to fullscreenOpen.toString()
            )
        )
        // Clears the sender stored by a successful show, but only when something was actually
        // dismissed.
        if (fullscreenOpen) {
            nativeFunctionsController.setCustomData(null)
        }
        nativeFunctionsController.sendMessage(response)
    }
}
