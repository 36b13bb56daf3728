/*
 * Names the steps of a flow as string constants, exposed to Java as static fields through
 * @JvmField.
 */
package com.selviren.mobile.sdk.base

object FlowStep {
    @JvmField
    val INITIALIZE = "Initialize"

    @JvmField
    val LOAD = "Load"

    @JvmField
    val AUTHORIZE = "Authorize"

    @JvmField
    val REAUTHORIZE = "Reauthorize"

    @JvmField
    val FINALIZE = "Finalize"

    @JvmField
    val UNKNOWN = "Unknown"
}
