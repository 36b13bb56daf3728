package com.selviren.mobile.sdk.paymentcontroller

import com.selviren.mobile.sdk.core.communication.WebViewMessage

/**
 * Components can register as one of these to handle messages sent to the PaymentViewController.
 *
 * @see [PaymentViewController]
 */
internal interface MessageDelegate {

    /**
     * If this delegate can handle the message, PaymentViewController will pass the message to the delegate and not
     * consider the message unhandled.
     *
     * @param message: WebViewMessage to consider.
     * @return true if this delegate wants to handle the message.
     */
    fun canHandle(message: WebViewMessage): Boolean

    /**
     * Handler for messages that this delegate handles.
     *
     * @param message: WebViewMessage that this delegate should handle.
     * @param viewController: PaymentViewController instance to receive message.
     */
    fun handleMessage(message: WebViewMessage, viewController: PaymentViewController)
}
