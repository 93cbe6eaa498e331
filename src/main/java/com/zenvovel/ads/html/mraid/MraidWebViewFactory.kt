/*
 * Builds an MraidWebView and sets its placement type by whether the ad response is fullscreen.
 */
package com.zenvovel.ads.html.mraid

import android.content.Context

import com.zenvovel.ads.AdResponse

internal object MraidWebViewFactory {

    /**
     * A null ad type counts as not fullscreen and gives INLINE.
     */
    fun createWebView(context: Context, adResponse: AdResponse): MraidWebView {
        val placementType = if (adResponse.type?.isFullscreen == true)
            PlacementType.INTERSTITIAL
        else
            PlacementType.INLINE

        return MraidWebView(context.applicationContext, placementType)
    }

}
