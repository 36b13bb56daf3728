package com.selviren.mobile.sdk

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentView
import com.selviren.mobile.sdk.core.webview.WebViewManager
import com.selviren.mobile.sdk.fullscreen.FullscreenDialogController
import com.selviren.mobile.sdk.stubs.WebComponentStandIn
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * A merchant's payment view in an activity, with the stand-in component started on its web view.
 */
internal class PaymentViewSetup {
    /**
     * Kotlin runs init and property initializers in written order, so the application is set
     * before the view is built.
     */
    init {
        KlarnaMobileSDKCommon.application = RuntimeEnvironment.getApplication()
    }

    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val view = KlarnaPaymentView(activity, null, "pay_now", null).also { activity.setContentView(it) }
    val webView = view.getChildAt(0) as WebView
    val page = WebComponentStandIn(webView).start()

    /** A second component on the payment web view; it pumps in place of [page]. */
    fun otherPage() = WebComponentStandIn(webView, "Other").also {
        // The second component registers under the name "Other" before it is used.
        it.postBridge(JSONObject().put("action", "ReceiverAdded").put("receiverName", "Other"))
    }

    /** The web view of the separate fullscreen, as the SDK's fullscreen controller finds it. */
    fun fullscreenWebView() = fullscreenWebView(view.field("controller").field("mobileSdk"))
}

/**
 * Reads a field declared on the runtime class itself, not an inherited one; a null receiver
 * throws.
 */
internal fun Any?.field(name: String): Any? =
    this!!.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/** The separate fullscreen web view of a MobileSdk instance. */
internal fun fullscreenWebView(mobileSdk: Any?): WebView {
    val controller = mobileSdk.field("webViewController").field("fullscreenController") as FullscreenDialogController
    // Throws if no wrapper exists for the id or the wrapper holds no web view.
    return WebViewManager.getInstance().getWrapper(controller.webViewId)!!.webView!!
}

/** The view that a dialog shows. */
internal fun Dialog.content(): View = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

/** The value of a param of the last message with this action that the page received. */
internal fun WebComponentStandIn.answer(action: String, param: String = "success"): String? =
    receivedWith(action).lastOrNull()?.getJSONObject("params")?.optString(param)
