package com.selviren.mobile.sdk.payload

/**
 * An interface which represents data which can be attached to an analytics event.
 */
internal interface Payload {

    /**
     * Returns the name of the payload which is used as scope for data attached to the event.
     */
    val name: String

    /**
     * Returns the attached data as simple key - value pairs.
     */
    fun asMap(): Map<String, String?>
}
