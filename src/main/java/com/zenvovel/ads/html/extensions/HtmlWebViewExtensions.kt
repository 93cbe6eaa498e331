/*
 * Picks how an HtmlWebView shows an AdResponse: non-empty HTML first, then a non-empty URL, and
 * false when neither is present.
 */
package com.zenvovel.ads.html.extensions

import com.zenvovel.ads.AdResponse
import com.zenvovel.ads.html.HtmlWebView

fun HtmlWebView.loadAdResponse(adResponse: AdResponse): Boolean {
    val html = adResponse.html.takeIf { !it.isNullOrEmpty() }
    val uri = adResponse.url.takeIf { !it.isNullOrEmpty() }

    return when {
        html != null -> {
            loadHtml(html, uri)
            true
        }
        uri != null -> {
            loadUrl(uri)
            true
        }
        else -> false
    }
}
