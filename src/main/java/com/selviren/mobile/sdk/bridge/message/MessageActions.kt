/*
 * Gathers the string values that Message.action can take. Several come as a base action plus a
 * partner with a Response suffix, such as initialize and initializeResponse. Other values exist
 * only in a Response or past-tense form.
 */
package com.selviren.mobile.sdk.bridge.message

/**
 * This object contains constants for possible Message.action values in the bridge message-passing,
 * defined in the structure Message.action.payload.
 */
internal object MessageActions {

    internal const val INITIALIZE = "initialize"
    internal const val INITIALIZE_RESPONSE = "initializeResponse"

    internal const val LOAD = "load"
    internal const val LOAD_RESPONSE = "loadResponse"

    /**
     * This action has only a Response form, with no base action here. The handshake pair follows
     * it.
     */
    internal const val HANDLER_LOADED_RESPONSE = "handlerLoadedResponse"
    internal const val HANDSHAKE = "handshake"
    internal const val HANDSHAKE_RESPONSE = "handshakeResponse"

    /**
     * Like handlerLoadedResponse, this has only a Response form.
     */
    internal const val HEIGHT_CHANGED_RESPONSE = "heightChangedResponse"

    internal const val AUTHORIZE = "authorize"
    internal const val AUTHORIZE_RESPONSE = "authorizeResponse"

    internal const val REAUTHORIZE = "reauthorize"
    internal const val REAUTHORIZE_RESPONSE = "reauthorizeResponse"

    internal const val FINALIZE = "finalize"
    internal const val FINALIZE_RESPONSE = "finalizeResponse"

    /**
     * Each fullscreen change below has a Response-suffixed value and a past-tense partner, for
     * example fullscreenReplaceViewResponse and fullscreenReplacedView.
     */
    internal const val FULLSCREEN_REPLACE_VIEW_RESPONSE = "fullscreenReplaceViewResponse"
    internal const val FULLSCREEN_REPLACED_VIEW = "fullscreenReplacedView"

    internal const val FULLSCREEN_SHOW_OVERLAY_RESPONSE = "fullscreenShowOverlayResponse"
    internal const val FULLSCREEN_SHOWED_OVERLAY = "fullscreenShowedOverlay"

    internal const val FULLSCREEN_REPLACE_OVERLAY_RESPONSE = "fullscreenReplaceOverlayResponse"
    internal const val FULLSCREEN_REPLACED_OVERLAY = "fullscreenReplacedOverlay"

    internal const val FULLSCREEN_HIDE_OVERLAY_RESPONSE = "fullscreenHideOverlayResponse"
    internal const val FULLSCREEN_HID_OVERLAY = "fullscreenHidOverlay"

    /**
     * The error and log actions have only Response forms.
     */
    internal const val ERROR_RESPONSE = "errorResponse"

    internal const val LOG_RESPONSE = "logResponse"
}
