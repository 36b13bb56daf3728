/*
 * Exposes facts about the SDK, the host app and the device through the AppInfo companion, mostly
 * as getters that recompute on every read. Device and OS fields come straight from Build. App
 * fields go through KlarnaMobileSDKCommon.application and yield null when it is unset. The only
 * stored state is the Integration passed to setSdk, which DeviceInfo reads back along with the
 * other getters to build its report.
 */
package com.selviren.mobile.sdk.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import androidx.core.os.ConfigurationCompat
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.base.Integration
import java.util.Locale

class SdkContext {
    companion object AppInfo {
        /**
         * Holds the Integration last passed to setSdk, and is null until then; nothing else in
         * this object writes it.
         */
        private var sdk: Integration? = null

        fun getSdk(): Integration? = sdk
        fun setSdk(integration: Integration?) {
            sdk = integration
        }

        val device: String get() = Build.DEVICE
        val board: String get() = Build.BOARD
        val brand: String get() = Build.BRAND
        val hardware: String get() = Build.HARDWARE
        val manufacturer: String get() = Build.MANUFACTURER
        val model: String? get() = Build.MODEL

        val apiLevel: String get() = Build.VERSION.SDK_INT.toString()
        val osRelease: String get() = Build.VERSION.RELEASE

        /**
         * Reports the fixed ICE_CREAM_SANDWICH version code, not the running device's level, which
         * apiLevel gives.
         */
        val minSdkLevel: String get() = Build.VERSION_CODES.ICE_CREAM_SANDWICH.toString()

        /**
         * Milliseconds are divided by 1000 and printed with %f's six decimals, so 1500 ms gives
         * "1.500000"; the decimal separator follows the default locale.
         */
        val timestampSeconds: String get() = String.format("%f", System.currentTimeMillis().toDouble() / 1000)

        val sdkPackage: String get() = "com.selviren.mobile"

        val libraryVersion: String get() = "2.0.16"

        /**
         * The SDK's build number; this SDK is built once per version.
         */
        val buildNumber: String get() = libraryVersion

        /**
         * Appended to the analytics endpoint paths, so events are posted per SDK version.
         */
        fun pathSuffix(): String = libraryVersion

        /**
         * False only when the merchant app is built debuggable.
         */
        fun isReleaseBuild(): Boolean =
            KlarnaMobileSDKCommon.application?.applicationInfo?.let { it.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0 } ?: true

        /**
         * True when the host package name contains the playground id anywhere in it; false when it
         * does not or when no application is set.
         */
        val playground: Boolean
            get() = KlarnaMobileSDKCommon.application?.applicationContext?.let { context ->
                context.packageName.contains("com.selviren.playground")
            } ?: false

        val versionCode: String?
            get() {
                // On API 28 and up this reads longVersionCode, and on earlier levels the
                // deprecated int versionCode; either way it is null when the application or its
                // package manager is missing.
                return KlarnaMobileSDKCommon.application?.applicationContext
                    ?.let { applicationContext ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            applicationContext.packageManager?.getPackageInfo(
                                applicationContext.packageName,
                                0
                            )?.longVersionCode?.toString()
                        } else {
                            @Suppress("DEPRECATION")
                            (applicationContext.packageManager?.getPackageInfo(applicationContext.packageName, 0)?.versionCode?.toString())
                        }
                    }
            }

        val versionName: String?
            get() {
                // Null when the application is unset, the package manager is missing, or the
                // package has no versionName.
                return KlarnaMobileSDKCommon.application?.applicationContext
                    ?.let { applicationContext ->
                        applicationContext.packageManager?.getPackageInfo(
                            applicationContext.packageName,
                            0
                        )
                    }?.versionName?.toString()
            }

        val packageName: String? get() = KlarnaMobileSDKCommon.application?.applicationContext?.packageName?.toString()

        // Will return localised label if available
        val appLabel: String?
            get() {
                return KlarnaMobileSDKCommon.application?.applicationContext?.let { applicationContext ->
                    with(applicationContext.getApplicationInfo()) {
                        // A labelRes of 0 means there is no string resource, so the plain label is
                        // used; if the chosen branch yields null, the package manager's label is
                        // used instead.
                        if (labelRes == 0) {
                            nonLocalizedLabel?.toString()
                        } else {
                            applicationContext.getString(labelRes)
                        }
                            ?: applicationContext.getPackageManager().getApplicationLabel(this)?.toString()
                    }
                }
            }

        /**
         * Takes the first configured locale in lowercase, so en_US becomes "en_us". The
         * default-locale fallback runs only when resources or configuration is null, so an empty
         * locale list returns null instead.
         */
        fun getLocale(context: Context): String? {
            context.resources?.configuration?.let { configuration ->
                return ConfigurationCompat.getLocales(configuration)?.get(0)
                    ?.toString()?.lowercase(Locale.ENGLISH)
            }
            return Locale.getDefault().toString().lowercase(Locale.ENGLISH) // Fallback to the OS language
        }
    }

    /**
     * What the handshake reports about the SDK, the merchant app and the device.
     */
    object DeviceInfo {
        /**
         * Each property delegates to AppInfo, so every value is recomputed on each read.
         */
        val integration: Integration? get() = getSdk()
        val nativeVersion: String get() = libraryVersion
        val nativeBuildNumber: String get() = buildNumber
        val merchantAppName: String? get() = appLabel
        val merchantAppId: String? get() = packageName
        val merchantAppVersion: String? get() = versionName
        val merchantAppBuildNumber: String? get() = versionCode
        val osName: String get() = "Android"
        val osVersion: String get() = osRelease
        val deviceName: String? get() = model
    }
}
