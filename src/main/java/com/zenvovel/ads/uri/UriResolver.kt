package com.zenvovel.ads.uri

import android.content.Context
import android.net.Uri
import com.zenvovel.ads.internal.extensions.supportedSchemes
import com.zenvovel.ads.uri.bases.AbstractUriHandler
import com.zenvovel.ads.uri.handlers.IntentUriHandler
import com.zenvovel.ads.uri.handlers.MarketUriHandler
import com.zenvovel.ads.uri.handlers.UnknownSchemeMatcher

object UriResolver {

    private val handlers = listOf(
        IntentUriHandler,
        MarketUriHandler,
        UnknownSchemeMatcher,
    )

    /* Helpers */

    private fun testHandler(uri: Uri, handler: AbstractUriHandler) = handler.canHandle(uri)

    /* Actions */

    fun canHandle(context: Context, uri: Uri): Boolean {
        if (uri.scheme.isNullOrEmpty()) return false
        // Schemes in supportedSchemes() are rejected before any handler sees them.
        if (uri.scheme in supportedSchemes()) return false

        // Calling open() has side effects. The sequence stops at the first true result, so list
        // order matters, and null results are skipped.
        return handlers.asSequence()
            .filter { testHandler(uri, it) }
            .mapNotNull { it.open(context, uri) }
            .any { it }
    }

}
