package com.selviren.mobile.sdk.core.communication.h

/**
 * Stores all the targets that we send messages to.
 */
internal object BridgeTargets {
    /**
     * The name of the native bridge target.
     */
    const val nativeName = "Native"

    /**
     * The name of the payments wrapper bridge target.
     */
    const val paymentsWrapperName = "KlarnaPaymentsWrapper"
}
