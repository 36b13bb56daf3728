package com.selviren.mobile.sdk.payload

import com.selviren.mobile.sdk.base.analytics.AnalyticsDispatcher
import com.selviren.mobile.sdk.base.analytics.model.EventLevel

/**
 * Analytics meta payload.
 *
 * This class implements the [Payload] interface.
 *
 * @property timestamp The timestamp indicating when the event occurred.
 * @property eventName The name of the event.
 * @property sessionId The session ID associated with the event.
 * @property level The level of the event, represented by the [EventLevel] enum class.
 */
internal class MetaPayload(val timestamp: String?, val eventName: String?, val sessionId: String, val level: EventLevel) : Payload {

    override val name = "meta"

    override fun asMap(): MutableMap<String, String?> {
        // sessionId and level are non-null, so only timestamp and eventName can map to null. level
        // is sent as the enum constant name.
        return mutableMapOf("timestamp" to timestamp, "eventName" to eventName, "sessionId" to sessionId, "level" to level.name)
    }

    companion object Factory {

        /**
         * Creates a [MetaPayload] instance from event name and level.
         *
         * @param eventName Name of the event.
         * @param level Level of the event represented by [EventLevel].
         * @return [MetaPayload] instance containing the timestamp, event name, session ID, and level.
         */
        fun create(eventName: String, level: EventLevel): MetaPayload {
            val timeMillis = System.currentTimeMillis()
            // Seconds since the epoch, with fractional part
            val timestamp: String = String.format("%f", timeMillis.toDouble() / 1000)
            val sessionId: String = AnalyticsDispatcher.getOrCreateSessionId()

            return MetaPayload(timestamp, eventName, sessionId, level)
        }
    }
}
