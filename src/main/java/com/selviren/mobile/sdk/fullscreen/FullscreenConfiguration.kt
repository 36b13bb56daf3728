package com.selviren.mobile.sdk.fullscreen

/**
 * This class holds the configuration for presenting the Fullscreen view, built from the values of a
 * fullscreenShow message.
 *
 * @param position whether the view should be rendered top, bottom or full.
 * @param height in the case of top and bottom, the height of the view.
 * @param style "transparent" or "darken", the background behind the view.
 * @param closeOnOverlayTap whether a tap on the overlay closes the Fullscreen.
 * @param isTouchMoveAllowed whether touch moves reach the web view.
 */
internal class FullscreenConfiguration(var position: String, var height: Float?, var style: String?, var closeOnOverlayTap: Boolean?, var isTouchMoveAllowed: Boolean?)
