/*
 * Collects what an event carries: named payloads and loose string params, both kept in insertion
 * order. The add and with methods all end in the two addPayload methods and return the event for
 * chaining. toPayload then puts the standard payloads first and the attached ones after them.
 */
package com.selviren.mobile.sdk.base.analytics.model

import android.webkit.WebView
import com.selviren.mobile.sdk.bridge.PaymentViewAbstraction
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.payload.DeviceInfoPayload
import com.selviren.mobile.sdk.payload.ErrorPayload
import com.selviren.mobile.sdk.payload.MerchantInfoPayload
import com.selviren.mobile.sdk.payload.MetaPayload
import com.selviren.mobile.sdk.payload.Payload
import com.selviren.mobile.sdk.payload.PaymentViewPayload
import com.selviren.mobile.sdk.payload.SdkConfigPayload
import com.selviren.mobile.sdk.payload.SdkInfoPayload
import com.selviren.mobile.sdk.payload.WebViewMessagePayload
import com.selviren.mobile.sdk.payload.WebViewPayload

/**
 * An analytics event: its name, its level and what is attached to it. Each attached payload is
 * kept under its name; loose parameters are kept together under "params".
 */
class AnalyticEvent(val name: String?, val level: EventLevel) {

    /**
     * Keyed by payload name. Adding a payload under a name already present replaces its map but
     * keeps its first position.
     */
    private val payloads = linkedMapOf<String, Map<String, String?>>()
    private val params = linkedMapOf<String, String?>()

    /**
     * An error event, which carries its message in an [ErrorPayload].
     */
    constructor(name: String?, errorMessage: String?) : this(name, EventLevel.Error) {
        addPayload(ErrorPayload.create(name, errorMessage))
    }

    /**
     * A pair whose key is already present replaces the earlier value, and null values are kept.
     */
    fun addPayload(param: Pair<String, String?>) = apply { params[param.first] = param.second }

    internal fun addPayload(payload: Payload) = apply { payloads[payload.name] = payload.asMap() }

    @Suppress("DEPRECATION")
    fun addPayload(webView: WebView?) = addPayload(WebViewPayload.fromWebView(webView))

    fun add(param: Pair<String, String?>) = addPayload(param)

    internal fun add(message: WebViewMessage?) = withMessage(message)

    fun add(view: PaymentViewAbstraction?) = withPaymentView(view)

    fun add(webView: WebView?) = addPayload(webView)

    /**
     * Inside apply, params is the vararg argument, which shadows the field. Each pair still
     * reaches the field through addPayload.
     */
    fun withParams(vararg params: Pair<String, String?>) = apply { params.forEach { addPayload(it) } }

    /**
     * Here this.params is needed to reach the field; on a key clash the given map's values win.
     */
    fun withParams(params: Map<String, String?>) = apply { this.params.putAll(params) }

    fun withParam(param: Pair<String, String?>) = addPayload(param)

    fun addParams(vararg params: Pair<String, String?>) = withParams(*params)

    fun withView(view: PaymentViewAbstraction?) = withPaymentView(view)

    fun withPaymentView(view: PaymentViewAbstraction?) = addPayload(PaymentViewPayload.fromPaymentView(view))

    fun withWebView(webView: WebView?) = addPayload(webView)

    internal fun withMessage(message: WebViewMessage?) = addPayload(WebViewMessagePayload.fromWebViewMessage(message))

    internal fun withRelatedMessage(message: WebViewMessage?) = withMessage(message)

    internal fun withPayload(payload: Payload) = addPayload(payload)

    internal fun withData(payload: Payload) = addPayload(payload)

    /**
     * The posted form: the meta, SDK, device, merchant and config payloads of every event, then
     * the attached ones, posted under the event's name.
     */
    internal fun toPayload(): AnalyticPayload {
        val data = linkedMapOf<String, Any?>()
        listOf(
            MetaPayload.create(name.orEmpty(), level),
            SdkInfoPayload.fromSdkInfo(),
            DeviceInfoPayload.create(),
            MerchantInfoPayload.fromAppInfo(),
            SdkConfigPayload.fromConfig()
        ).forEach { data[it.name] = it.asMap() }
        // An attached payload with the same name as a standard one replaces that map but keeps the
        // standard position.
        data.putAll(payloads)
        // Left out when empty, so an event with no loose params has no params key.
        if (params.isNotEmpty()) data["params"] = params
        // A null name is posted under unknown, while the meta payload gets an empty name.
        return AnalyticPayload(name ?: "unknown", data)
    }
}
