/*
 * Checks how the payment view's web view client routes link loads. https links open through a
 * Custom Tabs intent, and intent: links open the matching app, their fallback URL or a store page.
 * A link that nothing resolves stays unhandled. It also checks that requests the client sees
 * become network events for a listener, including on the hybrid SDK's fullscreen web view when the
 * callback is set after attach. Each test calls the client recorded by Robolectric's shadow web
 * view and reads started activities from the shadow activity.
 */
package com.selviren.mobile.sdk

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentView
import com.selviren.mobile.sdk.core.webview.intercept.ExternalUrlWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkHandlingTest {

    private lateinit var activity: Activity
    private lateinit var webView: WebView
    private lateinit var client: WebViewClient

    @Before
    fun setUp() {
        // The application is registered with the SDK before the payment view is built.
        KlarnaMobileSDKCommon.application = RuntimeEnvironment.getApplication()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = KlarnaPaymentView(activity, null, "pay_now", null)
        // The web view is taken as the view's first child, and the client is read from its shadow
        // because the SDK sets it on that web view.
        webView = view.getChildAt(0) as WebView
        client = shadowOf(webView).webViewClient
    }

    /**
     * Robolectric's package manager resolves nothing by default. Registering an activity with a
     * default, browsable filter for the action and scheme makes such links resolvable.
     */
    private fun resolvable(action: String, scheme: String, packageName: String) {
        val packageManager = shadowOf(activity.packageManager)
        val component = ComponentName(packageName, "$packageName.Main")
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme(scheme)
        })
    }

    @Test
    fun httpsLinksOpenInCustomTabs() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://shop.example/terms"))

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("https://shop.example/terms"), started.data)
        // The session extra marks the launch as a Custom Tabs intent rather than a plain view
        // intent.
        assertTrue(started.hasExtra("android.support.customtabs.extra.SESSION"))
        // Local file URLs return false, which leaves the web view to load them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/page.html"))
    }

    @Test
    fun intentLinksOpenTheAppOrItsFallbackOrItsStorePage() {
        resolvable(Intent.ACTION_VIEW, "bankapp", "com.bank.app")
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://pay#Intent;scheme=bankapp;end"))
        assertEquals("bankapp://pay", shadowOf(activity).nextStartedActivity.dataString)

        val fallback = "intent://pay#Intent;scheme=other;S.browser_fallback_url=https%3A%2F%2Fshop.example%2Ffallback;end"
        // Scheme "other" resolves to nothing, so the percent-decoded browser_fallback_url is
        // loaded in the web view itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, fallback))
        assertEquals("https://shop.example/fallback", shadowOf(webView).lastLoadedUrl)
        client.shouldOverrideUrlLoading(webView, fallback.replace("https%3A%2F%2Fshop.example", "file%3A%2F%2F%2Fsdcard"))
        assertEquals("https://shop.example/fallback", shadowOf(webView).lastLoadedUrl)

        resolvable(Intent.ACTION_VIEW, "market", "com.store")
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://pay#Intent;scheme=other;package=com.other.app;end"))
        assertEquals("market://details?id=com.other.app", shadowOf(activity).nextStartedActivity.dataString)
        // A bankid link with no app for it also leads to a store page, for a package that the
        // client fixes itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "bankid:///?autostarttoken=1"))
        assertEquals("market://details?id=com.bankid.bus", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun anUnresolvableLinkIsNotHandled() {
        // Nothing is registered, not even a market handler, so the client returns false and starts
        // no activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "intent://pay#Intent;scheme=other;package=com.other.app;end"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * A GET from a sub-frame; passing it to shouldInterceptRequest should yield exactly one
     * network event.
     */
    private val request = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://shop.example/api")
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf("Accept" to "text/html")
    }

    @Test
    fun networkEventsGoToTheListener() {
        val events = mutableListOf<String>()
        (client as ExternalUrlWebViewClient).setNetworkEventListener { events.add(it) }
        client.shouldInterceptRequest(webView, request)

        assertEquals(1, events.size)
        // The URL appears with escaped slashes because JSONObject writes "/" as "\/", which shows
        // that the event is JSON text.
        assertTrue(events[0].contains("EVENT_NETWORK") && events[0].contains("https:\\/\\/shop.example\\/api"))
    }

    @Test
    fun aHybridCallbackSetAfterAttachHearsTheFullscreenWebView() {
        val app = HybridApp()
        val events = mutableListOf<String>()
        app.sdk.setCallback { events.add(it) }
        // Reflection walks the hybrid SDK's private controller and bridge fields to find the
        // fullscreen web view, so these names must match the SDK's fields.
        val fullscreen = fullscreenWebView(app.sdk.field("controller").field("nativeBridge"))
        shadowOf(fullscreen).webViewClient.shouldInterceptRequest(fullscreen, request)
        // single() fails on zero or several events, so the callback set after attach must hear the
        // fullscreen view exactly once.
        assertTrue(events.single().contains("EVENT_NETWORK"))
    }
}
