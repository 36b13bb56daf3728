/*
 * Builds the outgoing WebViewMessage for each payment action from string parameters. Every builder
 * puts an actionType and its arguments into a string-only map and hands it to createMessage.
 * createMessage wraps that map with fixed leading values and an id from
 * WebViewMessage.getUniqueId. Builders that take session data first pass it through
 * parseSessionData. A null input and an encoding failure both end up as the literal string "null"
 * under sessionData, never as a missing key.
 */
package com.selviren.mobile.sdk.paymentview

import com.selviren.mobile.sdk.base.analytics.createErrorEvent
import com.selviren.mobile.sdk.base.analytics.encodeString
import com.selviren.mobile.sdk.base.analytics.logAnalyticEvent
import com.selviren.mobile.sdk.core.communication.WebViewMessage

internal class PaymentMessages {

    companion object MessageBuilder {
        fun buildLoadPaymentReview(category: String): WebViewMessage {
            return createMessage(
                mapOf(
                    "actionType" to "loadPaymentReview",
                    "paymentMethodCategories" to category,
                ),
            )
        }

        fun buildInitialize(clientToken: String, returnUrl: String): WebViewMessage {
            return createMessage(
                mapOf(
                    "actionType" to "initialize",
                    "clientToken" to clientToken,
                    "returnUrl" to returnUrl,
                ),
            )
        }

        /**
         * Example: buildLoad("x", null) puts sessionData "null" in the map, the same value it gets
         * when encoding throws.
         */
        fun buildLoad(category: String, sessionData: String?): WebViewMessage {
            val sessionDataParam = parseSessionData(sessionData)
            return createMessage(
                mapOf(
                    "actionType" to "load",
                    "paymentMethodCategories" to category,
                    "sessionData" to (sessionDataParam ?: "null"),
                ),
            )
        }

        fun buildReauthorize(category: String, sessionData: String?): WebViewMessage {
            val sessionDataParam = parseSessionData(sessionData)
            return createMessage(
                mapOf(
                    "actionType" to "reauthorize",
                    "paymentMethodCategories" to category,
                    "sessionData" to (sessionDataParam ?: "null"),
                ),
            )
        }

        /**
         * autoFinalize travels as the string "true" or "false" because the map holds only strings.
         */
        fun buildAuthorize(category: String, sessionData: String?, autoFinalize: Boolean): WebViewMessage {
            val sessionDataParam = parseSessionData(sessionData)
            return createMessage(
                mapOf(
                    "actionType" to "authorize",
                    "paymentMethodCategories" to category,
                    "sessionData" to (sessionDataParam ?: "null"),
                    "autoFinalize" to autoFinalize.toString(),
                ),
            )
        }

        /**
         * Returns null for null input. Any Throwable from encodeString is caught, printed and
         * logged as a failedToParseSessionData error event, so callers never see the exception and
         * the message is still built.
         */
        private fun parseSessionData(sessionData: String?): String? {
            return sessionData?.let {
                try {
                    encodeString(sessionData)
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    logAnalyticEvent(
                        createErrorEvent(
                            name = "failedToParseSessionData",
                            error = "Failed to parse session data ${throwable.message}",
                        ),
                    )
                    null
                }
            }
        }

        fun buildFinalize(category: String, sessionData: String?): WebViewMessage {
            val sessionDataParam = parseSessionData(sessionData)
            return createMessage(
                mapOf(
                    "actionType" to "finalize",
                    "paymentMethodCategories" to category,
                    "sessionData" to (sessionDataParam ?: "null"),
                ),
            )
        }

        /**
         * Each call asks getUniqueId for the id; the other four leading values are the same for
         * every message.
         */
        private fun createMessage(params: Map<String, String>): WebViewMessage {
            return WebViewMessage(
                "actionToComponent",
                "Native",
                "KlarnaPaymentsWrapper",
                WebViewMessage.getUniqueId(),
                params,
            )
        }
    }
}
