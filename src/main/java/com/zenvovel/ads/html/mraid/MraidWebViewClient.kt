/*
 * Serves the bundled MRAID script in place of any request for mraid.js and routes MRAID
 * navigations to the view's URL handling. When a page finishes loading, it runs the view's startup
 * sequence of bridge notifications. Only MraidWebView instances get the script and the startup
 * calls; other views fall back to the base client.
 */
package com.zenvovel.ads.html.mraid

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.zenvovel.ads.html.HtmlWebView
import com.zenvovel.ads.html.HtmlWebViewClient
import com.zenvovel.ads.html.models.HtmlWebResourceRequest

internal class MraidWebViewClient : HtmlWebViewClient() {

    /* Overridden methods */

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest?,
    ): WebResourceResponse? {
        // A request whose last path segment is mraid.js, such as /lib/mraid.js, gets the local
        // asset instead of the network response.
        return if (view is MraidWebView && isMraidRequest(request)) {
            view.logger.v("Injecting MRAID JavaScript")
            val stream = MraidScriptLoader.loadScript(view.context)
            WebResourceResponse("text/javascript", "UTF-8", stream)
        } else {
            super.shouldInterceptRequest(view, request)
        }
    }

    override fun shouldOverrideUrlLoading(view: HtmlWebView, request: HtmlWebResourceRequest): Boolean {
        // Returning true stops the WebView from loading an MRAID request; handleUrl turns it into
        // a command instead.
        return if (request.isMraid) {
            view.handleUrl(request.url)
            true
        } else {
            super.shouldOverrideUrlLoading(view, request)
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        if (view !is MraidWebView) return

        // Capabilities, placement, viewability, geometry and the DEFAULT state are all sent before
        // notifyReady, so the script has every property set when the ready event fires.
        view.notifySupports(
            sms = false,
            telephone = false,
            calendar = false,
            storePicture = false,
            inlineVideo = true
        )
        view.notifyPlacementType()
        view.notifyViewability()
        view.notifyScreenMetrics()
        // This also starts the metrics observer, whose snapshots keep the metrics current.
        view.notifyState(ViewState.DEFAULT)
        view.notifyReady()
    }

    /* Private methods */

    private fun isMraidRequest(request: WebResourceRequest?): Boolean {
        // A null request or URL yields false, so that request is not intercepted.
        return request?.url?.lastPathSegment == "mraid.js"
    }

}
