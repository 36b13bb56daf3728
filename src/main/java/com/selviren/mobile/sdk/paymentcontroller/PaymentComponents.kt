package com.selviren.mobile.sdk.paymentcontroller

import android.webkit.WebView
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentViewCallback
import com.selviren.mobile.sdk.bridge.PaymentViewAbstraction
import java.lang.ref.WeakReference

/**
 * Holds the payment view only through a weak reference, so this holder never keeps the view alive;
 * the web view and callbacks are held strongly.
 */
data class PaymentComponents(
    var paymentViewRef: WeakReference<PaymentViewAbstraction>? = null,
    var webView: WebView? = null,
    var callbacks: List<KlarnaPaymentViewCallback>? = null,
) {
    /**
     * @return A hard reference to the PaymentView, or null if deallocated or absent.
     */
    fun getPaymentView(): PaymentViewAbstraction? {
        return paymentViewRef?.get()
    }
}
