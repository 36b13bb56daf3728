/*
 * Checks the focusScroll message of the hybrid SDK on an app's own web view. Numeric bounds scroll
 * the fullscreen web view to the field's left and top, while the app's web view stays where it is.
 * Bounds that are not plain numbers cause no scroll. The callback runs every fullscreen completion
 * at once, so no test waits on the app.
 */
package com.selviren.mobile.sdk

import android.app.Activity
import android.webkit.WebView
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.api.OnCompletion
import com.selviren.mobile.sdk.api.hybrid.KlarnaHybridSDK
import com.selviren.mobile.sdk.api.hybrid.KlarnaHybridSDKCallback
import com.selviren.mobile.sdk.stubs.WebComponentStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FocusScrollTest {

    /**
     * Each hook completes immediately, so the SDK never waits on the app.
     */
    private val callback = object : KlarnaHybridSDKCallback {
        override fun willShowFullscreenContent(webView: WebView, completion: OnCompletion) = completion.run()
        override fun didShowFullscreenContent(webView: WebView, completion: OnCompletion) = completion.run()
        override fun willHideFullscreenContent(webView: WebView, completion: OnCompletion) = completion.run()
        override fun didHideFullscreenContent(webView: WebView, completion: OnCompletion) = completion.run()
    }

    private val hybrid: KlarnaHybridSDK
    private val webView: WebView
    private val page: WebComponentStandIn

    /**
     * Runs for each test, so each one gets a fresh activity, web view and SDK. The application is
     * set before the SDK is built and the page is started on the attached web view.
     */
    init {
        KlarnaMobileSDKCommon.application = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        webView = WebView(activity).also { activity.setContentView(it) }
        hybrid = KlarnaHybridSDK("app://return", callback)
        hybrid.attachWebView(webView)
        page = WebComponentStandIn(webView).start()
    }

    /**
     * Looks up the fullscreen web view on each call through the controller's nativeBridge field.
     */
    private fun fullscreen() = fullscreenWebView(hybrid.field("controller").field("nativeBridge"))

    /**
     * All bounds are sent as strings, and only top varies between tests.
     */
    private fun focus(top: String) = page.send("focusScroll",
        mapOf("top" to top, "left" to "8", "width" to "300", "height" to "40", "animated" to "false"))

    @Test
    fun scrollsFullscreenToFocusedField() {
        focus("120")
        // The scroll lands on the field's left 8 and top 120. Width and height do not shift it,
        // and the app's web view keeps scrollY 0.
        assertEquals(listOf(8, 120), listOf(fullscreen().scrollX, fullscreen().scrollY))
        assertEquals(0, webView.scrollY)
    }

    @Test
    fun ignoresFocusWithoutNumericBounds() {
        // 12px is not a plain number, so the focus is ignored and both scroll offsets stay 0.
        focus("12px")
        assertEquals(listOf(0, 0), listOf(fullscreen().scrollX, fullscreen().scrollY))
    }
}
