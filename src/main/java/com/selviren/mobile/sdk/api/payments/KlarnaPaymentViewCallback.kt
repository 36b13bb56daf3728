package com.selviren.mobile.sdk.api.payments

/**
 * The merchant app's callback for the results of a payment view's calls.
 */
interface KlarnaPaymentViewCallback {
    /**
     * Called by the controller in answer to the matching view calls. Errors from any call arrive
     * through onErrorOccurred.
     */
    fun onInitialized(view: KlarnaPaymentView)
    fun onLoaded(view: KlarnaPaymentView)
    fun onLoadPaymentReview(view: KlarnaPaymentView, showForm: Boolean?)
    /**
     * approved is always given. authToken and finalizeRequired may be null.
     */
    fun onAuthorized(view: KlarnaPaymentView, approved: Boolean, authToken: String?, finalizeRequired: Boolean?)
    fun onReauthorized(view: KlarnaPaymentView, approved: Boolean, authToken: String?)
    fun onFinalized(view: KlarnaPaymentView, approved: Boolean, authToken: String?)
    fun onErrorOccurred(view: KlarnaPaymentView, error: KlarnaPaymentsSDKError)
}

/**
 * An error that the payments component made public.
 */
data class KlarnaPaymentsSDKError(
    val name: String,
    val message: String,
    val isFatal: Boolean,
    val action: String?,
    val invalidFields: List<String>?
)
