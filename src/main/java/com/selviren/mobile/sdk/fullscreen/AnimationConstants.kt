package com.selviren.mobile.sdk.fullscreen

/**
 * Constants for the overlay/fullscreen animations.
 */
internal object AnimationConstants {

    /**
     * The duration of the animations.
     */
    const val DURATION_MS: Long = 250

    /**
     * The initial offset of the frame when the animation starts.
     */
    const val START_OFFSET = -500F
}
