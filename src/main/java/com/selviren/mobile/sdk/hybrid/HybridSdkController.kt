/*
 * Wires a MobileSdk bridge for a hybrid integration, and does all setup at construction: it
 * registers a fixed set of message delegates, picks a fullscreen move handler depending on whether
 * a merchant callback is reachable, and sets the return URL. Afterwards callers attach a web view,
 * which also opens the separate fullscreen, add callbacks that receive outgoing JSON messages, and
 * detach by telling the bridge a new page will load. The merchant callback is read from the weak
 * reference once, in init, so the handler choice is fixed for the controller's lifetime.
 */
package com.selviren.mobile.sdk.hybrid

import android.webkit.WebView
import com.selviren.mobile.sdk.api.hybrid.KlarnaHybridSDK
import com.selviren.mobile.sdk.api.hybrid.KlarnaHybridSDKCallback
import com.selviren.mobile.sdk.base.Integration
import com.selviren.mobile.sdk.base.MobileSdk
import com.selviren.mobile.sdk.bridge.HybridSDKAbstraction
import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.webview.handlers.ExternalAppDelegate
import com.selviren.mobile.sdk.webview.handlers.ExternalBrowserDelegate
import com.selviren.mobile.sdk.webview.handlers.FocusScrollingDelegate
import com.selviren.mobile.sdk.webview.handlers.FullscreenCommandHandler
import com.selviren.mobile.sdk.webview.handlers.FullscreenMoveHandler
import com.selviren.mobile.sdk.webview.handlers.HandshakeDelegate
import com.selviren.mobile.sdk.webview.handlers.InternalBrowserDelegate
import com.selviren.mobile.sdk.webview.handlers.LoggingDelegate
import com.selviren.mobile.sdk.webview.handlers.StorageMessageHandler

import java.lang.ref.WeakReference
import java.net.MalformedURLException

internal class HybridSdkController(
    hybridSDK: HybridSDKAbstraction,
    returnURL: String,
    private var eventListener: WeakReference<KlarnaHybridSDKCallback>
) {
    /**
     * The flag passed to Integration.Hybrid is the type check itself: false when hybridSDK is the
     * SDK's own public hybrid class, true for any other HybridSDKAbstraction.
     */
    private var nativeBridge =
        MobileSdk(Integration.Hybrid(hybridSDK !is KlarnaHybridSDK))
    private var fullscreenCommandHandler = FullscreenCommandHandler()
    private var externalAppDelegate = ExternalAppDelegate()
    /**
     * Set only when a merchant listener exists at construction; otherwise it stays null and
     * defaultHandler is used.
     */
    private var fullscreenHandler: FullscreenEventHandler? = null
    private var handshakeDelegate = HandshakeDelegate()
    private var internalBrowserDelegate = InternalBrowserDelegate()
    private var externalBrowserDelegate = ExternalBrowserDelegate()
    private var storageMessageHandler = StorageMessageHandler()
    private var focusScrollingDelegate = FocusScrollingDelegate()
    private var loggingDelegate = LoggingDelegate()
    private var defaultHandler = FullscreenMoveHandler()

    init {
        // Delegates are registered in this order: the fullscreen command handler first, then
        // exactly one of the two move handlers, then the rest.
        nativeBridge.setDelegate(fullscreenCommandHandler)

        // The weak reference is dereferenced only here; if it is already cleared, no merchant
        // notifications are ever sent by this controller.
        val listener = eventListener.get()
        // No listener for merchant events, using the default fullscreen handler
        if (listener == null) {
            // The plain FullscreenMoveHandler handles move messages without notifying anyone.
            nativeBridge.setDelegate(defaultHandler)
        } else {
            val fullscreenEventHandler = FullscreenEventHandler(listener).also {
                fullscreenHandler = it
            }
            nativeBridge.setDelegate(fullscreenEventHandler)
        }

        nativeBridge.setDelegate(handshakeDelegate)
        nativeBridge.setDelegate(internalBrowserDelegate)
        nativeBridge.setDelegate(externalAppDelegate)
        nativeBridge.setDelegate(storageMessageHandler)
        nativeBridge.setDelegate(externalBrowserDelegate)
        nativeBridge.setDelegate(focusScrollingDelegate)
        nativeBridge.setDelegate(loggingDelegate)

        // A MalformedURLException from an unusable return URL is logged and swallowed so
        // construction still completes; other exception types propagate to the caller.
        try {
            nativeBridge.handleReturnUrl(returnURL)
        } catch (exception: MalformedURLException) {
            logError("Failed to set return url")
        }
    }

    /**
     * Set webview to [MobileSdk] for usage
     */
    fun attachWebView(webView: WebView) {
        // The web view is attached first, so the separate fullscreen is created from it.
        nativeBridge.attachWebView(webView)
        nativeBridge.openSeparateFullscreen()
    }

    /**
     * Detaches the web view that was used for handling communications.
     */
    fun detachWebView(webView: WebView) {
        // Detaching consists only of telling the bridge that a new page will load in this web
        // view.
        nativeBridge.notifyNewPageWillLoad(webView)
    }

    fun setCallback(callback: (message: String) -> Unit) {
        // Adds a callback. It receives each outgoing message as JSON.
        nativeBridge.addMessageCallback(callback)
    }


    /**
     * Returns true for every URL, whatever its value.
     */
    fun shouldLoadUrl(url: String): Boolean {
        return true
    }

    companion object {
        /**
         * Get current version of SDK string.
         */
        fun getVersion(): String {
            // Reads the version from MobileSdk's companion, so it is available without building a
            // controller.
            return MobileSdk.getSdkVersion()
        }
    }
}
