package com.selviren.mobile.sdk.payload

import com.selviren.mobile.sdk.paymentcontroller.PaymentViewController
import com.selviren.mobile.sdk.util.SdkContext
import com.selviren.mobile.sdk.util.toJsonArray

/**
 * [Payload] implementation which holds information about the SDK.
 */
internal data class SdkInfoPayload(
    /**
     * Package name of the app which is integrating the SDK.
     */
    val packageName: String?,
    /**
     * Current version of the SDK.
     */
    val version: String?,
    /**
     * Build number for the current SDK version
     */
    val buildNumber: String?,
    /**
     * Name of the integration.
     */
    val integration: String?,
    /**
     * True if the integration type is deprecated.
     */
    val deprecated: Boolean?,
    /**
     * The enabled feature set as reported by [PaymentViewController].
     */
    val featureSet: List<String>?
) : Payload {

    /**
     * The name of the payload which is used as scope for data attached to the event.
     */
    override val name: String = "sdk"

    /**
     * Returns the attached data as simple key - value pairs.
     */
    override fun asMap(): Map<String, String?> {
        val map = mutableMapOf<String, String?>()
        map["packageName"] = packageName
        map["version"] = version
        map["buildNumber"] = buildNumber
        map["integration"] = integration
        // toString on a null Boolean gives the string "null", so unlike the other keys this one
        // never holds a real null.
        map["deprecated"] = deprecated.toString()
        // The key is lowercase "featureset", unlike the property name; a null list maps to null,
        // otherwise the string form of a JSON array is stored.
        map["featureset"] = featureSet?.toJsonArray()?.toString()
        return map
    }

    companion object {
        /**
         * Returns the [SdkInfoPayload] built from information contained in [SdkContext] and [PaymentViewController]
         */
        fun fromSdkInfo(): SdkInfoPayload {
            // Read once so that the name and the deprecated flag come from the same integration
            // value.
            val integration = SdkContext.getSdk()
            return SdkInfoPayload(
                packageName = SdkContext.packageName,
                version = SdkContext.libraryVersion,
                buildNumber = SdkContext.buildNumber,
                integration = integration?.name,
                deprecated = integration?.deprecated,
                featureSet = PaymentViewController.getSupportedComponentsList()
            )
        }
    }
}
