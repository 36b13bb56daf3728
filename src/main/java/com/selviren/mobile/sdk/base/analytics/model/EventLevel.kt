package com.selviren.mobile.sdk.base.analytics.model

/**
 * The level of an analytics event; the dispatcher filters events by it.
 */
enum class EventLevel {
    /**
     * Entries compare in declaration order: Debug, then Info, then Error.
     */
    Debug,
    Info,
    Error
}
