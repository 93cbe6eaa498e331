package com.zenvovel.ads.uri.handlers

import android.net.Uri
import com.zenvovel.ads.internal.extensions.knownSchemes
import com.zenvovel.ads.uri.bases.UriHandlerBase

/**
 * URI scheme handler that handles URIs that have schemes unknown to the system. URIs without a
 * scheme are not handled.
 */
internal object UnknownSchemeMatcher : UriHandlerBase() {

    override fun canHandle(uri: Uri): Boolean {
        if (uri.scheme.isNullOrEmpty()) return false
        return !knownSchemes.contains(uri.scheme)
    }

}
