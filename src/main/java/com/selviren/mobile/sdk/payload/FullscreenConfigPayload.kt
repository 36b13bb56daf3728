/*
 * Turns an optional FullscreenConfiguration into five nullable fields and renames them on the way:
 * position becomes placement, isTouchMoveAllowed becomes canScroll, height becomes initialHeight,
 * closeOnOverlayTap becomes canDismiss and style becomes background. asMap() then flattens those
 * fields into strings under the name "fullscreenConfiguration".
 */
package com.selviren.mobile.sdk.payload

import com.selviren.mobile.sdk.fullscreen.FullscreenConfiguration

/**
 * Payload named "fullscreenConfiguration" that describes a fullscreen configuration.
 */
internal class FullscreenConfigPayload private constructor(
    val background: String?,
    val placement: String?,
    val canScroll: Boolean?,
    val initialHeight: Float?,
    val canDismiss: Boolean?
) : Payload {

    override val name: String = "fullscreenConfiguration"

    /**
     * Always holds five keys, and for example an initialHeight of 0.5f becomes "0.5".
     */
    override fun asMap(): MutableMap<String, String?> {
        return mutableMapOf(
            "background" to background,
            "placement" to placement,
            "initialHeight" to initialHeight?.toString(),
            "canScroll" to canScroll?.toString(),
            "canDismiss" to canDismiss?.toString()
        )
    }

    companion object {
        /**
         * A null configuration gives a payload whose five fields are all null.
         */
        fun create(fullscreenConfiguration: FullscreenConfiguration?): FullscreenConfigPayload {
            val placement = fullscreenConfiguration?.position
            val canScroll = fullscreenConfiguration?.isTouchMoveAllowed
            val initialHeight = fullscreenConfiguration?.height
            val canDismiss = fullscreenConfiguration?.closeOnOverlayTap
            val background = fullscreenConfiguration?.style
            // The arguments are positional and background comes first. canScroll and canDismiss
            // are both Boolean?, so swapping them would still compile and would silently mix them
            // up.
            return FullscreenConfigPayload(background, placement, canScroll, initialHeight, canDismiss)
        }
    }
}
