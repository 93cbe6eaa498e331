package velravan.alexey.princess

import gameserver.GameServer
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import ru.elvetec.gamelib.Menu
import velravan.alexey.myadsYandex.WortisAds

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ServerSettingsTest {
    /**
     * At start the app fetches ad_settings.txt from its default file server (unreachable here) and
     * reads its local copy, whose fileServer line names the stand-in; MySettings.loadFromServer,
     * the same fetch and read, then gets the file the stand-in serves.
     */
    @Test
    fun servedSettingsFileIsFetchedAndReadIntoAdsControl() {
        val folder = Files.createTempDirectory("files").toFile()
        val server = GameServer(folder).start()
        val served = File(folder, "ad_settings.txt")
        val servedText = (listOf("[interstitial]13", "[exit]com.example.nextgame", "[myAds]com.example.nextgame",
            "=other.app[interstitial]12") + GameDriver.settingsLines(server)).joinToString("\n", postfix = "\n")
        served.writeText(servedText)
        val d = GameDriver(server)
        assertTrue(d.until { d.fragment is Menu })
        val net = d.app.netServices
        assertTrue(d.until { net.myFileServers.contains(server.url) && net.myJavaServers.contains(server.url) })

        val ads = d.app.adsControl
        val wortis = ads.ads[13] as WortisAds
        d.app.mySettings.loadFromServer()
        // After the read AdsControl starts loading by the priorities read: WortisAds (13) starts.
        assertTrue(d.until(1500) { wortis.initStarted })
        assertEquals(servedText, File(d.app.filesDir, "ad_settings.txt").readText())
        assertEquals("com.example.nextgame", ads.myAD.appToPromoute)
        assertEquals(listOf("com.example.nextgame"), ads.myAD.myAppsList)
        // The line for another app is not applied.
        assertEquals(listOf(13), ads.adPriority)
        server.stop()
    }
}
