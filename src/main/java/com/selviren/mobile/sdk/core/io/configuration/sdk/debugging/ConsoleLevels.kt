/*
 * Turns config strings into access and logging levels by capitalizing the first letter to match
 * enum names, falling back to Private or Off when parsing throws.
 */
@file:JvmName("ConsoleKt")

package com.selviren.mobile.sdk.core.io.configuration.sdk.debugging

import com.selviren.mobile.sdk.api.KlarnaLoggingLevel
import com.selviren.mobile.sdk.logging.AccessLevel
import com.selviren.mobile.sdk.logging.logError

internal fun String.toKlarnaAccessLevel(): AccessLevel {
    return try {
        // Only the first letter changes: "private" becomes "Private", while "PRIVATE" is left as
        // is.
        AccessLevel.valueOf(this.capitalize())
    } catch (e: Throwable) {
        logError(this, "Invalid access level: $this. Setting it to Private.")
        AccessLevel.Private
    }
}

internal fun String.toKlarnaLoggingLevel(): KlarnaLoggingLevel? {
    return try {
        KlarnaLoggingLevel.valueOf(this.capitalize())
    } catch (e: Throwable) {
        logError(this, "Invalid logging level: $this. Setting it to Off.")
        KlarnaLoggingLevel.Off
    }

}
