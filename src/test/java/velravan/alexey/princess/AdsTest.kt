package velravan.alexey.princess

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import ru.elvetec.gamelib.LevelResult
import ru.elvetec.gamelib.Menu
import ru.elvetec.gamelib.ShowAds
import velravan.alexey.myadsYandex.WortisAds

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AdsTest {
    @Test
    fun wortisGetsNoFillAndShowAdsMovesOnToTheMenu() {
        // No ad_settings.txt: MySettings' default priorities.
        val d = GameDriver()
        assertTrue(d.until { d.fragment is Menu })
        val ads = d.app.adsControl
        assertEquals(listOf(13, 12, 0, 3), ads.adPriority)
        val wortis = ads.ads[13] as WortisAds
        // Loaded after the SDK's start and a 2 s pause; the SDK stand-in answers "no fill".
        assertTrue(d.until { wortis.initCompleted })
        d.frames(5)
        assertFalse(ads.isLoadedInterstitialAd())

        // A failed level: back on its result goes to ShowAds (the ads get back first and take
        // none), which finds no interstitial and goes on to the menu.
        val start = (d.fragment as Menu).startButton!!
        d.tap(start.x, start.y)
        assertTrue(d.until { d.fragment is LevelResult })
        d.back()
        assertTrue(d.until { d.fragment is ShowAds })
        assertTrue(d.until { d.fragment is Menu })
        assertFalse(ads.isLoadedInterstitialAd())
    }

    @Test
    fun wortisLoadsAgainAfterNoFillAndAnswersARewardedRequest() {
        val d = GameDriver()
        assertTrue(d.until { d.fragment is Menu })
        val ads = d.app.adsControl
        val wortis = ads.ads[13] as WortisAds
        assertTrue(d.until { wortis.initCompleted })
        d.frames(5)

        // The first load got "no fill"; a later start of the loads asks the SDK again for both
        // units (each failure prints its error).
        val out = System.out
        val printed = ByteArrayOutputStream()
        System.setOut(PrintStream(printed, true))
        try {
            runBlocking { ads.startLoad() }
        } finally {
            System.setOut(out)
        }
        val lines = printed.toString().lines()
        assertTrue(lines.toString(), "no fill" in lines && "WORTISAds error AdError(no fill)" in lines)

        // A rewarded ad asked for with none ready: the caller is told that there is none.
        var outcome = ""
        wortis.showRewarded({ outcome = "afterAds" }, { outcome = "noAds" })
        assertEquals("noAds", outcome)
    }
}
