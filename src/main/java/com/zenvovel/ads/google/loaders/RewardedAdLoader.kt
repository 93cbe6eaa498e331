/*
 * Loads one rewarded ad with RewardedAd.load and turns its callback into a suspending result.
 * loadAd hands the continuation to RewardedLoadCallback, which resumes it with Success when the ad
 * loads or with Failure and the LoadAdError when it does not.
 */
package com.zenvovel.ads.google.loaders

import android.content.Context
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal class RewardedAdLoader(
    context: Context,
    adUnitId: String,
    adRequest: AdManagerAdRequest,
) : GoogleAdLoader<RewardedAd>(
    context = context,
    format = "rewarded",
    adUnitId = adUnitId,
    adRequest = adRequest,
) {

    override suspend fun loadAd() = suspendCancellableCoroutine { cont ->
        RewardedAd.load(
            context,
            adUnitId,
            adRequest,
            RewardedLoadCallback(cont)
        )
    }

    /**
     * A nested class rather than an inner one, since it needs nothing from the loader except the
     * continuation.
     */
    class RewardedLoadCallback(
        private val continuation: Continuation<AdLoadResult<RewardedAd>>,
    ) : RewardedAdLoadCallback() {
        override fun onAdFailedToLoad(error: LoadAdError) {
            continuation.resume(AdLoadResult.Failure(error))
        }

        override fun onAdLoaded(ad: RewardedAd) {
            continuation.resume(AdLoadResult.Success(ad))
        }
    }

}
