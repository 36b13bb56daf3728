package com.selviren.mobile.sdk.base.constants

/**
 * The payment view's actions, as an error reports the one it happened in.
 */
enum class PaymentAction {
    /**
     * The entry names are what name() and valueOf() use, so renaming one changes both.
     */
    Initialize,
    Load,
    LoadPaymentReview,
    Authorize,
    Reauthorize,
    Finalize
}
