package com.selviren.mobile.sdk.payload

import com.selviren.mobile.sdk.bridge.message.Message

/**
 * Analytics payload with the action and the payload of a message.
 *
 * This class implements the [Payload] interface.
 *
 * @property action The action associated with the message.
 * @property payload A map that contains the data of the message.
 */
internal data class MessagePayload private constructor(val action: String?, val payload: Map<String, String>?) : Payload {

    override val name = "message"

    override fun asMap(): MutableMap<String, String?> {
        val map = mutableMapOf<String, String?>()
        map["action"] = action

        // Each payload entry is flattened into its own "payload_<key>" entry
        if (!payload.isNullOrEmpty()) {
            for ((key, value) in payload) {
                // Payload entries are prefixed, so a payload key such as "action" cannot overwrite
                // the action entry. For example, {"id" to "7"} becomes "payload_id" to "7".
                val payloadKey = "payload_$key"

                map[payloadKey] = value
            }
        } else {
            // This keeps a "payload" key present when there is nothing to flatten.
            map["payload"] = null
        }

        return map
    }

    companion object Factory {

        /**
         * Creates a [MessagePayload] instance from a [Message].
         *
         * @param message [Message] instance that represents the bridge message.
         * @return [MessagePayload] instance containing the action and payload from the [Message].
         */
        fun fromMessage(message: Message?): MessagePayload {
            val action: String? = message?.getActionValue()
            val payload: Map<String, String>? = message?.getPayloadValue()

            return MessagePayload(action, payload)
        }
    }
}
