package com.selviren.mobile.sdk.core.webview

import android.webkit.WebView
import com.selviren.mobile.sdk.core.communication.CommunicationHub
import com.selviren.mobile.sdk.dispatchers.Dispatchers
import java.lang.ref.WeakReference

/**
 * Creates and removes the wrappers of an SDK instance, and keeps the registry of wrappers by id
 * that the fullscreen parts look them up in. The latest manager is the shared instance.
 */
internal class WebViewManager(
    private val dispatchers: Dispatchers,
    private val hubRef: WeakReference<CommunicationHub>
) {
    private val wrappers = mutableListOf<WebViewWrapper>()

    /**
     * Each new manager replaces the shared instance that getInstance returns.
     */
    init {
        instance = this
    }

    /**
     * A web view that already has a live wrapper keeps it.
     */
    fun createWrapper(webView: WebView, ownership: WebViewOwnership, url: String? = null): WebViewWrapper =
        wrappers.firstOrNull { it.webView === webView && !it.isDestroyed }
            ?: WebViewWrapper(webView, ownership, url, hubRef, dispatchers).also { wrappers.add(it) }

    /**
     * A new page in a web view of the merchant's ends its wrapper, so that the web view is
     * registered anew when it is attached again; a web view of the SDK's gets the bridge again.
     */
    fun notifyNewPage(webView: WebView) {
        // filter makes a copy, so removeWrapper may change the list while this loop runs.
        wrappers.filter { it.webView === webView }.forEach {
            if (it.ownership == WebViewOwnership.PRIMARYUNOWNED) removeWrapper(it) else it.notifyPageFinished()
        }
    }

    /**
     * Drops the wrapper from this manager's list only; a registry entry is removed on its own, by
     * id.
     */
    fun removeWrapper(wrapper: WebViewWrapper) {
        wrappers.remove(wrapper)
        wrapper.destroy()
    }

    /**
     * The registry and counter live in the companion, so ids are unique across all managers; they
     * start at 1 and are never reused.
     */
    fun registerWrapper(wrapper: WebViewWrapper): Int = synchronized(registry) {
        nextId += 1
        registry[nextId] = wrapper
        nextId
    }

    fun getWrapper(id: Int): WebViewWrapper? = synchronized(registry) { registry[id] }

    fun removeWrapper(id: Int) {
        synchronized(registry) { registry.remove(id) }
    }

    companion object {
        private var instance: WebViewManager? = null
        private val registry = mutableMapOf<Int, WebViewWrapper>()
        private var nextId = 0

        fun getInstance(): WebViewManager =
            instance ?: throw IllegalStateException("No web view manager has been created")
    }
}
