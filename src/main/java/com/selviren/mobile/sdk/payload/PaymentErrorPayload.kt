package com.selviren.mobile.sdk.payload

import com.selviren.mobile.sdk.base.constants.PaymentAction
import com.selviren.mobile.sdk.util.toJsonArray

/**
 * Analytics payload with information about a payment error.
 *
 * This class implements the [Payload] interface.
 *
 * @property action The [PaymentAction] associated with the error.
 * @property invalidFields List of invalid fields that caused the payment error.
 */
internal data class PaymentErrorPayload(val action: PaymentAction?, val invalidFields: List<String>?) : Payload {

    override val name = "paymentsError"

    override fun asMap(): MutableMap<String, String?> {
        // A null list maps to a null value, not to an empty array. Otherwise the list is turned
        // into a JSON array and sent as its string form.
        val invalidFieldsSerialized: String? = invalidFields?.toJsonArray()?.toString()

        // The action is sent as its enum constant name.
        return mutableMapOf("action" to action?.name, "invalidFields" to invalidFieldsSerialized)
    }

    companion object Factory {

        /**
         * Creates a [PaymentErrorPayload] instance from an [action] and a list of [invalidFields].
         *
         * @param action [PaymentAction] associated with the error.
         * @param invalidFields List of invalid fields that caused the payment error.
         * @return [PaymentErrorPayload] instance containing the [action] and [invalidFields].
         */
        fun create(action: PaymentAction?, invalidFields: List<String>?): PaymentErrorPayload {
            return PaymentErrorPayload(action, invalidFields)
        }
    }
}
