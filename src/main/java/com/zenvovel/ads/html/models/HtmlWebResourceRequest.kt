/*
 * Copies the fields of a WebView WebResourceRequest into a data class, so they can be compared and
 * passed on as plain values. The secondary constructor reads each field from the request. Callers
 * can then check isMraid or isZenvovel to route the request by its URL scheme.
 */
package com.zenvovel.ads.html.models

import android.annotation.TargetApi
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import com.zenvovel.ads.internal.extensions.hasScheme

/**
 * Data class holding [WebResourceRequest]'s data
 */
internal data class HtmlWebResourceRequest(
    val hasGesture: Boolean,
    private val headers: Map<String, String>?,
    private val isForMainFrame: Boolean?,
    private val isRedirect: Boolean?,
    private val method: String?,
    val url: Uri,
) {
    /**
     * These checks look only at the URL scheme. mraid marks MRAID calls and zenvovel marks internal
     * ones.
     */
    val isMraid: Boolean
        get() = url.hasScheme("mraid")

    internal val isZenvovel: Boolean
        get() = url.hasScheme("zenvovel")

    @TargetApi(Build.VERSION_CODES.N)
    constructor(request: WebResourceRequest): this(
        hasGesture = request.hasGesture(),
        headers = request.requestHeaders,
        isForMainFrame = request.isForMainFrame,
        isRedirect = when {
            // isRedirect is read only on API 24 (N) and above; on older versions it stays null.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> request.isRedirect
            else -> null
        },
        method = request.method,
        url = request.url
    )
}
