/*
 * Reads typed fields from a message payload map. A missing key gives null or a fixed default.
 * Booleans are parsed from text, and invalidFields is decoded from a JSON array of strings.
 */
package com.selviren.mobile.sdk.bridge.message

import com.google.gson.Gson
import com.selviren.mobile.sdk.logging.logError

// Extension functions of type Map<String, String> for extracting params from Message.action.payload
internal fun Map<String, String>.getAction() = get("action")
/**
 * toBoolean is true only for "true" in any letter case, so a present value such as "yes" gives
 * false.
 */
internal fun Map<String, String>.getApproved() = get("approved")?.toBoolean()

/**
 * Java sees this getter as getAuthorizationTokenNullIfEmpty. An empty token returns null, the same
 * as a missing one.
 */
@get:JvmName("getAuthorizationTokenNullIfEmpty")
internal val Map<String, String>.getAuthorizationToken: String?
    get() {
        return get("authorizationToken")?.takeIf(String::isNotEmpty)
    }

internal fun Map<String, String>.getError() = get("error")
internal fun Map<String, String>.getErrorMessage() = get("message")
internal fun Map<String, String>.getFinalizeRequired() = get("finalizeRequired")?.toBoolean()
/**
 * A value like ["zip"] becomes a one-item list. A parse failure is logged and gives null.
 */
internal fun Map<String, String>.getInvalidFields() = try {
    get("invalidFields")?.let {
        val invalidFieldsArray = Gson().fromJson(it, Array<String>::class.java)
        invalidFieldsArray.toList()
    }
} catch (e: Throwable) {
    logError("Failed to parse invalid field")
    null
}

/**
 * A missing isFatal counts as true, while a missing isPublic counts as false.
 */
internal fun Map<String, String>.isFatal() = get("isFatal")?.toBoolean() ?: true
internal fun Map<String, String>.isPublic() = get("isPublic")?.toBoolean() ?: false
internal fun Map<String, String>.getShowForm() = get("showForm")?.toBoolean()
