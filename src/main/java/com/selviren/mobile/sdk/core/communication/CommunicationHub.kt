package com.selviren.mobile.sdk.core.communication

import com.selviren.mobile.sdk.base.analytics.createErrorEvent
import com.selviren.mobile.sdk.base.analytics.logAnalyticEvent
import com.selviren.mobile.sdk.core.webview.WebViewWrapper
import com.selviren.mobile.sdk.logging.logError
import java.lang.ref.WeakReference

/**
 * Routes each message to the receiver registered under its receiver name: the native receiver, or
 * the wrapper of the web view whose component registered that name. "*" reaches every receiver but
 * the sender. The callbacks get each message sent towards the web side, as JSON.
 */
internal class CommunicationHub {

    /**
     * References are weak, so the hub never keeps a receiver alive. A collected receiver counts as
     * unregistered.
     */
    private val receivers = linkedMapOf<String, WeakReference<MessageReceiver>>()

    private val callbacks = mutableListOf<(String) -> Unit>()

    /**
     * Registering a name again replaces the earlier receiver for it.
     */
    fun registerReceiver(receiver: MessageReceiver, name: String) = synchronized(receivers) {
        receivers[name] = WeakReference(receiver)
    }

    fun unregisterReceiver(name: String) = synchronized(receivers) {
        receivers.remove(name)
    }

    /**
     * Removes every name that the receiver is registered under.
     */
    fun removeReceiver(receiver: MessageReceiver) = synchronized(receivers) {
        // Also drops entries whose receiver has been collected.
        receivers.values.removeAll { it.get() == null || it.get() === receiver }
    }

    fun isComponentRegistered(name: String) = synchronized(receivers) { receivers[name]?.get() != null }

    fun addCallback(callback: (String) -> Unit) {
        callbacks.add(callback)
    }

    fun sendMessage(message: WebViewMessage, from: MessageReceiver?) {
        // Targets are picked under the lock but handled outside it, so a handler may register or
        // unregister without deadlock.
        val targets = synchronized(receivers) {
            if (message.receiver == "*") {
                // distinct() because one receiver may sit under several names; the sender is left
                // out.
                receivers.values.mapNotNull { it.get() }.distinct().filter { it !== from }
            } else {
                listOfNotNull(receivers[message.receiver]?.get())
            }
        }
        if (targets.isEmpty()) {
            logError("No receiver registered for message with action ${message.action} to ${message.receiver}")
            logAnalyticEvent(createErrorEvent("missingMessageReceiver", "No receiver named ${message.receiver}").withMessage(message))
            return
        }
        // The JSON goes to the callbacks once per message, and only when at least one target is a
        // web view wrapper.
        if (targets.any { it is WebViewWrapper }) {
            val json = message.toJson()
            callbacks.forEach { it(json) }
        }
        targets.forEach { it.handleMessage(message) }
    }
}
