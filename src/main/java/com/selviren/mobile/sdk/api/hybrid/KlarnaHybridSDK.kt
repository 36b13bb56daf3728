package com.selviren.mobile.sdk.api.hybrid

import android.webkit.WebView
import com.selviren.mobile.sdk.api.OnCompletion
import com.selviren.mobile.sdk.bridge.HybridSDKAbstraction
import com.selviren.mobile.sdk.hybrid.HybridSdkController
import java.lang.ref.WeakReference

/**
 * The merchant's entry to the hybrid integration: the SDK serves the payments component in the
 * app's own web view and tells the callback when fullscreen content moves.
 */
class KlarnaHybridSDK(returnUrl: String, callback: KlarnaHybridSDKCallback) : HybridSDKAbstraction {

    /**
     * The callback is held only weakly. The merchant app must keep its own reference, or
     * fullscreen callbacks stop once it is collected.
     */
    private val controller = HybridSdkController(this, returnUrl, WeakReference(callback))

    fun attachWebView(webView: WebView) = controller.attachWebView(webView)

    fun detachWebView(webView: WebView) = controller.detachWebView(webView)

    fun shouldLoadUrl(url: String): Boolean = controller.shouldLoadUrl(url)

    /**
     * The callback gets each message sent towards the web side, as JSON.
     */
    fun setCallback(callback: (message: String) -> Unit) = controller.setCallback(callback)

    companion object {
        // @JvmStatic lets Java read the version statically, without going through Companion.
        @JvmStatic
        val version: String
            get() = HybridSdkController.getVersion()
    }
}

/**
 * The merchant app's callback for fullscreen moves; each move goes on when the app completes it.
 */
interface KlarnaHybridSDKCallback {
    /**
     * Each move waits until the app calls completion.run(). A completion that is never run leaves
     * that move pending.
     */
    fun willShowFullscreenContent(webView: WebView, completion: OnCompletion)
    fun didShowFullscreenContent(webView: WebView, completion: OnCompletion)
    fun willHideFullscreenContent(webView: WebView, completion: OnCompletion)
    fun didHideFullscreenContent(webView: WebView, completion: OnCompletion)
}
