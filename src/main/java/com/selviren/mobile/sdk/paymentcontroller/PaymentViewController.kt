/*
 * Serves as the native end of a message hub for one payment view. Construction loads SDK-scoped
 * settings, registers with the weakly held hub under "Native" and sends a handshake. Each incoming
 * message is offered to every registered MessageDelegate, and outgoing messages go back through
 * the hub; a missing hub is logged as an analytics error rather than thrown. Payment view state
 * lives in a ComponentState that handlers query and advance through forwarding methods, and the
 * first parent wrapper's context is used to build a separate fullscreen web view that a
 * FullscreenDialogController shows, navigates and dismisses.
 */
package com.selviren.mobile.sdk.paymentcontroller

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.base.analytics.AnalyticsManager
import com.selviren.mobile.sdk.base.analytics.createDebugEvent
import com.selviren.mobile.sdk.base.analytics.createErrorEvent
import com.selviren.mobile.sdk.base.analytics.logAnalyticEvent
import com.selviren.mobile.sdk.payload.FullscreenConfigPayload
import com.selviren.mobile.sdk.dispatchers.Dispatchers
import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.fullscreen.ComponentState
import com.selviren.mobile.sdk.fullscreen.FullscreenConfiguration
import com.selviren.mobile.sdk.fullscreen.FullscreenDialogController
import com.selviren.mobile.sdk.fullscreen.PaymentComponentState
import com.selviren.mobile.sdk.base.paymentcontroller.handlers.PaymentMessageHandler
import com.selviren.mobile.sdk.storage.PreferencesStore
import com.selviren.mobile.sdk.storage.SettingsStore
import com.selviren.mobile.sdk.core.communication.CommunicationHub
import com.selviren.mobile.sdk.core.communication.MessageReceiver
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.webview.FullscreenWebView
import com.selviren.mobile.sdk.core.webview.WebViewManager
import com.selviren.mobile.sdk.core.webview.WebViewOwnership
import com.selviren.mobile.sdk.core.webview.WebViewWrapper
import com.selviren.mobile.sdk.core.webview.intercept.FullscreenWebViewClient
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL

/**
 * View controller to handle message passing between the payment view and its web views, including:
 * * Sending/receiving messages from/to payment components website
 * * Updating the payment view state accordingly
 */
internal class PaymentViewController(

    val dispatchers: Dispatchers,

    private val messageQueueRef: WeakReference<CommunicationHub>,

    var webViewManager: WebViewManager,

    val analyticsManager: AnalyticsManager

) : MessageReceiver {

    companion object {
        /**
         * Returns the same persisted per-install identifier as NativeFunctions, so repeated calls
         * give one value while the stored entry survives.
         */
        fun getSdkId() = NativeFunctions.deviceIdentifier()

        private val supportedComponents = listOf("enhanced_3ds")

        fun getSupportedComponentsList() = supportedComponents
    }

    val senderName = "Native"

    override val senderId = "Native"

    /**
     * Holds the view's fullscreen and overlay state plus the tag that records which sender owns a
     * fullscreen; many query and transition methods below forward to it.
     */
    private var paymentViewState = ComponentState()

    var sessionId: String? = null
    var returnUrl: String? = null

    private val paymentMessageHandler = PaymentMessageHandler(this)

    /**
     * Assigned in init through initSettings; while null, getSetting and putSetting return null.
     */
    private var settings: SettingsStore? = null

    /**
     * If the hub has been collected, the controller is never registered and receives no messages;
     * the failure is only logged, not thrown.
     */
    private fun registerWithMessageQueue() {
        val messageQueue = messageQueueRef.get()
        if (messageQueue != null) {
            messageQueue.registerReceiver(this, senderName)
        } else {
            logError(this, "Message queue shouldn't be null")
            val analyticEvent = createErrorEvent(this, "missingMessageQueueController", "Message queue shouldn't be null")
            logAnalyticEvent(this, analyticEvent.withPaymentView(componentsHolder.paymentViewRef?.get()))
        }
    }

    /**
     * Replaced as a whole by setPaymentViewComponents; until then the default holds no payment
     * view, so analytics events attach a null view.
     */
    private var componentsHolder: PaymentComponents = PaymentComponents()

    /**
     * Holds weak references to parent wrappers, other wrappers and the single attached wrapper, so
     * collected web views read as null.
     */
    private val webViewHolders: WebViewHolders = WebViewHolders()

    /**
     * Created in attachWrapper; before that every call on it below is skipped through a safe call.
     */
    private var fullscreenController: FullscreenDialogController? = null

    /**
     * Registration order is the order in which handleMessage offers messages; a delegate added
     * twice handles each matching message twice.
     */
    private var delegates: MutableList<MessageDelegate> = mutableListOf()

    private fun initSettings() {
        settings = PreferencesStore(PreferencesStore.StorageScope.SDK)
    }

    private fun createHandshakeMessage(): WebViewMessage {
        return WebViewMessage(
            "handshake",
            senderName,
            "",
            "",
            mapOf()
        )
    }

    private fun sendHandshake() {
        sendMessage(createHandshakeMessage())
    }

    @Throws(MalformedURLException::class)
    fun assignReturnUrl(returnURL: String) {
        // Validate url format
        if (!returnURL.contains("://")) {
            logAnalyticEvent(this, createErrorEvent(
                this,
                "invalidReturnUrl",
                "URL must contain \":\\\\\""
            ).withParams("url" to returnURL))
            throw(MalformedURLException("Invalid return url"))
        }
        logAnalyticEvent(this, createDebugEvent(this, "returnUrlSet").withParams("url" to returnURL))
        this.returnUrl = returnURL
    }

    fun openExternalUri(uri: Uri) {
        val context = KlarnaMobileSDKCommon.application
        if (context != null) {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // The application context is not an activity, so the new-task flag is needed to start
            // an activity from it; without an application nothing happens.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    /**
     * Passing the same components to the state keeps its transitions acting on the current view.
     */
    fun setPaymentViewComponents(viewComponents: PaymentComponents) {
        this.componentsHolder = viewComponents
        this.paymentViewState.attachComponents(viewComponents)
    }

    /**
     * Appended to the parent list; the first entry is the one getParentContext,
     * showSeparateFullscreen and openSeparateFullscreen use.
     */
    fun registerWrapper(wrapper: WebViewWrapper) {
        webViewHolders.getParentWrappers().add(WeakReference(wrapper))
    }

    /**
     * Registers the web view that the SDK owns as the parent wrapper and creates the separate
     * fullscreen from it.
     */
    fun registerOwnedWrapper(wrapper: WebViewWrapper) {
        // Registration comes first because openSeparateFullscreen builds the fullscreen web view
        // from the first parent wrapper's context.
        registerWrapper(wrapper)
        openSeparateFullscreen()
    }

    /**
     * The context of the first parent web view, which the SDK's dialogs are shown in.
     */
    fun getParentContext(): Context? = webViewHolders.getParentWrappers().firstOrNull()?.get()?.webView?.context

    fun addWrapper(wrapper: WebViewWrapper) {
        webViewHolders.getWrappers().add(WeakReference(wrapper))
    }

    /**
     * Each call replaces the attached wrapper and creates a new FullscreenDialogController,
     * dropping the previous one; openSeparateFullscreen calls it with the fullscreen wrapper, so
     * loadUrlInWebView and loadUrl then target that web view.
     */
    fun attachWrapper(wrapper: WebViewWrapper, id: Int) {
        webViewHolders.setParentWrapper(WeakReference(wrapper))

        fullscreenController = FullscreenDialogController(this, id, analyticsManager)
    }

    fun addDelegate(delegate: MessageDelegate) {
        delegates.add(delegate)
    }

    fun enqueueMessage(message: WebViewMessage) {
        paymentMessageHandler.enqueue(message)
    }

    fun getSetting(key: String) = settings?.getString(key, true)

    fun putSetting(key: String, value: String?) = settings?.putString(key, value, true)

    /**
     * If the hub is gone the message is dropped, and the error event carries the message.
     */
    fun sendMessage(message: WebViewMessage) {
        val messageQueue = messageQueueRef.get()

        if (messageQueue != null) {
            messageQueue.sendMessage(message, this)
        } else {
            logError(this, "Message queue shouldn't be null")
            val errorEvent = createErrorEvent(this, "missingMessageQueueController", "Message queue shouldn't be null")
            logAnalyticEvent(this, errorEvent.withPaymentView(componentsHolder.paymentViewRef?.get()).withMessage(message))
        }
    }

    /**
     * Does nothing if no wrapper is attached or its web view has been collected.
     */
    fun loadUrlInWebView(url: String) {
        val wrapper = webViewHolders.getParentWrapperRef()?.get()
        wrapper?.webView?.loadUrl(url)
    }

    fun loadUrl(url: URL) {
        val wrapper = webViewHolders.getParentWrapperRef()?.get()
        wrapper?.webView?.loadUrl(url.toString())
    }

    fun dismissFullscreenIfShowing(): Boolean {
        return fullscreenController?.dismissIfShowing() ?: false
    }

    fun isMessageQueueAvailable(): Boolean {
        return messageQueueRef.get() != null
    }

    fun showFullscreen(): Boolean {
        return paymentViewState.showFullscreen()
    }

    fun getCustomData(): String? {
        return paymentViewState.tag
    }

    fun replaceOverlay(): Boolean {
        return paymentViewState.replaceOverlay()
    }

    fun addScreenshot(): Boolean {
        return paymentViewState.addScreenshot()
    }

    fun restoreWebView(): Boolean {
        return paymentViewState.restoreWebView()
    }

    /**
     * A non-null tag, set through setCustomData, marks that some sender owns a fullscreen view.
     */
    fun hasFullscreenView(): Boolean {
        return paymentViewState.tag != null
    }

    fun hasSessionId(): Boolean {
        return sessionId != null
    }

    fun isValidTransition(message: WebViewMessage): Boolean {
        return paymentViewState.isValidTransition(message)
    }

    fun moveToNextState(message: WebViewMessage? = null) {
        paymentViewState.moveToNextState(message)
    }

    /**
     * Every delegate whose canHandle accepts the message runs, not just the first; with two
     * accepting delegates both handle it and the result is true.
     */
    override fun handleMessage(message: WebViewMessage): Boolean {
        var handled = false
        for (delegate in delegates) {
            if (delegate.canHandle(message)) {
                delegate.handleMessage(message, this)
                handled = true
            }
        }

        if (!handled) {
            logError(this, "Unhandled message with action ${message.action}")
            val errorEvent = createErrorEvent(this, "failedToFindHandlerForAction", "Unhandled message with action ${message.action}")
            logAnalyticEvent(this, errorEvent.withMessage(message))
        }

        return handled
    }

    fun isComponentRegistered(sdkComponent: String): Boolean? {
        return messageQueueRef.get()?.isComponentRegistered(sdkComponent)
    }

    /**
     * With no tag every sender passes; with tag "A" only messages whose sender is "A" do.
     */
    fun isFromCurrentSender(message: WebViewMessage): Boolean {
        if (!hasFullscreenView()) {
            return true
        } else {
            return message.sender == paymentViewState.tag
        }
    }

    fun setCustomData(customData: String?) {
        paymentViewState.tag = customData
    }

    fun setOverlayHeight(height: Float) {
        paymentViewState.setOverlayHeight(height)
    }

    /**
     * Unlike setOverlayHeight, which updates the view state, this goes to the fullscreen dialog
     * and is skipped without one.
     */
    fun setFullscreenHeight(height: Float) {
        fullscreenController?.setFullscreenHeight(height)
    }

    fun getPaymentViewState(): PaymentComponentState {
        return paymentViewState.state
    }

    fun resetWebViews() {
        paymentMessageHandler.reset()
    }

    /**
     * Stored so a later setFullscreenCallback reaches this client; a callback set earlier is
     * attached here.
     */
    private fun createFullscreenClient(
        wrapper: WebViewWrapper,
        context: Context
    ): FullscreenWebViewClient {
        val fullscreenWebViewClient = FullscreenWebViewClient(wrapper, context)
        this.fullscreenWebViewClient = fullscreenWebViewClient

        this.fullscreenCallback?.also {
            fullscreenWebViewClient.setNetworkEventListener(it)
        }

        return fullscreenWebViewClient
    }

    /**
     * Last callback given to setFullscreenCallback, replayed onto each newly created client.
     */
    private var fullscreenCallback: ((String) -> Unit)? = null
    private var fullscreenWebViewClient: FullscreenWebViewClient? = null
    private var fullscreenWebView: FullscreenWebView? = null

    /**
     * Applies to the existing client and to clients created after this call.
     */
    fun setFullscreenCallback(callback: (String) -> Unit) {
        fullscreenCallback = callback
        fullscreenWebViewClient?.setNetworkEventListener(callback)
    }

    fun scrollFullscreen(top: Int, left: Int, width: Int, height: Int, animated: Boolean) {
        fullscreenController?.scrollWebView(top, left, width, height, animated)
    }

    /**
     * When a controller exists, its dialog is hidden and its wrapper is still registered, that web
     * view is torn down and a new one built before the url is loaded.
     */
    fun navigateFullscreen(url: String) {
        val controller = fullscreenController
        if (controller != null) {

            val webViewId = controller.webViewId
            val fullscreenWrapper: WebViewWrapper? = WebViewManager.getInstance().getWrapper(webViewId)
            // A web view that shows in the dialog is kept and loads the url in place.
            if (fullscreenWrapper != null && !controller.isShowing) {

                fullscreenWrapper.isDestroyed = true

                // remove the wrapper
                webViewManager.removeWrapper(fullscreenWrapper)
                // Removed from both the injected manager and the shared registry so neither
                // returns the destroyed wrapper.
                WebViewManager.getInstance().removeWrapper(webViewId)
                val fullscreenWebView = fullscreenWrapper.webView
                // Android expects a WebView to be detached from its parent before destroy is
                // called.
                val parentView = fullscreenWebView?.parent as? ViewGroup
                if (parentView != null) {
                    parentView.removeView(fullscreenWebView)
                }
                fullscreenWebView?.removeAllViews()
                fullscreenWebView?.destroy()

                // Rebuilds the fullscreen web view and replaces fullscreenController with a new
                // one.
                openSeparateFullscreen()
            }
        }

        // Reads the field again, not the local copy, so a rebuilt controller receives the url.
        fullscreenController?.loadSeparateFullscreenUrl(url)
    }

    /**
     * Shows a separate fullscreen dialog
     *
     * @return Boolean value to indicate whether the fullscreen dialog is being shown
     */
    fun showSeparateFullscreen(fullscreenConfiguration: FullscreenConfiguration): Boolean {

        // Returns false when no parent wrapper is registered or the first one's web view has no
        // context; otherwise returns true.
        val wrapperRefs = webViewHolders.getParentWrappers()
        // Check for missing parent wrapper
        if (wrapperRefs.isEmpty()) {
            val errorEvent = createErrorEvent(
                this,
                "failedToShowSeparateFullscreen",
                "Missing parent web view to show separate fullscreen dialog from"
            )
            logAnalyticEvent(this, errorEvent.withPaymentView(componentsHolder.paymentViewRef?.get()).withPayload(FullscreenConfigPayload.create(fullscreenConfiguration)))
            return false
        }

        val wrapper = wrapperRefs.get(0).get()
        val context = wrapper?.webView?.context
        context?.let {
            // Check if another fullscreen dialog is currently showing
            if (hasFullscreenView()) {
                val analyticEvent = createErrorEvent(
                    this,
                    "tryingToShowSeparateFullscreenTwice",
                    "Tried to show a separate fullscreen while another one is already showing"
                )
                logAnalyticEvent(this, analyticEvent.withPaymentView(componentsHolder.getPaymentView()).withWebView(componentsHolder.webView))
            }
            // Show the separate fullscreen dialog
            fullscreenController?.showFullscreenDialog(it, fullscreenConfiguration)
            return true
        }
        return false
    }

    /**
     * Builds a new fullscreen web view in the first parent's context, wraps it with FULLSCREEN
     * ownership, installs its client and attaches it with the id from the shared registry.
     */
    fun openSeparateFullscreen() {

        val wrapperRefs = webViewHolders.getParentWrappers()
        // Check for missing parent wrapper
        if (wrapperRefs.isEmpty()) {
            val analyticEvent = createErrorEvent(
                this,
                "failedToShowSeparateFullscreen",
                "Missing parent web view to show separate fullscreen dialog from"
            )
            logAnalyticEvent(this, analyticEvent.withPaymentView(componentsHolder.paymentViewRef?.get()))
            return
        }

        val wrapper = wrapperRefs.get(0).get()
        val context = wrapper?.webView?.context
        context?.let {
            val webView = FullscreenWebView(it)
            // Its wrapper holds it weakly, and nothing else does before it shows.
            fullscreenWebView = webView
            val webViewWrapper = webViewManager.createWrapper(webView, WebViewOwnership.FULLSCREEN)
            webView.webViewClient = createFullscreenClient(webViewWrapper, it)
            // navigateFullscreen later looks this wrapper up in the same registry by the
            // controller's webViewId.
            attachWrapper(webViewWrapper, WebViewManager.getInstance().registerWrapper(webViewWrapper))
        }
    }

    fun loadHtml(htmlSnippet: String, url: String) {
        fullscreenController?.loadSeparateFullscreenHtml(htmlSnippet, url)
    }

    /**
     * Kotlin runs initializers and init blocks in declaration order, so placing this block last
     * ensures componentsHolder and the other fields are set before registration and the handshake
     * use them.
     */
    init {
        initSettings()
        registerWithMessageQueue()
        sendHandshake()
    }
}
