package com.selviren.mobile.sdk.fullscreen

/**
 * This class holds the configuration for presenting the Fullscreen view, built from the values of a
 * fullscreenShow message.
 *
 * @param name whether the view should be rendered top, bottom or full; kept as placement.
 * @param height in the case of top and bottom, the height of the view.
 * @param backgroundColor "transparent" or "darken"; kept as label.
 * @param animated whether a tap on the overlay closes the Fullscreen.
 * @param elevation whether touch moves reach the web view; kept as dismissible.
 */
internal class FullscreenConfiguration(name: String, var height: Float?, backgroundColor: String?, var animated: Boolean?, elevation: Boolean?) {
    var placement: String = name
    var label: String? = backgroundColor
    var dismissible: Boolean? = elevation

    val position: String get() = placement
    val style: String? get() = label
    val closeOnOverlayTap: Boolean? get() = animated
    val isTouchMoveAllowed: Boolean? get() = dismissible
}
