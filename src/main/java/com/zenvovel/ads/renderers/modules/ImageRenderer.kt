/*
 * Renders an image ad into a FIT_CENTER ImageView. With no image URL it reports NO_FILL and
 * returns, and if the image fails to load it throws NO_FILL instead. On success it attaches the
 * click listener, delivers the view and then the impression, in that order. canRender accepts
 * responses that support the IMAGE format.
 */
package com.zenvovel.ads.renderers.modules

import android.content.Context
import android.widget.ImageView
import com.zenvovel.ads.AdError
import com.zenvovel.ads.AdException
import com.zenvovel.ads.AdFormat
import com.zenvovel.ads.AdResponse
import com.zenvovel.ads.image.ImageLoader
import com.zenvovel.ads.renderers.AdRendererView
import com.zenvovel.ads.renderers.BaseAdRenderer

class ImageRenderer(ownerView: AdRendererView, adResponse: AdResponse) : BaseAdRenderer<ImageView>(ownerView, adResponse) {

    override suspend fun onRender(context: Context) {
        val imageUrl = adResponse.imageUrl
        if (imageUrl == null) {
            deliverError(AdError.NO_FILL)
            return
        }
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER

        val isValidImage = ImageLoader.load(imageView, imageUrl)
        // Unlike the missing-URL case, a failed load throws rather than calling deliverError, so
        // the error propagates out of onRender.
        if (!isValidImage) throw AdException(AdError.NO_FILL)

        attachClickListener(imageView)
        deliverView(imageView)
        deliverImpression()
    }

    companion object {
        @JvmStatic
        fun canRender(response: AdResponse) = response.supports(AdFormat.IMAGE)
    }
}
