// Stand-in for the payments web component and its backend, which can't be had here, and whose
// JavaScript would not run under Robolectric anyway. It plays the page side of the SDK's real
// bridge: it posts JSON through the JavaScript interface that the SDK put on the web view, reads
// the scripts that the SDK evaluates in that web view (ShadowWebView records them), and answers
// each actionToComponent with values computed from the request. Compiled for tests and the
// example only.
package com.selviren.mobile.sdk.stubs

import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import com.selviren.mobile.sdk.bridge.message.JsMessageListener
import com.selviren.mobile.sdk.core.webview.WebViewWrapper
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class WebComponentStandIn(private val webView: WebView, val name: String = "KlarnaPaymentsWrapper") {

    /** Every message that the SDK delivered to this page, in order. */
    val received = mutableListOf<JSONObject>()

    private var lastScript: String? = null
    private var clientToken: String? = null
    private var busy = false

    /** Registers the component with the bridge and sends the handshake, as the page does on load. */
    fun start(): WebComponentStandIn {
        postBridge(JSONObject().put("action", "ScriptLoaded").put("bridgeData", JSONObject().put("version", "1")))
        postBridge(JSONObject().put("action", "ReceiverAdded").put("receiverName", name).put("bridgeData", JSONObject().put("version", "1")))
        send("handshake")
        return this
    }

    /** Posts a bridge message of the page's own (registering, leaving). */
    fun postBridge(json: JSONObject) = post(json)

    /** Posts a message from this component to [receiver] and lets the SDK work until it is idle. */
    fun send(action: String, params: Map<String, String> = emptyMap(), receiver: String = "Native", messageId: String = UUID.randomUUID().toString()) =
        post(message(action, receiver, messageId, params))

    /** The messages received with the given action. */
    fun receivedWith(action: String) = received.filter { it.getString("action") == action }

    /** True while the SDK's JavaScript interface is on the web view. */
    fun isBridgeAttached() = shadowOf(webView).getJavascriptInterface(WebViewWrapper.INTERFACE_NAME) != null

    private fun post(json: JSONObject) {
        val bridge = shadowOf(webView).getJavascriptInterface(WebViewWrapper.INTERFACE_NAME) as? JsMessageListener
            ?: throw IllegalStateException("The SDK has no bridge on this web view")
        bridge.postMessage(json.toString())
        pump()
    }

    /** Runs the main looper one task at a time, reading each script that the SDK evaluates. */
    fun pump() {
        if (busy) return
        busy = true
        try {
            val looper = shadowOf(Looper.getMainLooper())
            collect()
            while (!looper.isIdle) {
                looper.runOneTask()
                collect()
            }
        } finally {
            busy = false
        }
    }

    private fun collect() {
        // Only the latest evaluated script is read after each task, so if one task evaluates two
        // scripts this stub never sees the first, whereas a real web view runs every script.
        val script = shadowOf(webView).lastEvaluatedJavascript
        if (script == null || script === lastScript) return
        lastScript = script
        if (!script.startsWith(RECEIVE)) return
        val message = JSONObject(script.removePrefix(RECEIVE).removeSuffix(");"))
        received.add(message)
        if (message.getString("receiver") in listOf(name, "*") && message.getString("action") == "actionToComponent") {
            answer(message)
        }
    }

    private fun answer(request: JSONObject) {
        val params = request.getJSONObject("params")
        val actionType = params.getString("actionType")
        val session = params.optString("sessionData").takeIf { it.isNotEmpty() && it != "null" }
            ?.let { JSONObject(String(Base64.decode(it, Base64.NO_WRAP))) }
        val response = mutableMapOf<String, String>()
        if (actionType == "initialize") {
            val token = params.optString("clientToken")
            if (token.isBlank()) {
                return reply(request, error("initialize", "clientToken", "The client token is missing"))
            }
            clientToken = token
            response["actionType"] = "initializeResponse"
        } else if (clientToken == null) {
            return reply(request, error(actionType, null, "The payment view is not initialized"))
        } else {
            val declined = session?.optBoolean("declined") == true
            when (actionType) {
                "load" -> response["showForm"] = (session?.optBoolean("showForm", true) ?: true).toString()
                "loadPaymentReview" -> response["showForm"] = "true"
                else -> {
                    response["approved"] = (!declined).toString()
                    if (!declined) response["authToken"] = authToken(request)
                    if (actionType == "authorize") response["finalizeRequired"] = (params.optString("autoFinalize") != "true").toString()
                }
            }
            response["actionType"] = actionType + "Response"
        }
        reply(request, response)
    }

    private fun error(action: String, invalidField: String?, text: String) = mutableMapOf(
        "actionType" to "errorResponse",
        "error" to if (invalidField != null) "ValidationError" else "NotInitializedError",
        "message" to text,
        "isPublic" to "true",
        "isFatal" to (invalidField == null).toString(),
        "action" to action,
        "invalidFields" to JSONArray(listOfNotNull(invalidField)).toString()
    )

    /** A token made for this request from the session's client token and the request's id. */
    private fun authToken(request: JSONObject) =
        UUID.nameUUIDFromBytes("$clientToken/${request.getString("messageId")}".toByteArray()).toString()

    private fun reply(request: JSONObject, params: Map<String, String>) {
        val bridge = shadowOf(webView).getJavascriptInterface(WebViewWrapper.INTERFACE_NAME) as JsMessageListener
        bridge.postMessage(message("actionToNative", request.getString("sender"), request.getString("messageId"), params).toString())
    }

    private fun message(action: String, receiver: String, messageId: String, params: Map<String, String>) = JSONObject()
        .put("action", action)
        .put("sender", name)
        .put("receiver", receiver)
        .put("messageId", messageId)
        .put("params", JSONObject(params))

    companion object {
        private const val RECEIVE = "window.${WebViewWrapper.PAGE_BRIDGE}.receive("
    }
}
