/*
 * Tags an event with the calling object's class name and hands it to the shared dispatcher, never
 * throwing to the caller.
 */
package com.selviren.mobile.sdk.base.analytics

import com.selviren.mobile.sdk.base.analytics.model.AnalyticEvent

fun Any.logAnalyticEvent(event: AnalyticEvent) {
    try {
        val name = this.javaClass.name
        event.addPayload(
            "loggedFrom" to name
        )

        // getInstance throws IllegalStateException until getOrCreateInstance has run; that
        // exception is printed and the event is dropped.
        AnalyticsDispatcher.getInstance().logEvent(
            event
        )

    } catch (e: IllegalStateException) {
        e.printStackTrace()
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}

/**
 * The JvmName keeps this function from clashing with the extension above, which compiles to the
 * same (Object, AnalyticEvent) signature.
 */
@JvmName("logAnalyticEventFrom")
fun logAnalyticEvent(origin: Any, event: AnalyticEvent) = origin.logAnalyticEvent(event)
