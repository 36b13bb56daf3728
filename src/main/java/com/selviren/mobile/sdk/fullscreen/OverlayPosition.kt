package com.selviren.mobile.sdk.fullscreen

/**
 * Which part of the PaymentView the overlay covers.
 */
enum class OverlayPosition {

    /**
     * Overlay over top of the PaymentView.
     */
    Top,

    /**
     * Overlay over bottom of the PaymentView.
     */
    Bottom,

    /**
     * Overlay over full PaymentView.
     */
    Full
}
