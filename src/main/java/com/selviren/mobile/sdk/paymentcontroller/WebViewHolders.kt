package com.selviren.mobile.sdk.paymentcontroller

import com.selviren.mobile.sdk.core.webview.WebViewWrapper
import java.lang.ref.WeakReference

/**
 * The wrappers that a [PaymentViewController] works with, each held weakly: the parent wrappers
 * whose web views show the components, the other wrappers, and the wrapper of the separate
 * fullscreen.
 */
internal class WebViewHolders {
    private val parentWrappers = mutableListOf<WeakReference<WebViewWrapper>>()
    private val wrappers = mutableListOf<WeakReference<WebViewWrapper>>()
    /**
     * Null until setParentWrapper is called.
     */
    private var parentWrapperRef: WeakReference<WebViewWrapper>? = null

    /**
     * These return the live lists, not copies, so callers add and remove wrappers through them.
     */
    fun getParentWrappers() = parentWrappers

    fun getWrappers() = wrappers

    fun getParentWrapperRef() = parentWrapperRef

    fun setParentWrapper(wrapperRef: WeakReference<WebViewWrapper>) {
        parentWrapperRef = wrapperRef
    }
}
