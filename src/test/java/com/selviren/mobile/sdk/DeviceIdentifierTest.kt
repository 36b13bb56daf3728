/*
 * Checks the device identifier. With an application set, the first call creates a UUID and stores
 * it under app_id in the SDK's private preferences, and later calls return the same value. Without
 * an application, a fixed placeholder string is returned.
 */
package com.selviren.mobile.sdk

import android.content.Context
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.paymentcontroller.NativeFunctions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DeviceIdentifierTest {

    @Test
    fun `a new identifier is persisted and returned again`() {
        val app = RuntimeEnvironment.getApplication()
        KlarnaMobileSDKCommon.application = app
        val id = NativeFunctions.deviceIdentifier()
        // Round-tripping through UUID.fromString proves the id is a canonical UUID string.
        assertEquals(id, UUID.fromString(id).toString())
        // The second call must read back the stored id, not create a new one.
        assertEquals(id, NativeFunctions.deviceIdentifier())
        val stored = app.getSharedPreferences("com.selviren.mobile.sdk.preferences", Context.MODE_PRIVATE).getString("app_id", null)
        assertEquals(id, stored)
    }

    @Test
    fun `without an application a placeholder is returned`() {
        // Clearing the application leaves no preferences to read or write.
        KlarnaMobileSDKCommon.application = null
        assertEquals("invalidApplicationId", NativeFunctions.deviceIdentifier())
    }
}
