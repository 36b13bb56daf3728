/*
 * Collects constant keys for test-app event extras and settings, plus a table that pairs each of
 * the four settings keys with a short name.
 */
package com.selviren.mobile.sdk.constants

class TestAppKeys {
    companion object {
        const val EVENT_TYPE_KEY = "EVENT_TYPE"
        const val EVENT_SIGNAL_KEY = "EVENT_SIGNAL"
        const val EVENT_NETWORK_KEY = "EVENT_NETWORK"
        const val USE_NEW_API_KEY = "klarna_test_app_use_new_api"
        const val LIBRARY_BUILD_VERSION_KEY = "klarna_test_app_library_build_version"
        const val LIBRARY_APP_VERSION_KEY = "klarna_test_app_library_app_version"
        const val LIBRARY_URL_KEY = "klarna_test_app_library_url"
        private val KEY_MAPPINGS = hashMapOf(
            USE_NEW_API_KEY to "newapi",
            LIBRARY_BUILD_VERSION_KEY to "libversion",
            LIBRARY_APP_VERSION_KEY to "appversion",
            LIBRARY_URL_KEY to "liburl"
        )

        /**
         * Returns the same HashMap instance on every read; for example,
         * keyMappings[LIBRARY_URL_KEY] yields "liburl".
         */
        val keyMappings get() = KEY_MAPPINGS
    }
}
