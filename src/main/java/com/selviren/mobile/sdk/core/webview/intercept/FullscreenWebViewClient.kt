/*
 * Drives a fullscreen WebView. Page start and finish are forwarded to the WebViewWrapper, and
 * every intercepted request is described as JSON to an optional listener before the bridge
 * handling inherited from BridgeWebViewClient. Navigation is only taken over for PDF links and
 * protocol-relative URLs, and all other URLs load normally.
 */
package com.selviren.mobile.sdk.core.webview.intercept

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.selviren.mobile.sdk.core.webview.WebViewWrapper
import org.json.JSONObject

internal class FullscreenWebViewClient(
    private val wrapper: WebViewWrapper,
    context: Context
) : CardScanEnabledWebViewClient(context) {

    //this listener is notified with a JSON description of every intercepted request
    private var networkEventListener: ((String) -> Unit)? = null

    /**
     * The .pdf check runs first and is case-sensitive, so "//host/a.pdf" goes to the viewer, while
     * "a.PDF" or "a.pdf?x=1" are left to the WebView.
     */
    private fun loadSpecialUrl(webView: WebView, url: String): Boolean {
        return when {
            //pdfs are loaded through the Google Docs viewer
            url.endsWith(".pdf") -> {
                val googleDocViewerUrl = "https://docs.google.com/viewerng/viewer?url=${Uri.encode(url)}"
                webView.loadUrl(googleDocViewerUrl)
                true
            }
            //urls starting with // are loaded over https
            url.startsWith("//") -> {
                val sanitizedUrl = "https:$url"
                webView.loadUrl(sanitizedUrl)
                true
            }
            else -> false
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        wrapper.notifyPageFinished()
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        wrapper.notifyPageStarted()
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        //listens to any network events that occur
        sendNetworkEvent(request)

        // This super call reaches BridgeWebViewClient, which serves the card scanning bridge
        // responses.
        return super.shouldInterceptRequest(view, request)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        return loadSpecialUrl(view, url)
    }

    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return loadSpecialUrl(view, url)
    }

    /**
     * A null request sends nothing. The event is dropped when no listener has been set.
     */
    private fun sendNetworkEvent(request: WebResourceRequest?) {
        if (request != null) {
            val requestsInfo = JSONObject()
            requestsInfo.put("EVENT_TYPE", "EVENT_NETWORK")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                requestsInfo.put("Headers", request.requestHeaders.toString())
                requestsInfo.put("Method", request.method)
                requestsInfo.put("Url", request.url)
            } else
                requestsInfo.put(
                    "Error",
                    "This feature is only available for Android version >= Lollipop (Api 21)"
                )
            networkEventListener?.invoke(requestsInfo.toString())
        }
    }

    /**
     * Setter method for the networkEventListener
     */
    fun setNetworkEventListener(callback: (eventData: String) -> Unit) {
        networkEventListener = callback
    }
}
