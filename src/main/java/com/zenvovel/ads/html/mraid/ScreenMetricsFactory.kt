/*
 * Takes one geometry snapshot for an MraidWebView. The screen size comes from DimensionsProvider,
 * and the other rectangles come from on-screen locations of the web view, its parent and a root
 * view. All rectangles are raw screen coordinates; scaling happens lazily inside
 * MraidScreenMetrics.
 */
package com.zenvovel.ads.html.mraid

import android.graphics.Rect
import android.view.View

import com.zenvovel.ads.device.DimensionsProvider
import com.zenvovel.ads.internal.extensions.findFallbackView
import com.zenvovel.ads.internal.extensions.findRootView

internal object ScreenMetricsFactory {

    fun createScreenMetrics(webView: MraidWebView): MraidScreenMetrics {
        val context = webView.context

        // Screen metrics
        val screenRect = DimensionsProvider.getDimensions(context)
            ?.let { Rect(0, 0, it.width, it.height) }

        // AdView metrics
        val adRect = IntArray(2).apply { webView.getLocationOnScreen(this) }.let { loc ->
            Rect(loc[0], loc[1], loc[0] + webView.width, loc[1] + webView.height)
        }

        // Get container rect taking into account the parent (if possible)
        val parent = webView.parent as? View
        // The container rect is null when the parent is not a View. A parent at (0,200) sized
        // 1080x300 gives Rect(0,200,1080,500).
        val containerRect = parent?.let { view ->
            IntArray(2).apply { view.getLocationOnScreen(this) }.let { location ->
                Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
            }
        }

        // Get root view rect, falling back to another view if not found
        val rootView = webView.findRootView() ?: webView.findFallbackView()
        // The root rect is null only when both the root lookup and the fallback lookup find
        // nothing.
        val rootViewRect = rootView?.let { view ->
            IntArray(2).apply { view.getLocationOnScreen(this) }.let { location ->
                Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
            }
        }

        return MraidScreenMetrics(
            context = context,
            adRect = adRect,
            containerRect = containerRect,
            rootViewRect = rootViewRect,
            screenRect = screenRect
        )
    }

}
