package com.selviren.mobile.sdk

import android.app.Activity
import android.webkit.WebView
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentView
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentViewCallback
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentsSDKError
import com.selviren.mobile.sdk.stubs.WebComponentStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PaymentViewFlowTest {

    @Test
    fun flow() {
        KlarnaMobileSDKCommon.application = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = mutableListOf<String>()
        val callback = object : KlarnaPaymentViewCallback {
            override fun onInitialized(view: KlarnaPaymentView) { events.add("initialized") }
            override fun onLoaded(view: KlarnaPaymentView) { events.add("loaded") }
            override fun onLoadPaymentReview(view: KlarnaPaymentView, showForm: Boolean?) { events.add("review") }
            override fun onAuthorized(view: KlarnaPaymentView, approved: Boolean, authToken: String?, finalizeRequired: Boolean?) { events.add("authorized $approved $authToken $finalizeRequired") }
            override fun onReauthorized(view: KlarnaPaymentView, approved: Boolean, authToken: String?) { events.add("reauthorized") }
            override fun onFinalized(view: KlarnaPaymentView, approved: Boolean, authToken: String?) { events.add("finalized") }
            override fun onErrorOccurred(view: KlarnaPaymentView, error: KlarnaPaymentsSDKError) { events.add("error $error") }
        }
        val view = KlarnaPaymentView(activity, null, "pay_now", callback)
        activity.setContentView(view)
        val page = WebComponentStandIn(view.getChildAt(0) as WebView).start()
        println(page.received)
        view.initialize("token", "app://return")
        page.pump()
        view.load(null)
        page.pump()
        view.authorize(false, null)
        page.pump()
        println(events)
        assertEquals(3, events.size)
    }
}
