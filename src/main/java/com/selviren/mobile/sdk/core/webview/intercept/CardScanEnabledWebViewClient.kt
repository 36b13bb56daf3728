package com.selviren.mobile.sdk.core.webview.intercept

import android.content.Context
import android.webkit.WebResourceResponse

/**
 * The [CardScanEnabledWebViewClient] answers the card scanning bridge requests:
 * card scanning is reported as disabled and scan requests get a response without card data.
 */
internal open class CardScanEnabledWebViewClient(private val appContext: Context) : BridgeWebViewClient() {

    /**
     * Always reports card scanning as disabled, echoing the caller's id.
     */
    override fun cardScanningEnabledResponse(id: String?): WebResourceResponse? {
        return buildCardScanEnabledResponse(id, false)
    }

    /**
     * Scan requests get a response with only the id and no card fields.
     */
    override fun scanCardNoAndExpirationResponse(id: String?): WebResourceResponse? {
        return buildCardScanResponse(id, null)
    }
}
