package com.selviren.mobile.sdk.core.communication.h

/**
 * Stores the result types for messages.
 */
internal object ResultTypes {
    /**
     * Represents a successful operation.
     */
    const val successResult = "success"

    /**
     * Represents a failed operation.
     */
    const val failureResult = "failure"

    /**
     * Represents a completed flow like *complete 3DS* flow.
     */
    const val completedResult = "completed"

    /**
     * Represents canceled flow.
     */
    const val dismissedResult = "dismissed"

    /**
     * Represents an unknown result type.
     */
    const val otherResult = "other"
}
