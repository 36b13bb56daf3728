package com.selviren.mobile.sdk.core.io.configuration.sdk.endpoints

import com.google.gson.annotations.SerializedName

/**
 * Describes the endpoint properties for SDK.
 *
 * @param scheme Define the URL schema. Example, "https", "http" etc.
 * @param host Define host part of the URL. This part includes subdomain, domain name and top-level domain.
 * @param path Define the path of the URL. Example, let's say we're building the URL for the following address: "https://example.com/path/". The possible value of this field could be "/path" or only "path".
 */
internal data class EndPointUrl(
    @SerializedName("scheme")
    val scheme: String,
    @SerializedName("host")
    val host: String,
    @SerializedName("path")
    var path: String
)
