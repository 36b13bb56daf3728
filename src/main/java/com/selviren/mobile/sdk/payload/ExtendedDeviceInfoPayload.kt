/*
 * Builds a snapshot of device identity, display metrics and an emulator guess, then flattens it
 * into a map of strings keyed by field name. create() takes the application from the SDK's common
 * object and reads phone identifiers only when that is allowed. It then turns Build.UNKNOWN values
 * into null and fills the display fields from the system Resources. asMap() turns every number and
 * flag into its toString form and keeps nulls as null. Instances come only from create(), because
 * the constructor is private, and create() always passes null for runningOnRooted.
 */
package com.selviren.mobile.sdk.payload

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import androidx.core.content.ContextCompat
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.util.SdkContext

/**
 * Payload named "deviceData" that describes the device, its display and whether it looks like an emulator.
 */
internal data class ExtendedDeviceInfoPayload private constructor(
    val board: String?,
    val brand: String?,
    val device: String?,
    val model: String?,
    val hardware: String?,
    val manufacturer: String?,
    val serial: String?,
    val version: String?,
    val deviceId: String?,
    val imei: String?,
    val density: Float?,
    val densityDpi: Int?,
    val scaledDensity: Float?,
    val xdpi: Float?,
    val ydpi: Float?,
    val heightPixels: Int?,
    val widthPixels: Int?,
    val runningOnEmulator: Boolean?,
    val runningOnRooted: Boolean?,
) : Payload {

    override val name: String = "deviceData"

    /**
     * Each call builds a new map that always has all 19 keys, and a missing value stays as a null
     * entry rather than being dropped. For example, density 2.75f becomes "2.75" and
     * runningOnEmulator false becomes "false".
     */
    override fun asMap(): MutableMap<String, String?> {
        return mutableMapOf(
            "board" to board,
            "brand" to brand,
            "device" to device,
            "model" to model,
            "hardware" to hardware,
            "manufacturer" to manufacturer,
            "serial" to serial,
            "version" to version,
            "deviceId" to deviceId,
            "imei" to imei,
            "density" to density?.toString(),
            "densityDpi" to densityDpi?.toString(),
            "scaledDensity" to scaledDensity?.toString(),
            "xdpi" to xdpi?.toString(),
            "ydpi" to ydpi?.toString(),
            "heightPixels" to heightPixels?.toString(),
            "widthPixels" to widthPixels?.toString(),
            "runningOnEmulator" to runningOnEmulator?.toString(),
            "runningOnRooted" to runningOnRooted?.toString(),
        )
    }

    companion object {
        fun create(): ExtendedDeviceInfoPayload {
            val context = KlarnaMobileSDKCommon.application
            // All three stay null when the context is null, when the permission is missing or when
            // the device is below API 26.
            var serialNumber: String? = null
            var deviceId: String? = null
            var imei: String? = null
            // Phone identifiers are only read with the permission granted and on API 26 or newer
            if ((context != null) && ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.READ_PHONE_STATE"
                ) == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ) {
                // Build.getSerial and TelephonyManager.getImei only exist from API 26, so calling
                // them on an older device would fail with a missing-method error.
                // From Android 10 they also need a privileged permission, and without it they throw;
                // the identifiers read so far are kept.
                try {
                    // Because of this order, a throw from getSerial leaves all three values null,
                    // while a throw from the IMEI read keeps the serial and deviceId.
                    serialNumber = Build.getSerial()
                    val telephonyManager: TelephonyManager =
                        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    deviceId = telephonyManager.deviceId
                    imei = telephonyManager.imei
                } catch (exception: SecurityException) {
                }
            }

            // The metrics come from the system-wide Resources, not from the app's own
            // configuration, and are treated as nullable so that every display field below
            // degrades to null.
            val displayMetrics: DisplayMetrics? = Resources.getSystem().displayMetrics
            // Each Build-derived string that equals Build.UNKNOWN is sent as null rather than as
            // the placeholder text.
            val board = if (SdkContext.board == Build.UNKNOWN) null else SdkContext.board
            val brand = if (SdkContext.brand == Build.UNKNOWN) null else SdkContext.brand
            val device = if (SdkContext.device == Build.UNKNOWN) null else SdkContext.device
            val model =
                if (SdkContext.model == Build.UNKNOWN) null else SdkContext.model
            val hardware =
                if (SdkContext.hardware == Build.UNKNOWN) null else SdkContext.hardware
            val manufacturer =
                if (SdkContext.manufacturer == Build.UNKNOWN) null else SdkContext.manufacturer
            val version =
                if (SdkContext.osRelease == Build.UNKNOWN) null else SdkContext.osRelease
            // serialNumber is still null unless getSerial succeeded, and this also drops the
            // placeholder value that getSerial can return.
            val serial = if (serialNumber == Build.UNKNOWN) null else serialNumber
            return ExtendedDeviceInfoPayload(
                board = board,
                brand = brand,
                device = device,
                model = model,
                hardware = hardware,
                manufacturer = manufacturer,
                serial = serial,
                version = version,
                deviceId = deviceId,
                imei = imei,
                density = displayMetrics?.density,
                densityDpi = displayMetrics?.densityDpi,
                scaledDensity = displayMetrics?.scaledDensity,
                xdpi = displayMetrics?.xdpi,
                ydpi = displayMetrics?.ydpi,
                heightPixels = displayMetrics?.heightPixels,
                widthPixels = displayMetrics?.widthPixels,
                runningOnEmulator = isEmulator(),
                runningOnRooted = null,
            )
        }

        /**
         * Returns true as soon as any marker matches. Because && binds tighter than ||, brand and
         * device must both start with "generic" for that one clause to count. A device that
         * matches none of the markers gives false.
         */
        private fun isEmulator(): Boolean {
            return Build.FINGERPRINT.startsWith("generic") ||
                    Build.FINGERPRINT.startsWith("unknown") ||
                    Build.MODEL.contains("google_sdk") ||
                    Build.MODEL.contains("Emulator") ||
                    Build.MODEL.contains("Android SDK built for x86") ||
                    Build.MANUFACTURER.contains("Genymotion") ||
                    Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic") ||
                    "google_sdk" == Build.PRODUCT
        }
    }
}
