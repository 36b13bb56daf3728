package com.selviren.mobile.sdk.webview.handlers

import com.selviren.mobile.sdk.api.KlarnaLoggingLevel
import com.selviren.mobile.sdk.logging.AccessLevel
import com.selviren.mobile.sdk.logging.Logger
import com.selviren.mobile.sdk.logging.logDebug
import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.paymentcontroller.MessageDelegate
import com.selviren.mobile.sdk.paymentcontroller.PaymentViewController
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.communication.WebViewMessageParams

/**
 * Handle "logMessage" and "toggleLogging"
 */
internal class LoggingDelegate : MessageDelegate {

    /**
     * Defines whether this delegate can handle a [WebViewMessage]
     * @return true if the action property is equal to "logMessage" or equal to "toggleLogging"
     */
    override fun canHandle(message: WebViewMessage): Boolean {
        return message.action == "logMessage" ||
                message.action == "toggleLogging"
    }

    /**
     * Handles the logging event and sends out a log depending on "logMessage" or "toggleLogging"
     * @param message A WebViewMessage with [WebViewMessage.action] that equals "logMessage" or "toggleLogging"
     * @param nativeFunctionsController The nativeFunctionsController that has received the message so response messages can be sent back or data can be saved
     */
    override fun handleMessage(message: WebViewMessage, nativeFunctionsController: PaymentViewController) {
        when (message.action) {
            "logMessage" -> {
                logMessage(message, nativeFunctionsController)
            }
            "toggleLogging" -> {
                toggleLogging(message, nativeFunctionsController)
            }
            else -> logError("Logging delegate: Unhandled message action")
        }
    }

    /**
     * Logs a message to the native logger.
     * @param message A WebViewMessage with [WebViewMessage.action] that equals "logMessage" and log type and message in the parameters
     * @return true if the request was handled successfully, otherwise, false.
     */
    private fun logMessage(message: WebViewMessage, nativeFunctionsController: PaymentViewController): Boolean {
        // A missing message param is logged as empty text instead of rejecting the request.
        val rawMessage = WebViewMessageParams.message(message.params) ?: ""
        val type = WebViewMessageParams.logType(message.params)
        if (type == null) {
            logDebug("Missing type param in logMessage message.")
            return false
        }

        when (type) {
            LogType.debug -> {
                // The debug type is written at verbose level.
                Logger.formatVerbose(this, "[${message.sender}]-[logMessage]-debug: $rawMessage")
            }
            LogType.error -> {
                Logger.formatError(this, "[${message.sender}]-[logMessage]-error: $rawMessage")
            }
        }

        // handleMessage ignores this return value and no response is sent to the WebView.
        return true
    }

    /**
     * Toggle the logs for the nativeFunctionsController
     * @param message A WebViewMessage with [WebViewMessage.action] that equals "toggleLogging" and the parameters setting the level and public access of the toggle request from the WebView
     * @return true if the request was handled successfully, otherwise, false.
     */
    private fun toggleLogging(message: WebViewMessage, nativeFunctionsController: PaymentViewController): Boolean {
        val levelString = WebViewMessageParams.level(message.params)
        // If isPublic is missing, the access level defaults to private.
        val isPublic = WebViewMessageParams.isPublic(message.params) ?: false

        // A missing level returns without logging anything, unlike an unknown level below.
        if (levelString == null) {
            return false
        }

        val level = try {
            // valueOf needs the exact constant name, and only the first letter is changed: "error"
            // becomes "Error", while "ERROR" is left as is.
            KlarnaLoggingLevel.valueOf(levelString.capitalize())
        } catch (error: Throwable) {
            logError("Invalid logging level $levelString.")
            return false
        }

        // Logger is called statically, so both settings apply beyond this controller.
        Logger.setLoggingLevel(level)
        Logger.setAccessLevel(if (isPublic) AccessLevel.Public else AccessLevel.Private)

        return true
    }

    /**
     * LogType represents the type of logging that you wants to log, which can be [debug] or [error]
     */
    enum class LogType {
        debug,
        error
    }
}
