package com.selviren.mobile.sdk.core.communication.h

/**
 * Represents message names that are sent and received between the SDK Components and the Bridge.
 */
internal object ComponentMessages {

    /**
     * The message datatype to emit when handler is loaded.
     */
    const val handlerLoadedResponse = "handlerLoadedResponse"

    /**
     * WebView-specific methods.
     */
    const val handshake = "handshake"
    /**
     * handshake and handshakeResponse repeat the values in MessageTypes, and heightChangedEvent
     * repeats MessageTypes.heightChanged. Both objects must keep the same strings, or the two
     * sides will give one message different names.
     */
    const val handshakeResponse = "handshakeResponse"

    /**
     * The message datatype to send when initializing.
     */
    const val initialize: String = "initialize"

    /**
     * The message datatype when received initialize response.
     */
    const val initializeResponse = "initializeResponse"

    /**
     * The message datatype to send when SDK Component is loaded.
     */
    const val load = "load"

    /**
     * The message datatype to emit when SDK Component is loaded.
     */
    const val loadResponse = "loadResponse"

    /**
     * The message datatype when received height change response.
     */
    const val heightChangedResponse = "heightChangedResponse"

    /**
     * The message datatype for authorizing.
     */
    const val authorize: String = "authorize"

    /**
     * The message datatype when received authorize response.
     */
    const val authorizeResponse = "authorizeResponse"

    /**
     * The message datatype for re-authorizing.
     */
    const val reauthorize: String = "reauthorize"

    /**
     * The message datatype when received re-authorize response.
     */
    const val reauthorizeResponse = "reauthorizeResponse"

    /**
     * The message datatype for finalizing.
     */
    const val finalize: String = "finalize"

    /**
     * The message datatype when received finalize response.
     */
    const val finalizedResponse = "finalizedResponse"

    /**
     * The message datatype when receiving fullscreen replace view response.
     */
    const val fullscreenReplaceViewResponse = "fullscreenReplaceViewResponse"

    /**
     * The message datatype when receiving fullscreen replaced view response.
     */
    const val fullscreenReplacedView = "fullscreenReplacedView"

    /**
     * The message datatype when receiving fullscreen show overlay response.
     */
    const val fullscreenShowOverlayResponse = "fullscreenShowOverlayResponse"

    /**
     * The message datatype when receiving fullscreen showed overlay response.
     */
    const val fullscreenShowedOverlay = "fullscreenShowedOverlay"

    /**
     * The message datatype when receiving fullscreen replace overlay response.
     */
    const val fullscreenReplaceOverlayResponse = "fullscreenReplaceOverlayResponse"

    /**
     * The message datatype when receiving fullscreen replaced overlay response.
     */
    const val fullscreenReplacedOverlay = "fullscreenReplacedOverlay"

    /**
     * The message datatype when receiving fullscreen hide overlay response.
     */
    const val fullscreenHideOverlayResponse = "fullscreenHideOverlayResponse"

    /**
     * The message datatype when receiving fullscreen hid overlay response.
     */
    const val fullscreenHidOverlay = "fullscreenHidOverlay"

    /**
     * The message datatype to send in case of any error.
     */
    const val errorResponse = "errorResponse"

    /**
     * The message datatype to send in response of logged event.
     */
    const val logResponse = "logResponse"

    /**
     * The message type to send from native to SDK Component.
     */
    const val actionToComponent = "actionToComponent"

    /**
     * The message type to send from SDK Component to native.
     */
    const val actionToNative = "actionToNative"

    /**
     * The message type to send from SDK Component to native when height is changed.
     */
    const val heightChangedEvent = "heightChanged"
}
