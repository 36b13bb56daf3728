/*
 * Shows the web view registered under webViewId inside a non-cancelable dialog, and loads URLs,
 * HTML, sizes and scroll offsets into that same web view. showFullscreenDialog detaches the web
 * view from its current parent and stacks it over a full-size overlay view in a RelativeLayout. It
 * stores the dialog in the shared dialog field, which isShowing, dismissIfShowing and the
 * slide-out animation all read. Positions "top" and "bottom" pin the web view to that edge at the
 * configured height and slide it in from off screen, while "full" fills the dialog with no
 * animation. The back key never closes the dialog; instead it posts a "backButtonPressed" message
 * through the PaymentViewController so the page can respond.
 */
package com.selviren.mobile.sdk.fullscreen

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.RelativeLayout
import com.selviren.mobile.R
import com.selviren.mobile.sdk.base.analytics.AnalyticsManager
import com.selviren.mobile.sdk.base.analytics.createErrorEvent
import com.selviren.mobile.sdk.base.analytics.logAnalyticEvent
import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.paymentcontroller.PaymentViewController
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.webview.WebViewManager
import java.util.UUID

/**
 * webViewId is read again on every call, so changing it sends later loads, resizes and animations
 * to another wrapper.
 */
internal class FullscreenDialogController(
    private val nativeFunctionsController: PaymentViewController,
    var webViewId: Int,
    private var analyticsManager: AnalyticsManager
) {
    /**
     * Set only by showFullscreenDialog and null until then, so isShowing and dismissIfShowing
     * report false and the animator listener does nothing.
     */
    private var dialog: Dialog? = null

    /**
     * Attached only to slide-out animations, so the dialog closes once the web view has moved off
     * screen, not when it starts moving.
     */
    private val animatorListener = object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {
            dialog?.dismiss()
        }

        override fun onAnimationCancel(animation: Animator) {}

        override fun onAnimationRepeat(animation: Animator) {}
    }

    // Sends the "backButtonPressed" message to JS.
    private fun sendBackButtonPressed() {
        val messageDetails = mapOf<String, String>()
        // The message id is the first seven hex characters of a random UUID with dashes removed,
        // for example "3f9a0c1".
        val uniqueId = UUID.randomUUID().toString()
            .replace("-", "")
            .subSequence(0, 7)
            .toString()

        val nativeFunctionsName = nativeFunctionsController.senderName
        val webViewMessage = WebViewMessage(
            action = "backButtonPressed",
            sender = nativeFunctionsName,
            target = "*",
            messageId = uniqueId,
            params = messageDetails
        )
        nativeFunctionsController.sendMessage(webViewMessage)
    }

    // True while the fullscreen dialog shows.
    val isShowing: Boolean get() = dialog?.isShowing == true

    // Close fullscreen dialog if showing, returns false if the dialog was not showing (not handled).
    fun dismissIfShowing(): Boolean {
        // The state is read before dismissing, so the result says whether there was anything to
        // close; a second call then returns false.
        val showing = dialog?.isShowing == true
        if (showing) {
            dialog?.dismiss()
        }
        return showing
    }

    // Creates the overlay view placed under the webview; tapping it hides the webview if closeOnOverlayTap is true.
    private fun createOverlayView(context: Context, fullscreenConfiguration: FullscreenConfiguration): View {
        val view = View(context).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            // Without this listener, overlay taps do nothing. The web view is added above the
            // overlay, so only taps outside the web view's area reach it.
            if (fullscreenConfiguration.closeOnOverlayTap == true) {
                setOnClickListener {
                    if (it.id == this.id) {
                        animateWebView(fullscreenConfiguration.position, animateDown = true, height = fullscreenConfiguration.height)
                    }
                }
            }
        }
        return view
    }

    fun loadSeparateFullscreenUrl(inputUrl: String) {
        var urlToLoad = inputUrl

        if (urlToLoad.endsWith(".pdf")) {
            urlToLoad = "https://docs.google.com/viewerng/viewer?url=${Uri.encode(urlToLoad)}"
        } else if (urlToLoad.startsWith("//")) {
            urlToLoad = "https:$urlToLoad"
        }

        // If the web view is null, the let block yields null from the safe call, so the error
        // branch runs just as it does for a missing wrapper.
        WebViewManager.getInstance().getWrapper(webViewId)?.let { wrapper ->
            val webView = wrapper.webView
            // Appends to an existing query instead of replacing it, keeping its encoding. For
            // example, "a=1" becomes "a=1&mobileSdkTimestamp=<millis>", and a URL with no query
            // gets just the timestamp. The fragment is carried over unchanged.
            val timestampedUri = Uri.parse(urlToLoad).buildUpon()
                .appendQueryParameter("mobileSdkTimestamp", System.currentTimeMillis().toString())
                .build()
            webView?.loadUrl(timestampedUri.toString())
        } ?: run {
            logError("Missing web view wrapper")
            logAnalyticEvent(
                createErrorEvent(
                    "failedToLoadSeparateFullscreenUrl",
                    "Failed to load url because there is no wrapper for fullscreen web view id $webViewId, url: $urlToLoad"
                ).addParams(
                    "url" to urlToLoad
                )
            )
        }
    }

    fun loadSeparateFullscreenHtml(htmlSnippet: String, url: String) {
        // The url only serves as the base for resolving relative links in the snippet and is not
        // fetched. loadDataWithBaseURL returns Unit, so the error branch runs only when the
        // wrapper or its web view is missing.
        WebViewManager.getInstance().getWrapper(webViewId)?.webView?.let {
            it.loadDataWithBaseURL(url, htmlSnippet, "text/html", "UTF-8", "")
        } ?: run {
            logError("Missing web view wrapper")
            logAnalyticEvent(
                createErrorEvent(
                    "failedToLoadSeparateFullscreenHtml",
                    "Failed to load because there was no wrapper for fullscreen web view id $webViewId, url: $url"
                )
            )
        }
    }

    /**
     * Creates and shows a fullscreen dialog.
     * Returns true if successful, false if not able to show the dialog.
     */
    fun showFullscreenDialog(activityContext: Context, fullscreenConfiguration: FullscreenConfiguration): Boolean {
        // Any other style, including null, gets the half-translucent theme.
        val theme = when (fullscreenConfiguration.style) {
            "transparent" -> R.style.Theme_AppCompat_Translucent
            else -> R.style.Theme_AppCompat_HalfTranslucent
        }
        WebViewManager.getInstance().getWrapper(webViewId)?.webView?.let { webView ->
            dialog = Dialog(activityContext, theme).apply {
                // Not cancelable, so back presses and outside touches don't dismiss the dialog;
                // back is routed to the key listener below.
                setCancelable(false)
            }
            // Android requires window features to be requested before setContentView, which is why
            // this precedes the layout step.
            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // A transparent web view background lets the dialog theme and overlay show around the
            // page content.
            webView.setBackgroundColor(Color.TRANSPARENT)

            val container = createFullscreenLayout(activityContext, webView, fullscreenConfiguration)
            dialog?.setContentView(container)
            dialog?.setOnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Handle back button press
                    sendBackButtonPressed()
                    true
                } else {
                    // Other keys fall through to the dialog's default handling.
                    false
                }
            }
            // The dialog window is stretched to the whole screen so the container and overlay
            // cover it whatever size the theme gives.
            dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            // Slide the web view in if the notification shouldn't be fullscreen
            dialog?.setOnShowListener {
                if (fullscreenConfiguration.position != "full") {
                    // For example, with position "bottom" and height 400, the web view starts at
                    // translationY 400 and moves to 0.
                    animateWebView(fullscreenConfiguration.position, false, fullscreenConfiguration.height)
                }
            }
            // show() fires the show listener, so the slide-in starts only once the window is
            // visible.
            dialog?.show()

            // The return exits showFullscreenDialog from inside let. The run branch is reached
            // only when the wrapper or web view is missing; then no dialog is built and the field
            // keeps its old value.
            return true
        } ?: run {
            return false
        }
    }

    fun setFullscreenHeight(newHeight: Float) {
        // Width always fills the parent; only the height changes, truncated to whole pixels. The
        // top or bottom alignment of a shown web view is kept.
        WebViewManager.getInstance().getWrapper(webViewId)?.webView?.let { webView ->
            val params = webView.layoutParams as? RelativeLayout.LayoutParams
                ?: RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0)
            params.height = newHeight.toInt()
            // Reassigning layoutParams is what requests a new layout; changing the height on the
            // existing object alone would not.
            webView.layoutParams = params
        }
    }

    fun scrollWebView(top: Int, left: Int, width: Int, height: Int, animated: Boolean) {
        // scrollTo takes x first, so left maps to x and top maps to y, and the jump is immediate.
        WebViewManager.getInstance().getWrapper(webViewId)?.webView?.scrollTo(left, top)
    }

    private fun animateWebView(position: String?, animateDown: Boolean, height: Float?) {
        val webView = WebViewManager.getInstance().getWrapper(webViewId)?.webView

        // Move the notification off screen if the top / bottom point is the reference
        val yAmount = (height ?: AnimationConstants.START_OFFSET).let { if (position == "top") -it else it }
        val fromYDelta = if (animateDown) 0f else yAmount
        val toYDelta = if (animateDown) yAmount else 0f

        // "full" has no off-screen target, so closing simply dismisses. Opening never reaches here
        // for "full", because the show listener skips it.
        if (animateDown && position == "full") {
            dialog?.dismiss()
        } else {
            val animation = ObjectAnimator.ofFloat(webView, "translationY", fromYDelta, toYDelta)
            animation.duration = AnimationConstants.DURATION_MS
            animation.start()

            // Dismiss the notification
            if (animateDown) {
                // Only slide-outs get the listener, so slide-ins leave the dialog open.
                animation.addListener(animatorListener)
            }
        }
    }

    private fun createFullscreenLayout(
        context: Context,
        webView: WebView,
        fullscreenConfiguration: FullscreenConfiguration
    ): RelativeLayout {
        val container = RelativeLayout(context).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
        }

        val overlayView = createOverlayView(context, fullscreenConfiguration)

        // Prevent the move gesture if it's not allowed
        if (fullscreenConfiguration.isTouchMoveAllowed == false) {
            blockTouchMove(webView)
        }

        // The params are set before re-parenting so the web view is laid out with them as soon as
        // it joins the container.
        webView.layoutParams = createLayoutParams(webView, fullscreenConfiguration)
        (webView.parent as? ViewGroup)?.let {
            // A view that still has a parent cannot be added to another one. Note that this clears
            // every child of the old parent, not just the web view.
            it.removeAllViews()
        }

        // The overlay is added first so it is drawn beneath the web view, and the web view
        // receives touches within its own bounds.
        container.addView(overlayView)
        container.addView(webView)

        return container
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun blockTouchMove(webView: WebView) {
        webView.setOnTouchListener(MoveBlockingTouchListener)
    }

    // Creates the layout params for the webview based on the fullscreen configuration.
    private fun createLayoutParams(
        webView: WebView,
        fullscreenConfiguration: FullscreenConfiguration
    ): RelativeLayout.LayoutParams {
        val height = if (fullscreenConfiguration.position != "full") {
            // The height is truncated to whole pixels, and a null height fills the parent; a null
            // position counts as not "full".
            fullscreenConfiguration.height?.toInt() ?: RelativeLayout.LayoutParams.MATCH_PARENT
        } else {
            RelativeLayout.LayoutParams.MATCH_PARENT
        }

        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            height
        )

        // Align the web view to the top or bottom edge if the notification shouldn't be fullscreen
        if (fullscreenConfiguration.position == "bottom") {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        } else if (fullscreenConfiguration.position == "top") {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        } else {
            // Positions other than "top" and "bottom" get no alignment. translationY is reset so
            // an offset left by an earlier slide does not shift the view.
            webView.translationY = 0f
        }

        return params
    }

    private object MoveBlockingTouchListener : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // Returning true consumes only move events: taps still reach the web view, but drags
            // and scrolls inside the page are swallowed.
            return event.action == MotionEvent.ACTION_MOVE
        }
    }
}
