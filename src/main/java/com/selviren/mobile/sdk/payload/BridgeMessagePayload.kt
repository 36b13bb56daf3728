package com.selviren.mobile.sdk.payload

import com.selviren.mobile.sdk.core.webview.WebViewBridgeMessage

/**
 * Payload describing a message relayed over the web view bridge.
 * @param action The action of the relayed message.
 * @param receiverName The name of the receiver of the relayed message.
 * @param bridgeVersion The bridge protocol version.
 * @param analyticEndpointStaging The analytic endpoint in staging.
 * @param analyticEndpointProduction The analytic endpoint in production.
 * @param deviceInfoStaging The device info endpoint in staging.
 * @param deviceInfoProduction The device info endpoint in production.
 */
internal class BridgeMessagePayload private constructor(
    val action: String?,
    val receiverName: String?,
    val bridgeVersion: String?,
    val analyticEndpointStaging: String?,
    val analyticEndpointProduction: String?,
    val deviceInfoStaging: String?,
    val deviceInfoProduction: String?
) : Payload {

    /**
     * The type string identifies this payload kind; changing it changes how every consumer of the
     * type field groups these entries.
     */
    override val name: String = "bridgeMessage"

    /**
     * Keys flatten the nested bridge data with a bridgeEndpoints prefix; null values are kept as
     * entries, so every key is always present even when the message lacks that data.
     */
    override fun asMap(): Map<String, String?> = mutableMapOf(
        "action" to action,
        "receiverName" to receiverName,
        "bridgeVersion" to bridgeVersion,
        "bridgeEndpointsAnalyticEndpointStaging" to analyticEndpointStaging,
        "bridgeEndpointsAnalyticEndpointProduction" to analyticEndpointProduction,
        "bridgeEndpointsDeviceInfoStaging" to deviceInfoStaging,
        "bridgeEndpointsDeviceInfoProduction" to deviceInfoProduction
    )

    /**
     * The constructor is private, so a payload can only come from a bridge message through this
     * factory.
     */
    companion object Factory {
        /**
         * Factory for [BridgeMessagePayload].
         * @param message The [WebViewBridgeMessage] containing the data which will be used to create the payload.
         */
        fun create(message: WebViewBridgeMessage?): BridgeMessagePayload = BridgeMessagePayload(
            action = message?.action,
            receiverName = message?.receiverName,
            bridgeVersion = message?.bridgeData?.version,
            analyticEndpointStaging = message?.bridgeData?.endpoints?.analyticEndpoint?.staging,
            analyticEndpointProduction = message?.bridgeData?.endpoints?.analyticEndpoint?.production,
            deviceInfoStaging = message?.bridgeData?.endpoints?.deviceInfo?.staging,
            deviceInfoProduction = message?.bridgeData?.endpoints?.deviceInfo?.production
        )
    }
}
