package com.selviren.mobile.sdk.api

import android.app.Application

/**
 * What the SDK shares across its integrations. The merchant app registers its [Application] here
 * before it creates a payment view or a hybrid SDK.
 */
object KlarnaMobileSDKCommon {

    @JvmStatic
    var application: Application? = null
}

/**
 * How much the SDK writes to the native log.
 */
enum class KlarnaLoggingLevel {
    Off,
    Error,
    Verbose
}

/**
 * Called by the merchant app when it has done what a callback asked of it.
 */
interface OnCompletion {
    fun run()
}
