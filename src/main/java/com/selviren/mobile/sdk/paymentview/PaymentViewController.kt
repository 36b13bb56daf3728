/*
 * Owns one payment view's web view and the SDK instance that talks to it. init builds the web
 * view, the SDK instance and nine delegates, then starts config and asset loading. It attaches the
 * web view and a PaymentComponents bundle to the SDK and registers the delegates. Next it creates
 * the ExternalUrlWebViewClient and calls loadWrapper, which adds the web view to the payment view
 * while invisible and loads the local wrapper page with test-app settings as query parameters.
 * Callers then add or remove callbacks under a lock on the shared list and send messages into the
 * SDK. They also change availability and form visibility, which together decide whether the web
 * view shows.
 */
package com.selviren.mobile.sdk.paymentview

import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentView
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentViewCallback
import com.selviren.mobile.sdk.base.Integration
import com.selviren.mobile.sdk.base.MobileSdk
import com.selviren.mobile.sdk.base.analytics.createDebugEvent
import com.selviren.mobile.sdk.base.analytics.createErrorEvent
import com.selviren.mobile.sdk.base.analytics.createInfoEvent
import com.selviren.mobile.sdk.base.analytics.logAnalyticEvent
import com.selviren.mobile.sdk.constants.TestAppKeys
import com.selviren.mobile.sdk.dispatchers.DispatcherProvider
import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.base.manager.AssetsController
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.paymentcontroller.PaymentComponents
import com.selviren.mobile.sdk.webview.handlers.ExternalAppDelegate
import com.selviren.mobile.sdk.webview.handlers.ExternalBrowserDelegate
import com.selviren.mobile.sdk.webview.handlers.FullscreenCommandHandler
import com.selviren.mobile.sdk.webview.handlers.HandshakeDelegate
import com.selviren.mobile.sdk.webview.handlers.InternalBrowserDelegate
import com.selviren.mobile.sdk.webview.handlers.LoggingDelegate
import com.selviren.mobile.sdk.webview.handlers.PaymentsMessageHandler
import com.selviren.mobile.sdk.webview.handlers.StorageMessageHandler
import com.selviren.mobile.sdk.bridge.PaymentViewAbstraction
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.webview.FullscreenWebView
import com.selviren.mobile.sdk.core.webview.intercept.ExternalUrlWebViewClient
import okhttp3.OkHttpClient
import java.lang.ref.WeakReference

/**
 * Builds the payment web view, its SDK instance and message handlers in init, then loads the local
 * wrapper page.
 */
internal class PaymentViewController(val paymentView: PaymentViewAbstraction) {
    /**
     * Reads under the same lock that addCallback and removeCallback hold, so it never sees the
     * list halfway through a change.
     */
    val hasCallbacks: Boolean
        get() = synchronized(callbacks) { callbacks.isNotEmpty() }

    /**
     * Set in init to a FullscreenWebView; that same object is handed to the SDK instance and to
     * PaymentComponents.
     */
    var webView: WebView
    private val mobileSdk: MobileSdk
    private val fullscreenMessageHandler: FullscreenMessageHandler
    private val callbackHandler: PaymentsMessageHandler
    private val loggingDelegate: LoggingDelegate
    private val fullscreenCommandHandler: FullscreenCommandHandler
    private val externalAppDelegate: ExternalAppDelegate
    private val handshakeDelegate: HandshakeDelegate
    private val internalBrowserDelegate: InternalBrowserDelegate
    private val externalBrowserDelegate: ExternalBrowserDelegate
    private val storageMessageHandler: StorageMessageHandler
    /**
     * Stays null until init creates it after registerHandlers; loadWrapper runs after that, so the
     * client is set on the web view before the page loads.
     */
    private var webViewClient: ExternalUrlWebViewClient? = null

    /**
     * This same list object is passed to PaymentComponents in init, so additions made here are
     * visible through that reference too.
     */
    private val callbacks: MutableList<KlarnaPaymentViewCallback> by lazy {
        mutableListOf<KlarnaPaymentViewCallback>()
    }

    val isFullscreenActive get() = this.isFullscreen

    /**
     * A plain flag with no logic here; isFullscreenActive only reads it.
     */
    var isFullscreen = false

    /**
     * Starts true; setAvailable logs an error when it goes from false back to true but still
     * stores the new value.
     */
    private var isAvailableState: Boolean = true

    val isAvailable: Boolean
        get() = isAvailableState

    /**
     * Reads the same backing value as isAvailable.
     */
    val isPaymentViewAvailable: Boolean
        get() = isAvailableState

    /**
     * False hides the payment form, as the component asks; it shows again only with a new view.
     */
    var showForm: Boolean = true
        set(value) {
            field = value
            // Setting true does not make the web view visible here; only setAvailable(true) does
            // that, and only while showForm is true.
            if (!value) webView.visibility = View.GONE
        }

    fun setAvailable(value: Boolean) {
        // Only the false-to-true change logs this error; the assignment below still runs, so the
        // state does become true again.
        if (!isAvailableState && value) {
            logAnalyticEvent(createErrorEvent(
                name = "isAvailableCanNotBecomeTrueOnceBecomeFalse",
                error = "Once `isAvailable` becomes false, it will not become true again.",
            ))
        }
        // Logs only when the value actually changes, so repeated calls with the same value log
        // nothing.
        if (isAvailableState != value) {
            logAnalyticEvent(createInfoEvent(
                name = "paymentViewAvailabilityChanged",
            ).withPaymentView(paymentView))
        }

        isAvailableState = value
        // An available view shows its web view, unless the component asked to hide the form.
        if (value && showForm) webView.visibility = View.VISIBLE
    }

    init {
        // Created first from the payment view's context, since the SDK attachment,
        // PaymentComponents and the debug event below all use it.
        webView = FullscreenWebView(paymentView.context)

        // The flag passed to Integration.Payments is true only when paymentView is some
        // PaymentViewAbstraction other than the imported public payment view class.
        mobileSdk = MobileSdk(Integration.Payments(paymentView !is KlarnaPaymentView))
        callbackHandler = PaymentsMessageHandler(this)
        externalAppDelegate = ExternalAppDelegate()
        handshakeDelegate = HandshakeDelegate()
        internalBrowserDelegate = InternalBrowserDelegate()
        externalBrowserDelegate = ExternalBrowserDelegate()
        storageMessageHandler = StorageMessageHandler()
        loggingDelegate = LoggingDelegate()
        fullscreenCommandHandler = FullscreenCommandHandler()
        fullscreenMessageHandler = FullscreenMessageHandler()

        // ConfigManager gets its own OkHttp client before getInstance is asked. If getInstance
        // returns null, loadAll is skipped. Any Throwable from loadAll is logged and init goes on.
        ConfigManager.initialize(OkHttpClient.Builder().build())
        try {
            ConfigManager.getInstance()?.loadAll()
        } catch (throwable: Throwable) {
            logError("Failed to update config manager, exception: ${throwable.message}")
        }

        // Unlike the config failure above, a missing application context throws and aborts
        // construction.
        val context =
            KlarnaMobileSDKCommon.application?.applicationContext
                ?: throw NullPointerException("Failed to retrieve application context")
        val dispatchers = DispatcherProvider()
        val okHttp = OkHttpClient.Builder().build()
        // The asset update uses another OkHttp client built here, not the one given to
        // ConfigManager.
        AssetsController(dispatchers, context, okHttp).updateAssets()

        logAnalyticEvent(
            createDebugEvent("paymentsControllerInit").withPaymentView(paymentView).withWebView(webView),
        )

        mobileSdk.attachOwnedWebView(webView, paymentView.category)

        val paymentComponents =
            PaymentComponents(
                paymentViewRef = WeakReference(paymentView),
                webView = webView,
                callbacks = callbacks,
            )
        mobileSdk.setPaymentComponents(paymentComponents)

        // Delegates are registered before loadWrapper starts loading the page.
        registerHandlers()

        // Must exist before loadWrapper runs, because loadWrapper only installs a non-null client;
        // created later, the wrapper page would load without it.
        webViewClient = ExternalUrlWebViewClient(mobileSdk, paymentView)

        loadWrapper()
    }

    // Collects the test app's settings from the default shared preferences, keyed by their mapped names
    private fun readSdkPreferences(): HashMap<String, String> {
        val settingsMap by lazy { HashMap<String, String>() }

        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(
                paymentView.context,
            )
        // Each mapping's key is the preference key to read, and its value is the query parameter
        // name stored in settingsMap.
        val settings = TestAppKeys.keyMappings
        settings.forEach {
            when (it.key) {
                "klarna_test_app_use_new_api" -> {
                    // This one key is read as a boolean, and only when present, giving "true" or
                    // "false". Every other key is read as a string and skipped when null or blank.
                    if (sharedPref.contains(it.key)) {
                        val setting = sharedPref.getBoolean(it.key, false).toString()
                        settingsMap[it.value] = setting
                    }
                }
                else -> {
                    val setting = sharedPref.getString(it.key, null)
                    if (!setting.isNullOrBlank()) {
                        settingsMap[it.value] = setting
                    }
                }
            }
        }

        return settingsMap
    }

    /**
     * Does nothing when the web view already has a parent, so a second call neither re-adds the
     * view nor reloads the page.
     */
    private fun loadWrapper() {
        // load payments if we don't have any parent
        if (webView.parent == null) {
            webViewClient?.let { webView.webViewClient = it }
            // INVISIBLE rather than GONE, so the view still takes its full-size layout;
            // setAvailable(true) later makes it visible unless showForm is false.
            webView.visibility = View.INVISIBLE
            val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

            paymentView.addView(webView, params)

            val url = AssetsController.getWrapperPath(paymentView.context)
            url?.let {
                val builder = Uri.parse("file://$url").buildUpon()
                readSdkPreferences().forEach { builder.appendQueryParameter(it.key, it.value) }

                try {
                    // Load the wrapper
                    webView.loadUrl(builder.build().toString())
                } catch (throwable: Throwable) {
                    logError("Failed to load url, exception: ${throwable.message}")
                }
            } ?: logError("Failed to get wrapper path, unable to initialize Klarna Payments. This is a fatal error.")
        }
    }

    private fun registerHandlers() {
        // Registers all nine delegates with the SDK instance; callbackHandler is the same object
        // that addCallback and removeCallback update.
        mobileSdk.setDelegate(callbackHandler)
        mobileSdk.setDelegate(handshakeDelegate)
        mobileSdk.setDelegate(internalBrowserDelegate)
        mobileSdk.setDelegate(externalAppDelegate)
        mobileSdk.setDelegate(storageMessageHandler)
        mobileSdk.setDelegate(externalBrowserDelegate)
        mobileSdk.setDelegate(loggingDelegate)
        mobileSdk.setDelegate(fullscreenCommandHandler)
        mobileSdk.setDelegate(fullscreenMessageHandler)
    }

    fun removeCallback(callback: KlarnaPaymentViewCallback) {
        // The handler and the shared list are both updated under the list's lock, the same lock
        // hasCallbacks reads under.
        synchronized(callbacks) {
            callbackHandler.removeCallback(callback)
            callbacks.remove(callback)
        }
    }

    fun addCallback(callback: KlarnaPaymentViewCallback) {
        synchronized(callbacks) {
            callbackHandler.addCallback(callback)
            // The list skips duplicates, but the handler is told about every add, even a repeated
            // one.
            if (!callbacks.contains(callback)) callbacks.add(callback)
        }
    }

    fun sendMessage(message: WebViewMessage) {
        // Hands the message straight to the SDK instance; no availability or web view state is
        // checked first.
        mobileSdk.onWebViewMessage(message)
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    fun addListener(callback: (message: String) -> Unit) {
        // With no web view client, only the SDK instance gets the listener.
        webViewClient?.setNetworkEventListener(callback)
        mobileSdk.addMessageCallback(callback)
    }
}
