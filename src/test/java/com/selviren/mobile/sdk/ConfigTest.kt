/*
 * Verifies configuration and asset handling in the application's files directory. Bundled files
 * are copied first. Downloads send the stored Last-Modified as If-Modified-Since, and a 304 keeps
 * the local copy. A newer config takes effect in the background and changes the version, card
 * scanning, the log level and the analytics level. An unparsable download is stored but leaves the
 * last parsed config in use. Texts fall back to the default locale, and the wrapper page is copied
 * and refreshed.
 */
package com.selviren.mobile.sdk

import com.selviren.mobile.sdk.base.analytics.AnalyticsDispatcher
import com.selviren.mobile.sdk.base.analytics.model.AnalyticEvent
import com.selviren.mobile.sdk.base.analytics.model.EventLevel
import com.selviren.mobile.sdk.base.manager.AssetsController
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.core.io.configuration.ConfigFileHelper
import com.selviren.mobile.sdk.core.io.configuration.sdk.Localization
import com.selviren.mobile.sdk.core.io.configuration.sdk.TextItem
import com.selviren.mobile.sdk.dispatchers.DispatcherProvider
import com.selviren.mobile.sdk.logging.Logger
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private val net = TestBackend()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the Last-Modified value expected for the bundled files, while newDate is the later
     * value served with downloads.
     */
    private val bundledDate = "Mon, 07 Dec 2026 10:00:00 GMT"
    private val newDate = "Tue, 08 Dec 2026 10:00:00 GMT"

    @Before fun setUp() = net.install()

    @After fun tearDown() = net.server.shutdown()

    private fun file(name: String) = File(app.filesDir, name)

    @Test
    fun `bundled config is installed and replaced by a newer one in the background`() {
        // Derives a newer config from the bundled asset by text replacement. Order matters: error
        // becomes verbose before info becomes error, because the reverse order would turn the new
        // error into verbose too. Each replace matches only the exact spacing in the asset, and a
        // string with no match passes through unchanged.
        val newer = asset("config.json").replace("\"1.0.0\"", "\"2.0.0\"").replace("\"enabled\": false", "\"enabled\": true")
            .replace("\"level\": \"error\"", "\"level\": \"verbose\"").replace("\"level\": \"info\"", "\"level\": \"error\"")
        net.answers["config.json"] = MockResponse().setBody(newer).setHeader("Last-Modified", newDate)
        // A 304 for the script means the local copy must still equal the bundled asset afterwards.
        net.answers["WrapperInitScript.js"] = MockResponse().setResponseCode(304)
        openPaymentView()

        // Both downloads carry the bundled date, so the bundled preconditions were in place before
        // the first request.
        assertEquals(bundledDate, net.await("/config.json").getHeader("If-Modified-Since"))
        assertEquals(bundledDate, net.await("/WrapperInitScript.js").getHeader("If-Modified-Since"))
        // The update runs in the background, so this polls until the manager's config reaches
        // version 2.0.0.
        val config = poll { ConfigManager.requireInstance().config?.takeIf { it.meta.version == "2.0.0" } }
        // The stored preconditions are written on their own, so they need a separate poll for
        // newDate.
        poll { file("config.preconditions").readText().takeIf { newDate in it } }
        assertEquals(asset("WrapperInitScript.js"), file("WrapperInitScript.js").readText())
        assertEquals(asset("init.preconditions"), file("init.preconditions").readText())
        assertEquals("/v1/in-app/inappsdk-android-2.0.16", config.configuration.klarnaSdk.analytics.prodEndPointUrl.path)
        // After the replacements, card scanning reports as enabled.
        assertTrue(ConfigFileHelper.isCardScanningEnabled(config))
        // Verbose logging is now on, so formatVerbose produces text.
        assertTrue(Logger.formatVerbose(this, "x").isNotEmpty())
        // The analytics level is now error, so an Info event is refused.
        assertFalse(AnalyticsDispatcher.getInstance().logEvent(AnalyticEvent("x", EventLevel.Info)))
    }

    @Test
    fun `stored Last-Modified is sent, and an unparsable update keeps the last good config`() {
        val manager = ConfigManager.requireInstance()
        // Copies the bundled files first, then overwrites the stored preconditions with newDate.
        // The request must then carry the stored value, not the bundled one.
        manager.copyDefaultConfigFiles()
        file("config.preconditions").writeText("""{"Last-Modified":"$newDate"}""")
        net.answers["config.json"] = MockResponse().setResponseCode(304)
        manager.loadAll()
        assertEquals(newDate, net.await("/config.json").getHeader("If-Modified-Since"))

        // Clearing the recorded requests lets the next await see only the second load.
        net.requests.clear()
        // The body is not JSON, and its Last-Modified is not a date.
        net.answers["config.json"] = MockResponse().setBody("not json").setHeader("Last-Modified", "later")
        manager.loadAll()
        net.await("/config.json")
        // The parse failure shows only in the ConfigManager log, so the test polls for that entry.
        poll { ShadowLog.getLogsForTag("ConfigManager").firstOrNull { it.msg == "Failed to parse config.json" } }
        // The raw download is still written to config.json, yet the in-memory config stays at
        // 1.0.0.
        assertEquals("not json", file("config.json").readText())
        assertEquals("1.0.0", manager.config?.meta?.version)
    }

    @Test
    fun `texts fall back to the default locale`() {
        val config = ConfigManager.requireInstance().config
        val close = ConfigFileHelper.readTextObject(config, "internalBrowserClose")
        // Here sv yields Close, while the hand-built item below, which has an sv entry, yields
        // that entry.
        assertEquals("Close", ConfigFileHelper.readLocalizationValue(close, "sv"))
        // An unknown text key gives null instead of throwing.
        assertNull(ConfigFileHelper.readTextObject(config, "missing"))
        val item = TextItem("t", arrayListOf(Localization("sv", "Stäng"), Localization("default", "Close")), arrayListOf())
        assertEquals("Stäng", ConfigFileHelper.readLocalizationValue(item, "sv"))
    }

    @Test
    fun `wrapper page is copied to files and updated from its url`() {
        // The path is asserted non-null, and its file already holds the bundled wrapper page.
        val path = AssetsController.getWrapperPath(app)!!
        assertEquals(asset("PaymentsWrapper.html"), File(path).readText())
        val assets = AssetsController(DispatcherProvider(), app, net.client)
        net.answers["PaymentsWrapper.html"] = MockResponse().setBody("<p>new</p>").setHeader("Last-Modified", newDate)
        // join waits for the update job, so the file is written before the next step.
        runBlocking { assets.updateAssets().join() }
        // The second update gets a 304. Its request must carry the Last-Modified saved from the
        // first response, and the file keeps the first download.
        net.answers["PaymentsWrapper.html"] = MockResponse().setResponseCode(304)
        runBlocking { assets.updateAssets().join() }
        assertEquals(newDate, net.requests.last().getHeader("If-Modified-Since"))
        assertEquals("<p>new</p>", File(path).readText())
    }
}
