package com.selviren.mobile.sdk.logging

import android.util.Log
import com.selviren.mobile.sdk.api.KlarnaLoggingLevel
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.core.io.configuration.sdk.debugging.toKlarnaAccessLevel
import com.selviren.mobile.sdk.core.io.configuration.sdk.debugging.toKlarnaLoggingLevel

/**
 * Holds the SDK's logging and access levels and writes log messages.
 */
internal object Logger {

    /**
     * This enum is separate from KlarnaLoggingLevel, which is the type the stored level uses.
     */
    internal enum class LogLevel {
        Off,
        Error,
        Verbose
    }

    /**
     * Current KlarnaLoggingLevel: Off, Error or Verbose.
     */
    private var loggingLevel = KlarnaLoggingLevel.Off

    /**
     * Current KlarnaAccessLevel: Private/Public
     */
    private var accessLevel = AccessLevel.Private

    /**
     * This method sets the KlarnaLoggingLevel to Off, Error or Verbose.
     */
    internal fun setLoggingLevel(loggingLevel: KlarnaLoggingLevel) {
        this.loggingLevel = loggingLevel
    }

    /**
     * Set the KlarnaAccessLevel to Private/Public
     */
    internal fun setAccessLevel(accessLevel: AccessLevel) {
        this.accessLevel = accessLevel
    }

    /**
     * Internal function of type Logger [Any] for logging debug [message] by [from], written only at
     * the Verbose level.
     */
    internal fun formatVerbose(from: Any, message: String): String {
        return if (loggingLevel == KlarnaLoggingLevel.Verbose) {
            Log.d(from.javaClass.simpleName, message)
            "verbose, ${accessLevel.name}, $message"
        } else {
            ""
        }
    }

    /**
     * Internal function of type Logger [Any] for logging error [message] by [from].
     */
    internal fun formatError(from: Any, message: String): String {
        // Unless logging is Off, log this as error and return the formatted result string.
        return if (loggingLevel != KlarnaLoggingLevel.Off) {
            // The tag is the caller's simple class name; for anonymous classes that name is empty.
            Log.e(from.javaClass.simpleName, message)
            "error, ${accessLevel.name}, $message"
        } else {
            ""
        }
    }

    /**
     * This method updates the logging and access levels from the console level and privacy in the config file.
     */
    internal fun updateFromConfigFile() {
        // Config read or conversion errors are caught and logged, leaving both levels unchanged.
        try {
            val configFile = ConfigManager.getInstance()?.config
            val consoleLevel = configFile?.configuration?.klarnaSdk?.debugging?.console?.level
            val loggingLevel = consoleLevel?.toKlarnaLoggingLevel()
            // A missing or unrecognized level keeps the current value rather than resetting it.
            if (loggingLevel != null) {
                setLoggingLevel(loggingLevel)
            }

            val privacy = configFile?.configuration?.klarnaSdk?.debugging?.console?.privacy
            val accessLevel = privacy?.toKlarnaAccessLevel()
            // Privacy is applied separately from the level, so either one can change without the
            // other.
            if (accessLevel != null) {
                setAccessLevel(accessLevel)
            }
        } catch (e: Throwable) {
            logError("Failed to update config file, exception: ${e.message}")
        }
    }
}
