package com.selviren.mobile.sdk.core.communication

import com.selviren.mobile.sdk.bridge.message.getShowForm
import com.selviren.mobile.sdk.bridge.message.isPublic
import com.selviren.mobile.sdk.core.webview.WebViewWrapper
import com.selviren.mobile.sdk.webview.handlers.LoggingDelegate
import org.json.JSONObject
import java.util.UUID

/**
 * A message over the bridge: its action, its sender and receiver, its id and its string params.
 * A param given as null is left out. It travels as JSON.
 */
internal class WebViewMessage(
    val action: String,
    val sender: String,
    target: String,
    val messageId: String,
    params: Map<String, String?>
) {
    val receiver: String = target

    @Suppress("UNCHECKED_CAST")
    val params: Map<String, String> = params.filterValues { it != null } as Map<String, String>

    /**
     * The wrapper of the web view that the message came from, if it came from one.
     */
    var wrapper: WebViewWrapper? = null

    fun toJson(): String = JSONObject()
        .put("action", action)
        .put("sender", sender)
        .put("receiver", receiver)
        .put("messageId", messageId)
        .put("params", JSONObject(params))
        .toString()

    override fun toString() = toJson()

    companion object {
        // A random UUID, so ids don't repeat across messages or runs.
        fun getUniqueId(): String = UUID.randomUUID().toString()

        /**
         * Reads a message from its JSON; param values of other types are kept as their text.
         */
        fun fromJson(json: JSONObject): WebViewMessage {
            val params = mutableMapOf<String, String?>()
            json.optJSONObject("params")?.let { jsonParams ->
                jsonParams.keys().forEach { key -> params[key] = jsonParams.get(key).toString() }
            }
            return WebViewMessage(
                json.getString("action"),
                json.optString("sender"),
                json.optString("receiver"),
                json.optString("messageId"),
                params
            )
        }
    }
}

/**
 * Reads the params that the message handlers use.
 */
internal object WebViewMessageParams {
    fun getUrl(params: Map<String, String>) = params["url"]
    fun getHtml(params: Map<String, String>) = params["html"]
    /**
     * Text that isn't a number gives null.
     */
    fun getHeight(params: Map<String, String>) = params["height"]?.toFloatOrNull()
    fun getName(params: Map<String, String>) = params["name"]
    fun getBackgroundColor(params: Map<String, String>) = params["backgroundColor"]
    /**
     * Only "true", in any case, gives true; any other present value gives false.
     */
    fun getAnimated(params: Map<String, String>) = params["animated"]?.toBoolean()
    fun getElevation(params: Map<String, String>) = params["elevation"]?.toBoolean()
    fun getKey(params: Map<String, String>) = params["key"]
    fun getValue(params: Map<String, String>) = params["value"]
    fun message(params: Map<String, String>) = params["message"]
    fun logType(params: Map<String, String>) =
        LoggingDelegate.LogType.values().firstOrNull { it.name == params["type"] }
    fun level(params: Map<String, String>) = params["level"]
    fun isPublic(params: Map<String, String>) = params.isPublic()
    fun getShowForm(params: Map<String, String>) = params.getShowForm()
}

/**
 * A receiver of the messages that the [CommunicationHub] routes by name.
 */
internal interface MessageReceiver {
    val senderId: String
    fun handleMessage(message: WebViewMessage): Boolean
}

/**
 * The state of a receiver in the queue.
 */
internal data class CommunicationMessage(val receiverName: String?, val isReady: Boolean?)

/**
 * The answer to a card scan request; the SDK scans no cards, so the card fields stay empty.
 */
internal data class CardScanResponse(
    var id: String?,
    val cardNumber: String?,
    val expiryMonth: String?,
    val expiryYear: String?,
    val cardHolder: String?
)

internal data class CardScanEnabledResponse(val id: String?, val enabled: Boolean)
