package com.selviren.mobile.sdk.core.communication.h

/**
 * Stores all the events used in the bridge.
 */
internal object BridgeEvents {
    /**
     * The event for when the script has loaded.
     */
    const val scriptLoaded = "ScriptLoaded"
    /**
     * The event for when the receiver has been added.
     */
    const val receiverAdded = "ReceiverAdded"
    /**
     * The event for when the receiver has been removed.
     */
    const val receiverRemoved = "ReceiverRemoved"
    /**
     * The event for when the message has been posted.
     */
    const val messagePosted = "MessagePosted"
    /**
     * The event for when the endpoints have been reported.
     */
    const val endpointsReported = "EndpointsReported"
    /**
     * The event for when the message bridge will start.
     */
    const val messageBridgeWillStart = "MessageBridgeWillStart"
    /**
     * The event for when the message bridge is already running.
     */
    const val messageBridgeAlreadyRunning = "MessageBridgeAlreadyRunning"
}
