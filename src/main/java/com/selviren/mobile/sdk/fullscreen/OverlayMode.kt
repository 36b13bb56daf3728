/*
 * Names the two overlay modes, Transparent and Darken, as constants.
 */
package com.selviren.mobile.sdk.fullscreen

enum class OverlayMode {

    Transparent,

    Darken
}
