// An example merchant app, run under Robolectric: its Application registers with the SDK, its
// Activity puts a payment view for a category in its layout with a callback, and its checkout
// calls initialize, load, authorize and finalize, printing each callback as it arrives. The
// payments web component is played by the stand-in in stubs/.
package com.selviren.mobile.sdk.example

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.webkit.WebView
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentView
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentViewCallback
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentsSDKError
import com.selviren.mobile.sdk.base.PaymentCategory
import com.selviren.mobile.sdk.stubs.WebComponentStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

class MerchantApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        KlarnaMobileSDKCommon.application = this
    }
}

/**
 * Acts as its own payment callback and chains the flow through it. Each step is called only from
 * the callback of the step before, so initialize, load, authorize and finalize run in that order.
 */
class CheckoutActivity : Activity(), KlarnaPaymentViewCallback {
    lateinit var paymentView: KlarnaPaymentView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passes the activity both as context and as callback, and the constructor registers the
        // callback. The view is made in code, so there are no attributes.
        paymentView = KlarnaPaymentView(this, null, PaymentCategory.PAY_LATER, this)
        setContentView(paymentView)
    }

    fun checkout(clientToken: String) {
        println("initialize(client token \"$clientToken\")")
        paymentView.initialize(clientToken, "merchant-app://checkout")
    }

    override fun onInitialized(view: KlarnaPaymentView) {
        println("onInitialized")
        view.load("""{"order_amount": 2500, "purchase_currency": "EUR"}""")
    }

    override fun onLoaded(view: KlarnaPaymentView) {
        println("onLoaded: available=${view.isAvailable}")
        // With autoFinalize false, finalizing is left to onAuthorized.
        view.authorize(false, null)
    }

    override fun onLoadPaymentReview(view: KlarnaPaymentView, showForm: Boolean?) = println("onLoadPaymentReview: showForm=$showForm")

    override fun onAuthorized(view: KlarnaPaymentView, approved: Boolean, authToken: String?, finalizeRequired: Boolean?) {
        println("onAuthorized: approved=$approved, authToken=$authToken, finalizeRequired=$finalizeRequired")
        // finalizeRequired is nullable: only true finalizes, while false or null ends the flow at
        // onAuthorized.
        if (finalizeRequired == true) view.finalize(null)
    }

    override fun onReauthorized(view: KlarnaPaymentView, approved: Boolean, authToken: String?) = println("onReauthorized: approved=$approved")

    override fun onFinalized(view: KlarnaPaymentView, approved: Boolean, authToken: String?) =
        println("onFinalized: approved=$approved, authToken=$authToken")

    override fun onErrorOccurred(view: KlarnaPaymentView, error: KlarnaPaymentsSDKError) = println("onErrorOccurred: $error")
}

@RunWith(RobolectricTestRunner::class)
@Config(application = MerchantApplication::class)
class ExampleMerchantApp {
    @Test
    fun run() {
        // setup drives the activity through its lifecycle, so onCreate has already built the
        // payment view.
        val activity = Robolectric.buildActivity(CheckoutActivity::class.java).setup().get()
        // The cast expects the payment view's first child to be its WebView and throws if it is
        // not. The page is started before checkout is called.
        val page = WebComponentStandIn(activity.paymentView.getChildAt(0) as WebView).start()
        // The clientToken system property, when set, replaces the default token.
        activity.checkout(System.getProperty("clientToken") ?: "example-client-token")
        page.pump()
    }
}
