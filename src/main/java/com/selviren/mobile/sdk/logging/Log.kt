package com.selviren.mobile.sdk.logging

/**
 * Extension function of type Any for logging debug message
 * To be used within an object with the tag [T] messages will be logged with, e.g. the class of the object.
 * @param message The message to log.
 */
internal fun <T : Any> T.logDebug(message: String) {
    // formatVerbose writes only when the logging level is Verbose.
    Logger.formatVerbose(this, message)
}

/**
 * Extension function of type Any for logging error message
 * To be used within an object with the tag [T] messages will be logged with, e.g. the class of the object.
 * @param message The message to log.
 */
internal fun <T : Any> T.logError(message: String) {
    // The receiver object supplies the log tag through its class simple name.
    Logger.formatError(this, message)
}

/**
 * Extension function of type Any for warning messages; warnings are not written to the log.
 * @param message The message to log.
 */
internal fun <T : Any> T.logWarning(message: String) = Unit

/**
 * Origin-first forms of the helpers above, for callers that name the origin explicitly.
 */
@JvmName("logDebugFrom")
internal fun logDebug(from: Any, message: String) = from.logDebug(message)

@JvmName("logErrorFrom")
internal fun logError(from: Any, message: String) = from.logError(message)

@JvmName("logWarningFrom")
internal fun logWarning(from: Any, message: String) = from.logWarning(message)
