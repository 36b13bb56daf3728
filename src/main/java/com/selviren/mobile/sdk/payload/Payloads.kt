/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.selviren.mobile.sdk.payload

internal class Payloads
