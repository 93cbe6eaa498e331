package velravan.alexey.princess

import gameserver.GameServer
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import ru.elvetec.gamelib.ExitApp
import ru.elvetec.gamelib.Menu
import ru.elvetec.gamelib.Storage

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class GameRatesTest {
    @Test
    fun wonScoreIsPostedRatesShownAndTypedNameSentWithTheNextPost() {
        val server = GameServer(Files.createTempDirectory("files").toFile()).start()
        // As a player who won level 0 with 7 crystals has it stored: its score and level 1 reached.
        writeStored(mapOf("levelId" to "1", "level_0" to "7"))
        val d = GameDriver(server)
        assertTrue(d.until { d.fragment is Menu })
        val menu = d.fragment as Menu
        // The first menu may post before ad_settings.txt is read (the unreachable default server
        // only); back and Resume show the menu again, which posts while no rates are loaded.
        assertTrue(d.until { d.app.netServices.myJavaServers.contains(server.url) })
        d.back()
        assertTrue(d.until { d.fragment is ExitApp })
        val resume = d.fragment!!.allClickableButtons.first { it is ExitApp.ResumeButton }
        d.tap(resume.x, resume.y)
        assertTrue(d.until(1500) { menu.rates != null })
        assertEquals(listOf("" to 7), synchronized(server) { server.scores.values.map { it.first to it.third } })
        assertEquals(7, menu.levelRates!!.last().levelScore)

        // The rates panel slides up; its name field opens the on-screen keyboard.
        val rates = menu.rates!!
        assertTrue(d.until { rates.hideButton.sizeX > 0f })
        d.tap(rates.hideButton.x, rates.hideButton.y)
        assertTrue(d.until { rates.positionProgtess == 0f })
        d.frames(5)
        d.tap(rates.inputNameText.x, rates.inputNameText.y)
        assertTrue(rates.keyBoard.show)
        for (c in listOf("b", "o", "b", rates.keyBoard.enter)) {
            val key = rates.keyBoard.buttons.flatten().first { (it as Menu.Rates.KeyBoard.Letter).character == c }
            d.tap(key.x, key.y)
        }
        assertFalse(rates.keyBoard.show)
        assertEquals("Bob", d.app.storage.getString(Storage.LOGIN))

        // The next post: the program's own win path of the level started from the menu.
        d.tap(menu.startButton!!.x, menu.startButton!!.y)
        assertTrue(d.until { d.fragment == d.app.myRenderer.interface3D.play })
        d.level.win()
        assertTrue(d.until(1500) { menu.levelRates!!.any { it.name == "Bob" && it.levelScore == 7 } })
        assertEquals(listOf("Bob" to 7), synchronized(server) { server.scores.values.map { it.first to it.third } })
        server.stop()
    }
}
