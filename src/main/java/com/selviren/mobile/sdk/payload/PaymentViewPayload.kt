package com.selviren.mobile.sdk.payload

import com.selviren.mobile.sdk.bridge.PaymentViewAbstraction
import com.selviren.mobile.sdk.payments.PaymentView

/**
 * Analytics payload with information about the payment view.
 *
 * This class implements the [Payload] interface.
 *
 * @property category The category of the payment view.
 * @property isAvailable A boolean flag indicating whether the payment view is available.
 * @property isLoaded A boolean flag indicating whether the payment view is loaded.
 * @property deprecated A boolean flag indicating whether the payment view is deprecated.
 */
internal data class PaymentViewPayload(val category: String?, val isAvailable: Boolean?, val isLoaded: Boolean?, val deprecated: Boolean?) : Payload {

    override val name = "paymentView"

    override fun asMap(): MutableMap<String, String?> {
        // Each Boolean becomes "true" or "false", or null when unknown. The category passes
        // through unchanged.
        return mutableMapOf("category" to category, "isAvailable" to isAvailable?.toString(), "isLoaded" to isLoaded?.toString(), "deprecated" to deprecated?.toString())
    }

    companion object Factory {

        /**
         * Creates a [PaymentViewPayload] instance from a [PaymentViewAbstraction].
         *
         * @param abstraction [PaymentViewAbstraction] instance that represents the payment view.
         * @return [PaymentViewPayload] instance containing the category, availability and loaded status from the [PaymentViewAbstraction];
         * it is marked as deprecated when the view is a [PaymentView].
         */
        fun fromPaymentView(abstraction: PaymentViewAbstraction?): PaymentViewPayload {
            val category: String? = abstraction?.category
            val isAvailable: Boolean? = abstraction?.isAvailable
            val isLoaded: Boolean? = abstraction?.isLoaded
            // This is never null. A null abstraction gives false, not null, while the other fields
            // become null.
            val deprecated: Boolean? = (abstraction is PaymentView)

            return PaymentViewPayload(category, isAvailable, isLoaded, deprecated)
        }
    }
}
