/*
 * Routes fullscreen-related web view messages to operations on the controller passed in with each
 * message. canHandle claims five actions. handleMessage deals with heightChanged by itself by
 * setting the overlay height. For every other claimed action it runs three checks in order:
 * message queue present, sender is the current one, transition valid. On the first check that
 * fails it answers false through sendMoveResponse. When all checks pass, the current payment view
 * state picks one of four move methods. Each of these first runs the base step, then reports the
 * result of one controller operation as the move response.
 */
package com.selviren.mobile.sdk.paymentview

import com.selviren.mobile.sdk.logging.logDebug
import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.paymentcontroller.PaymentViewController as NativeFunctionsController
import com.selviren.mobile.sdk.webview.handlers.FullscreenMoveHandler
import com.selviren.mobile.sdk.fullscreen.PaymentComponentState
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.communication.WebViewMessageParams

internal class FullscreenMessageHandler : FullscreenMoveHandler() {
    /**
     * Claims exactly the five actions listed; any other action returns false.
     */
    override fun canHandle(message: WebViewMessage): Boolean {
        return when (message.action) {
            "fullscreenReplaceOverlay",
            "fullscreenRestoreWebView",
            "fullscreenReplaceWebView",
            "heightChanged",
            "fullscreenMoveWebView",
            -> {
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Reached from the ReplacedWebView state: after the base step, the move response is whether
     * showFullscreen succeeded.
     */
    override fun moveFromReplacedWebView(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        super.moveFromReplacedWebView(message, nativeFunctionsController)
        sendMoveResponse(nativeFunctionsController.showFullscreen(), message, nativeFunctionsController)
    }

    /**
     * Reached while PresentingFullscreen: the move response is the result of replaceOverlay.
     */
    override fun moveWhilePresenting(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        super.moveWhilePresenting(message, nativeFunctionsController)
        sendMoveResponse(nativeFunctionsController.replaceOverlay(), message, nativeFunctionsController)
    }

    /**
     * Reached from the Gone state: the move response is the result of addScreenshot.
     */
    override fun moveFromGone(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        super.moveFromGone(message, nativeFunctionsController)
        sendMoveResponse(nativeFunctionsController.addScreenshot(), message, nativeFunctionsController)
    }

    /**
     * Reached from the ReplacedOverlay state: the move response is the result of restoreWebView.
     */
    override fun moveFromReplacedOverlay(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        super.moveFromReplacedOverlay(message, nativeFunctionsController)
        sendMoveResponse(nativeFunctionsController.restoreWebView(), message, nativeFunctionsController)
    }

    override fun handleMessage(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        // heightChanged skips the queue, sender and transition checks and sends no move response;
        // when getHeight yields null, nothing happens.
        if (message.action == "heightChanged") {
            val heightParam = WebViewMessageParams.getHeight(message.params)
            heightParam?.let { heightVal ->
                nativeFunctionsController.setOverlayHeight(heightVal)
            }
        } else {
            // Checks run in this order and stop at the first failure, so a message from another
            // sender is never tested against the transition rules; each failure still sends a
            // false move response.
            if (!nativeFunctionsController.isMessageQueueAvailable()) {
                logError("Missing message queue controller for fullscreen.")
                sendMoveResponse(false, message, nativeFunctionsController)
                return
            }
            if (!nativeFunctionsController.isFromCurrentSender(message)) {
                logDebug("MovingFullscreenDelegate handleMessage: checkFullscreenMessageSource failed")
                sendMoveResponse(false, message, nativeFunctionsController)
                return
            }
            if (!nativeFunctionsController.isValidTransition(message)) {
                logDebug("MovingFullscreenDelegate handleMessage: checkFullscreenMessageState failed")
                sendMoveResponse(false, message, nativeFunctionsController)
                return
            }
            // A state outside these four falls to else and sends no response at all, unlike the
            // failed checks above.
            when (nativeFunctionsController.getPaymentViewState()) {
                PaymentComponentState.Gone -> moveFromGone(message, nativeFunctionsController)
                PaymentComponentState.ReplacedWebView -> moveFromReplacedWebView(message, nativeFunctionsController)
                PaymentComponentState.PresentingFullscreen -> moveWhilePresenting(message, nativeFunctionsController)
                PaymentComponentState.ReplacedOverlay -> moveFromReplacedOverlay(message, nativeFunctionsController)
                else -> Unit
            }
        }
    }
}
