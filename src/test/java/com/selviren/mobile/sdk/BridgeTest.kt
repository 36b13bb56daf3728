/*
 * Exercises the native bridge of a payment view. The web view client answers card-scan requests
 * under the bridge path with JSON. A message addressed to every receiver reaches each registered
 * web view exactly once. A message to an unknown receiver is neither delivered nor logged as
 * unhandled, but is reported over the network as a missingMessageReceiver event with an error
 * message.
 */
package com.selviren.mobile.sdk

import android.net.Uri
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.selviren.mobile.sdk.stubs.WebComponentStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val net = TestBackend()

    @Before fun setUp() = net.install()

    @After fun tearDown() = net.server.shutdown()

    /**
     * Builds a minimal GET request for shouldInterceptRequest, in which only the URL varies
     * between calls.
     */
    private fun get(url: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun `card scan bridge requests are answered with JSON`() {
        val webView = openPaymentView().first.getChildAt(0) as WebView
        val client = shadowOf(webView).webViewClient
        // The intercepted response body is parsed and serialized again, so the comparison is on
        // JSONObject output. A request that is not intercepted gives null and stays null.
        fun answer(path: String) = client.shouldInterceptRequest(webView, get("https://pay.example/pgw-in-app-sdk-bridge/$path"))
            ?.let { JSONObject(it.data.reader().readText()).toString() }
        assertEquals("""{"id":"42","enabled":false}""", answer("cardScanningEnabled?id=42"))
        assertEquals("""{"id":"7","cardNumber":null,"expiryMonth":null,"expiryYear":null,"cardHolder":null}""",
            answer("scanCardNoAndExpiration?id=7"))
        // Without an id query parameter, the answer still has an id key, set to JSON null.
        assertEquals("""{"id":null,"enabled":false}""", answer("cardScanningEnabled"))
        // Only known actions under the pgw-in-app-sdk-bridge path are intercepted. An unknown
        // action, or a known action on a different path, returns null, so WebView loads the
        // resource itself.
        assertNull(answer("other?id=1"))
        assertNull(client.shouldInterceptRequest(webView, get("https://pay.example/cardScanningEnabled?id=1")))
    }

    @Test
    fun `a message to every receiver reaches each registered web view once`() {
        val page = openPaymentView().second
        // Registers a second receiver name, Other, on the page's own web view before the
        // fullscreen opens.
        page.postBridge(JSONObject().put("action", "ReceiverAdded").put("receiverName", "Other"))
        page.send("fullscreenShow", mapOf("name" to "x"))
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog's web view is wrapped as a component named Fullscreen and registered, so two
        // web views now hold receivers.
        val fullscreen = WebComponentStandIn(dialog.window!!.decorView.findWebView()!!, "Fullscreen")
        fullscreen.postBridge(JSONObject().put("action", "ReceiverAdded").put("receiverName", "Fullscreen"))
        // Pressing the back key in the fullscreen dialog produces a backButtonPressed message from
        // Native to receiver *.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        page.pump()
        fullscreen.pump()
        for (component in listOf(page, fullscreen)) {
            // single() fails if the page got the broadcast once per receiver name it registered
            // (its own name and Other) instead of once per web view.
            val back = component.receivedWith("backButtonPressed").single()
            assertEquals("Native *", "${back.getString("sender")} ${back.getString("receiver")}")
        }
        // The broadcast leaves no log entry that names its action.
        assertTrue(ShadowLog.getLogs().none { "action backButtonPressed" in it.msg })
    }

    @Test
    fun `a message to an unknown receiver is dropped and reported`() {
        val page = openPaymentView().second
        // Counting before sending lets the equality below show that nothing was delivered for
        // Nobody.
        val delivered = page.received.size
        page.send("ping", receiver = "Nobody")
        assertEquals(delivered, page.received.size)
        assertTrue(ShadowLog.getLogs().none { it.msg.startsWith("Unhandled message with action ping") })
        // Waits for the report whose webViewMessage receiver is Nobody, skipping any other
        // missingMessageReceiver requests.
        val report = net.await("/missingMessageReceiver") { it.json().getJSONObject("webViewMessage").optString("receiver") == "Nobody" }
        assertEquals("No receiver named Nobody", report.json().getJSONObject("error").getString("message"))
    }
}
