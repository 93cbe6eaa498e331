/*
 * Accepts intent-scheme URIs and rebuilds the Intent encoded in them, limited to browsable
 * targets.
 */
package com.zenvovel.ads.uri.handlers

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zenvovel.ads.internal.extensions.hasScheme
import com.zenvovel.ads.uri.bases.AbstractUriHandler

/**
 * Handler that takes care of `intent:[URI]` URIs.
 */
internal object IntentUriHandler : AbstractUriHandler() {

    override fun canHandle(uri: Uri) = uri.hasScheme("intent")

    override fun createIntent(context: Context, uri: Uri): Intent {
        // Malformed input makes parseUri throw, which propagates out of createIntent and open.
        return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            // Clearing component and selector means resolution goes by action, data and category,
            // not a named target.
            component = null
            selector = null
        }
    }

}
