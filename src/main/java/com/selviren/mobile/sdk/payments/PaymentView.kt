package com.selviren.mobile.sdk.payments

/**
 * The deprecated payment view, which analytics reports as such.
 */
interface PaymentView
