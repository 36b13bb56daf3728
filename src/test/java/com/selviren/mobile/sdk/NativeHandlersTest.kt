/*
 * Checks the hybrid SDK's native message handlers through a page that asks and reads the answer.
 * The handshake must report device and app fields, and storage keeps key-value pairs in shared
 * preferences. Logging obeys level toggling and a fixed format, and external apps and the external
 * browser are probed or opened. Failures show up as missing answers and as entries the handlers
 * write to Robolectric's ShadowLog under their own tags.
 */
package com.selviren.mobile.sdk

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import com.selviren.mobile.sdk.api.hybrid.KlarnaHybridSDK
import com.selviren.mobile.sdk.logging.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NativeHandlersTest {

    /**
     * A custom scheme that resolves only when a test registers an activity for it.
     */
    private val bankUrl = "bankapp://pay"

    @Test
    fun handshake() {
        val app = HybridApp()
        val params = app.ask("handshake")!!
        val expected = mapOf(
            "nativeName" to "Hybrid SDK", "nativeVersion" to KlarnaHybridSDK.version,
            "merchantAppID" to app.application.packageName, "merchantReturnURL" to "app://return",
            "osName" to "Android", "deviceName" to Build.MODEL, "features" to "[\"enhanced_3ds\"]"
        )
        // Only the expected keys are compared, by mapping them through the answer, so extra
        // handshake fields don't fail the test.
        assertEquals(expected, expected.mapValues { params.getString(it.key) })
    }

    @Test
    fun handshakeWithPhoneStatePermissionOnly() {
        val application = RuntimeEnvironment.getApplication()
        // The permission is granted, but telephony still denies access, so the handshake must
        // answer without logging a read failure.
        shadowOf(application).grantPermissions("android.permission.READ_PHONE_STATE")
        // As from Android 10, the identifiers need more than that permission.
        shadowOf(application.getSystemService(TelephonyManager::class.java)).setReadPhoneStatePermission(false)
        assertEquals("Android", HybridApp().ask("handshake")?.getString("osName"))
        assertTrue(ShadowLog.getLogs().none { it.msg.startsWith("Failed to read message") })
    }

    @Test
    fun webStorage() {
        val app = HybridApp()
        assertEquals("v", app.ask("putData", "key" to "k", "value" to "v")?.getString("value"))
        // Values land in a named preferences file under the key with an "sdk_" prefix, so "k" is
        // stored as "sdk_k".
        val prefs = app.application.getSharedPreferences("com.selviren.mobile.sdk.preferences", 0)
        assertEquals("v", prefs.getString("sdk_k", null))
        assertEquals("k=v", app.ask("getData", "key" to "k")?.let { "${it["key"]}=${it["value"]}" })
    }

    @Test
    fun storageWithoutValueDeletesAndWithoutKeyIsOnlyLogged() {
        val app = HybridApp()
        app.ask("putData", "key" to "k", "value" to "v")
        // putData without a value deletes the entry, so neither this answer nor a later getData
        // carries a value.
        assertFalse(app.ask("putData", "key" to "k")!!.has("value"))
        assertFalse(app.ask("getData", "key" to "k")!!.has("value"))
        // A message without a key gets no answer at all; one put and one get here give the two
        // logged lines checked below.
        assertNull(app.ask("putData", "value" to "v"))
        assertNull(app.ask("getData"))
        assertEquals(2, ShadowLog.getLogsForTag("StorageMessageHandler").count { it.msg == "Missing key field in message." })
    }

    @Test
    fun logging() {
        val app = HybridApp()
        // The "verbose" level lets debug messages through.
        app.ask("toggleLogging", "level" to "verbose", "isPublic" to "true")
        app.ask("logMessage", "type" to "debug", "message" to "d")
        app.ask("logMessage", "type" to "error", "message" to "e")
        val logs = ShadowLog.getLogsForTag("LoggingDelegate").map { it.type to it.msg }
        // Each line reads as the page name and "logMessage" in brackets, then "-type: message".
        val prefix = "[${app.page.name}]-[logMessage]"
        assertEquals(listOf(Log.DEBUG to "$prefix-debug: d", Log.ERROR to "$prefix-error: e"), logs)
        // formatError joins the level, the visibility and the text with commas, here after logging
        // was made public.
        assertEquals("error, Public, x", Logger.formatError(this, "x"))
    }

    @Test
    fun logLevelsFilterTheWebSidesLogsAndAnUnknownLevelChangesNothing() {
        val app = HybridApp()
        // "error" passes only the error message, "off" passes nothing, and the unknown "loud"
        // leaves "off" in place, so one line remains in total.
        for (level in listOf("error", "off", "loud")) {
            app.ask("toggleLogging", "level" to level)
            app.ask("logMessage", "type" to "debug", "message" to level)
            app.ask("logMessage", "type" to "error", "message" to level)
        }
        val logs = ShadowLog.getLogsForTag("LoggingDelegate").map { it.msg }
        assertEquals(listOf("[${app.page.name}]-[logMessage]-error: error"), logs)
    }

    @Test
    fun externalApps() {
        val app = HybridApp()
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.bank"; name = "Pay" } }
        // The resolve info makes the view intent for bankUrl resolve, so the app counts as
        // available.
        shadowOf(app.application.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(bankUrl)), info)
        assertEquals("available", app.ask("testExternalApp", "url" to bankUrl)?.getString("available"))
        assertEquals("true", app.ask("openExternalApp", "url" to bankUrl)?.getString("success"))
        assertEquals(bankUrl, shadowOf(app.application).nextStartedActivity.dataString)
    }

    @Test
    fun externalAppsUnavailableUncertainOrFailingToStart() {
        val app = HybridApp()
        assertEquals("unavailable", app.ask("testExternalApp", "url" to bankUrl)?.getString("available"))
        // Without a url the answer is "uncertain", with "unknown" as its url.
        assertEquals("uncertain unknown", app.ask("testExternalApp")?.let { "${it["available"]} ${it["url"]}" })
        // With checkActivities on, starting an unresolvable intent throws, so the open answers
        // "false" and records no started activity.
        shadowOf(app.application).checkActivities(true)
        assertEquals("false", app.ask("openExternalApp", "url" to bankUrl)?.getString("success"))
        assertNull(shadowOf(app.application).nextStartedActivity)
    }

    @Test
    fun externalBrowser() {
        val app = HybridApp()
        app.ask("openExternalBrowser", "url" to "shop.example.com/terms")
        val started = shadowOf(app.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://shop.example.com/terms", started.action to started.dataString)
    }

    @Test
    fun externalBrowserKeepsTheSchemeAndRejectsInvalidOrMissingUrls() {
        val app = HybridApp()
        // The http URL keeps its scheme, while "not a url" and the missing url are rejected, each
        // with one log entry.
        app.ask("openExternalBrowser", "url" to "http://shop.example.com")
        app.ask("openExternalBrowser", "url" to "not a url")
        app.ask("openExternalBrowser")
        assertEquals("http://shop.example.com", shadowOf(app.application).nextStartedActivity.dataString)
        // Only the first call started an activity.
        assertNull(shadowOf(app.application).nextStartedActivity)
        assertEquals(2, ShadowLog.getLogsForTag("ExternalBrowserDelegate").size)
    }
}
