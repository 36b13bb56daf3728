/*
 * Checks the analytics traffic of the SDK against a mock server. Opening a payment view posts a
 * controllerInitialized event whose JSON body carries meta, SDK, device, merchant, config and
 * params sections. A posted payload hands its HTTP connection back to the pool. Each analytics
 * level accepts only certain event levels. JUnit builds a new test instance per test, so each test
 * installs its own backend and shuts its server down afterwards.
 */
package com.selviren.mobile.sdk

import com.selviren.mobile.sdk.base.MobileSdk
import com.selviren.mobile.sdk.base.analytics.AnalyticsDispatcher
import com.selviren.mobile.sdk.base.analytics.model.AnalyticEvent
import com.selviren.mobile.sdk.base.analytics.model.EventLevel
import com.selviren.mobile.sdk.core.io.configuration.sdk.endpoints.Level
import com.selviren.mobile.sdk.dispatchers.DispatcherProvider
import okhttp3.ConnectionPool
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val net = TestBackend()

    @Before fun setUp() = net.install()

    @After fun tearDown() = net.server.shutdown()

    @Test
    fun `events of the SDK are posted with their payloads, those below the level are not`() {
        openPaymentView()
        val request = net.await("/controllerInitialized")
        // The posted path is the analytics endpoint prefix followed by the event name as its last
        // segment.
        assertEquals("/v1/in-app/inappsdk-android-2.0.16/controllerInitialized", request.path)
        val body = request.json()
        val meta = body.getJSONObject("meta")
        // Joining the three fields into one string makes a single assertion cover the event name,
        // the level and the session id the dispatcher holds now.
        assertEquals("controllerInitialized Info ${AnalyticsDispatcher.getOrCreateSessionId()}",
            "${meta.getString("eventName")} ${meta.getString("level")} ${meta.getString("sessionId")}")
        assertEquals("2.0.16 payments", body.getJSONObject("sdk").run { "${getString("version")} ${getString("integration")}" })
        assertEquals("android", body.getJSONObject("device").getString("system"))
        assertEquals(RuntimeEnvironment.getApplication().packageName, body.getJSONObject("merchant").getString("packageName"))
        assertEquals("1.0.0", body.getJSONObject("sdkConfig").getString("version"))
        assertEquals("payments", body.getJSONObject("commonSdkController").getString("integration"))
        assertEquals(MobileSdk::class.java.name, body.getJSONObject("params").getString("loggedFrom"))
        net.await("/attachWebView")
        // This runs after attachWebView has been awaited, so the earlier start-up requests are
        // already recorded, and none of them may end in paymentsControllerInit.
        assertTrue(net.requests.none { it.path!!.endsWith("/paymentsControllerInit") })
    }

    @Test
    fun `a posted event gives its connection back`() {
        // Gives the client its own ConnectionPool, so the idle count below reflects only the
        // connection this test opens.
        val client = net.client.newBuilder().connectionPool(ConnectionPool()).build()
        // The current dispatcher is cancelled before getOrCreateInstance is called with the custom
        // client.
        AnalyticsDispatcher.getInstance().cancel()
        net.answers["/x"] = MockResponse().setBody("ok")
        AnalyticsDispatcher.getOrCreateInstance(DispatcherProvider(), client).postPayload(AnalyticEvent("x", EventLevel.Error).toPayload())
        // OkHttp returns a connection to the pool as idle only once the response body has been
        // fully read or closed, so a count of one means postPayload released it.
        assertEquals(1, client.connectionPool.idleConnectionCount())
    }

    @Test
    fun `level lets through only the event levels it covers`() {
        val dispatcher = AnalyticsDispatcher.getInstance()
        // For each level, the dispatcher's level is set and the EventLevel values that logEvent
        // accepts are collected. For example, error passes only Error, info passes Info and Error,
        // all passes every value, and off passes none.
        val passed = listOf(Level.error, Level.info, Level.all, Level.off).map { level ->
            AnalyticsDispatcher.updateLevel(level)
            EventLevel.values().filter { dispatcher.logEvent(AnalyticEvent("x", it)) }
        }
        assertEquals(listOf(listOf(EventLevel.Error), listOf(EventLevel.Info, EventLevel.Error), EventLevel.values().toList(), listOf()), passed)
    }
}
