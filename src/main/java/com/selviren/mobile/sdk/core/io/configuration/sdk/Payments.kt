/*
 * Carries the endpoint of the payments wrapper snippet, read from the hyphenated JSON key
 * "wrapper-snippet-url".
 */
package com.selviren.mobile.sdk.core.io.configuration.sdk

import com.google.gson.annotations.SerializedName
import com.selviren.mobile.sdk.core.io.configuration.sdk.endpoints.EndPointUrl

internal data class Payments(@SerializedName("wrapper-snippet-url") val wrapperSnippetUrl: EndPointUrl)
