/*
 * Builds AnalyticEvent instances at a chosen level, both as extensions on any object and as
 * origin-first functions for Java callers.
 */
package com.selviren.mobile.sdk.base.analytics

import com.selviren.mobile.sdk.base.analytics.model.AnalyticEvent
import com.selviren.mobile.sdk.base.analytics.model.EventLevel

/**
 * When no level is passed, the level defaults to Debug.
 */
fun Any.createEvent(name: String, level: EventLevel = EventLevel.Debug) = AnalyticEvent(
    name,
    level
)

fun Any.createInfoEvent(name: String) = AnalyticEvent(name, EventLevel.Info)
fun Any.createDebugEvent(name: String) = AnalyticEvent(name, EventLevel.Debug)
/**
 * Takes a name and an error text instead of a level, and either may be null.
 */
fun Any.createErrorEvent(
    name: String?,
    error: String?
) = AnalyticEvent(
    name,
    error
)

/**
 * Origin-first forms, for callers that name the origin explicitly.
 */
@JvmName("createDebugEventFrom")
fun createDebugEvent(origin: Any, name: String) = origin.createDebugEvent(name)

/**
 * Without the JvmName, this function and the extension above would both compile to
 * createErrorEvent(Object, String, String) in the same class and clash.
 */
@JvmName("createErrorEventFrom")
fun createErrorEvent(origin: Any, name: String?, message: String?) = origin.createErrorEvent(name, message)
