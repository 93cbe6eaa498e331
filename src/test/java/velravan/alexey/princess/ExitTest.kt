/*
 * Runs the whole exit path on a game started against a local GameServer. The settings name a
 * promoted app, whose JPEG is served from a temporary folder and ends up in the app's files. Back
 * then opens ExitApp, whose taps are checked for opening the store page, returning to the menu and
 * finishing the activity. The order matters, because the last tap ends the activity that the
 * earlier steps use.
 */
package velravan.alexey.princess

import android.content.Intent
import gameserver.GameServer
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import ru.elvetec.gamelib.ExitApp
import ru.elvetec.gamelib.Menu

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ExitTest {
    /**
     * The settings file names the promoted app (`[exit]` line); its picture is fetched from the file
     * server through the app's loadFile, so back in the menu shows it on the exit screen.
     */
    @Test
    fun exitScreenResumesPromotesAndCloses() {
        val folder = Files.createTempDirectory("files").toFile()
        val picture = File(folder, "com.example.newgame.jpg")
        // A plain 64×64 JPEG named by the app id with .jpg, the same name it must have among the
        // app's files.
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", picture)
        val server = GameServer(folder).start()
        // The exit line is followed by the server lines from settingsLines.
        GameDriver.writeSettings(listOf("[exit]com.example.newgame") + GameDriver.settingsLines(server))
        val driver = GameDriver()
        // Waits for both the menu and the fetched picture.
        assertTrue(driver.until { driver.fragment is Menu && driver.app.adsControl.myAD.image != null })
        // The stored copy must match the served file byte for byte.
        assertArrayEquals(picture.readBytes(), File(driver.app.filesDir, picture.name).readBytes())

        driver.back()
        assertTrue(driver.until { driver.fragment is ExitApp })
        // A tap in the middle of the upper area asks for the store page. Robolectric records the
        // VIEW intent instead of starting anything.
        driver.tap(0.5f, 0.45f)
        val store = shadowOf(driver.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.example.newgame", store.dataString)

        // The right-hand button returns to the menu without finishing; the left-hand one, after
        // another back, finishes the activity.
        driver.tap(0.75f, 0.7f)
        assertTrue(driver.until { driver.fragment is Menu })
        assertFalse(driver.activity.isFinishing)
        driver.back()
        assertTrue(driver.until { driver.fragment is ExitApp })
        driver.tap(0.25f, 0.7f)
        assertTrue(driver.activity.isFinishing)
        server.stop()
    }
}
