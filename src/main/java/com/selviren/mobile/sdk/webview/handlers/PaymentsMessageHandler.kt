/*
 * Receives payment results from the web side and passes them to registered payment view callbacks.
 * handleMessage drops anything not sent by the expected wrapper. dispatchResponse then turns the
 * "actionType" param into a ResponseType and calls the matching callback method on each registered
 * listener, passing the public view from the weakly held payment view. The payment view and each
 * callback are held through weak references: once the view is collected every message is dropped
 * with a log entry, and collected callbacks are skipped. Before any callback runs, a "showForm"
 * value of false switches the controller's form off, and load results mark the controller
 * available.
 */
package com.selviren.mobile.sdk.webview.handlers

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentView
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentViewCallback
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentsSDKError
import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.paymentcontroller.MessageDelegate
import com.selviren.mobile.sdk.paymentcontroller.PaymentViewController as NativeFunctionsController
import com.selviren.mobile.sdk.paymentview.PaymentViewController
import com.selviren.mobile.sdk.bridge.PaymentViewAbstraction
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.communication.WebViewMessageParams
import java.lang.ref.WeakReference

internal class PaymentsMessageHandler(private val controller: PaymentViewController) :
    MessageDelegate {

    /**
     * Constant names must match the capitalized "actionType" values, e.g. "authorizeResponse"
     * becomes AuthorizeResponse; a value with no matching constant is logged and the message
     * dropped.
     */
    enum class ResponseType {
        InitializeResponse,
        LoadResponse,
        LoadPaymentReviewResponse,
        AuthorizeResponse,
        ReauthorizeResponse,
        FinalizeResponse,
        ErrorResponse
    }

    /**
     * Starts out pointing at the controller's payment view; setPaymentViewRef can swap it or set
     * it to null, after which every message is dropped.
     */
    private var paymentViewRef: WeakReference<PaymentViewAbstraction>? = WeakReference<PaymentViewAbstraction>(controller.paymentView)

    /**
     * Holds weak references, so registering a callback does not keep it alive; entries whose
     * callback was collected stay in the list and are skipped through get()?.
     */
    private var callbacks: MutableList<CallbackReference> = mutableListOf()

    fun getPaymentViewRef(): WeakReference<PaymentViewAbstraction>? = paymentViewRef

    fun setPaymentViewRef(paymentViewRef: WeakReference<PaymentViewAbstraction>?) {
        this.paymentViewRef = paymentViewRef
    }

    fun addCallback(callback: KlarnaPaymentViewCallback) {
        callbacks.add(CallbackReference(callback))
    }

    fun removeCallback(callback: KlarnaPaymentViewCallback) {
        // Removal relies on CallbackReference.equals, so a new wrapper around the same callback
        // matches the stored one.
        callbacks.remove(CallbackReference(callback))
    }

    override fun canHandle(message: WebViewMessage): Boolean {
        return when (message.action) {
            "actionToNative" -> true
            "actionToComponent" -> true
            else -> false
        }
    }

    override fun handleMessage(
        message: WebViewMessage,
        nativeFunctionsController: NativeFunctionsController
    ) {
        // Messages from any other sender are ignored with no log entry and no reply.
        if (message.sender != "KlarnaPaymentsWrapper") {
            return
        }

        dispatchResponse(message)
    }

    private fun dispatchResponse(message: WebViewMessage) {
        val paymentView = paymentViewRef?.get()
        if (paymentView == null) {
            logError("Payment view is missing")
            return
        }
        val actionType: String? = message.params["actionType"]
        if (actionType == null) {
            logError("Missing action param")
            return
        }

        // capitalize only uppercases the first letter, so "loadPaymentReviewResponse" maps to
        // LoadPaymentReviewResponse, while "LOADRESPONSE" stays as it is and matches no constant.
        val responseType = try {
            ResponseType.valueOf(actionType.capitalize())
        } catch (e: IllegalArgumentException) {
            logError("Failed to parse action type: ${e.message}")
            return
        }

        // Runs for every recognized response type, errors included, and before the listeners are
        // called, so they already see the updated showForm flag.
        handleShowForm(message)

        when (responseType) {
            ResponseType.ErrorResponse -> handlePublicError(message, paymentView.paymentView())
            ResponseType.InitializeResponse -> callbacks.forEach { it.get()?.onInitialized(paymentView.paymentView()) }
            ResponseType.LoadResponse -> {
                // Marks the controller available before notifying listeners, for both plain loads
                // and payment-review loads.
                controller.setAvailable(true)
                callbacks.forEach { it.get()?.onLoaded(paymentView.paymentView()) }
            }
            ResponseType.LoadPaymentReviewResponse -> {
                val showForm = WebViewMessageParams.getShowForm(message.params)
                controller.setAvailable(true)
                callbacks.forEach { it.get()?.onLoadPaymentReview(paymentView.paymentView(), showForm) }
            }
            ResponseType.AuthorizeResponse -> {
                // The params are read again for each live listener; approved becomes false when it
                // is missing or is not "true" (case ignored), and authToken stays null when
                // absent.
                callbacks.forEach { callback ->
                    callback.get()?.let { listener ->

                        val approved: Boolean = message.params["approved"]?.toBoolean() ?: false

                        val authToken: String? = message.params["authToken"]

                        // finalizeRequired keeps three states: true, false, or null when the param
                        // is missing.
                        val finalizeRequired: Boolean? = message.params["finalizeRequired"]?.toBoolean()

                        listener.onAuthorized(
                            paymentView.paymentView(),
                            approved,
                            authToken,
                            finalizeRequired
                        )
                    }
                }
            }
            ResponseType.ReauthorizeResponse -> {
                callbacks.forEach { callback ->
                    callback.get()?.let { listener ->

                        val approved: Boolean = message.params["approved"]?.toBoolean() ?: false

                        val authToken: String? = message.params["authToken"]

                        listener.onReauthorized(paymentView.paymentView(), approved, authToken)
                    }
                }
            }
            ResponseType.FinalizeResponse -> {
                callbacks.forEach { callback ->
                    callback.get()?.let { listener ->

                        val approved: Boolean = message.params["approved"]?.toBoolean() ?: false

                        val authToken: String? = message.params["authToken"]

                        listener.onFinalized(paymentView.paymentView(), approved, authToken)
                    }
                }
            }
        }
    }

    // region Show Form
    private fun handleShowForm(message: WebViewMessage) {
        try {
            val showFormValue: String? = message.params["showForm"]
            // Only an explicit false turns the form off: "true" or a missing value leaves showForm
            // unchanged, so nothing here switches it back on. Any text other than "true" in any
            // case counts as false, e.g. "no".
            showFormValue?.let {
                val boolShowFormValue = it.toBoolean()
                if (!boolShowFormValue) {
                    controller.showForm = false
                }
            }
        } catch (e: Throwable) {
            logError("Couldn't read the \"showForm\" parameter from message: ${message}, exception: ${e.message}")
        }
    }
    // endregion

    private fun handlePublicError(message: WebViewMessage, paymentView: KlarnaPaymentView) {
        // A missing or non-"true" isPublic makes the error private, so it is only logged and no
        // listener hears about it.
        val isPublic: Boolean = message.params["isPublic"]?.toBoolean() ?: false
        if (isPublic) {
            // Missing fields fall back to "unknown" for the name, an empty message and non-fatal,
            // while action stays null.
            val errorName = message.params["error"] ?: "unknown"
            val errorMessage = message.params["message"] ?: ""
            val isFatal: Boolean = message.params["isFatal"]?.toBoolean() ?: false
            val action = message.params["action"]
            val invalidFields: List<String>? = parseInvalidFields(message.params)

            logError("Received public error from wrapper, message: ${message}")

            val error =
                KlarnaPaymentsSDKError(errorName, errorMessage, isFatal, action, invalidFields)
            callbacks.forEach {
                val listener = it.get()
                listener?.onErrorOccurred(paymentView, error)
            }
        } else {
            logError("Received non-public error from wrapper, message: ${message}")
        }
    }

    private fun parseInvalidFields(map: Map<String, String>): List<String>? {
        val rawInvalidFields = map["invalidFields"]

        if (rawInvalidFields == null) {
            logError("InvalidFields missing in payload")
            return null
        }

        return try {
            // invalidFields is expected as a JSON string array, e.g. ["email","zip"] gives a list
            // of two; a JSON null yields null through the safe call.
            Gson().fromJson(rawInvalidFields, Array<String>::class.java)?.toList()
        } catch (e: JsonSyntaxException) {
            logError("Failed to convert invalidFields in payload to array of strings")
            null
        } catch (e: Throwable) {
            logError(e.message ?: "Unknown error")
            null
        }
    }

    /**
     * Wraps a callback weakly and gives it equality based on the referent's hash code, which lets
     * removeCallback find a stored entry from a fresh wrapper.
     */
    private class CallbackReference(callback: KlarnaPaymentViewCallback) :
        WeakReference<KlarnaPaymentViewCallback>(callback) {

        override fun equals(other: Any?): Boolean {
            // Two references are equal when their referents have the same hashCode; a cleared
            // referent counts as 0 through Kotlin's nullable hashCode, so two cleared references
            // compare equal.
            return if (other is WeakReference<*>) {
                get().hashCode() == other.get().hashCode()
            } else {
                false
            }
        }

        override fun hashCode(): Int {
            // Returns a constant per class, so wrappers that are equal always share a hash code,
            // as the equals contract requires.
            return javaClass.hashCode()
        }
    }
}
