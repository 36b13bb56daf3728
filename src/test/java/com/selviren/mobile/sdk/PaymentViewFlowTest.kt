/*
 * Checks the payment view's public calls end to end against a scripted page that answers each
 * actionToComponent. Every call must become a request with the right actionType, and each answer
 * must become the matching callback. showForm sets the web view's visibility, and errors reach
 * onErrorOccurred only when public. It also checks that a stored preference is the only thing that
 * adds a query to the wrapper page URL that a new view loads.
 */
package com.selviren.mobile.sdk

import android.app.Activity
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebView
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentView
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentViewCallback
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentsSDKError
import com.selviren.mobile.sdk.stubs.WebComponentStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentViewFlowTest {

    private val events = mutableListOf<String>()
    private val errors = mutableListOf<KlarnaPaymentsSDKError>()
    private lateinit var view: KlarnaPaymentView
    private lateinit var page: WebComponentStandIn

    /**
     * Each callback records a short string, so a whole sequence can be compared in one assertion.
     */
    private val callback = object : KlarnaPaymentViewCallback {
        override fun onInitialized(view: KlarnaPaymentView) { events.add("initialized") }
        override fun onLoaded(view: KlarnaPaymentView) { events.add("loaded ${view.isAvailable}") }
        override fun onLoadPaymentReview(view: KlarnaPaymentView, showForm: Boolean?) { events.add("review $showForm") }
        override fun onAuthorized(view: KlarnaPaymentView, approved: Boolean, authToken: String?, finalizeRequired: Boolean?) {
            events.add("authorized $approved ${authToken != null} $finalizeRequired")
        }
        override fun onReauthorized(view: KlarnaPaymentView, approved: Boolean, authToken: String?) { events.add("reauthorized $approved ${authToken != null}") }
        override fun onFinalized(view: KlarnaPaymentView, approved: Boolean, authToken: String?) { events.add("finalized $approved ${authToken != null}") }
        override fun onErrorOccurred(view: KlarnaPaymentView, error: KlarnaPaymentsSDKError) { errors.add(error) }
    }

    @Before
    fun setUp() {
        KlarnaMobileSDKCommon.application = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        view = KlarnaPaymentView(activity, null, "pay_later", callback)
        activity.setContentView(view)
        // start registers the page and sends the handshake before any view method runs.
        page = WebComponentStandIn(view.getChildAt(0) as WebView).start()
    }

    @Test
    fun eachCallReachesTheComponentAndItsAnswerTheCallback() {
        view.initialize("client-token", "merchant://return")
        view.load("""{"showForm": true}""")
        view.loadPaymentReview()
        view.authorize(false, null)
        view.reauthorize("{}")
        view.finalize(null)
        // One pump delivers all the queued requests and their answers in order.
        page.pump()

        val requests = page.receivedWith("actionToComponent").map { it.getJSONObject("params") }
        assertEquals(listOf("initialize", "load", "loadPaymentReview", "authorize", "reauthorize", "finalize"), requests.map { it.getString("actionType") })
        assertEquals("client-token", requests[0].getString("clientToken"))
        // Only initialize carries the client token; every later request carries the category
        // "pay_later" given at construction.
        assertTrue(requests.drop(1).all { it.getString("paymentMethodCategories") == "pay_later" })
        assertEquals(
            listOf("initialized", "loaded true", "review true", "authorized true true true", "reauthorized true true", "finalized true true"),
            events
        )
        assertEquals(View.VISIBLE, (view.getChildAt(0) as WebView).visibility)
    }

    @Test
    fun theWrapperPageGetsOnlyTheStoredSettings() {
        // A fresh view is built on each call because the query is fixed when the view loads its
        // wrapper page.
        fun wrapperQuery() = Uri.parse(shadowOf(KlarnaPaymentView(view.context, null, "pay_later", callback).getChildAt(0) as WebView).lastLoadedUrl).query
        assertEquals(null, wrapperQuery())
        // commit writes at once, so the next view built sees the setting.
        PreferenceManager.getDefaultSharedPreferences(view.context).edit().putBoolean("klarna_test_app_use_new_api", true).commit()
        assertEquals("newapi=true", wrapperQuery())
    }

    @Test
    fun showFormFalseHidesTheForm() {
        view.initialize("client-token", "merchant://return")
        view.load("""{"showForm": false}""")
        page.pump()

        assertEquals(listOf("initialized", "loaded true"), events)
        // showForm false makes the web view GONE, not merely invisible.
        assertEquals(View.GONE, (view.getChildAt(0) as WebView).visibility)
    }

    @Test
    fun aDeclinedAuthorizationIsNotApproved() {
        view.initialize("client-token", "merchant://return")
        // The session {"declined": true} makes the page answer approved false with no token, and
        // autoFinalize true gives finalizeRequired false.
        view.authorize(true, """{"declined": true}""")
        page.pump()

        assertEquals(listOf("initialized", "authorized false false false"), events)
    }

    @Test
    fun aPublicErrorReachesTheCallbackAndANonPublicOneDoesNot() {
        // A blank token is rejected by the page with a public, non-fatal ValidationError naming
        // clientToken.
        view.initialize(" ", "merchant://return")
        // This second error has isPublic "false", so it never reaches the callback and the list
        // keeps one entry.
        page.send("actionToNative", mapOf("actionType" to "errorResponse", "isPublic" to "false", "error" to "Internal"))
        page.pump()

        assertEquals(1, errors.size)
        val error = errors[0]
        assertEquals("ValidationError", error.name)
        assertEquals(listOf("clientToken"), error.invalidFields)
        assertEquals("initialize", error.action)
        assertFalse(error.isFatal)
        // The rejected initialize fires no onInitialized.
        assertTrue(events.isEmpty())
    }
}
