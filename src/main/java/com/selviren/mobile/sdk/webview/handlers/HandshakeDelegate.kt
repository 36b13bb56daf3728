package com.selviren.mobile.sdk.webview.handlers

import com.selviren.mobile.sdk.base.analytics.createDebugEvent
import com.selviren.mobile.sdk.base.analytics.logAnalyticEvent
import com.selviren.mobile.sdk.payload.ExtendedDeviceInfoPayload
import com.selviren.mobile.sdk.paymentcontroller.MessageDelegate
import com.selviren.mobile.sdk.paymentcontroller.PaymentViewController
import com.selviren.mobile.sdk.util.SdkContext
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import org.json.JSONArray

/**
 * The HandshakeDelegate answers handshake messages with information about the SDK, the merchant app and the device.
 */
internal class HandshakeDelegate : MessageDelegate {

    /**
     * Handle the actual message
     * Sends a response with the SDK, merchant app and device information and the supported features
     * @param message A JSON message that has to have [WebViewMessage.action] set to "handshake"
     * @param nativeFunctionsController The nativeFunctionsController that has received the message so response messages can be sent back or data can be saved
     */
    override fun handleMessage(message: WebViewMessage, nativeFunctionsController: PaymentViewController) {
        // The supported components are serialized to a JSON array string because the response
        // params hold strings. Two names give a value like ["x","y"].
        val featureList: JSONArray = JSONArray()
        PaymentViewController.getSupportedComponentsList().forEach { feature ->
            featureList.put(feature)
        }
        // Some values may be null, e.g. nativeName when no integration is set, or returnUrl.
        val response = WebViewMessage(
                "handshakeResponse",
                nativeFunctionsController.senderName,
                message.sender,
                message.messageId,
                mapOf(
                        "nativeName" to SdkContext.DeviceInfo.integration?.sdkName,
                        "nativeVersion" to SdkContext.DeviceInfo.nativeVersion,
                        "nativeBuildNumber" to SdkContext.DeviceInfo.nativeBuildNumber,
                        "merchantAppName" to SdkContext.DeviceInfo.merchantAppName,
                        "merchantAppID" to SdkContext.DeviceInfo.merchantAppId,
                        "merchantAppVersion" to SdkContext.DeviceInfo.merchantAppVersion,
                        "merchantAppBuildNumber" to SdkContext.DeviceInfo.merchantAppBuildNumber,
                        "merchantReturnURL" to nativeFunctionsController.returnUrl,
                        "osName" to SdkContext.DeviceInfo.osName,
                        "osVersion" to SdkContext.DeviceInfo.osVersion,
                        "deviceName" to SdkContext.DeviceInfo.deviceName,
                        "features" to featureList.toString()
                )
        )
        // The response is sent before the device data event is considered.
        nativeFunctionsController.sendMessage(response)
        // Report the device data if the handshake comes from the payments wrapper and its sender is registered
        if (message.sender == "KlarnaPaymentsWrapper" &&
                nativeFunctionsController.isComponentRegistered(message.sender) == true) {
            // This runs only for that exact sender name. A null result from isComponentRegistered
            // counts as not registered.
            logAnalyticEvent(createDebugEvent("deviceDataSent").withData(ExtendedDeviceInfoPayload.create()))
        }
    }

    /**
     * Defines whether this delegate can handle a [WebViewMessage]
     * @return true if the action property is equal to "handshake"
     */
    override fun canHandle(message: WebViewMessage): Boolean {
        // The comparison is exact and case-sensitive.
        return message.action == "handshake"
    }
}
