package com.selviren.mobile.sdk.base.analytics

import com.selviren.mobile.sdk.base.analytics.model.AnalyticEvent
import com.selviren.mobile.sdk.base.analytics.model.EventLevel

/**
 * The receiver is unused; the extension form only lets any object build an event in place. Level
 * defaults to Debug.
 */
fun Any.createEvent(name: String, level: EventLevel = EventLevel.Debug) = AnalyticEvent(
    name,
    level
)

fun Any.createInfoEvent(name: String) = AnalyticEvent(name, EventLevel.Info)
fun Any.createDebugEvent(name: String) = AnalyticEvent(name, EventLevel.Debug)
/**
 * Uses the two-string AnalyticEvent constructor, so the level is decided there.
 */
fun Any.createErrorEvent(
    eventName: String?,
    errorMessage: String?
) = AnalyticEvent(
    eventName,
    errorMessage
)
