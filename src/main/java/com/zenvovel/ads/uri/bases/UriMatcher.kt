/*
 * Declares the check a handler uses to accept a URI.
 */
package com.zenvovel.ads.uri.bases

import android.net.Uri

internal interface UriMatcher {
    fun canHandle(uri: Uri): Boolean
}
