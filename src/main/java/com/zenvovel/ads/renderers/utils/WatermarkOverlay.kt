/*
 * Places a non-clickable, non-focusable watermark image in the bottom-start corner of an
 * AdRendererView. Its size is recomputed on each attach from the shortest side of the render
 * dimensions, which fall back from renderSize to size to the device dimensions and finally to
 * zero. Padding and margin each take the larger of a share of that side and a dp floor. The floors
 * and the image view are created lazily once. create builds the overlay and attaches it at once,
 * and attach may be called again later.
 */
package com.zenvovel.ads.renderers.utils

import android.view.Gravity
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import com.zenvovel.ads.core.R
import com.zenvovel.ads.device.Dimensions
import com.zenvovel.ads.device.DimensionsProvider
import com.zenvovel.ads.extensions.dipsToIntPixels
import com.zenvovel.ads.extensions.removeFromParent
import com.zenvovel.ads.renderers.AdRendererView
import kotlin.math.roundToInt

internal class WatermarkOverlay(
    private val adRendererView: AdRendererView
) {

    private val context get() = adRendererView.context

    /**
     * With the final Dimensions(0, 0) fallback, both computed shares are zero, so the dp floors
     * decide padding and margin.
     */
    private val renderDimensions get() = adRendererView.renderSize ?:
    adRendererView.size ?:
    DimensionsProvider.getDimensions(context) ?:
    Dimensions(0, 0)

    private val minPaddingLazy = lazy { context.dipsToIntPixels(16) }
    private val minPadding by minPaddingLazy

    private val minMarginLazy = lazy { context.dipsToIntPixels(4) }
    private val minMargin by minMarginLazy

    /**
     * Example: a shortest side of 1000 px gives a margin of 60 px and a padding of 30 px, as long
     * as these exceed the 4 dp and 16 dp floors.
     */
    private val marginFromWidth get() = (renderDimensions.shortestWidth * 0.06).roundToInt()
    private val margin get() = maxOf(minMargin, marginFromWidth)

    private val paddingFromWidth get() = (renderDimensions.shortestWidth * 0.03).roundToInt()
    private val padding get() = maxOf(minPadding, paddingFromWidth)

    private val watermarkViewLazy = lazy { newWatermarkImage() }
    private val watermarkView by watermarkViewLazy

    /* Functions */

    fun attach() {
        // The same lazily created view is reused, so it is detached first; Android's addView
        // throws if the child still has a parent.
        watermarkView.removeFromParent()

        val pad = padding
        // The square's inner area left after padding on both sides equals the margin, so 30, 30
        // and 60 give a 120 px square with a 60 px image area.
        val size = pad + pad + margin

        watermarkView.setPadding(pad, pad, pad, pad)

        val params = FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.START)

        adRendererView.addView(watermarkView, params)
    }

    /* Helpers */

    private fun newWatermarkImage() = AppCompatImageView(context).apply { configureView() }

    private fun AppCompatImageView.configureView() {
        isClickable = false
        isFocusable = false
        setImageResource(R.drawable.zenvovel_watermark)
    }

    /* Companion */

    companion object {
        fun create(adRendererView: AdRendererView) = WatermarkOverlay(adRendererView).also(
            WatermarkOverlay::attach
        )
    }

}
