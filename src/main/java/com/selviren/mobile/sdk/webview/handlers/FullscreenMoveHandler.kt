/*
 * Checks fullscreen move requests (move, replace or restore the web view, or replace the overlay)
 * and applies them to the controller's fullscreen state machine. handleMessage runs three checks
 * in order: a message queue must be available, the message must come from the sender that created
 * the fullscreen, and the action must be a valid transition from the current state. The first
 * check that fails sends a response with success "false" and stops. Once all pass, the current
 * state selects one of the open move methods, which subclasses may override; each ends by calling
 * moveToNextState, and no reply is sent here on that path.
 */
package com.selviren.mobile.sdk.webview.handlers

import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.logging.logWarning
import com.selviren.mobile.sdk.paymentcontroller.MessageDelegate
import com.selviren.mobile.sdk.paymentcontroller.PaymentViewController as NativeFunctionsController
import com.selviren.mobile.sdk.fullscreen.PaymentComponentState
import com.selviren.mobile.sdk.core.communication.WebViewMessage

internal open class FullscreenMoveHandler : MessageDelegate {

    override fun canHandle(message: WebViewMessage): Boolean {
        // These are the same four actions that sendMoveResponse maps to reply actions, so every
        // accepted message can be answered when a check fails.
        return message.action in listOf(
            "fullscreenMoveWebView",
            "fullscreenReplaceWebView",
            "fullscreenRestoreWebView",
            "fullscreenReplaceOverlay"
        )
    }

    open fun moveFromGone(
        message: WebViewMessage,
        nativeFunctionsController: NativeFunctionsController
    ) {
        // Coming from Gone, the sender is recorded as custom data before the state moves on.
        nativeFunctionsController.setCustomData(message.sender)
        nativeFunctionsController.moveToNextState(message)
    }

    /**
     * From a replaced web view the custom data is left as it is and only the state advances.
     */
    open fun moveFromReplacedWebView(
        message: WebViewMessage,
        nativeFunctionsController: NativeFunctionsController
    ) {
        nativeFunctionsController.moveToNextState(message)
    }

    open fun moveWhilePresenting(
        message: WebViewMessage,
        nativeFunctionsController: NativeFunctionsController
    ) {
        nativeFunctionsController.moveToNextState(message)
    }

    open fun moveFromReplacedOverlay(
        message: WebViewMessage,
        nativeFunctionsController: NativeFunctionsController
    ) {
        // Clearing custom data here drops the recorded sender when leaving the replaced-overlay
        // state.
        nativeFunctionsController.setCustomData(null)
        nativeFunctionsController.moveToNextState(message)
    }

    override fun handleMessage(
        message: WebViewMessage,
        nativeFunctionsController: NativeFunctionsController
    ) {

        // Checked first, so a missing queue is reported even for messages from another sender or
        // for invalid transitions.
        if (!nativeFunctionsController.isMessageQueueAvailable()) {
            logError("Missing message queue controller for fullscreen.")
            sendMoveResponse(
                success = false,
                message = message,
                nativeFunctionsController = nativeFunctionsController
            )
            return
        }

        if (!nativeFunctionsController.isFromCurrentSender(message)) {
            logError("Moving fullscreen message was sent from a different component than the creator.")
            sendMoveResponse(
                success = false,
                message = message,
                nativeFunctionsController = nativeFunctionsController
            )
            return
        }

        // Only reached for messages from the current sender; the warning logs the state that
        // rejected the action.
        if (!nativeFunctionsController.isValidTransition(message)) {
            logWarning("Invalid moving fullscreen message with action ${message.action} was sent when fullscreen is in state ${nativeFunctionsController.getPaymentViewState()}.")
            sendMoveResponse(
                success = false,
                message = message,
                nativeFunctionsController = nativeFunctionsController
            )
            return
        }

        // The state is read only after all checks pass; any state other than these four leaves
        // everything unchanged and sends nothing.
        val currentState = nativeFunctionsController.getPaymentViewState()
        when (currentState) {
            PaymentComponentState.Gone ->
                moveFromGone(
                    message,
                    nativeFunctionsController
                )

            PaymentComponentState.ReplacedWebView ->
                moveFromReplacedWebView(
                    message,
                    nativeFunctionsController
                )

            PaymentComponentState.PresentingFullscreen ->
                moveWhilePresenting(
                    message,
                    nativeFunctionsController
                )

            PaymentComponentState.ReplacedOverlay ->
                moveFromReplacedOverlay(
                    message,
                    nativeFunctionsController
                )

            else -> Unit
        }
    }

    open fun sendMoveResponse(
        success: Boolean,
        message: WebViewMessage,
        nativeFunctionsController: NativeFunctionsController
    ) {
        // Each response action is the request action with "Response" appended, e.g.
        // "fullscreenRestoreWebView" gives "fullscreenRestoreWebViewResponse"; an unknown action
        // maps to null and no message is sent.
        val responseAction = when (message.action) {
            "fullscreenMoveWebView" -> "fullscreenMoveWebViewResponse"
            "fullscreenReplaceWebView" -> "fullscreenReplaceWebViewResponse"
            "fullscreenRestoreWebView" -> "fullscreenRestoreWebViewResponse"
            "fullscreenReplaceOverlay" -> "fullscreenReplaceOverlayResponse"
            else -> null
        }

        responseAction?.let {
            nativeFunctionsController.sendMessage(
                WebViewMessage(
                    it,
                    nativeFunctionsController.senderName,
                    message.sender,
                    message.messageId,
                    mapOf(
                        "success" to success.toString()
                    )
                )
            )
        }
    }
}
