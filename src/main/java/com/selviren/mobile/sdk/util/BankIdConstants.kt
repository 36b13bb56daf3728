package com.selviren.mobile.sdk.util

// Constants for BankId

const val bankIdScheme = "bankid://"
/**
 * Package name used alongside the bankid scheme.
 */
const val bankIdPackage = "com.bankid.bus"
