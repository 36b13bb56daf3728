package com.selviren.mobile.sdk.payload

import com.selviren.mobile.sdk.util.SdkContext

/**
 * Payload describing the device.
 * @param system The system used (Android).
 * @param model The model of the device.
 * @param osVersion The operating system version.
 */
internal data class DeviceInfoPayload private constructor(
    val system: String?,
    val model: String?,
    val osVersion: String?
) : Payload {

    /**
     * This type string is named "device", not the class name; consumers key on this exact value.
     */
    override val name: String = "device"

    override fun asMap(): Map<String, String?> = mutableMapOf(
        "system" to system,
        "model" to model,
        "osVersion" to osVersion
    )

    companion object Factory {
        /**
         * Factory for [DeviceInfoPayload].
         */
        fun create(): DeviceInfoPayload = DeviceInfoPayload(
            system = "android",
            model = SdkContext.model,
            osVersion = SdkContext.osRelease
        )
    }
}
