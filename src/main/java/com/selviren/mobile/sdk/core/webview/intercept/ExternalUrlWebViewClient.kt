/*
 * Routes navigations in the payment view: web URLs open in a Custom Tab, and other schemes are
 * sent as Android intents to an installed app, a browser fallback URL or a store page. Every
 * intercepted request is first described as JSON to the optional network listener, then passed to
 * the bridge handling inherited from BridgeWebViewClient. A shouldOverrideUrlLoading result of
 * true means the navigation was handled here, while false lets the WebView load the URL itself.
 */
package com.selviren.mobile.sdk.core.webview.intercept

import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Patterns
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import com.selviren.mobile.sdk.base.MobileSdk
import com.selviren.mobile.sdk.base.analytics.createDebugEvent
import com.selviren.mobile.sdk.base.analytics.createErrorEvent
import com.selviren.mobile.sdk.base.analytics.logAnalyticEvent
import com.selviren.mobile.sdk.bridge.PaymentViewAbstraction
import com.selviren.mobile.sdk.logging.logError
import org.json.JSONObject
import java.net.URISyntaxException

internal class ExternalUrlWebViewClient(
    private val commonSdkController: MobileSdk,
    private val paymentView: PaymentViewAbstraction
) : CardScanEnabledWebViewClient(paymentView.context) {

    //this listener is notified with a JSON description of every intercepted request
    private var networkEventListener: ((String) -> Unit)? = null

    /**
     * Tries three outcomes in turn: start a matching app, load the intent's browser_fallback_url,
     * or open a store page. Each success returns true, while any exception or unmatched case falls
     * through to the final error event and returns false.
     */
    private fun handleExternalIntent(view: WebView?, url: String?): Boolean {
        try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // Clearing the component and selector leaves only the intent's action, data and
            // BROWSABLE category to choose the target, so the URL cannot name a specific
            // component.
            intent.component = null
            intent.selector = null
            val packageManager = paymentView.context.packageManager
            if (intent.resolveActivity(packageManager) != null) {
                // The context comes from the payment view and may not be an Activity, so the
                // activity is started as a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                paymentView.context.startActivity(intent)
                logAnalyticEvent(
                    createDebugEvent("openExternalApp")
                        .withParams(
                            "url" to url
                        )
                )
                return true
            } else if (intent.hasExtra("browser_fallback_url")) {
                // This returns true even when the fallback is not an http or https URL, in which
                // case nothing is loaded.
                val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                // Only a web fallback is loaded in the payment view.
                fallbackUrl?.takeIf { URLUtil.isNetworkUrl(it) }?.let { view?.loadUrl(it) }
                logAnalyticEvent(
                    createDebugEvent("openExternalAppFallbackUrl")
                        .withParams(
                            "url" to url
                        )
                )
                return true
            } else if (intent.getPackage() != null || url?.contains("bankid://") == true) {
                if (openMarketPage(intent, packageManager, url)) {
                    return true
                }
            }
        } catch (exception: ActivityNotFoundException) {
            logAnalyticEvent(
                createErrorEvent(
                    "externalActivityNotFound",
                    "ActivityNotFoundException was thrown when trying to resolve url in fullscreen"
                ).withParams(
                    mapOf("url" to (url ?: "not-available"))
                )
            )
        } catch (exception: URISyntaxException) {
            logAnalyticEvent(
                createErrorEvent(
                    "fullscreenLoadUriSyntaxException",
                    "URISyntaxException was thrown when trying to resolve url in fullscreen"
                ).withParams(
                    mapOf("url" to (url ?: "not-available"))
                )
            )
        } catch (exception: Throwable) {
            logError("Failed to handle url $url, exception: ${exception.message}")
        }
        // This is reached after any caught exception as well as when no branch succeeded.
        logAnalyticEvent(
            createErrorEvent(
                "failedToResolveFullscreenUrl",
                "Failed to resolve $url when overriding fullscreen url loading"
            )
        )
        return false
    }

    private fun openInCustomTabs(view: WebView?, url: String?): Boolean {
        return if (url?.contains("http://") == true || url?.contains("https://") == true) {
            Patterns.WEB_URL.matcher(url).matches().let { isValidUrl ->
                if (isValidUrl) {
                    try {
                        //open a custom tab
                        val builder = CustomTabsIntent.Builder().setShowTitle(true)
                        val customTabsIntent = builder.build()
                        customTabsIntent.launchUrl(paymentView.context, Uri.parse(url))
                    } catch (exception: Throwable) {
                        logError("Failed to load custom tabs intent for url $url, exception: ${exception.message}")
                        return false
                    }
                    return@let true
                } else {
                    return@let false
                }
            }
        } else if (url?.contains("file://") == true) {
            false
        } else {
            logAnalyticEvent(
                createErrorEvent(
                    "failedToVerifyUrlForInternalBrowser",
                    "Failed to verify the provided url that was loaded in PaymentsWebView with Patterns.WEB_URL.matcher()"
                ).withView(paymentView).withParams(mapOf("url" to (url ?: "not-available")))
            )
            return handleExternalIntent(view, url)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        commonSdkController.notifyNewPageWillLoad(view!!)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        //listens to any new network events that occur
        sendNetworkEvent(request)

        // This super call reaches BridgeWebViewClient, which answers the card scanning bridge URLs
        // and returns the default response for everything else.
        return super.shouldInterceptRequest(view, request)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return openInCustomTabs(view, request?.url.toString())
    }

    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return openInCustomTabs(view, url)
    }

    private fun openMarketPage(
        intent: Intent,
        packageManager: PackageManager,
        url: String?
    ): Boolean {
        //bankid:// urls open the store page of the BankID app
        val packageName = when {
            url?.contains("bankid://") == true -> "com.bankid.bus"
            else -> intent.`package`
        }
        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        if (marketIntent.resolveActivity(packageManager) != null) {
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            paymentView.context.startActivity(marketIntent)
            logAnalyticEvent(
                createDebugEvent("openExternalAppMarketPage")
                    .withParams(
                        "url" to url
                    )
            )
            return true
        } else {
            return false
        }
    }

    /**
     * Nothing is sent for a null request or when no listener is set. Below Lollipop the JSON
     * carries an Error entry instead of the headers, method and URL.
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
        // Only one listener is kept, and each call replaces the previous one.
        networkEventListener = callback
    }
}
