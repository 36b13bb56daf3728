/*
 * Maps the Dispatchers interface onto the kotlinx Main and IO dispatchers, which are read once
 * when an instance is built and then returned unchanged.
 */
package com.selviren.mobile.sdk.dispatchers

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.Dispatchers as KotlinDispatchers

/**
 * Default instance of Dispatchers that actually returns CoroutineDispatcher
 */
internal class DispatcherProvider : Dispatchers {
    override val mainDispatcher: MainCoroutineDispatcher = KotlinDispatchers.Main

    override val ioDispatcher: CoroutineDispatcher = KotlinDispatchers.IO
}
