/*
 * Identifies which SDK variant is running through a closed set of subtypes. Each subtype pairs a
 * lowercase identifier from IntegrationNames with a display name from IntegrationDisplayNames.
 * Payments and Hybrid take their deprecated flag per instance.
 */
package com.selviren.mobile.sdk.base

sealed class Integration(val name: String, val sdkName: String, val deprecated: Boolean) {

    class Payments constructor(deprecated: Boolean) :
        Integration(IntegrationNames.PAYMENTS, IntegrationDisplayNames.PAYMENT_SDK_NAME, deprecated)

    class Hybrid constructor(deprecated: Boolean) :
        Integration(IntegrationNames.HYBRID, IntegrationDisplayNames.HYBRID_SDK_NAME, deprecated)

    /**
     * A singleton rather than a class, so its deprecated flag is fixed at false.
     */
    object Checkout : Integration(
        IntegrationNames.CHECKOUT,
        IntegrationDisplayNames.CHECKOUT_SDK_NAME,
        false
    )


    object IntegrationNames {
        const val PAYMENTS: String = "payments"

        const val HYBRID: String = "hybrid"

        const val CHECKOUT: String = "checkout"
    }

    object IntegrationDisplayNames {
        const val PAYMENT_SDK_NAME = "Payment SDK"

        const val HYBRID_SDK_NAME = "Hybrid SDK"

        const val CHECKOUT_SDK_NAME = "Checkout SDK"
    }

}
