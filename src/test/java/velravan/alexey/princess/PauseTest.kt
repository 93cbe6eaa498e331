package velravan.alexey.princess

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elvetec.gamelib.LevelStatus
import ru.elvetec.gamelib.Menu
import ru.elvetec.gamelib.Pause

@RunWith(RobolectricTestRunner::class)
class PauseTest {
    /** Back during play pauses her where she is, Resume goes on; leaving the app and coming back pauses too. */
    @Test
    fun backAndLeavingTheAppPauseAndResumeGoesOn() {
        val driver = GameDriver()
        assertTrue(driver.until { driver.fragment is Menu })
        val level = driver.tapStart()
        val girl = level.gameHero as Level.Girl
        driver.frames(10)

        driver.back()
        assertTrue(driver.until(3) { driver.fragment is Pause })
        assertEquals(LevelStatus.Pause, level.status)
        val y = girl.y
        driver.frames(20)
        assertEquals(y, girl.y)
        val pause = driver.fragment as Pause
        val resume = pause.allClickableButtons.single()
        driver.tap(resume.x, resume.y)
        assertTrue(driver.until(3) { driver.fragment is MyPlayFragment })
        assertEquals(LevelStatus.Progress, level.status)
        // She goes on from where she stopped (one frame's step at most).
        assertEquals(y, girl.y, 0.05f)
        driver.frames(5)
        assertTrue(girl.y > y)

        // Leaving the activity pauses the level; coming back keeps it paused on the Pause screen.
        driver.controller.pause()
        assertEquals(LevelStatus.Pause, level.status)
        driver.controller.resume()
        assertEquals(LevelStatus.Pause, level.status)
        assertTrue(driver.until(3) { driver.fragment is Pause })
        val y2 = girl.y
        driver.frames(10)
        assertEquals(y2, girl.y)
        driver.tap(resume.x, resume.y)
        assertTrue(driver.until(3) { driver.fragment is MyPlayFragment })
        driver.frames(3)
        assertTrue(girl.y > y2)
        assertEquals(level, driver.level)
    }
}
