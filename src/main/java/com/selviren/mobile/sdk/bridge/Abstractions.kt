package com.selviren.mobile.sdk.bridge

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentView

/**
 * What the SDK needs of a payment view: a layout for its web view, its category and its state.
 */
abstract class PaymentViewAbstraction(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * May be null; the payment view sends an empty string in its place.
     */
    abstract val category: String?
    abstract val isAvailable: Boolean
    abstract val isLoaded: Boolean
    /**
     * Gives code typed on the abstraction the concrete view and its public calls.
     */
    abstract fun paymentView(): KlarnaPaymentView
}

/**
 * The merchant's entry to the hybrid integration.
 */
interface HybridSDKAbstraction
