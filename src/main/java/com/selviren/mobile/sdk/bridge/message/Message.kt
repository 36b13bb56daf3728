/*
 * Holds a bridge message's action name and string payload, exposed through two getters.
 */
package com.selviren.mobile.sdk.bridge.message

internal data class Message(private val action: String, private val payload: Map<String, String> = mapOf()) {

    internal fun getActionValue() = action
    internal fun getPayloadValue() = payload
}
