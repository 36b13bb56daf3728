package com.selviren.mobile.sdk.dispatchers

import kotlinx.coroutines.CoroutineDispatcher

/**
 * An interface for providing CoroutineDispatchers to be used on the SDK.
 */
internal interface Dispatchers {
    /**
     * Intended for work that must run on the UI thread.
     */
    val mainDispatcher: CoroutineDispatcher
    val ioDispatcher: CoroutineDispatcher
}
