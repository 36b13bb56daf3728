/*
 * Builds a java.net.URL from an EndPointUrl's scheme, host and path, returning null when the path
 * is empty.
 */
@file:JvmName("EndPointUrlKt")

package com.selviren.mobile.sdk.core.io.configuration.sdk.endpoints

import java.net.URL

internal fun EndPointUrl.toUrlString(): String {
    return this.toUrl().toString()
}

internal fun EndPointUrl.toUrl(): URL? {
    @Suppress("SpellCheckingInspection")
    return if (this.path.isNotEmpty()) {
        val forwardSlash = "/"
        // A path of "v1" gets "/" prepended to give "/v1", while "/v1" is used unchanged.
        val separator = if (this.path.first() == forwardSlash.single()) "" else forwardSlash
        URL(scheme, host, separator + path)
    } else {
        null
    }
}
