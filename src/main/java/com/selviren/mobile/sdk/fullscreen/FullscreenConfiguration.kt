package com.selviren.mobile.sdk.fullscreen

/**
 * This class holds the configuration for presenting the Fullscreen view.
 *
 * @param placement whether the view should be rendered top, bottom or full.
 * @param height in the case of top and bottom, the height of the view.
 * @param label the label text.
 * @param dismissible whether the Fullscreen should be dismissible.
 * @param animated whether animation should be used.
 */
internal class FullscreenConfiguration(var placement: String, var height: Float?, var label: String?, var dismissible: Boolean?, var animated: Boolean?)
