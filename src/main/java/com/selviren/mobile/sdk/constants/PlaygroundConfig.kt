package com.selviren.mobile.sdk.constants

/**
 * App package name to identify the Playground app
 */
internal object PlaygroundConfig {
    /**
     * Stored as a compile-time constant, so callers that compare package names against it carry
     * the value directly and must be rebuilt if it changes.
     */
    const val packageName = "com.selviren.playground"
}
