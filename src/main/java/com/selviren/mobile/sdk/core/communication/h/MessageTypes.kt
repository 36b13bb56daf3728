/*
 * Holds message type names as compile-time string constants, each value spelled exactly like its
 * constant name. Many come in pairs of a request and a matching name with a "Response" suffix,
 * such as getData and getDataResponse. Others, such as toggleLogging, logMessage and
 * openExternalBrowser, have no paired response in this object.
 */
package com.selviren.mobile.sdk.core.communication.h

internal object MessageTypes {
    const val testExternalApp = "testExternalApp"
    const val testExternalAppResponse = "testExternalAppResponse"
    const val openExternalApp = "openExternalApp"
    const val openExternalAppResponse = "openExternalAppResponse"
    const val putData = "putData"
    const val putDataResponse = "putDataResponse"
    const val getData = "getData"
    const val getDataResponse = "getDataResponse"
    const val toggleLogging = "toggleLogging"
    const val logMessage = "logMessage"
    const val show3DSecure = "show3DSecure"
    const val completed3DSecure = "completed3DSecure"
    /**
     * This pair holds the same strings as ComponentMessages.handshake and handshakeResponse, so
     * changing a value here without changing it there would make the two objects disagree.
     */
    const val handshake = "handshake"
    const val handshakeResponse = "handshakeResponse"
    /**
     * Same string as ComponentMessages.heightChangedEvent, although the constant names differ.
     */
    const val heightChanged = "heightChanged"
    const val networkRequest = "networkRequest"
    const val networkResponse = "networkResponse"
    const val fullscreenReplaceWebView = "fullscreenReplaceWebView"
    const val fullscreenMoveWebView = "fullscreenMoveWebView"
    const val fullscreenReplaceOverlay = "fullscreenReplaceOverlay"
    const val fullscreenRestoreWebView = "fullscreenRestoreWebView"
    const val fullscreenReplaceWebViewResponse = "fullscreenReplaceWebViewResponse"
    const val fullscreenMoveWebViewResponse = "fullscreenMoveWebViewResponse"
    /**
     * Same string as ComponentMessages.fullscreenReplaceOverlayResponse.
     */
    const val fullscreenReplaceOverlayResponse = "fullscreenReplaceOverlayResponse"
    const val fullscreenRestoreWebViewResponse = "fullscreenRestoreWebViewResponse"
    const val fullscreenLoadUrl = "fullscreenLoadUrl"
    const val fullscreenLoadHtml = "fullscreenLoadHtml"
    const val fullscreenShow = "fullscreenShow"
    const val fullscreenShowResponse = "fullscreenShowResponse"
    const val fullscreenHide = "fullscreenHide"
    const val fullscreenHideResponse = "fullscreenHideResponse"
    const val backButtonPressed = "backButtonPressed"
    const val focusScroll = "focusScroll"
    const val showInternalBrowser = "showInternalBrowser"
    const val showInternalBrowserResponse = "showInternalBrowserResponse"
    const val hideInternalBrowser = "hideInternalBrowser"
    const val hideInternalBrowserResponse = "hideInternalBrowserResponse"
    const val openExternalBrowser = "openExternalBrowser"
}
