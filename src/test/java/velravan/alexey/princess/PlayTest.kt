/*
 * Plays level 0 from a fresh start, steering the girl with swipes, then follows the win through
 * saving, the result screen and the ads screen back to the menu with level 1 open. The loop finds
 * her step by truncating her y into allSteps and swipes only when her heading differs from the
 * side of the next step. Sounds are checked through the SoundPool read by reflection and its
 * Robolectric shadow's playback record. Later checks poll with until, because saves, screens and
 * sounds come some frames after the win.
 */
package velravan.alexey.princess

import android.media.SoundPool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import ru.elvetec.gamelib.LevelResult
import ru.elvetec.gamelib.LevelStatus
import ru.elvetec.gamelib.Menu
import ru.elvetec.gamelib.ShowAds
import ru.elvetec.gamelib.TexturesCash
import velravan.alexey.princess_core.R

@RunWith(RobolectricTestRunner::class)
class PlayTest {
    /** A new player wins level 0 by swiping towards the next step at each corner. */
    @Test
    fun swipingAtEachCornerWinsTheLevel() {
        val driver = GameDriver()
        val app = driver.app
        assertTrue(driver.until { driver.fragment is Menu })
        // soundPool is a private field of the sounds player, so it is read by reflection for its
        // shadow to be queried below.
        val pool = ReflectionHelpers.getField<SoundPool>(app.sounds, "soundPool")
        val level = driver.tapStart()
        assertEquals(0, level.levelId)
        assertEquals(LevelStatus.Progress, level.status)
        val girl = level.gameHero as Level.Girl

        var frames = 0
        // The 3000-frame cap stops a stuck level from looping forever; the Win assertion after it
        // then fails instead.
        while (level.status == LevelStatus.Progress && frames++ < 3000) {
            val n = girl.y.toInt()
            val here = level.allSteps[n]
            val next = level.allSteps[n + 1]
            // Entries of allSteps may be null, so both are checked. For example, here.x 2 and
            // next.x 3 need a right turn, so she is swiped only if turnRight is false.
            if (here != null && next != null && girl.turnRight != next.x > here.x) {
                val right = next.x > here.x
                // A horizontal swipe at 0.6 height, 0.2 of the width either way; turnRight is
                // asserted before any frame, so the swipe takes effect at once.
                driver.swipe(0.5f, 0.6f, if (right) 0.7f else 0.3f, 0.6f)
                assertEquals(right, girl.turnRight)
            }
            driver.frame()
        }
        assertEquals(LevelStatus.Win, level.status)
        // Every crystal on her way was taken, and each played the bonus sound.
        assertTrue(level.levelScore > 0)
        assertEquals(level.bonusesCount, level.levelScore)
        // Each crystal must show up as one bonus playback at volume 0.5, so the count of those
        // equals the score.
        assertTrue(driver.until(20) { shadowOf(pool).getResourcePlaybacks(R.raw.bonus).count { it.leftVolume == 0.5f } == level.levelScore })

        // The score and the crystals are saved, and level 1 unlocks.
        assertEquals(1, app.levelIndexControl.maxAvailableLevel)
        val stored = app.storage.mSettings
        // Both values are stored as strings: level_0 holds the score and levelId the next level,
        // "1".
        assertTrue(driver.until(200) { stored.getString("level_0", null) == "${level.levelScore}" && stored.getString("levelId", null) == "1" })
        assertEquals("${level.bonusesCount}", stored.getString("bonusesCount_0", null))
        assertEquals(level.levelScore, app.gameScore.getLevelScore(0))

        assertTrue(driver.until(300) { driver.fragment is LevelResult })
        val result = driver.fragment as LevelResult
        assertTrue(result.isSuccess)
        assertEquals(level.levelScore, result.levelScore)
        assertEquals(level.bonusesCount, result.maxScore)
        // The next button is tapped only once it has grown past 0.05, so the tap lands on it.
        assertTrue(driver.until(400) { result.next.sizeY > 0.05f })
        assertEquals("${level.levelScore}", (result.score.layers.first().texture as TexturesCash.TextureFromString).text)
        // A full score gives every star the starY texture.
        assertTrue(result.stars.all { it.layers.first().texture == result.starY })

        driver.tap(result.next.x, result.next.y)
        assertTrue(driver.until(5) { driver.fragment is ShowAds })
        assertTrue(driver.until(300) { driver.fragment is Menu })
        assertEquals(1, app.selectedLevel)
        // The menu was told: its level strip now has level 2 (index 1) open.
        driver.frames(2)
        val strip = (driver.fragment as Menu).levelSelect!!.myScrollable
        assertEquals(1, strip.scrollMax)
        // Layer 1 of the second level's tile no longer shows the zamok texture, so that level
        // reads as open.
        assertTrue(strip.anyLevels[1].layers[1].texture != strip.zamok)
        assertEquals(1, app.selectedLevel)
        assertEquals(1, app.level.levelId)
        assertEquals(LevelStatus.New, app.level.status)
    }
}
