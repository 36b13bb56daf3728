/*
 * Overrides four fullscreen state transitions of FullscreenMoveHandler so that each first notifies
 * the merchant callback and continues only when that callback runs the OnCompletion it is given.
 * Each method takes the web view from the message wrapper and the listener from its field; if
 * either is null it logs and returns without advancing the state or sending a response. Inside the
 * completion the controller's state is advanced with moveToNextState and then sendMoveResponse
 * reports success. The will-show path stores the message sender as custom data on the controller,
 * and the did-hide path clears it again.
 */
package com.selviren.mobile.sdk.hybrid

import android.animation.ObjectAnimator
import android.webkit.WebView
import com.selviren.mobile.sdk.api.OnCompletion
import com.selviren.mobile.sdk.api.hybrid.KlarnaHybridSDKCallback
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.paymentcontroller.PaymentViewController
import com.selviren.mobile.sdk.webview.handlers.FullscreenMoveHandler

/**
 * The listener is held strongly here, so once this handler exists the merchant callback stays
 * reachable through it.
 */
internal class FullscreenEventHandler(private var merchantListener: KlarnaHybridSDKCallback?) :
    FullscreenMoveHandler() {

    /**
     * Notifies the merchant that fullscreen content was shown, then scrolls to the top if requested.
     */
    override fun moveFromReplacedWebView(
        message: WebViewMessage,
        nativeFunctionsController: PaymentViewController
    ) {
        // Without a web view there is nothing to hand to the merchant, so this transition neither
        // advances the state nor sends a response.
        val webView = message.wrapper?.webView
        if (webView == null) {
            logError("Web view source in this message was lost. This should be reported to the merchant.")
            return
        }
        // Copying the field to a local lets the null check and the call below see the same value,
        // since a var field cannot be smart-cast.
        val listener = merchantListener
        listener ?: run {
            logError("Merchant's listener was deallocated. This should be reported to the merchant.")
            return
        }

        // Nothing below runs until the merchant calls the completion; if it is never called, the
        // state stays where it is.
        listener.didShowFullscreenContent(webView = webView, completion = object : OnCompletion {
            override fun run() {
                // A param counts as true only when it is exactly the string "true"; a missing key
                // or any other value, such as "True" or "1", gives false.
                val shouldScrollToTop = message.params["shouldScrollToTop"]?.let { it == "true" } ?: false
                val animated = message.params["animated"]?.let { it == "true" } ?: false
                if (shouldScrollToTop) {
                    if (animated) {
                        // Animates scrollY from its current value to 0 over 400 ms, so a view at
                        // scrollY 1200 slides up through intermediate values instead of jumping.
                        val animator =
                            ObjectAnimator.ofInt(webView, "scrollY", webView.scrollY, 0)
                        animator.duration = 400
                        animator.start()
                    } else {
                        // Keeps the horizontal offset and jumps straight to the top.
                        webView.scrollTo(webView.scrollX, 0)
                    }
                }
                // The state moves on before the response goes out, and the response always
                // reports success.
                nativeFunctionsController.moveToNextState(message)
                sendMoveResponse(true, message, nativeFunctionsController)
            }
        })
    }

    /**
     * Notifies the merchant that fullscreen content will be hidden.
     */
    override fun moveWhilePresenting(
        message: WebViewMessage,
        nativeFunctionsController: PaymentViewController
    ) {
        val webView = message.wrapper?.webView
        if (webView == null) {
            logError("Web view source in this message was lost. This should be reported to the merchant.")
            return
        }
        val listener = merchantListener
        listener ?: run {
            logError("Merchant's listener was deallocated. This should be reported to the merchant.")
            return
        }

        // Unlike the did-show path, hiding reads no scroll params; it only advances the state and
        // responds once the merchant calls back.
        listener.willHideFullscreenContent(webView = webView, completion = object : OnCompletion {
            override fun run() {
                nativeFunctionsController.moveToNextState(message)
                sendMoveResponse(true, message, nativeFunctionsController)
            }
        })
    }


    /**
     * Notifies the merchant that fullscreen content will be shown.
     */
    override fun moveFromGone(
        message: WebViewMessage,
        nativeFunctionsController: PaymentViewController
    ) {
        val webView = message.wrapper?.webView
        if (webView == null) {
            logError("Web view source in this message was lost. This should be reported to the merchant.")
            return
        }
        val listener = merchantListener
        listener ?: run {
            logError("Merchant's listener was deallocated. This should be reported to the merchant.")
            return
        }

        listener.willShowFullscreenContent(webView = webView, completion = object : OnCompletion {
            override fun run() {
                // Stores the message sender on the controller before the state advances;
                // moveFromReplacedOverlay later resets it to null.
                nativeFunctionsController.setCustomData(message.sender)
                nativeFunctionsController.moveToNextState(message)
                sendMoveResponse(true, message, nativeFunctionsController)
            }
        })
    }

    /**
     * Notifies the merchant that fullscreen content was hidden.
     */
    override fun moveFromReplacedOverlay(
        message: WebViewMessage,
        nativeFunctionsController: PaymentViewController
    ) {
        val webView = message.wrapper?.webView
        if (webView == null) {
            logError("Web view source in this message was lost. This should be reported to the merchant.")
            return
        }
        val listener = merchantListener
        listener ?: run {
            logError("Merchant's listener was deallocated. This should be reported to the merchant.")
            return
        }

        listener.didHideFullscreenContent(webView = webView, completion = object : OnCompletion {
            override fun run() {
                // Clears the custom data set in moveFromGone before the state moves on.
                nativeFunctionsController.setCustomData(null)
                nativeFunctionsController.moveToNextState(message)
                sendMoveResponse(true, message, nativeFunctionsController)
            }
        })
    }
}
