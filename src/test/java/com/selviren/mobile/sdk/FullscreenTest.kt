/*
 * Tests the separate fullscreen of a payment view, driven by bridge messages from the page. It
 * covers loading a URL before showing, showing as a dialog, loading HTML, resizing, forwarding the
 * back key, hiding, and hiding twice. It also covers how fullscreenLoadUrl rewrites URLs and loads
 * into a dialog that is already showing. Each test builds a new setup whose page sends messages
 * and reads answers.
 */
package com.selviren.mobile.sdk

import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.RelativeLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FullscreenTest {

    private val sdk = PaymentViewSetup()
    private val page = sdk.page

    /**
     * Default show parameters. The name picks the placement, and bottom aligns the web view to the
     * parent's bottom, as asserted below.
     */
    private fun show(name: String = "full") = page.send("fullscreenShow", mapOf(
        "name" to name, "height" to "300", "backgroundColor" to "transparent", "animated" to "true", "elevation" to "false"
    ))

    @Test
    fun showsLoadsAndHidesSeparateFullscreen() {
        page.send("fullscreenLoadUrl", mapOf("url" to "https://shop.test/info"))
        // The fullscreen web view outlives a collection before it shows.
        System.gc()
        show(name = "bottom")
        assertEquals("true", page.answer("fullscreenShowResponse"))
        val dialog = ShadowDialog.getLatestDialog()
        val webView = sdk.fullscreenWebView()
        // The fullscreen web view is the second child of the dialog's content.
        assertSame(webView, (dialog.content() as ViewGroup).getChildAt(1))
        // The URL loaded before showing gains a mobileSdkTimestamp query parameter.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("https://shop.test/info?mobileSdkTimestamp="))

        page.send("fullscreenLoadHtml", mapOf("html" to "<p>Hi</p>", "url" to "https://shop.test/"))
        assertEquals("<p>Hi</p>", shadowOf(webView).lastLoadDataWithBaseURL.data)
        page.send("heightChanged", mapOf("height" to "200"))
        val params = webView.layoutParams as RelativeLayout.LayoutParams
        // heightChanged sets the layout height to 200 and keeps the bottom alignment rule.
        assertEquals(200, params.height)
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM))

        // The back key is forwarded to the page as a backButtonPressed broadcast and does not
        // close the dialog.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        page.pump()
        assertEquals("*", page.receivedWith("backButtonPressed").single().getString("receiver"))
        assertTrue(dialog.isShowing)

        page.send("fullscreenHide")
        assertEquals("true", page.answer("fullscreenHideResponse"))
        assertFalse(dialog.isShowing)
        // A second hide, with nothing showing, answers false.
        page.send("fullscreenHide")
        assertEquals("false", page.answer("fullscreenHideResponse"))
    }

    @Test
    fun loadUrlRewritesAndTimestampsTheUrl() {
        // Keeps only the text before mobileSdkTimestamp=, cutting off the varying timestamp but
        // keeping the ? or & separator in front of it.
        fun load(url: String): String {
            page.send("fullscreenLoadUrl", mapOf("url" to url))
            return shadowOf(sdk.fullscreenWebView()).lastLoadedUrl.substringBefore("mobileSdkTimestamp=")
        }
        // A URL ending in .pdf is wrapped in a document viewer URL, with the original URL encoded
        // as its url parameter.
        assertEquals("https://docs.google.com/viewerng/viewer?url=https%3A%2F%2Fshop.test%2Fterms.pdf&", load("https://shop.test/terms.pdf"))
        // A scheme-relative URL is given https.
        assertEquals("https://cdn.test/page?", load("//cdn.test/page"))
        // A query value that is already percent-encoded is kept as it is, not encoded a second
        // time.
        assertEquals("https://shop.test/pay?back=https%3A%2F%2Fa.test%2Fb%3Fx%3D1%26y%3D2&", load("https://shop.test/pay?back=https%3A%2F%2Fa.test%2Fb%3Fx%3D1%26y%3D2"))
    }

    @Test
    fun loadUrlWhileShowingLoadsInTheDialogThatHides() {
        show()
        val dialog = ShadowDialog.getLatestDialog()
        page.send("fullscreenLoadUrl", mapOf("url" to "https://shop.test/info"))
        val webView = sdk.fullscreenWebView()
        // Loading while the dialog shows uses the web view already inside that dialog.
        assertSame(webView, (dialog.content() as ViewGroup).getChildAt(1))
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("https://shop.test/info?"))
        page.send("fullscreenHide")
        assertEquals("true", page.answer("fullscreenHideResponse"))
        assertFalse(dialog.isShowing)
    }
}
