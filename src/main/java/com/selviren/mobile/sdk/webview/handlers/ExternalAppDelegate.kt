package com.selviren.mobile.sdk.webview.handlers

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.base.analytics.createDebugEvent
import com.selviren.mobile.sdk.base.analytics.createErrorEvent
import com.selviren.mobile.sdk.base.analytics.logAnalyticEvent
import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.paymentcontroller.MessageDelegate
import com.selviren.mobile.sdk.paymentcontroller.PaymentViewController
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.communication.WebViewMessageParams

/**
 * The ExternalAppDelegate is responsible for handling any requests SDK might have regarding deep links.
 */
internal class ExternalAppDelegate : MessageDelegate {

    /**
     * Handles the external app message
     * @param message A WebViewMessage with [WebViewMessage.action] that either equals "testExternalApp" or "openExternalApp"
     * and [WebViewMessage.params] with a url
     * @param nativeFunctionsController The nativeFunctionsController that has received the message so response messages can be sent back or data can be saved
     */
    override fun handleMessage(message: WebViewMessage, nativeFunctionsController: PaymentViewController) {
        // Any other action is ignored without a response; canHandle only admits the two handled
        // here.
        when (message.action) {
            "testExternalApp" -> {
                testExternalApp(message, nativeFunctionsController)
            }
            "openExternalApp" -> {
                openExternalApp(message, nativeFunctionsController)
            }
        }
    }

    /**
     * Test whether or not an external app is available for the specified URL
     * @param message A WebViewMessage with [WebViewMessage.action] that equals "testExternalApp" and [WebViewMessage.params] that contains a url
     * @param nativeFunctionsController The nativeFunctionsController that has received the message so response messages can be sent back or data can be saved
     */
    private fun testExternalApp(message: WebViewMessage, nativeFunctionsController: PaymentViewController) {
        val url = WebViewMessageParams.getUrl(message.params)
        // Without a url the availability is uncertain
        if (url == null) {
            // The response always carries a url, so "unknown" stands in when the params have none.
            sendTestExternalAppResponse("uncertain", "unknown", message, nativeFunctionsController)
            return
        }
        // If the application is missing, we cant query app activities since we are missing context
        val application = KlarnaMobileSDKCommon.application
        // Without an application no lookup can be made, so the answer is "uncertain" rather than
        // "unavailable".
        if (application == null) {
            sendTestExternalAppResponse("uncertain", url, message, nativeFunctionsController)
            return
        }

        // If we lost the package manager reference, something is wrong
        val packageManager = application.packageManager
        // Unlike the other exits, this one sends no testExternalAppResponse; only an error is
        // logged.
        if (packageManager == null) {
            logError("ExternalAppDelegate testExternalApp: Lost the application context")
            return
        }

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Any activity that can view the uri counts, so "available" does not say which app would
        // open it.
        val available = packageManager.queryIntentActivities(intent, 0).size > 0
        val availability = if (available) "available" else "unavailable"
        sendTestExternalAppResponse(availability, url, message, nativeFunctionsController)
    }

    /**
     * Send the "testExternalAppResponse" message to the WebView
     * @param available Whether the external application was available or not. "available", "uncertain" or "unavailable"
     * @param url The external link that was tested for availability
     * @param message The WebViewMessage which was initialized by the WebView
     * @param nativeFunctionsController The nativeFunctionsController that has received the message so response messages can be sent back or data can be saved
     */
    private fun sendTestExternalAppResponse(available: String, url: String, message: WebViewMessage, nativeFunctionsController: PaymentViewController) {
        // The reply goes back to the original sender with the same messageId, so the WebView can
        // pair it with its request.
        val response = WebViewMessage(
                "testExternalAppResponse",
                nativeFunctionsController.senderName,
                message.sender,
                message.messageId,
                mapOf("available" to available, "url" to url)
        )
        nativeFunctionsController.sendMessage(response)

    }

    /**
     * Takes a message specifically with the action "openExternalApp" and will send the user to the external app with the url in the params
     * @param message A WebViewMessage with [WebViewMessage.action] that equals "openExternalApp" and [WebViewMessage.params] that contains a url
     * @param nativeFunctionsController The nativeFunctionsController that has received the message so response messages can be sent back or data can be saved
     */
    private fun openExternalApp(message: WebViewMessage, nativeFunctionsController: PaymentViewController) {
        val url = WebViewMessageParams.getUrl(message.params)

        // Without a url the external app can't be opened
        if (url == null) {
            sendOpenExternalAppResponse(false, "unknown", message, nativeFunctionsController)
            return
        }

        // Attempting to open the external app
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // startActivity is called on the application context rather than an Activity, and Android
        // requires this flag there.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // If there is no application we cannot try to resolve the url since we are missing the context with it
        val application = KlarnaMobileSDKCommon.application
        if (application == null) {
            sendOpenExternalAppResponse(false, url, message, nativeFunctionsController)
            return
        }

        // Try to resolve the activity and catch the exception when we cant
        try {
            // Only ActivityNotFoundException is caught; any other exception from startActivity
            // propagates to the caller.
            application.startActivity(intent)
            // The success response is sent before the debug event is logged.
            sendOpenExternalAppResponse(true, url, message, nativeFunctionsController)
            logAnalyticEvent(createDebugEvent("openExternalApp").withParam("url" to url))
        } catch (exception: ActivityNotFoundException) {
            // A failure here logs two error events: this one and "failedToResolveFullscreenUrl"
            // from sendOpenExternalAppResponse.
            logAnalyticEvent(createErrorEvent("externalActivityNotFound",
                    "ActivityNotFoundException was thrown when trying to resolve $url in fullscreen load url")
                    .withRelatedMessage(message)
                    .withParam("url" to url))

            sendOpenExternalAppResponse(false, url, message, nativeFunctionsController)
        }
    }

    /**
     * Send the "openExternalAppResponse" message to the WebView
     * @param success Whether or not the external app was able to resolve the action and open the url
     * @param url The external link that was tested for availability
     * @param message The WebViewMessage which was initialized by the WebView
     * @param nativeFunctionsController The nativeFunctionsController that has received the message so response messages can be sent back or data can be saved
     */
    private fun sendOpenExternalAppResponse(success: Boolean, url: String, message: WebViewMessage, nativeFunctionsController: PaymentViewController) {
        // success is sent as the string "true" or "false", like every other param value here.
        val response = WebViewMessage(
                "openExternalAppResponse",
                nativeFunctionsController.senderName,
                message.sender,
                message.messageId,
                mapOf("success" to (if (success) "true" else "false"), "url" to url)
        )
        // Every failure logs this event, including a missing url or a missing application.
        if (!success) {
            logAnalyticEvent(createErrorEvent("failedToResolveFullscreenUrl",
                    "Failed to resolve $url when overriding fullscreen url loading")
                    .withRelatedMessage(response)
                    .withParam("url" to url))
        }
        nativeFunctionsController.sendMessage(response)
    }

    /**
     * Defines whether this delegate can handle a [WebViewMessage]
     * @return true if the action property is either "testExternalApp" or "openExternalApp"
     */
    override fun canHandle(message: WebViewMessage): Boolean {
        // The comparison is exact and case-sensitive.
        return with(message.action) {
            this == "testExternalApp" ||
                    this == "openExternalApp"
        }
    }
}
