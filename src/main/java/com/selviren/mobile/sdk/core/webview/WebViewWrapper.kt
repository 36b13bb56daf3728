package com.selviren.mobile.sdk.core.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.Gson
import com.selviren.mobile.sdk.base.analytics.createDebugEvent
import com.selviren.mobile.sdk.base.analytics.logAnalyticEvent
import com.selviren.mobile.sdk.bridge.message.JsMessageListener
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.core.communication.CommunicationHub
import com.selviren.mobile.sdk.core.communication.MessageReceiver
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.communication.h.BridgeEvents
import com.selviren.mobile.sdk.dispatchers.Dispatchers
import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.payload.BridgeMessagePayload
import com.selviren.mobile.sdk.payload.MessageBridgePayload
import com.selviren.mobile.sdk.payload.WebViewWrapperPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Who owns a wrapped web view: the merchant app, the SDK, or the SDK's separate fullscreen.
 */
internal enum class WebViewOwnership {
    PRIMARYUNOWNED,
    PRIMARYOWNED,
    FULLSCREEN
}

/**
 * A message of the bridge itself, by which the page's components register and leave.
 */
internal data class WebViewBridgeMessage(val action: String?, val receiverName: String?, val bridgeData: BridgeData?) {
    data class BridgeData(val version: String?, val endpoints: Endpoints?)
    data class Endpoints(val analyticEndpoint: Endpoint?, val deviceInfo: Endpoint?)
    data class Endpoint(val staging: String?, val production: String?)
}

/**
 * A web view of the SDK's own.
 */
@SuppressLint("SetJavaScriptEnabled")
internal class FullscreenWebView(context: Context) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }
}

/**
 * Joins a web view to the [CommunicationHub]. The page posts JSON through the JavaScript interface
 * that the wrapper puts on the web view; the wrapper's init script is the page side of it. Bridge
 * messages register and remove the page's components under the wrapper; other messages go to the
 * hub. Messages for the page are delivered by evaluating JavaScript, one task each, on the main
 * thread.
 */
@SuppressLint("JavascriptInterface", "AddJavascriptInterface")
internal class WebViewWrapper(
    webView: WebView,
    val ownership: WebViewOwnership,
    val url: String?,
    private val hubRef: WeakReference<CommunicationHub>,
    dispatchers: Dispatchers
) : MessageReceiver {

    /**
     * Held weakly so the wrapper does not keep the web view alive; webView turns null once it is
     * collected.
     */
    private val webViewRef = WeakReference(webView)

    val webView: WebView? get() = webViewRef.get()

    val instanceId: String = UUID.randomUUID().toString()

    override val senderId: String = "WebViewWrapper-$instanceId"

    /**
     * The bridge version that the page reported.
     */
    var version: String? = null

    var isDestroyed = false

    /**
     * SupervisorJob keeps one failed task from cancelling the others; everything runs on the main
     * dispatcher, where web views are used.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.mainDispatcher)

    private val listener = object : JsMessageListener {
        @JavascriptInterface
        override fun postMessage(message: String) {
            // Called on a thread of the web view, not the main thread, so the message is moved
            // onto the scope before it is read.
            scope.launch { receive(message) }
        }
    }

    init {
        // The page posts through this name; destroy removes it again.
        webView.addJavascriptInterface(listener, INTERFACE_NAME)
        injectInitScript()
    }

    fun notifyPageStarted() {
        // The components of the old page are gone; those of the new page register again.
        hubRef.get()?.removeReceiver(this)
    }

    fun notifyPageFinished() {
        injectInitScript()
    }

    private fun injectInitScript() {
        // Without a loaded config there is no script, and nothing is injected.
        val script = ConfigManager.getInstance()?.initScript ?: return
        // Checked again when the task runs, as destroy may come in between.
        scope.launch { if (!isDestroyed) webView?.evaluateJavascript(script, null) }
    }

    /**
     * Stops the traffic of this wrapper: its components leave the hub and the page can no longer post.
     */
    fun destroy() {
        // Set first so that tasks still queued on the scope leave the web view alone.
        isDestroyed = true
        hubRef.get()?.removeReceiver(this)
        webView?.removeJavascriptInterface(INTERFACE_NAME)
    }

    override fun handleMessage(message: WebViewMessage): Boolean {
        // Returns false once destroyed or once the web view is collected; otherwise the JavaScript
        // runs later, on the main thread.
        if (isDestroyed || webView == null) return false
        // A message whose toJson gives {"a":1} runs window.MessageBridge.receive({"a":1}); on the
        // page.
        val script = "window.$PAGE_BRIDGE.receive(${message.toJson()});"
        scope.launch { if (!isDestroyed) webView?.evaluateJavascript(script, null) }
        return true
    }

    private fun receive(json: String) {
        if (isDestroyed) return
        try {
            val jsonObject = JSONObject(json)
            // Bridge actions are handled here and never reach the hub.
            if (jsonObject.optString("action") in bridgeActions) {
                handleBridgeMessage(Gson().fromJson(json, WebViewBridgeMessage::class.java))
            } else {
                val message = WebViewMessage.fromJson(jsonObject).also { it.wrapper = this }
                // If the hub has been collected, the message is only logged.
                hubRef.get()?.sendMessage(message, this) ?: logError("Message hub is gone, dropped message $json")
            }
        } catch (exception: Throwable) {
            logError("Failed to read message from web view: $json, exception: ${exception.message}")
        }
    }

    private fun handleBridgeMessage(message: WebViewBridgeMessage) {
        // A bridge message without a version leaves the last reported version in place.
        message.bridgeData?.version?.let { version = it }
        val receiverName = message.receiverName
        when (message.action) {
            // Only these two actions change the hub; the other bridge actions are only recorded in
            // analytics.
            BridgeEvents.receiverAdded -> receiverName?.let { hubRef.get()?.registerReceiver(this, it) }
            BridgeEvents.receiverRemoved -> receiverName?.let { hubRef.get()?.unregisterReceiver(it) }
        }
        logAnalyticEvent(
            createDebugEvent("bridgeMessageReceived")
                .withPayload(BridgeMessagePayload.create(message))
                .withPayload(MessageBridgePayload.fromBridgeMessage(message))
                .withPayload(WebViewWrapperPayload.fromWebViewWrapper(this))
        )
    }

    companion object {
        /**
         * The JavaScript interface that the page posts to.
         */
        const val INTERFACE_NAME = "NativeMessageBridge"

        /**
         * The page's object that receives native messages; the init script defines it.
         */
        const val PAGE_BRIDGE = "MessageBridge"

        /**
         * Actions that the wrapper handles itself; any other action goes to the hub.
         */
        private val bridgeActions = setOf(
            BridgeEvents.scriptLoaded,
            BridgeEvents.receiverAdded,
            BridgeEvents.receiverRemoved,
            BridgeEvents.endpointsReported,
            BridgeEvents.messageBridgeWillStart,
            BridgeEvents.messageBridgeAlreadyRunning
        )
    }
}
