package com.selviren.mobile.sdk

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentView
import com.selviren.mobile.sdk.base.analytics.AnalyticsDispatcher
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.dispatchers.DispatcherProvider
import com.selviren.mobile.sdk.stubs.WebComponentStandIn
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A local server in place of the SDK's fixed hosts: the config manager and the analytics
 * dispatcher get a client whose requests it answers, by the end of their path (200 by default).
 */
internal class TestBackend {
    /**
     * Written from the server's thread and read from the test's, hence the concurrent collections.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val answers = ConcurrentHashMap<String, MockResponse>()
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                // The first entry whose key ends the path; with overlapping suffixes the hash
                // map's order decides. Otherwise an empty 200.
                return answers.entries.firstOrNull { request.path!!.endsWith(it.key) }?.value ?: MockResponse()
            }
        }
    }
    val client: OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()

    /** Registers the app and gives the SDK's singletons this backend's client. */
    fun install() {
        KlarnaMobileSDKCommon.application = RuntimeEnvironment.getApplication()
        // Dropped so that initialize builds a new config manager with this client.
        ConfigManager.setInstance(null)
        // Any earlier dispatcher is cancelled; a failure while doing so is ignored.
        runCatching { AnalyticsDispatcher.getInstance().cancel() }
        ConfigManager.initialize(client)
        AnalyticsDispatcher.getOrCreateInstance(DispatcherProvider(), client)
    }

    /** Waits up to 5 s for a request whose path ends with [suffix] and that matches. */
    fun await(suffix: String, match: (RecordedRequest) -> Boolean = { true }) =
        poll { requests.firstOrNull { it.path!!.endsWith(suffix) && match(it) } }
}

/**
 * Reads a copy, so the recorded body can be read again.
 */
internal fun RecordedRequest.json() = JSONObject(body.clone().readUtf8())

internal fun <T : Any> poll(block: () -> T?): T {
    // 100 tries 50 ms apart: about 5 s before it fails.
    repeat(100) { block()?.let { return it }; Thread.sleep(50) }
    throw AssertionError("Timed out")
}

internal fun asset(name: String) = RuntimeEnvironment.getApplication().assets.open(name).reader().readText()

/** A payment view in an activity, with the stand-in page registered on its web view. */
internal fun openPaymentView(): Pair<KlarnaPaymentView, WebComponentStandIn> {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val view = KlarnaPaymentView(activity, null, "pay_now")
    activity.setContentView(view)
    return view to WebComponentStandIn(view.getChildAt(0) as WebView).start()
}

/**
 * Depth first, the view itself included; the first web view found, or null.
 */
internal fun View.findWebView(): WebView? = this as? WebView
    ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() } }
