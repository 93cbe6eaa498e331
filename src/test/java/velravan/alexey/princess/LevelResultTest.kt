package velravan.alexey.princess

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elvetec.gamelib.LevelResult
import ru.elvetec.gamelib.LevelStatus
import ru.elvetec.gamelib.Menu
import ru.elvetec.gamelib.Paint
import ru.elvetec.gamelib.R
import ru.elvetec.gamelib.ShowAds
import ru.elvetec.gamelib.TexturesCash

@RunWith(RobolectricTestRunner::class)
class LevelResultTest {
    /** Turning the wrong way at once drops her off the road; the result says so and leads back to the menu. */
    @Test
    fun aFallShowsFailureAndNextLeadsToTheMenu() {
        val driver = GameDriver()
        val app = driver.app
        assertTrue(driver.until { driver.fragment is Menu })
        val level = driver.tapStart()
        val girl = level.gameHero as Level.Girl
        // Steps 0, 1, 2 go right; a tap on the left half turns her left, off the road.
        assertTrue(level.allSteps[1].x > level.allSteps[0].x && girl.turnRight)
        driver.tap(0.25f, 0.6f)
        assertFalse(girl.turnRight)
        assertTrue(driver.until(100) { level.status == LevelStatus.GameOver })
        assertTrue(driver.until(100) { driver.fragment is LevelResult })

        val result = driver.fragment as LevelResult
        assertFalse(result.isSuccess)
        assertEquals(0, result.levelScore)
        assertEquals(level.bonusesCount, result.maxScore)
        assertTrue(driver.until(400) { result.next.sizeY > 0.05f })
        assertEquals(app.getString(R.string.failed), (result.resultText.layers.first().texture as TexturesCash.TextureFromString).text)
        assertEquals("0", (result.score.layers.first().texture as TexturesCash.TextureFromString).text)
        assertTrue(result.stars.none { it.layers.first().texture == result.starY })
        // No ad can be shown, so there is no "ads and resume" button.
        assertFalse(result.addAds)
        assertEquals(0f, result.ads.sizeY)

        // A tap outside every button changes nothing.
        driver.tap(0.5f, 0.95f)
        driver.frames(3)
        assertTrue(driver.fragment is LevelResult)

        driver.tap(result.next.x, result.next.y)
        assertTrue(driver.until(5) { driver.fragment is ShowAds })
        assertTrue(driver.until(300) { driver.fragment is Menu })
        // Nothing was won: no score saved, nothing unlocked, and a new level 0 waits.
        assertEquals(0, app.levelIndexControl.maxAvailableLevel)
        assertEquals(0, app.selectedLevel)
        assertNull(app.storage.getAny("level_0"))
        assertEquals(0, app.level.levelId)
        assertEquals(LevelStatus.New, app.level.status)
    }

    /**
     * A win with 160 crystals that unlocks a paint, shown as Play shows it; back while the paint
     * flies to the paint button.
     */
    @Test
    fun theScoreCountsUpToItselfAndBackDuringThePaintKeepsThePaintButton() {
        val driver = GameDriver()
        val interface3D = driver.app.myRenderer.interface3D
        assertTrue(driver.until { driver.fragment is Menu })
        val paintButton = (driver.fragment as Menu).paintButton!!
        val alphas = paintButton.layers.map { it.color[3] }
        val dress = (interface3D.paint as Paint).selectableArrays[0].selectableButtons[3].layers.last().texture!!
        val result = interface3D.levelResult
        result.setLevelResult(true, 160, 160, listOf(dress))
        interface3D.nextFragment = result

        assertTrue(driver.until(400) { result.animationStep > 101f })
        assertEquals("160", (result.score.layers.first().texture as TexturesCash.TextureFromString).text)
        assertTrue(driver.until(400) { result.animationStep >= 230f })
        assertTrue(paintButton.layers.any { it.color[3] < 0.5f })
        driver.back()
        assertTrue(driver.until(300) { driver.fragment is Menu })
        assertEquals(alphas, paintButton.layers.map { it.color[3] })
    }
}
