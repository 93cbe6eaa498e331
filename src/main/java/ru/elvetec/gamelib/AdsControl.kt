/*
 * Picks and shows ads from several networks, trying them in the order given by adPriority and
 * using the first one that is ready. startLoad walks that order, starting each network's
 * initialization once and waiting for it, and stops at the first network that is ready or loads.
 * Interstitial shows are throttled by lastAdTime against myApplication.adsDelay_ms and run on the
 * main activity's UI thread. Rewarded ads fall back to an interstitial when no network has one.
 * MyAD keeps a promoted app and its bitmap for the app's own ad.
 */
package ru.elvetec.gamelib

import android.graphics.Bitmap
import kotlinx.coroutines.launch

class AdsControl(val myApplication: MyApplication){
    private val TAG = "AD_Control"

    var adPriority: MutableList<Int> = ArrayList()
    var ads = HashMap<Int, Ads>()

    /**
     * The job stored in initializationJob lets later calls wait on the same initialization instead
     * of starting it again. Any exception ends the whole loop, so lower-priority networks are not
     * tried in that call.
     */
    suspend fun startLoad() {
        myApplication.myAnalitics.d("ADS","startLoad ads")
        try {
            for (priority in adPriority) {
                myApplication.myAnalitics.d("ADS","adPriority = $priority  ads=${ads[priority]?.adName}")
                ads[priority]?.apply {
                    if (initializationJob==null) initializationJob = initialize()
                    initializationJob?.join()
                }

                if (ads[priority]?.isReady == true) return
                if (ads[priority]?.load() == true) return
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun isLoadedInterstitialAd(): Boolean = adPriority.any { ads[it]?.isReady == true }

    /**
     * Time in milliseconds of the last interstitial shown; 0 means the delay never blocks.
     */
    var lastAdTime: Long = 0
    fun canShowInterstitialAd() =
        (System.currentTimeMillis()-myApplication.adsDelay_ms>=lastAdTime) && isLoadedInterstitialAd()

    fun showAD() {
        if (System.currentTimeMillis()-myApplication.adsDelay_ms<lastAdTime) return
        if (!canShowInterstitialAd()) return
        // If mainActivity is null, nothing is shown and lastAdTime stays unchanged.
        myApplication.mainActivity?.apply { runOnUiThread(::runShowAD) }
    }
    private fun runShowAD(){
        try {
            for (priority in adPriority) {
                if (ads[priority]?.isReady == true) {
                    // A missing entry counts as shown (true). lastAdTime is updated whatever the
                    // result. Only a false result sends the 3D interface to its menu fragment.
                    val showInterstitial = ads[priority]?.showInterstitial() ?: true
                    myApplication.myAnalitics.i(TAG, ads[priority]?.adName)
                    lastAdTime=System.currentTimeMillis()
                    if (!showInterstitial) myApplication.myRenderer.interface3D.let { it.nextFragment = it.menu }
                    break
                }
            }
        } catch (e: Exception) {
            myApplication.myAnalitics.e(e)
        } catch (e: Error) {
            myApplication.myAnalitics.e(e)
        }
    }

    fun canShowRewardedAD(): Boolean {
        try {
            adPriority.forEach {
                if (ads[it]?.isRewardedReady == true) return true
            }
        } catch (e: Exception) {
            myApplication.myAnalitics.e(e)
        } catch (e: Error) {
            myApplication.myAnalitics.e(e)
        }
        return false
    }
    fun showRewardedAD(afterAds: () -> Unit, noAds: () -> Unit) {
        try {
            // Only the first network in priority order with a rewarded ad is used. The return
            // skips the fallback below.
            adPriority.forEach {
                if (ads[it]?.isRewardedReady == true) {
                    ads[it]?.showRewarded(afterAds, noAds)
                    myApplication.myAnalitics.i(TAG, ads[it]?.adName)
                    return
                }
            }
        } catch (e: Exception) {
            myApplication.myAnalitics.e(e)
        } catch (e: Error) {
            myApplication.myAnalitics.e(e)
        }
        // This fallback runs when no rewarded ad is ready or a check throws. Resetting lastAdTime
        // lets the interstitial bypass the delay. afterAds then runs at once, without waiting for
        // that ad.
        lastAdTime=0
        showAD()
        afterAds.invoke()
    }

    /**
     * any stops at the first network that handles the press. A network that throws counts as not
     * handling it.
     */
    fun onBackPressed(): Boolean = ads.any {
        try {
            it.value.onBackPressed()
        } catch (t:Throwable){
            myApplication.myAnalitics.e(t,TAG)
            false
        }
    }

    companion object {
        const val ADMOB = 0
        const val IVENGO = 2
        const val CHARTBOOST = 3
        const val REVMOB = 4
        const val ADCOLONY = 5
        const val HEYZAP = 6
        const val UNITIADS = 7
        const val APPBRAIN = 8
        const val ADTOAPP = 9
        const val FACEBOOK = 10
        const val MyAds = 11
        const val YANDEX = 12
        const val Wortis = 13
        const val MaxLoads = 50
    }

    var myAD = MyAD()

    inner class MyAD{
        var myAppsList = ArrayList<String>()
        var appToPromoute:String? = null
        var appToPromouteLoadedImage:String? = null
        var image:Bitmap? = null
        var adImageSize = 0
        var promouteImageReader: Runnable = Runnable {
            if (appToPromoute == null) {
                myApplication.myAnalitics.d(TAG,"no app to promoute :(")
                return@Runnable
            }
            adImageSize = Math.min(myApplication.myRenderer.width, myApplication.myRenderer.height)
            // Example: a 900-pixel short side gives min(600, 512) = 512, and 300 gives 200.
            // Anything under 128 becomes 512.
            adImageSize = if (adImageSize < 128) 512 else Math.min(2 * adImageSize / 3, 512)

            // round down to a power of two (at least 8), or 1 for smaller sizes
            var roundedSize = 1
            var i = 3
            // With 200, powers 8 to 128 pass and 256 breaks, giving 128. With 512, the loop ends
            // at 2^9 = 512.
            while (i < 10) {
                if (adImageSize < Math.round(Math.pow(2.0, i.toDouble())).toInt()) break
                roundedSize = Math.round(Math.pow(2.0, i.toDouble())).toInt()
                i++
            }
            adImageSize = roundedSize
            myApplication.myAnalitics.d(TAG,"start read appToPromouteFile " + appToPromoute + "  adImageSize=" + adImageSize)

            if (image!=null){
                val oldImage = image
                image = myApplication.bitmapMetods.getBitmapFromFile(appToPromoute + ".jpg", adImageSize, adImageSize)
                // The old bitmap is recycled only after the new one is assigned, so image never
                // points at a recycled bitmap.
                oldImage?.recycle()
            } else image = myApplication.bitmapMetods.getBitmapFromFile(appToPromoute + ".jpg", adImageSize, adImageSize)
            if (image!=null) appToPromouteLoadedImage = appToPromoute
        }

        init {
            // Each new MyAD replaces the outer myAD reference.
            this@AdsControl.myAD = this
        }

        fun isReady(): Boolean {
            return if (appToPromoute!=null && image!=null) true
            else {
                myApplication.myAnalitics.d(TAG,"appToPromoute=$appToPromoute   image=$image")
                false
            }
        }
    }

    /**
     * This block comes after every property, so all fields are initialized before the coroutine
     * starts. addADS runs before settings are loaded.
     */
    init {
        MyThreads.scopeDef.launch(MyThreads.exceptionHandler) {
            myApplication.addADS()
            myApplication.mySettings.load()
        }
    }
}
