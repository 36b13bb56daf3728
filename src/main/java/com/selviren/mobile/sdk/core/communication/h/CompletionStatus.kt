package com.selviren.mobile.sdk.core.communication.h

/**
 * Stores statuses of actions.
 */
internal object CompletionStatus {
    /**
     * Represents a completed flow like *complete 3DS* flow.
     */
    const val completedStatus = "completed"
}
