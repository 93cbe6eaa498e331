/*
 * Adds ad setup and ANR reporting, and logs how long createGame and onCreate take in whole
 * milliseconds.
 */
package velravan.alexey.princess

import androidx.annotation.Keep
import com.github.anrwatchdog.ANRWatchDog
import velravan.alexey.myadsYandex.WortisAds

@Keep
class GameApplicationSDK16 : GameApplication() {

    override fun addADS() {
        // Ads are set up only when adsControl is present.
        if (adsControl != null)
            WortisAds(
                adsControl,
                "YOUR_AD_UNIT_ID_1",
                "YOUR_AD_UNIT_ID_2",
                "YOUR_AD_UNIT_ID_3"
            )
    }

    override fun createGame(currentLevel: Int) {
        val nanoTime = System.nanoTime()
        super.createGame(currentLevel)
        // Integer division truncates, so 2,500,000 ns logs as 2.
        val ms = (System.nanoTime() - nanoTime) / 1000000
        myAnalitics.i("createGameMs", ms.toString())
    }

    override fun onCreate() {
        val nanoTime = System.nanoTime()

        // Report ANR errors.
        ANRWatchDog()
        .setANRListener { error -> myAnalitics.e(error) }
        .start()

        super.onCreate()

        // The time includes the watchdog setup and the base onCreate.
        val ms = (System.nanoTime() - nanoTime) / 1000000
        myAnalitics.i("onCreateMs", ms.toString())
    }

}
