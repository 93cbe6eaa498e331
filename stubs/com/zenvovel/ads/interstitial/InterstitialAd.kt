/*
 * Stand-in for the Zenvovel ad SDK's interstitial ad (not rebuilt): every load fails with
 * "no fill", so it never becomes available and showing it shows nothing.
 */
package com.zenvovel.ads.interstitial

import android.app.Activity
import com.zenvovel.ads.AdError

class InterstitialAd(val activity: Activity, val unitId: String) {
    var listener: Listener? = null
    val isAvailable: Boolean get() = false

    fun loadAd() {
        listener?.onInterstitialFailedToLoad(this, AdError(AdError.NO_FILL))
    }

    fun showAd(activity: Activity) {}

    interface Listener {
        fun onInterstitialClicked(ad: InterstitialAd)
        fun onInterstitialDismissed(ad: InterstitialAd)
        fun onInterstitialFailedToLoad(ad: InterstitialAd, error: AdError)
        fun onInterstitialFailedToShow(ad: InterstitialAd, error: AdError)
        fun onInterstitialImpression(ad: InterstitialAd)
        fun onInterstitialLoaded(ad: InterstitialAd)
        fun onInterstitialShown(ad: InterstitialAd)
    }
}
