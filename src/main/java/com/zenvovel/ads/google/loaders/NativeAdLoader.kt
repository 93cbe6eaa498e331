/*
 * Loads one native ad through the Google Mobile Ads AdLoader and suspends until the SDK reports
 * back. loadAd builds the loader with two listeners that share the same continuation. A successful
 * native load resumes it with Success and a failed load resumes it with Failure. Click and
 * impression events are passed on to the wrapping GoogleNativeAd.
 */
package com.zenvovel.ads.google.loaders

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.zenvovel.ads.natives.GoogleNativeAd
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal class NativeAdLoader(
    private val nativeAd: GoogleNativeAd,
    adUnitId: String,
    adRequest: AdManagerAdRequest,
) : GoogleAdLoader<NativeAd>(
    context = nativeAd.context,
    format = "native",
    adUnitId = adUnitId,
    adRequest = adRequest,
) {

    override suspend fun loadAd() = suspendCancellableCoroutine { cont ->
        AdLoader.Builder(context, adUnitId)
            .forNativeAd(NativeAdLoadedListener(cont))
            .withAdListener(LoadAdListener(cont))
            .apply {
                // Native options are optional; when the GoogleNativeAd has none, the builder keeps
                // the SDK defaults.
                val options = nativeAd.nativeAdOptions
                if (options != null) {
                    withNativeAdOptions(options)
                }
            }
            .build()
            .loadAd(adRequest)
    }

    inner class NativeAdLoadedListener(
        private val continuation: Continuation<AdLoadResult<NativeAd>>,
    ) : NativeAd.OnNativeAdLoadedListener {
        override fun onNativeAdLoaded(ad: NativeAd) {
            continuation.resume(AdLoadResult.Success(ad))
        }
    }

    /**
     * Inner, so it can reach the outer nativeAd. Click and impression events come after loading
     * and only notify that wrapper; they leave the continuation alone.
     */
    inner class LoadAdListener(
        private val continuation: Continuation<AdLoadResult<NativeAd>>,
    ) : AdListener() {
        override fun onAdClicked() {
            nativeAd.onClicked()
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            continuation.resume(AdLoadResult.Failure(error))
        }

        override fun onAdImpression() {
            nativeAd.onImpression()
        }
    }

}
