/*
 * Payment category names as string constants, exposed to Java as static fields.
 */
package com.selviren.mobile.sdk.base

object PaymentCategory {

    @JvmField
    val PAY_NOW = "pay_now"

    @JvmField
    val PAY_LATER = "pay_later"

    @JvmField
    val PAY_OVER_TIME = "pay_over_time"
}
