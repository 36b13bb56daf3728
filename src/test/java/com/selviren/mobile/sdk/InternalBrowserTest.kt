/*
 * Checks the SDK's in-app browser dialog as bridge messages drive it: it is shown and hidden on
 * request, a second component is refused while the first owns it, and a 3-D Secure flow reports
 * its outcome back to the page. Each test sends messages from the page on the payment web view. It
 * then inspects the latest Robolectric dialog and the messages that the page received.
 */
package com.selviren.mobile.sdk

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InternalBrowserTest {

    private val sdk = PaymentViewSetup()
    private val page = sdk.page

    /**
     * The browser is whatever dialog was created last, so a test that opens a second browser sees
     * it here unless the SDK keeps the first one up.
     */
    private fun browser() = ShadowDialog.getLatestDialog()

    private fun browserWebView() = browser().content() as WebView

    /**
     * hideOnFailure defaults to "true"; the failure test passes "false" so that the dialog must
     * stay open after the failure URL.
     */
    private fun secure(hideOnFailure: String = "true") = page.send("show3DSecure", mapOf(
        "mainUrl" to "https://bank.test/acs", "successUrl" to "https://shop.test/ok", "failureUrl" to "https://shop.test/fail",
        "hideOnSuccess" to "true", "hideOnFailure" to hideOnFailure
    ))

    /** The bank's page starts loading [url] in the 3-D Secure browser. */
    private fun reach(url: String) {
        val webView = browserWebView()
        // No real navigation happens under Robolectric, so the client's onPageStarted is called
        // directly; pump then runs the main-looper tasks that carry the result to the page.
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        page.pump()
    }

    @Test
    fun showsBrowserAndCompletes3DSecure() {
        page.send("showInternalBrowser", mapOf("url" to "https://shop.test/terms"))
        assertEquals("true", page.answer("showInternalBrowserResponse"))
        assertTrue(browser().isShowing)
        assertEquals("https://shop.test/terms", shadowOf(browserWebView()).lastLoadedUrl)

        // While the first page owns the browser, a request from another component is answered
        // "false".
        val other = sdk.otherPage()
        other.send("showInternalBrowser", mapOf("url" to "https://other.test"))
        assertEquals("false", other.answer("showInternalBrowserResponse"))

        page.send("hideInternalBrowser")
        assertFalse(browser().isShowing)

        secure()
        assertEquals("https://bank.test/acs", shadowOf(browserWebView()).lastLoadedUrl)
        // A URL that starts with successUrl but adds a query still counts as success, and
        // hideOnSuccess "true" closes the dialog.
        reach("https://shop.test/ok?pares=1")
        assertEquals("success", page.answer("completed3DSecure", "result"))
        assertFalse(browser().isShowing)
    }

    @Test
    fun failureKeepsBrowserWhenAskedAndAnswersOnce() {
        secure(hideOnFailure = "false")
        reach("https://bank.test/step2")
        // An intermediate bank URL matches neither successUrl nor failureUrl, so no completion is
        // sent.
        assertNull(page.answer("completed3DSecure", "result"))
        reach("https://shop.test/fail")
        // Once failure has been answered, reaching successUrl sends nothing more; the check below
        // expects exactly one result.
        reach("https://shop.test/ok")
        assertTrue(browser().isShowing)
        // Cancelling after the failure answer adds no "dismissed" result.
        browser().cancel()
        page.pump()
        assertEquals(listOf("failure"), page.receivedWith("completed3DSecure").map { it.getJSONObject("params").getString("result") })
    }

    @Test
    fun userClosingAnswersDismissedAndShowsTheNextQueued() {
        secure()
        val bank = browser()
        // A plain browser request during 3-D Secure is accepted but waits: the bank dialog stays
        // the latest one.
        page.send("showInternalBrowser", mapOf("url" to "https://shop.test/terms"))
        assertEquals("true", page.answer("showInternalBrowserResponse"))
        assertSame(bank, browser())

        bank.cancel()
        page.pump()
        assertEquals("dismissed", page.answer("completed3DSecure", "result"))
        assertTrue(browser().isShowing)
        assertEquals("https://shop.test/terms", shadowOf(browserWebView()).lastLoadedUrl)
    }
}
