/*
 * Nullable-boolean checks where null counts as neither true nor false.
 */
package com.selviren.mobile.sdk.util

fun Boolean?.isTrue(): Boolean = this == true

fun Boolean?.isFalse(): Boolean = this == false
