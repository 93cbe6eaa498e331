/*
 * Holds one snapshot of the ad, container, root-view and screen rectangles, and passes each
 * through scaleRect on first read, then caches it.
 */
package com.zenvovel.ads.html.mraid

import android.content.Context
import android.graphics.Rect

import com.zenvovel.ads.internal.extensions.scaleRect

internal data class MraidScreenMetrics(
    private val context: Context,
    private val adRect: Rect,
    private val containerRect: Rect?,
    private val rootViewRect: Rect?,
    private val screenRect: Rect?
) {

    /**
     * Only the ad rect is always present; the other three stay null when their raw rect was null.
     */
    val scaledAdRect: Rect by lazy { scaleRect(adRect, context) }
    val scaledContainerRect: Rect? by lazy { containerRect?.let { scaleRect(it, context) } }
    val scaledRootViewRect: Rect? by lazy { rootViewRect?.let { scaleRect(it, context) } }
    val scaledScreenRect: Rect? by lazy { screenRect?.let { scaleRect(it, context) } }

}
