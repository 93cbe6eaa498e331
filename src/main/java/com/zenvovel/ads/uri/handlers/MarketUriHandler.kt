package com.zenvovel.ads.uri.handlers

import android.net.Uri
import com.zenvovel.ads.uri.bases.UriHandlerBase

/**
 * Specialized market handler that handles URLs on the _market.android.com_ and _play.google.com_
 * hosts.
 */
internal object MarketUriHandler : UriHandlerBase() {

    private val hosts = listOf(
        "market.android.com",
        "play.google.com"
    )

    private val marketUriLazy = lazy {
        Uri.parse("market://details")
    }

    private fun createMarketUri() = Uri.parse("market://details")

    override fun canHandle(uri: Uri) = hosts.contains(uri.host)

    fun getMarketUri() = createMarketUri()

}
