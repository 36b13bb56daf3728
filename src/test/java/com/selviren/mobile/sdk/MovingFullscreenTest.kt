/*
 * Checks the cycle in which a page moves the payment web view into a fullscreen dialog and back:
 * screenshot placeholder, dialog, overlay swap and restore, each answered "true" or "false". It
 * also checks that the screenshot is drawn on the main thread. Moves out of order, or from a
 * component other than the one that began the cycle, must be refused.
 */
package com.selviren.mobile.sdk

import com.selviren.mobile.sdk.fullscreen.ScreenshotView
import com.selviren.mobile.sdk.stubs.WebComponentStandIn
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MovingFullscreenTest {

    private val sdk = PaymentViewSetup()
    private val page = sdk.page

    /**
     * Returns the success param of the last matching "Response" message, or null if none arrived.
     */
    private fun move(action: String, from: WebComponentStandIn = page): String? {
        from.send(action)
        return from.answer(action + "Response")
    }

    @Test
    fun movesWebViewIntoDialogAndBack() {
        assertEquals("true", move("fullscreenReplaceWebView"))
        // After the replace step, the web view stays at index 0 and a ScreenshotView sits above it
        // at index 1.
        assertSame(sdk.webView, sdk.view.getChildAt(0))
        assertTrue(sdk.view.getChildAt(1) is ScreenshotView)

        assertEquals("true", move("fullscreenMoveWebView"))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertSame(sdk.webView, dialog.content())

        assertEquals("true", move("fullscreenReplaceOverlay"))
        // The overlay swap removes the screenshot and puts the web view back in the payment view,
        // before the dialog closes on restore.
        assertEquals(1, sdk.view.childCount)
        assertSame(sdk.view, sdk.webView.parent)

        assertEquals("true", move("fullscreenRestoreWebView"))
        assertFalse(dialog.isShowing)
        // The cycle is over: any component may start the next one.
        assertEquals("true", move("fullscreenReplaceWebView", sdk.otherPage()))
    }

    @Test
    fun screenshotIsDrawnOnTheMainThread() {
        var drawnOn: Thread? = null
        val source = object : View(sdk.activity) {
            override fun draw(canvas: Canvas) { drawnOn = Thread.currentThread(); super.draw(canvas) }
        }
        // A non-empty 10×10 layout gives the screenshot something to draw.
        source.layout(0, 0, 10, 10)
        val screenshot = ScreenshotView(sdk.activity)
        screenshot.loadScreenshot(source)
        // The draw is posted to the main looper; without idling it, drawnOn stays null.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(Looper.getMainLooper().thread, drawnOn)
        assertNotNull(screenshot.drawable)
    }

    @Test
    fun refusesMovesOutOfOrderOrFromAnotherSender() {
        assertEquals("false", move("fullscreenMoveWebView"))
        assertEquals("true", move("fullscreenReplaceWebView"))
        val other = sdk.otherPage()
        // Another component is refused even at the right step, because it did not begin the cycle.
        assertEquals("false", move("fullscreenMoveWebView", other))
        // Restoring before moving is out of order and refused, yet the cycle survives and the next
        // move succeeds.
        assertEquals("false", move("fullscreenRestoreWebView"))
        assertEquals("true", move("fullscreenMoveWebView"))
    }
}
