/*
 * Tests the hybrid SDK on an app's own web view, set up through HybridApp. It covers the four-step
 * fullscreen cycle with its callbacks and success responses, and the refusal of steps taken out of
 * turn or from another component. A bad return URL is logged while the handshake still works.
 * Detaching cuts all traffic until attaching registers the web view anew.
 */
package com.selviren.mobile.sdk

import com.selviren.mobile.sdk.api.hybrid.KlarnaHybridSDK
import com.selviren.mobile.sdk.bridge.message.JsMessageListener
import com.selviren.mobile.sdk.core.webview.WebViewWrapper
import com.selviren.mobile.sdk.stubs.WebComponentStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HybridTest {

    /**
     * The four fullscreen actions in the order the tests send them, each paired with the app
     * callback it triggers.
     */
    private val cycle = listOf(
        "fullscreenReplaceWebView" to "willShow",
        "fullscreenMoveWebView" to "didShow",
        "fullscreenReplaceOverlay" to "willHide",
        "fullscreenRestoreWebView" to "didHide"
    )

    @Test
    fun fullscreenCycleInTheAppsWebView() {
        val app = HybridApp()
        val handshake = app.page.receivedWith("handshakeResponse").single().getJSONObject("params")
        assertEquals(KlarnaHybridSDK.version, handshake.getString("nativeVersion"))
        // Scrolling down first gives shouldScrollToTop an effect to check at the end.
        app.webView.scrollTo(0, 300)
        for ((action, callback) in cycle) {
            // No answer arrives until the app runs the callback's completion, so ask returns null.
            assertNull(app.ask(action, "shouldScrollToTop" to "true"))
            assertEquals(callback, app.moves.last().name)
            assertSame(app.webView, app.moves.last().webView)
            app.complete()
            // Once completed, exactly one response for the action reports success true.
            assertEquals("true", app.page.receivedWith("${action}Response").single().getJSONObject("params").getString("success"))
        }
        assertEquals(0, app.webView.scrollY)
        // Every message the page received also went through the callback given to setCallback, in
        // the same order.
        assertEquals(app.page.received.map { it.toString() }, app.sentToWeb.map { JSONObject(it).toString() })
        app.sdk.detachWebView(app.webView)
        // Detaching removes the bridge from the page's web view.
        assertFalse(app.page.isBridgeAttached())
    }

    @Test
    fun movesOutOfTurnOrFromAnotherComponentAreRefused() {
        val app = HybridApp()
        // A move before any replace is out of turn and is refused.
        assertEquals("false", app.ask("fullscreenMoveWebView")?.getString("success"))
        app.ask("fullscreenReplaceWebView")
        app.complete()
        val other = WebComponentStandIn(app.webView, "OtherName")
        other.postBridge(JSONObject().put("action", "ReceiverAdded").put("receiverName", "OtherName"))
        // Another component cannot continue a cycle that the first one started, and only the first
        // willShow callback has run.
        assertEquals("false", app.ask("fullscreenMoveWebView", from = other)?.getString("success"))
        assertEquals(1, app.moves.size)
        // Once the first component's cycle is over, another one may start a cycle.
        cycle.drop(1).forEach { app.ask(it.first); app.complete() }
        app.ask("fullscreenReplaceWebView", from = other)
        app.complete(other)
        assertEquals("true", other.receivedWith("fullscreenReplaceWebViewResponse").last().getJSONObject("params").getString("success"))
    }

    @Test
    fun invalidReturnUrlIsLoggedAndTheWebViewStillWorks() {
        val app = HybridApp("app-return")
        // The bad return URL is only logged, and building and attaching still go ahead.
        assertTrue(ShadowLog.getLogsForTag("HybridSdkController").any { it.msg == "Failed to set return url" })
        val handshake = app.page.receivedWith("handshakeResponse").single().getJSONObject("params")
        // The handshake is sent without a merchantReturnURL.
        assertFalse(handshake.has("merchantReturnURL"))
    }

    @Test
    fun detachStopsTheTrafficAndAttachRegistersAnew() {
        val app = HybridApp()
        // Keeps the JavaScript interface object so a message can still be posted to it after the
        // detach.
        val bridge = shadowOf(app.webView).getJavascriptInterface(WebViewWrapper.INTERFACE_NAME) as JsMessageListener
        app.ask("fullscreenReplaceWebView")
        app.sdk.detachWebView(app.webView)
        val sent = app.sentToWeb.size
        app.complete()
        bridge.postMessage(JSONObject().put("action", "handshake").put("sender", app.page.name).put("receiver", "Native").put("messageId", "late").toString())
        app.page.pump()
        // Neither the late completion nor the posted handshake sent anything more towards the web
        // side.
        assertEquals(sent, app.sentToWeb.size)
        app.sdk.attachWebView(app.webView)
        // A fresh page started after reattaching gets a handshake answer again.
        val again = WebComponentStandIn(app.webView).start()
        assertEquals(KlarnaHybridSDK.version, app.ask("handshake", from = again)?.getString("nativeVersion"))
    }
}
