/*
 * Forwards each of the view's calls to one controller as a message built for the current category,
 * and results come back to the callbacks registered with that controller. The callback given to
 * the constructor is registered at once, and the merchant drives the calls in order from those
 * callbacks.
 */
package com.selviren.mobile.sdk.api.payments

import android.content.Context
import android.util.AttributeSet
import com.selviren.mobile.sdk.bridge.PaymentViewAbstraction
import com.selviren.mobile.sdk.paymentview.PaymentMessages
import com.selviren.mobile.sdk.paymentview.PaymentViewController

/**
 * The payment view a merchant puts in its layout for a payment category. Its calls reach the
 * payments component as messages; the results reach the registered callbacks.
 */
class KlarnaPaymentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    category: String? = null,
    callback: KlarnaPaymentViewCallback? = null
) : PaymentViewAbstraction(context, attrs) {

    override var category: String? = category

    /**
     * Becomes true as soon as load has sent its message, before any onLoaded arrives, and nothing
     * in this class sets it back to false.
     */
    override var isLoaded: Boolean = false
        private set

    private lateinit var controller: PaymentViewController

    // Analytics reads this while the controller is still being made.
    override val isAvailable: Boolean
        get() = ::controller.isInitialized && controller.isAvailable

    /**
     * Runs after the property initializers above. The controller must be assigned before a
     * callback is registered, since registering goes through it.
     */
    init {
        controller = PaymentViewController(this)
        callback?.let { registerPaymentViewCallback(it) }
    }

    override fun paymentView(): KlarnaPaymentView = this

    fun registerPaymentViewCallback(callback: KlarnaPaymentViewCallback) = controller.addCallback(callback)

    fun unregisterPaymentViewCallback(callback: KlarnaPaymentViewCallback) = controller.removeCallback(callback)

    fun initialize(clientToken: String, returnUrl: String) =
        controller.sendMessage(PaymentMessages.buildInitialize(clientToken, returnUrl))

    fun load(sessionData: String?) {
        // A null category is sent as an empty string. Each send reads category anew, so a changed
        // category applies to later calls.
        controller.sendMessage(PaymentMessages.buildLoad(category.orEmpty(), sessionData))
        isLoaded = true
    }

    fun loadPaymentReview() = controller.sendMessage(PaymentMessages.buildLoadPaymentReview(category.orEmpty()))

    fun authorize(autoFinalize: Boolean, sessionData: String?) =
        controller.sendMessage(PaymentMessages.buildAuthorize(category.orEmpty(), sessionData, autoFinalize))

    fun reauthorize(sessionData: String?) =
        controller.sendMessage(PaymentMessages.buildReauthorize(category.orEmpty(), sessionData))

    fun finalize(sessionData: String?) =
        controller.sendMessage(PaymentMessages.buildFinalize(category.orEmpty(), sessionData))
}
