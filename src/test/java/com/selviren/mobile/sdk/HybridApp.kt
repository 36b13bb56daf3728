package com.selviren.mobile.sdk

import android.app.Activity
import android.webkit.WebView
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.api.OnCompletion
import com.selviren.mobile.sdk.api.hybrid.KlarnaHybridSDK
import com.selviren.mobile.sdk.api.hybrid.KlarnaHybridSDKCallback
import com.selviren.mobile.sdk.stubs.WebComponentStandIn
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * A merchant app that puts the hybrid SDK on its own web view, with the web component stand-in
 * started on it. It records the fullscreen callbacks and every message sent towards the web side.
 */
internal class HybridApp(returnUrl: String = "app://return") {

    /** One fullscreen callback: its name, the web view it was given and its completion. */
    class Move(val name: String, val webView: WebView, val completion: OnCompletion)

    /**
     * Set before the SDK is built, since property initializers run in declaration order.
     */
    val application = RuntimeEnvironment.getApplication().also { KlarnaMobileSDKCommon.application = it }
    val webView = WebView(Robolectric.buildActivity(Activity::class.java).setup().get())
    val moves = mutableListOf<Move>()
    val sentToWeb = mutableListOf<String>()

    val sdk = KlarnaHybridSDK(returnUrl, object : KlarnaHybridSDKCallback {
        // Completions are kept, not run, so a test decides when each fullscreen step goes on.
        override fun willShowFullscreenContent(webView: WebView, completion: OnCompletion) { moves += Move("willShow", webView, completion) }
        override fun didShowFullscreenContent(webView: WebView, completion: OnCompletion) { moves += Move("didShow", webView, completion) }
        override fun willHideFullscreenContent(webView: WebView, completion: OnCompletion) { moves += Move("willHide", webView, completion) }
        override fun didHideFullscreenContent(webView: WebView, completion: OnCompletion) { moves += Move("didHide", webView, completion) }
    }).also {
        // Set before attaching, so messages sent during attach are recorded too.
        it.setCallback { json -> sentToWeb += json }
        it.attachWebView(webView)
    }

    val page = WebComponentStandIn(webView).start()

    private var asked = 0

    /** Sends [action] from [from] and returns the params of the answer with the same id, if any. */
    fun ask(action: String, vararg params: Pair<String, String>, from: WebComponentStandIn = page): JSONObject? {
        // Ids are unique per app, so an answer to an earlier ask is not taken for this one.
        val id = "id-${++asked}"
        from.send(action, params.toMap(), messageId = id)
        // Null when no answer with this id has arrived.
        return from.received.lastOrNull { it.getString("messageId") == id }?.getJSONObject("params")
    }

    /** Runs the completion of the latest fullscreen callback and lets the answer through. */
    fun complete(by: WebComponentStandIn = page) {
        // Runs only the latest callback's completion; earlier ones stay pending.
        moves.last().completion.run()
        by.pump()
    }
}
