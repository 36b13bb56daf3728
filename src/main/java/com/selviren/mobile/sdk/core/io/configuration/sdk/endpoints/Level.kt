package com.selviren.mobile.sdk.core.io.configuration.sdk.endpoints

/**
 * Which analytics events are posted: errors, info and errors, all, or none.
 */
internal enum class Level {
    error,
    info,
    all,
    /**
     * Lets no event level through, as the analytics test checks.
     */
    off
}
