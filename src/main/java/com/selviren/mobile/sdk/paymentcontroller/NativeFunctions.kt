/*
 * Reads a per-install identifier from the SDK-scoped preferences store under a resource-defined
 * key, and on first use generates a random UUID and stores it under that key, so later calls
 * return the same value.
 */
package com.selviren.mobile.sdk.paymentcontroller

import com.selviren.mobile.R
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.storage.PreferencesStore
import java.util.UUID

class NativeFunctions {

    companion object {

        /**
         * @return This device and app's unique identifier. If missing, a new identifier is persisted and returned.
         */
        fun deviceIdentifier(): String {
            val application = KlarnaMobileSDKCommon.application
            val applicationContext = application?.applicationContext
            if (applicationContext == null) {
                logError(this, "NativeFunctionsController deviceIdentifier: Lost application context")
                // Without an application context nothing can be read or stored, so a fixed
                // fallback string is returned on every such call.
                return "invalidApplicationId"
            }

            val store = PreferencesStore(PreferencesStore.StorageScope.SDK)

            var deviceIdentifier = store.getString(applicationContext.getString(R.string.shared_prefs_app_id_key) ?: "", false)

            // Null means no value has been stored yet.
            if (deviceIdentifier == null) {
                deviceIdentifier = UUID.randomUUID().toString()
                val key = applicationContext.getString(R.string.shared_prefs_app_id_key) ?: ""
                store.putString(key, deviceIdentifier, false)
            }
            return deviceIdentifier
        }
    }
}
