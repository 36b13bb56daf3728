package com.selviren.mobile.sdk.base

import android.webkit.WebView
import com.selviren.mobile.sdk.base.analytics.AnalyticsDispatcher
import com.selviren.mobile.sdk.base.analytics.AnalyticsManager
import com.selviren.mobile.sdk.base.analytics.createInfoEvent
import com.selviren.mobile.sdk.base.analytics.logAnalyticEvent
import com.selviren.mobile.sdk.payload.CommonSdkControllerPayload
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.paymentcontroller.MessageDelegate
import com.selviren.mobile.sdk.paymentcontroller.PaymentComponents
import com.selviren.mobile.sdk.paymentcontroller.PaymentViewController
import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.dispatchers.DispatcherProvider
import com.selviren.mobile.sdk.util.SdkContext
import com.selviren.mobile.sdk.core.communication.CommunicationHub
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.webview.WebViewManager
import com.selviren.mobile.sdk.core.webview.WebViewOwnership
import okhttp3.OkHttpClient
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.util.UUID

/**
 * MobileSdk
 *
 * Controls the WebViews attached to the SDK and routes messages between them and the payment view controller.
 */
internal class MobileSdk {

    /** The integration this instance was created for. */
    internal val integration: Integration

    /** The instance of the `CommunicationHub` implementing `WebViewMessageReceiver` for reacting to bridged messages from the instances of wrappers implementing `WebViewMessageSender` registered by `PaymentViewController`.  */
    private val communicationHub = CommunicationHub()

    /**
     * The interface for providing queues/threads for UI tasks, background tasks, async tasks pipes for Resolvers that are shared across the SDK
     */
    private val dispatcherProvider = DispatcherProvider()

    /**
     * The analytics logger used to log different views and interactions that's sent to the backend
     */
    private val analyticsLogger = AnalyticsDispatcher.getOrCreateInstance(dispatcherProvider)

    /**
     * The ID of the current instance
     */
    internal val instanceId: String = UUID.randomUUID().toString()

    /**
     * The analytics manager backed by the analytics logger
     */
    private val analyticsManager: AnalyticsManager

    /** The `WebViewManager` class, that takes care of the WebView wrappers. */
    private val webViewManager: WebViewManager

    /**
     * The `PaymentViewController` class, which takes care of WebView wrappers and handling messages through a communication hub.
     */
    private val webViewController: PaymentViewController

    /**
     * Initialize a `MobileSdk` instance.
     * @param integration - an instance of `Integration` type, marking the SDK type
     */
    internal constructor(integration: Integration) {
        // The integration is handed to SdkContext before anything else so that later steps,
        // including the analytics payload built below, run with the SDK type already set.
        this.integration = integration
        SdkContext.setSdk(integration)

        val client = OkHttpClient.Builder().build()
        // ConfigManager must be initialized before requireInstance is called below; the same
        // client is not shared with the analytics dispatcher, which builds its own.
        ConfigManager.initialize(client)

        // A failed config load is logged and swallowed so construction always completes; later
        // readers of the config then see whatever ConfigManager holds, possibly nothing.
        try {
            val configManager = ConfigManager.requireInstance()
            configManager.loadAll()
        } catch (e: Throwable) {
            logError("Failed to get and update config, exception: ${e.message}")
        }

        // The analytics dispatcher already exists at this point because analyticsLogger is a
        // property initializer, which runs before the constructor body.
        analyticsManager = AnalyticsManager(analyticsLogger)

        // Logged after ConfigManager is set up, since the dispatcher resolves its base URL from
        // the config the first time it posts.
        logAnalyticEvent(
            createInfoEvent("controllerInitialized")
                .addPayload(CommonSdkControllerPayload.create(this))
        )

        // The hub is passed as a weak reference, so this instance keeps it alive through its own
        // property; dropping that property would let the hub be collected.
        webViewManager = WebViewManager(dispatcherProvider, WeakReference(communicationHub))

        // Instantiate `PaymentViewController` handling the wrappers and the messages passed through the communication hub
        webViewController = PaymentViewController(dispatcherProvider, WeakReference(communicationHub), webViewManager, analyticsManager)
    }

    /**
     * Attach a `WebView` to the SDK and the `PaymentViewController` for the main web view.
     * @param webView - the `WebView` loading the SDK Components
     */
    internal fun attachWebView(webView: WebView) {

        // Create wrapper for webview, that will register to receive messages from the rest of the SDK through the communication hub
        val wrapper = webViewManager.createWrapper(webView, WebViewOwnership.PRIMARYUNOWNED)

        // Assign wrapper
        webViewController.registerWrapper(wrapper)

        // Log event
        logAnalyticEvent(
            createInfoEvent("attachWebView")
                .addPayload(webView)
        )
    }

    /**
     * To be called just before a new page loads in the attached web view.
     *
     * @param webView - the `WebView` loading the SDK Components
     */
    internal fun notifyNewPageWillLoad(webView: WebView) {

        // Log event
        logAnalyticEvent(
            createInfoEvent("newPageWillLoad")
                .addPayload(webView)
        )

        // Clean up old WebView related information, so that if it's the same webview that reloads it's registered anew in any case
        webViewManager.notifyNewPage(webView)
    }

    /**
     * Attach a `WebView` owned by the SDK.
     * @param webView - the `WebView` loading the SDK Components
     * @param url - passed on to the created wrapper
     */
    internal fun attachOwnedWebView(webView: WebView, url: String?) {

        // Create wrapper for the owned webview
        val wrapper = webViewManager.createWrapper(webView, WebViewOwnership.PRIMARYOWNED, url)

        // Store the wrapper
        WebViewManager.getInstance().registerWrapper(wrapper)

        // Assign wrapper
        webViewController.registerOwnedWrapper(wrapper)

        // Log event
        logAnalyticEvent(
            createInfoEvent("attachWebView")
                .addPayload(webView)
        )
    }

    /**
     * Creates the separate fullscreen from the attached `WebView`.
     *
     * To be called after a `WebView` has been attached.
     */
    internal fun openSeparateFullscreen() {
        webViewController.openSeparateFullscreen()
    }

    /**
     * Attempts to release resources associated with the SDK.
     *
     * To be called from the hosting application before it releases references to the `WebView` instance(s).
     */
    internal fun releaseResources() {
        // Resource release is delegated entirely to the payment view controller through this one
        // call.
        webViewController.resetWebViews()
    }

    /**
     * Sets up a controller which handles events returning the result of the SDK component to the main web view.
     * @param delegate reference to a payment controller that spans the lifecycle of the hosting view
     */
    internal fun setDelegate(delegate: MessageDelegate) {
        // Ask controller to assign the payments controller to be delegate
        webViewController.addDelegate(delegate)
    }

    /**
     * Passes the return URL on to the payment view controller.
     *
     * @param returnURL the return url to hand over
     * @throws MalformedURLException if the return url can't be used
     */
    @Throws(MalformedURLException::class)
    internal fun handleReturnUrl(returnURL: String) {
        // Any MalformedURLException from the controller propagates to the caller unchanged.
        webViewController.assignReturnUrl(returnURL)
    }

    /**
     * Replaces the payment components held by the payment view controller; nothing is logged here.
     */
    internal fun setPaymentComponents(components: PaymentComponents) {
        // Ask controller to assign the payment components
        webViewController.setPaymentViewComponents(components)
    }

    /**
     * Handle incoming a message directly (instead of through the `MessageCommunicator`)
     * @param message the message to handle
     */
    internal fun onWebViewMessage(message: WebViewMessage) {
        // Bypasses the communication hub and hands the message straight to the controller.
        webViewController.sendMessage(message)
    }

    /**
     * Adds a handler to receive messages over the bridge.
     * @param callback a closure that sends JSON encoded message payload as String to be sent to the WebView, where the string is a JSON encoded object
     */
    internal fun addMessageCallback(callback: (json: String) -> Unit) {
        // Add closure callback to communication hub for sending messages to wrappers
        communicationHub.addCallback(callback)

        // Also hand over closure for when fullscreen view sends a message back
        webViewController.setFullscreenCallback(callback)
    }

    /**
     * Holds only a static accessor, so the version can be read without creating an instance.
     */
    companion object {

        /**
         * Public utility method to make the SDK version available.
         * @return Versioning string
         */
        internal fun getSdkVersion(): String {
            return SdkContext.libraryVersion
        }
    }

}
