package com.selviren.mobile.sdk.core.webview.intercept

import android.annotation.TargetApi
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.GsonBuilder
import com.selviren.mobile.sdk.core.communication.CardScanEnabledResponse
import com.selviren.mobile.sdk.core.communication.CardScanResponse
import com.selviren.mobile.sdk.logging.logError
import java.io.ByteArrayInputStream

/**
 * Answers requests whose url contains "pgw-in-app-sdk-bridge" with a locally built JSON response
 * instead of a network load. Subclasses supply the response content.
 */
internal abstract class BridgeWebViewClient : WebViewClient() {

    /**
     * The argument is the value of the "id" query parameter. It is null when the parameter is
     * missing.
     */
    abstract fun scanCardNoAndExpirationResponse(id: String?): WebResourceResponse?

    abstract fun cardScanningEnabledResponse(id: String?): WebResourceResponse?

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun handleBridgeUrl(url: String?): WebResourceResponse? {
        try {
            val uri = Uri.parse(url)
            return when {
                // Any url without the bridge marker returns null, so the WebView loads it
                // normally.
                url != null && url.contains("pgw-in-app-sdk-bridge") -> {
                    when {
                        // Path segments must match exactly. If both names are present, the scan
                        // request is answered.
                        uri.pathSegments.contains("scanCardNoAndExpiration") -> {
                            val id = uri.getQueryParameter("id")
                            scanCardNoAndExpirationResponse(id)
                        }

                        uri.pathSegments.contains("cardScanningEnabled") -> {
                            val id = uri.getQueryParameter("id")
                            cardScanningEnabledResponse(id)
                        }

                        else -> null
                    }
                }

                else -> null
            }
        } catch (exception: Throwable) {
            // A failure is logged and treated like a non-bridge url, so the request falls through
            // to the default loading.
            logError("Failed to parse url for pgw, exception: ${exception.message}")
        }
        return null
    }

    /**
     * Helper method to build a response for the card scan enabled callback
     * @param id The callback id, sent with first callback url to be used again sent back with response.
     */
    protected fun buildCardScanEnabledResponse(
        id: String?, enabled: Boolean
    ): WebResourceResponse? {
        return try {
            val payload = CardScanEnabledResponse(id = id, enabled = enabled)
            // serializeNulls writes a missing id as an explicit null, so the page always receives
            // the field.
            val jsonResponse = GsonBuilder().serializeNulls().create().toJson(payload)
            val stream = ByteArrayInputStream(jsonResponse.toByteArray())
            WebResourceResponse("application/json", "utf-8", stream)
        } catch (exception: Throwable) {
            logError("Failed to create card scan enabled response, exception: ${exception.message}")
            null
        }
    }

    /**
     * Helper method to build a response for the Scan Card No. and Expiration feature
     * @param id The callback id, sent with first callback url to be used again sent back with response.
     * @param payload The content of the response to send back.
     */
    protected fun buildCardScanResponse(id: String?, payload: CardScanResponse?): WebResourceResponse? {
        // A given payload is tagged with the id before serializing, so the page can match the
        // response to its request. With no payload, a response carrying only the id is sent.
        payload?.id = id
        return try {
            val nonNullPayload = payload ?: CardScanResponse(id, null, null, null, null)
            val jsonResponse = GsonBuilder().serializeNulls().create().toJson(nonNullPayload)
            val stream = ByteArrayInputStream(jsonResponse.toByteArray())
            WebResourceResponse("application/json", "utf-8", stream)
        } catch (exception: Throwable) {
            logError("Failed to create card scan response, exception: ${exception.message}")
            null
        }
    }

    /**
     * Older WebViews call this string overload. Bridge urls are answered here; everything else
     * goes to the default handling.
     */
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        val bridgeUrlWebResourceResponse = handleBridgeUrl(url)
        if (bridgeUrlWebResourceResponse != null) {
            return bridgeUrlWebResourceResponse
        }
        return super.shouldInterceptRequest(view, url)
    }

    /**
     * API 21+ overload. It uses the same bridge check, on the request url.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        val bridgeUrlWebResourceResponse = handleBridgeUrl(request?.url?.toString())
        if (bridgeUrlWebResourceResponse != null) {
            return bridgeUrlWebResourceResponse
        }
        return super.shouldInterceptRequest(view, request)
    }
}
