package com.zenvovel.ads.uri.bases

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zenvovel.ads.extensions.startActivity

/**
 * Specialized handler that, once it can handle a URI, tries to create an [Intent] that is ready to
 * start a new activity.
 */
internal abstract class AbstractUriHandler : UriMatcher {

    /**
     * @param uri The URI for which we'll create an intent
     * @return The [Intent] to start or `null` if one can't be created
     */
    abstract fun createIntent(context: Context, uri: Uri): Intent?

    /**
     * Attempts to open the URI in some external activity. This can fail when no intent can be
     * created for the URI or when a proper activity can't be found to manage the URI.
     *
     * @return `true` in success and `false` otherwise
     */
    open fun open(context: Context, uri: Uri): Boolean {
        val intent = createIntent(context, uri) ?: return false
        return intent.startActivity(context)
    }

}
