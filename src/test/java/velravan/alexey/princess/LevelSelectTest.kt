package velravan.alexey.princess

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import ru.elvetec.gamelib.LevelStatus
import ru.elvetec.gamelib.Menu

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LevelSelectTest {
    /** A player who has reached level 3 (index 2) opens the level strip and picks an earlier level. */
    @Test
    fun lockedLevelsAreRefusedAndAnEarlierOneIsPlayed() {
        // What the app stored for this player: the highest level reached and level 0's score.
        writeStored(mapOf("levelId" to 2, "level_0" to 3, "bonusesCount_0" to 4))
        val driver = GameDriver()
        val app = driver.app
        assertTrue(driver.until { driver.fragment is Menu })
        assertEquals(2, app.selectedLevel)
        val select = (driver.fragment as Menu).levelSelect!!
        val strip = select.myScrollable
        driver.tap(select.levelSelectButton.x, select.levelSelectButton.y)
        assertTrue(driver.until(60) { strip.anyLevels.size() > 0 && strip.scrollableFon.y > 0.1f })
        fun cell(id: Int) = strip.anyLevels[id]!!

        // Level 4 (index 3) is locked: tapping it changes nothing.
        assertTrue(cell(3).layers[1].texture == strip.zamok)
        driver.tap(cell(3).x, cell(3).y)
        driver.frames(3)
        assertEquals(2, app.selectedLevel)
        assertEquals(2f, strip.scroll)

        // A drag to the right scrolls the strip back to level 1 (index 0).
        val y = strip.scrollableFon.y
        driver.swipe(0.3f, y, 0.6f, y)
        assertTrue(driver.until(60) { strip.scroll == 0f })
        assertEquals(0, app.selectedLevel)

        // Tapping level 2 (index 1) selects it, and Start plays it.
        driver.tap(cell(1).x, cell(1).y)
        driver.frames(3)
        assertEquals(1, app.selectedLevel)
        driver.tapStart()
        assertEquals(1, driver.level.levelId)
        assertEquals(LevelStatus.Progress, driver.level.status)
        assertEquals(2, app.levelIndexControl.maxAvailableLevel)
    }
}
