/*
 * Adapts the Zenvovel SDK to the game's Ads interface, with one interstitial unit and, when
 * rewardedId is set, one rewarded unit. initialize runs once: it sets the child-directed flag and
 * G rating, starts the SDK, asks for consent when a main activity exists, then waits 2 seconds,
 * sets initCompleted and calls load. load creates an ad object only for an empty slot and starts
 * its loading. Each show method shows the ad, empties its slot and launches load, so the next ad
 * is a fresh object. The rewarded listener consumes the stored callback pair once, on completion
 * or on failure to show.
 */
package velravan.alexey.myadsYandex

import com.zenvovel.ads.AdContentRating
import com.zenvovel.ads.AdError
import com.zenvovel.ads.AdSettings
import com.zenvovel.ads.RevenueData
import com.zenvovel.ads.ZenvovelSdk
import com.zenvovel.ads.consent.ConsentManager
import com.zenvovel.ads.interstitial.InterstitialAd
import com.zenvovel.ads.rewarded.RewardedAd
import com.zenvovel.ads.rewarded.models.Reward

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ru.elvetec.gamelib.Ads
import ru.elvetec.gamelib.AdsControl
import ru.elvetec.gamelib.MyThreads

/**
 * Ad source over the Zenvovel SDK with one interstitial unit and, only when rewardedId is given,
 * one rewarded unit.
 */
class WortisAds(
    adsControl: AdsControl,
    val appId: String,
    val unitId: String,
    val rewardedId: String? = null
): Ads(
    adsControl = adsControl,
    adsId = AdsControl.Wortis, adName = "WORTIS"
) { var initCompleted = false
    /**
     * A null slot tells load to build a new ad; it is emptied after a show and when loading fails.
     */
    private var interstitialAd : InterstitialAd?=null
    private var rewardedAd : RewardedAd? = null
    // The callbacks of the rewarded ad being shown: afterAds when the reward is earned, noAds
    // when it cannot be shown.
    private var rewardedCallbacks: Pair<() -> Unit, () -> Unit>? = null

    var initStarted: Boolean=false

    var TAG = "WORTISAds"
    /**
     * Readiness comes only from the SDK's isAvailable; the setter ignores writes, so assigning
     * isReady changes nothing.
     */
    override var isReady: Boolean
        get() = interstitialAd?.isAvailable ?: false
        set(value) {}

    override var isRewardedReady: Boolean
        get() = rewardedAd?.isAvailable ?: false
        set(value) {}

    /**
     * The returned Job ends before SDK setup finishes, because initCompleted is set later in a
     * separate coroutine.
     */
    override suspend fun initialize(): Job {

        return MyThreads.scopeDef.launch {
            // A second call skips all setup, so the Job it returns ends at once.
            if(initStarted) return@launch
            initStarted = true
            System.out.println("Wortis init start")
            // Child-directed flag and G rating are set before ZenvovelSdk.initialize so they apply
            // from the first request.
            AdSettings.setChildDirected(adsControl.myApplication, true)
            AdSettings.setMaxAdContentRating(adsControl.myApplication, AdContentRating.G)
            // This lambda runs once the SDK reports that initialization is complete.
            ZenvovelSdk.initialize(adsControl.myApplication, appId) {
                System.out.println("Wortis init complete")
                //Регистрация инициализации согласия на обработку рекламных данных в системе Пользователя.

                adsControl.myApplication.mainActivity?.let {
                    ConsentManager.requestIfRequired(it) {
                        System.out.println("Wortis ConsentManager.requestIfRequired")
                    }
                }

                MyThreads.scopeDef.launch {
                    //Пауза перед первой загрузкой рекламы
                    delay(2000)
                    // initCompleted is set before load is called, so load's guard passes.
                    initCompleted = true
                    load()
                }
            }
        }

    }

    /**
     * Always returns false, so callers cannot use the result to learn whether an ad loaded.
     */
    override suspend fun load():Boolean {
        if(!initCompleted) return false
        try {
            // Without a main activity no ad is created and no error is raised.
            adsControl.myApplication.mainActivity?.let { it ->
                if (interstitialAd == null) InterstitialAd(it, unitId).also {
                    interstitialAd = it
                    it.listener = object : InterstitialAd.Listener {
                        override fun onInterstitialClicked(ad: InterstitialAd) {
                        }

                        // If the load launched by showInterstitial has already refilled the slot,
                        // this load leaves that ad as it is.
                        override fun onInterstitialDismissed(ad: InterstitialAd) {
                            MyThreads.scopeDef.launch {
                                load()
                            }
                        }

                        override fun onInterstitialFailedToLoad(ad: InterstitialAd, error: AdError) {
                            System.out.println(error.message)
                            // Cleared so that the next load builds a fresh ad.
                            if (interstitialAd === ad) interstitialAd = null
                        }

                        override fun onInterstitialFailedToShow(
                            ad: InterstitialAd,
                            error: AdError
                        ) {
                        }

                        override fun onInterstitialImpression(ad: InterstitialAd) {
                        }

                        override fun onInterstitialLoaded(ad: InterstitialAd) {
                            System.out.println("Wortis load ads complete")
                        }

                        override fun onInterstitialShown(ad: InterstitialAd) {
                        }

                    }
                    it.loadAd()
                }
                // Without rewardedId the rewarded slot stays null, so isRewardedReady stays false.
                if(rewardedId!=null) {
                    System.out.println("Zenvovel start init rewarded")
                    if (rewardedAd == null) RewardedAd(it, rewardedId).also {
                        rewardedAd = it
                        it.listener = object : RewardedAd.Listener {
                            override fun onRewardedClicked(ad: RewardedAd) {
                            }

                            // The reward callback runs, then the pair is cleared so later events
                            // cannot run it again.
                            override fun onRewardedCompleted(ad: RewardedAd, reward: Reward) {
                                rewardedCallbacks?.first?.invoke()
                                rewardedCallbacks = null
                            }

                            override fun onRewardedDismissed(ad: RewardedAd) {
                            }

                            override fun onRewardedFailedToLoad(
                                ad: RewardedAd,
                                error: AdError
                            ) {
                                System.out.println("$TAG error $error")
                                // The identity check keeps a late failure from an older ad from
                                // clearing a newer ad in the slot.
                                if (rewardedAd === ad) rewardedAd = null
                            }

                            override fun onRewardedFailedToShow(
                                ad: RewardedAd,
                                error: AdError
                            ) {
                                // A failure to show runs noAds in place of the reward callback.
                                rewardedCallbacks?.second?.invoke()
                                rewardedCallbacks = null
                            }

                            override fun onRewardedImpression(ad: RewardedAd) {
                            }

                            override fun onRewardedLoaded(ad: RewardedAd) {
                                System.out.println("$TAG loaded")
                            }

                            override fun onRewardedRevenuePaid(ad: RewardedAd, data: RevenueData) {
                            }

                            override fun onRewardedShown(ad: RewardedAd) {
                            }

                        }
                        it.loadAd()
                    }
                }
            }


        } catch (t: Throwable) {
            // Any throwable while building or loading ads is logged here, and load still returns
            // false.
            adsControl.myApplication.myAnalitics.d(TAG, "$adName - load Error")
            t.printStackTrace()
        }
        return false
    }

    /**
     * Returns true whenever an ad was available, even if there is no main activity; then nothing
     * is shown and the slot keeps its ad.
     */
    override fun showInterstitial(): Boolean {
        if(isReady) {
            adsControl.myApplication.mainActivity?.let {
                interstitialAd?.showAd(it)
                // Emptying the slot before load runs makes load build a new ad instead of keeping
                // the one just shown.
                interstitialAd = null
                MyThreads.scopeDef.launch { load() }
            }
            return true
        } else return false

    }

    /**
     * noAds runs at once when no rewarded ad is available or there is no main activity.
     */
    override fun showRewarded(afterAds: () -> Unit, noAds: () -> Unit) {
        System.out.println("ad isLoaded =$adName")
        if(isRewardedReady) {
            adsControl.myApplication.mainActivity?.let {
                // The pair is stored before showAd, so listener events raised during the show can
                // find it; it replaces any earlier pair.
                rewardedCallbacks = afterAds to noAds
                rewardedAd?.showAd(it)
                rewardedAd = null
                MyThreads.scopeDef.launch {
                    load()
                }
                // Returning here skips the noAds call below once the show has started.
                return
            }

        }
        noAds()
    }

}
