/*
 * Two access levels, whose names Logger adds to each formatted message.
 */
package com.selviren.mobile.sdk.logging

internal enum class AccessLevel {
    Private,
    Public
}
