package velravan.alexey.princess

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import ru.elvetec.gamelib.AskFeedback
import ru.elvetec.gamelib.LevelResult
import ru.elvetec.gamelib.Menu
import ru.elvetec.gamelib.Storage

/** A player who reached level 5 (Storage "levelId") is asked for feedback once a level ends. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class FeedbackTest {
    /** Starts the selected level, lets the princess leave the road and leaves the result by back. */
    private fun GameDriver.playAndGoOn() {
        tap(0.5f, 0.4f)
        assertTrue(until { fragment is LevelResult })
        back()
    }

    private fun askedAfterLevel5(): GameDriver {
        writeStored(mapOf("levelId" to 5))
        val driver = GameDriver()
        assertTrue(driver.until { driver.fragment is Menu })
        driver.playAndGoOn()
        assertTrue(driver.until { driver.fragment is AskFeedback })
        assertTrue(driver.app.storage.getboolean(Storage.FEEDBACK))
        return driver
    }

    @Test
    fun rateOpensTheStorePage() {
        val driver = askedAfterLevel5()
        driver.tap(0.75f, 0.6f)
        // No store app is installed here, so the store's web page opens.
        val store = shadowOf(driver.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=velravan.alexey.princess", store.dataString)
        assertTrue(driver.until { driver.fragment is Menu })
    }

    @Test
    fun afterCancelTheNextLevelEndDoesNotAskAgain() {
        val driver = askedAfterLevel5()
        driver.tap(0.25f, 0.6f)
        assertTrue(driver.until { driver.fragment is Menu })
        assertEquals(null, shadowOf(driver.activity).nextStartedActivity)

        driver.playAndGoOn()
        var asked = false
        assertTrue(driver.until { asked = asked || driver.fragment is AskFeedback; driver.fragment is Menu })
        assertFalse(asked)
    }
}
