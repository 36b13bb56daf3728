package com.selviren.mobile.sdk.base.analytics.model

/**
 * The posted form of an event: the path segment it is posted under and its JSON data.
 */
internal data class AnalyticPayload(val pathSegment: String, val data: Map<String, Any?>)

/**
 * The values of a web view that can be read off the main thread.
 */
internal data class WebViewPayloadWrapper(val webViewUrl: String?, val instanceId: Int)
