package com.selviren.mobile.sdk.fullscreen

/**
 * States advance only in declared order and wrap back to Gone, via ComponentState.moveToNextState.
 */
enum class PaymentComponentState {

    /**
     * No fullscreen transition is in progress.
     */
    Gone,

    /**
     * A screenshot view is showing in place of the WebView.
     */
    ReplacedWebView,

    /**
     * Fullscreen dialog is currently presenting.
     */
    PresentingFullscreen,

    /**
     * Screenshot view is removed and the WebView is back in the PaymentView.
     */
    ReplacedOverlay
}
