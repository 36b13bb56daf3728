package com.selviren.mobile.sdk.payload

import com.selviren.mobile.sdk.util.SdkContext

/**
 * Analytics payload with information about the merchant's application.
 *
 * This class implements the [Payload] interface.
 *
 * @property appName The name of the application.
 * @property packageName The package name of the application.
 * @property version The version of the application.
 * @property buildNumber The build number of the application.
 */
internal data class MerchantInfoPayload private constructor(val appName: String?, val packageName: String?, val version: String?, val buildNumber: String?) : Payload {

    override val name = "merchant"

    override fun asMap(): MutableMap<String, String?> {
        // appName goes out under the key "name", not "appName".
        return mutableMapOf("name" to appName, "buildNumber" to buildNumber, "packageName" to packageName, "version" to version)
    }

    /**
     * fromAppInfo is the only way to build this payload because the constructor is private.
     */
    companion object Factory {

        /**
         * Creates a [MerchantInfoPayload] instance from the application's information.
         *
         * @return [MerchantInfoPayload] instance containing the application's information.
         */
        fun fromAppInfo(): MerchantInfoPayload {
            // Each value is read from SdkContext at call time, and any of them may be null.
            val appName: String? = SdkContext.appLabel
            val packageName: String? = SdkContext.packageName
            val appVersion: String? = SdkContext.versionName
            val buildNumber: String? = SdkContext.versionCode

            return MerchantInfoPayload(appName, packageName, appVersion, buildNumber)
        }
    }
}
