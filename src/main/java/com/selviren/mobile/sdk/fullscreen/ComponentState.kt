package com.selviren.mobile.sdk.fullscreen

import android.app.Dialog
import android.content.res.Resources
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.view.WindowManager
import com.selviren.mobile.R
import com.selviren.mobile.sdk.base.analytics.createDebugEvent
import com.selviren.mobile.sdk.base.analytics.createErrorEvent
import com.selviren.mobile.sdk.base.analytics.logAnalyticEvent
import com.selviren.mobile.sdk.dispatchers.DispatcherProvider
import com.selviren.mobile.sdk.logging.logDebug
import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.paymentcontroller.PaymentComponents
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Drives one fullscreen cycle: the WebView is covered by a screenshot, moved into a dialog, put
 * back in the PaymentView, and then the dialog is dismissed.
 */
internal class ComponentState(
    private val coroutinesContextDispatcher: DispatcherProvider = DispatcherProvider()
) : CoroutineScope {

    var tag: String? = null

    /**
     * The PaymentView and WebView this state works on.
     */
    private var components: PaymentComponents? = null

    private var dialog: Dialog? = null
    private var overlayHeight: Int? = null
    private var screenshotView: ScreenshotView? = null
    /**
     * Cancelling this job cancels every coroutine launched in this scope.
     */
    private var job: Job = Job()
    /**
     * Changed only by moveToNextState; isValidTransition checks incoming actions against it.
     */
    var state: PaymentComponentState = PaymentComponentState.Gone

    override val coroutineContext: CoroutineContext
        get() = coroutinesContextDispatcher.mainDispatcher + job

    fun attachComponents(components: PaymentComponents) {
        this.components = components
    }

    /**
     * Creates the WebView fullscreen dialog.
     *
     * @return Dialog created.
     */
    private fun createDialog(): Dialog? {
        // Returns null with no side effects if either component is missing.
        val paymentView = components?.getPaymentView() ?: return null
        val webView = components?.webView ?: return null
        return Dialog(paymentView.context, R.style.RollingUpDialogTheme).apply {
            // The dialog cannot be closed by back or outside taps, so only restoreWebView closes
            // it.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            requestWindowFeature(Window.FEATURE_NO_TITLE)

            // A view can have only one parent, so the WebView must be detached before it becomes
            // the dialog content.
            paymentView.removeView(webView)
            setContentView(webView)

            window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )

            // Drops the screenshot reference once the dialog is gone.
            setOnDismissListener {
                screenshotView = null
            }
        }
    }

    /**
     * Creates a Dialog and displays the WebView in it.
     *
     * @return True if the Dialog has been successfully presented, false if not.
     */
    fun showFullscreen(): Boolean {
        // Create fullscreen with WebView
        dialog = createDialog()

        // Check if dialog has been created
        if (dialog == null) {
            logError(this, "Failed to create fullscreen webview")
            logAnalyticEvent(
                createErrorEvent(
                    this,
                    "failedToCreateFullscreenDialog",
                    "PaymentView or WebView is null"
                ).add(components?.getPaymentView())
                    .add(components?.webView)
            )
        }

        // Display fullscreen
        dialog?.show()

        // Check if dialog is showing
        val isShowing = dialog?.isShowing ?: false
        // Covers both a dialog that failed to create and one that did not show; either way the
        // caller gets false.
        if (!isShowing) {
            logAnalyticEvent(
                createErrorEvent(
                    this,
                    "failedToShowFullscreenDialog",
                    "The dialog may have been successfully created but is not showing"
                ).add(components?.getPaymentView())
                    .add(components?.webView)
            )
        }
        return isShowing
    }

    /**
     * Removes the screenshot view.
     * Creates the origin PaymentView layout again with the WebView in it.
     */
    fun replaceOverlay(): Boolean {
        components?.getPaymentView()?.let { paymentView ->
            components?.webView?.let { webView ->
                (screenshotView?.parent as? ViewGroup)?.removeView(screenshotView)
                screenshotView?.let { screenshot ->
                    screenshot.loadScreenshot(null)
                    // The cleared screenshot stays as the dialog content until the dialog is
                    // dismissed.
                    dialog?.setContentView(screenshot)
                }
                (webView.parent as ViewGroup?)?.removeView(webView)
                // Clears the screenshot and any other leftover children.
                paymentView.removeAllViews()
                paymentView.addView(webView)
                // Reapplies the height from setOverlayHeight, or fills the parent if none was set.
                webView.layoutParams?.height = overlayHeight ?: MATCH_PARENT
                // Reassigning layoutParams requests a new layout; changing height alone does not.
                webView.layoutParams = webView.layoutParams
                return true
            } ?: logAnalyticEvent(
                createErrorEvent(
                    this,
                    "failedToReplaceOverlay",
                    "WebView reference is null"
                ).add(paymentView)
            )
        } ?: logAnalyticEvent(
            createErrorEvent(
                this,
                "failedToReplaceOverlay",
                "PaymentView reference is null"
            ).add(components?.webView)
        )
        return false
    }

    /**
     * Adds a screenshot of the WebView to be rendered instead of the WebView.
     */
    fun addScreenshot(): Boolean = try {
        // Returns false if either component is null or the WebView has no layout params;
        // exceptions are logged and also give false.
        components?.getPaymentView()?.let { paymentView ->
            components?.webView?.let { webView ->
                val context = paymentView.context
                val screenshot = ScreenshotView(context)
                // The capture finishes asynchronously, so the image can appear after the view is
                // added.
                screenshot.loadScreenshot(webView)
                screenshotView = screenshot
                // Added on top of the WebView, which stays in the PaymentView until showFullscreen
                // moves it.
                paymentView.addView(screenshot)
                webView.layoutParams?.let { layoutParams ->
                    layoutParams.height = MATCH_PARENT
                    true
                }
            }
        } ?: false
    } catch (e: Throwable) {
        logAnalyticEvent(
            createErrorEvent(
                this,
                "failedToAddScreenshotToPaymentView",
                "${e.message} caused by: ${e.cause}"
            ).add(components?.getPaymentView())
                .add(components?.webView)
        )
        false
    }

    /**
     * Dismisses the fullscreen dialog.
     *
     * @return True if the dialog was showing and has been dismissed, false if not.
     */
    fun restoreWebView(): Boolean {
        // True only when a dialog exists and is showing; the reference is cleared after dismissal.
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
            dialog = null
            return true
        } else {
            logAnalyticEvent(
                createErrorEvent(
                    this,
                    "failedToRestoreWebView",
                    if (dialog == null) "Fullscreen dialog is null" else "Fullscreen dialog is not showing"
                ).add(components?.getPaymentView())
                    .add(components?.webView)
            )
            return false
        }
    }

    /*
     * @return True if the fullscreen dialog is showing, false if not.
     */
    fun isShowing(): Boolean {
        // False before showFullscreen and after restoreWebView.
        return dialog?.isShowing ?: false
    }

    /**
     * Sets the new state and logs the corresponding event.
     *
     * @param message the current WebViewMessage received from the cross-platform layer.
     */
    fun moveToNextState(message: WebViewMessage? = null) {
        // Fixed cycle regardless of the message action; the message is only logged.
        val newState = when (state) {
            PaymentComponentState.Gone -> PaymentComponentState.ReplacedWebView
            PaymentComponentState.ReplacedWebView -> PaymentComponentState.PresentingFullscreen
            PaymentComponentState.PresentingFullscreen -> PaymentComponentState.ReplacedOverlay
            PaymentComponentState.ReplacedOverlay -> PaymentComponentState.Gone
        }
        // Logged before assignment so the event carries both the old and new state.
        logAnalyticEvent(
            createDebugEvent(this, "movingFullscreenEvent")
                .add("oldState" to state.name)
                .add("newState" to newState.name)
                .add(message)
        )
        state = newState
    }

    /**
     * Checks that the received action is allowed to be performed with the current flow state.
     * Unknown actions are logged and rejected.
     *
     * @param message the current WebViewMessage received from the cross-platform layer.
     *
     * @return True if the action is valid.
     */
    fun isValidTransition(message: WebViewMessage): Boolean {
        // Each action is allowed from exactly one state, matching the order in moveToNextState.
        when (message.action) {
            "fullscreenReplaceWebView" -> return state == PaymentComponentState.Gone
            "fullscreenMoveWebView" -> return state == PaymentComponentState.ReplacedWebView
            "fullscreenReplaceOverlay" -> return state == PaymentComponentState.PresentingFullscreen
            "fullscreenRestoreWebView" -> return state == PaymentComponentState.ReplacedOverlay
        }
        // Also reached for a known action arriving in the wrong state.
        logAnalyticEvent(
            createErrorEvent(
                this,
                "incorrectMovingFullscreenTransition",
                "Received an incorrect moving fullscreen action (${message.action})"
            ).add(message)
        )
        logDebug(
            this,
            "Invalid action ${message.action} during current state $state"
        )
        return false
    }

    /**
     * Saves the desired height and applies it if the state is Gone.
     *
     * @param height the height in dp.
     */
    fun setOverlayHeight(height: Float) {
        // Converts dp to px and adds 10 px, e.g. 100 dp at density 2.0 gives 210 px.
        overlayHeight = (height * Resources.getSystem().displayMetrics.density).roundToInt() + 10
        components?.getPaymentView()?.let { paymentView ->
            if ((overlayHeight ?: 0) > paymentView.height) {
                overlayHeight = MATCH_PARENT
            }
        }
        // In other states the stored height is applied later by replaceOverlay.
        if (state == PaymentComponentState.Gone) {
            components?.webView?.let { webView ->
                webView.layoutParams?.height = overlayHeight ?: MATCH_PARENT
                webView.layoutParams = webView.layoutParams
            }
        }
    }
}
