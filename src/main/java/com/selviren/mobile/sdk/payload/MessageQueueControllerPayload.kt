package com.selviren.mobile.sdk.payload

import com.selviren.mobile.sdk.core.communication.CommunicationMessage

/**
 * Analytics payload with information about the message queue controller.
 *
 * This class implements the [Payload] interface.
 *
 * @property queueReceiverName The name of the queue receiver.
 * @property queueIsReady A boolean flag that tells us if the queue is ready.
 * @property missingQueueName The name of the missing queue (if any).
 */
internal data class MessageQueueControllerPayload(val queueReceiverName: String?, val queueIsReady: Boolean?, val missingQueueName: String?) : Payload {

    override val name = "messageQueueController"

    override fun asMap(): MutableMap<String, String?> {
        // queueIsReady becomes "true" or "false", or stays null when unknown. Keys stay present
        // even with null values.
        return mutableMapOf("queueReceiverName" to queueReceiverName, "queueIsReady" to queueIsReady?.toString(), "missingQueueName" to missingQueueName)
    }

    companion object Factory {

        /**
         * Creates a [MessageQueueControllerPayload] instance from a [CommunicationMessage].
         *
         * @param message [CommunicationMessage] instance.
         * @return [MessageQueueControllerPayload] instance containing the queue receiver name and queue readiness from the [CommunicationMessage], without a missing queue name.
         */
        fun fromCommunicationMessage(message: CommunicationMessage?): MessageQueueControllerPayload {
            // A null message gives a payload whose fields are all null.
            val queueReceiverName: String? = message?.receiverName
            val queueIsReady: Boolean? = message?.isReady
            // This factory always leaves missingQueueName null, so only the constructor can report
            // a missing queue.
            val missingQueueName: String? = null

            return MessageQueueControllerPayload(queueReceiverName, queueIsReady, missingQueueName)
        }
    }
}
