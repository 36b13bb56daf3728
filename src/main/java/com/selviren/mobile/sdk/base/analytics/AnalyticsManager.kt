package com.selviren.mobile.sdk.base.analytics

import android.util.Base64

/**
 * The analytics manager of an SDK instance, backed by the dispatcher that posts its events.
 */
internal class AnalyticsManager(val analyticsDispatcher: AnalyticsDispatcher)

/**
 * Encodes a string for a message parameter as Base64 of its UTF-8 bytes, on one line.
 */
internal fun encodeString(value: String): String = Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
