package com.selviren.mobile.sdk.payload

import com.selviren.mobile.sdk.base.Integration
import com.selviren.mobile.sdk.base.MobileSdk

/**
 * Payload describing the SDK controller.
 * @param instanceId The unique id identifying the creation of the SDK instance.
 * @param integration The [Integration] identifying the integration where the SDK has been implemented in.
 */
internal data class CommonSdkControllerPayload(
    val instanceId: String?,
    val integration: Integration?
) : Payload {

    /**
     * Consumers read this type string to tell this payload kind apart, so renaming it changes how
     * entries are grouped.
     */
    override val name: String = "commonSdkController"

    /**
     * Integration is reported by its name only; a null integration maps to a null value under a
     * present key.
     */
    override fun asMap(): Map<String, String?> = mutableMapOf(
        "instanceId" to instanceId,
        "integration" to integration?.name
    )

    companion object Factory {
        /**
         * Factory for [CommonSdkControllerPayload].
         * @param controller The [MobileSdk] containing the data which will be used to create the payload.
         */
        fun create(controller: MobileSdk) = CommonSdkControllerPayload(
            instanceId = controller.instanceId,
            integration = controller.integration
        )
    }
}
