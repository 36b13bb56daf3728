package com.selviren.mobile.sdk.core.communication.h

/**
 * Stores the keys related to 3D Secure.
 */
internal object ThreeDSecureKeys {
    /**
     * The key to retrieve the 3D Secure URL from a message body.
     */
    const val threeDSecureKey = "3dSecure"

    /**
     * The key to retrieve the main URL from a message body.
     */
    const val mainUrlKey = "mainUrl"

    /**
     * The key to retrieve the success URL from a message body.
     */
    const val successUrlKey = "successUrl"

    /**
     * The key to retrieve the failure URL from a message body.
     */
    const val failureUrlKey = "failureUrl"

    /**
     * The key to retrieve if the 3D Secure bank dialog should be closed on success from a message body.
     */
    const val hideOnSuccessKey = "hideOnSuccess"

    /**
     * The key to retrieve if the 3D Secure bank dialog should be closed on failure from a message body.
     */
    const val hideOnFailureKey = "hideOnFailure"
}
