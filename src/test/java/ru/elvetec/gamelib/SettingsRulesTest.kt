/*
 * Checks what the app takes in at start-up. This covers preferences placed in its data directory
 * before the application exists, settings lines written through GameDriver.writeSettings, and rate
 * answers fetched from a local HTTP server. With LazyApplication ON, each test prepares its files
 * before RuntimeEnvironment.getApplication creates the app, so the app's own start-up reads them.
 * until polls for about 20 s at most, idling the main looper each round so that work posted to the
 * main thread runs.
 */
package ru.elvetec.gamelib

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import velravan.alexey.princess.GameDriver

/**
 * What the app reads as it starts: the saved control type, its server setting (ad_settings.txt,
 * MySettings.readSettingsFile) and the game server's rates answer (NetServices.GameRatesDawnloader).
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SettingsRulesTest {
    private fun until(condition: () -> Boolean): Boolean {
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(10)
        }
        return condition()
    }

    @Test
    fun theSavedControlTypeComesBackAtTheStart() {
        // The shared_prefs folder of the app's data directory under Robolectric's temp directory.
        // The file must exist before the app is created, since it is read at start.
        val prefs = File(RuntimeEnvironment.getTempDirectory().createIfNotExists("velravan.alexey.princess-dataDir").toFile(), "shared_prefs")
        prefs.mkdirs()
        // A preferences map holding one string, in the XML form that SharedPreferences keeps on
        // disk.
        File(prefs, Storage.SETTINGS_NAME + ".xml").writeText(
            "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n    <string name=\"controlType\">buttonsAndSwipes</string>\n</map>\n")
        val app = RuntimeEnvironment.getApplication() as MyApplication
        // controlType is set during start-up, not at once, so the test waits for it.
        assertTrue(until { app.controlType != null })
        assertEquals(ControlTypes.buttonsAndSwipes, app.controlType)
    }

    @Test
    fun settingsLinesApplyLastToFirstOnlyInTheirPackage() {
        // Of the interstitial lines, the ones for other.app and the one marked ! with this package
        // are skipped, and so are abc and the keyless line. The rest apply bottom up, so 3, 5 and
        // the x-prefixed 8 come in that order.
        GameDriver.writeSettings(listOf(
            "[javaServer]https://rates.example:8443/:36488",
            "x[interstitial]8",
            "=other.app[interstitial]7",
            "!velravan.alexey.princess[interstitial]6",
            "=velravan.alexey.princess[interstitial]5",
            "[interstitial]abc",
            "a line without a key",
            "[interstitial]3",
            "[fileServer]https://files.example/:443",
        ))
        val app = RuntimeEnvironment.getApplication() as MyApplication
        val net = app.netServices
        // The first line is applied last.
        assertTrue(until { net.myJavaServers.size == 2 })
        // Each settings URL lands after the server already in the list, and the trailing :port
        // part is not kept.
        assertEquals(listOf("https://gameserver.example/", "https://rates.example:8443/"), net.myJavaServers)
        assertEquals(listOf("https://gameserver.example/", "https://files.example/"), net.myFileServers)
        assertEquals(listOf(3, 5, 8), app.adsControl.adPriority)
    }

    @Test
    fun ratesAnswersAreReadUpToTheirFirstBrokenEntryAndOnlyWithTheTerminator() {
        // Answers are queued one per request; the handler waits up to 10 s for one and otherwise
        // sends an empty body.
        val answers = LinkedBlockingQueue<String>()
        // Port 0 picks a free port on the loopback address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/game_rate") { exchange ->
            val body = (answers.poll(10, TimeUnit.SECONDS) ?: "").toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val url = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}/"
            // The javaServer line repeats the port after the URL, as the settings lines carry it.
            GameDriver.writeSettings(listOf("[javaServer]$url:${server.address.port}"))
            val app = RuntimeEnvironment.getApplication() as MyApplication
            val net = app.netServices
            assertTrue(until { net.myJavaServers.contains(url) })
            val menu = app.myRenderer.interface3D.menu as Menu
            // Queues the answer, and reading gameRates starts a fetch. Once net.future completes,
            // the menu's levelRates holds what was accepted, or null.
            fun rates(answer: String): List<Triple<Int, Int, String>>? {
                answers.put(answer)
                net.gameRates
                assertTrue(until { net.future!!.isCompleted })
                return menu.levelRates?.map { Triple(it.positionInRating, it.levelScore, it.name) }
            }
            val end = NetServices.END_OF_STRING
            // A full answer: "rates", then groups of position, name and score, closed by
            // END_OF_STRING.
            assertEquals(listOf(Triple(1, 250, "Ann"), Triple(2, 100, "Bob")), rates("rates|1|Ann|250|2|Bob|100|$end"))
            val kept = menu.levelRates
            // Without the terminator the answer is dropped, and the menu keeps the very same
            // earlier list.
            rates("rates|1|Eve|300|")
            assertSame(kept, menu.levelRates)
            // "x" is no position, so reading stops there and only Eve's entry is kept, even though
            // the terminator comes later.
            assertEquals(listOf(Triple(1, 300, "Eve")), rates("rates|1|Eve|300|x|Kim|7|3|Joe|50|$end"))
        } finally {
            // Stopped in finally so the port is freed even when an assert fails.
            server.stop(0)
        }
    }
}
