package velravan.alexey.princess

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import ru.elvetec.gamelib.ControlTypes
import ru.elvetec.gamelib.Menu

/** The control type a player chose earlier (saved as controlType) decides what turns her. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ControlTypesTest {
    private fun startLevel(driver: GameDriver): Level.Girl {
        assertTrue(driver.until { driver.fragment is Menu && driver.app.controlType != null })
        driver.tapStart()
        val girl = driver.level.gameHero as Level.Girl
        // Steps 0, 1, 2 go right, and so does she.
        assertTrue(girl.turnRight)
        return girl
    }

    @Test
    fun tapTapTurnsHerWhereverTheTap() {
        writeStored(mapOf("controlType" to "taptap"))
        val driver = GameDriver()
        val girl = startLevel(driver)
        assertEquals(ControlTypes.taptap, driver.app.controlType)
        driver.tap(0.75f, 0.6f)
        assertFalse(girl.turnRight)
        driver.tap(0.75f, 0.6f)
        assertTrue(girl.turnRight)
    }

    @Test
    fun swipesTurnHerAndTapsOrShortSwipesAwayFromTheRoadDoNot() {
        writeStored(mapOf("controlType" to "swipes"))
        val driver = GameDriver()
        val girl = startLevel(driver)
        assertEquals(ControlTypes.swipes, driver.app.controlType)
        driver.tap(0.25f, 0.6f)
        assertTrue(girl.turnRight)
        // Away from the next step a swipe must be longer than 0.2 of the screen.
        driver.swipe(0.6f, 0.6f, 0.45f, 0.6f)
        assertTrue(girl.turnRight)
        driver.swipe(0.7f, 0.6f, 0.4f, 0.6f)
        assertFalse(girl.turnRight)
        // Towards it a short one is enough.
        driver.swipe(0.4f, 0.6f, 0.5f, 0.6f)
        assertTrue(girl.turnRight)
    }
}
