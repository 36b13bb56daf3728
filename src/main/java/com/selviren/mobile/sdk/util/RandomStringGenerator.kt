package com.selviren.mobile.sdk.util

import kotlin.random.Random

/**
 * Produces eight-character alphanumeric strings from 62 possible symbols.
 */
internal object RandomStringGenerator {

    private const val charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    private const val length = 8
    private const val charsetMaxIndex = charset.length - 1

    /**
     * Uses kotlin.random.Random, which is not a cryptographically secure source.
     */
    fun generate(): String {
        val builder = StringBuilder()
        repeat(length) {
            // Upper bound is exclusive, so add one to include the last character
            builder.append(charset[Random.nextInt(0, charsetMaxIndex + 1)])
        }

        return builder.toString()
    }
}
