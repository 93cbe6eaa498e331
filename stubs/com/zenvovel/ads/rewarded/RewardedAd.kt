/*
 * Stand-in for the Zenvovel ad SDK's rewarded ad (not rebuilt): every load fails with "no fill",
 * so it never becomes available and showing it shows nothing.
 */
package com.zenvovel.ads.rewarded

import android.app.Activity
import com.zenvovel.ads.AdError
import com.zenvovel.ads.RevenueData
import com.zenvovel.ads.rewarded.models.Reward

class RewardedAd(val activity: Activity, val unitId: String) {
    var listener: Listener? = null
    val isAvailable: Boolean get() = false

    fun loadAd() {
        listener?.onRewardedFailedToLoad(this, AdError(AdError.NO_FILL))
    }

    fun showAd(activity: Activity) {}

    interface Listener {
        fun onRewardedClicked(ad: RewardedAd)
        fun onRewardedCompleted(ad: RewardedAd, reward: Reward)
        fun onRewardedDismissed(ad: RewardedAd)
        fun onRewardedFailedToLoad(ad: RewardedAd, error: AdError)
        fun onRewardedFailedToShow(ad: RewardedAd, error: AdError)
        fun onRewardedImpression(ad: RewardedAd)
        fun onRewardedLoaded(ad: RewardedAd)
        fun onRewardedRevenuePaid(ad: RewardedAd, data: RevenueData)
        fun onRewardedShown(ad: RewardedAd)
    }
}
