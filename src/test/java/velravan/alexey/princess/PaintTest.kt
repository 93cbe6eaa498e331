/*
 * Seeds storage with writeStored, starts the game and goes from the menu into the dress-up screen,
 * where each tap goes through the driver as a player's would. Choices are then checked on the
 * menu's girl and in storage. Stored strings are polled with until, because they are read only
 * once they have appeared.
 */
package velravan.alexey.princess

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast
import ru.elvetec.gamelib.Menu
import ru.elvetec.gamelib.Paint

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PaintTest {
    /**
     * A player who won level 0 with 50 crystals and chose the second hair style dresses the
     * princess: items cost 10 * index^2 coins.
     */
    @Test
    fun choicesArePaidInCoinsSavedAndWorn() {
        // The level_0 score of 50 is what availableCoins reports below, and HairId 1 is read back
        // as the hair worn at start.
        writeStored(mapOf("levelId" to 1, "level_0" to 50, "HairId" to 1))
        val driver = GameDriver()
        assertTrue(driver.until { driver.fragment is Menu })
        // gameRenderer is cast to this game's GameRenderer; girlRenderer is expected to be
        // non-null once the menu shows.
        val girl = (driver.app.myRenderer.gameRenderer as GameRenderer).girlRenderer!!
        assertEquals(50, driver.app.availableCoins)
        assertEquals(1, girl.hero.selectedHair[0])

        driver.tap(0.23f, 0.05f)
        assertTrue(driver.until { driver.fragment is KotlinPaint })
        val paint = driver.fragment as Paint
        // The destructuring relies on the order of selectableArrays: dresses, hair, hats, then the
        // palette.
        val (dresses, hair, hats, palette) = paint.selectableArrays
        // An array's own selector button makes it the current selectableArray; its item buttons
        // are tapped only after that.
        driver.tapOn(dresses.setSelectableButton!!)
        assertEquals(dresses, paint.selectableArray)
        // Dress 3 costs 90: refused, the player is told how many crystals are missing.
        driver.tapOn(dresses.selectableButtons[3])
        // Dress 3 costs 10 * 9 = 90 against 50 coins, so the toast names 90 - 50 = 40, and dress 0
        // stays on.
        driver.frame()
        assertEquals("Collect 40 more crystals", ShadowToast.getTextOfLatestToast())
        assertEquals(0, girl.hero.selectedDress[0])
        // Dress 2 costs 10 * 4 = 40, which is within 50, so it is worn at once.
        driver.tapOn(dresses.selectableButtons[2])
        assertEquals(2, girl.hero.selectedDress[0])
        // The hat worn (index 0) tapped again is taken off.
        driver.tapOn(hats.setSelectableButton!!)
        driver.tapOn(hats.selectableButtons[0])
        assertEquals(-1, girl.hero.selectedHat[0])

        driver.tapOn(palette.setSelectableButton!!)
        // single() fails the test unless exactly one palette target saves under "Hair".
        val hairTarget = (palette as Paint.Palitra).targets.single { it.saveName == "Hair" }
        driver.tapOn(hairTarget)
        val spot = palette.samaPalitra
        // With spot.x and spot.y at the palette's centre, the fractions come to 0.5 + 0.3 = 0.8
        // and 0.5 - 0.3 = 0.2, as stored below.
        driver.tap(spot.x + spot.sizeX * 0.3f, spot.y - spot.sizeY * 0.3f)
        // The spot touched (as palette fractions) and its colour are kept for the hair.
        assertEquals(0.8f, driver.app.storage.getFloat("Hair_x"), 0.01f)
        assertEquals(0.2f, driver.app.storage.getFloat("Hair_y"), 0.01f)
        // The stored colour is a packed int; its green byte over 255 must equal the hero's second
        // colour component.
        val color = driver.app.storage.getInteger("Hair")!!
        assertEquals(Color.green(color) / 255f, girl.hero.hairColor[1])

        driver.tapOn(paint.allClickableButtons.filterIsInstance<KotlinPaint.WallpaperButton>().single())
        val wallpaper = shadowOf(driver.activity).nextStartedActivityForResult.intent
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", wallpaper.action)

        driver.tapOn(paint.allClickableButtons.filterIsInstance<Paint.CloseButton>().single())
        assertTrue(driver.until { driver.fragment is Menu })
        // A few frames let the menu's girl take up the new dress and the removed hat before her
        // nodes are checked.
        driver.frames(5)
        assertEquals(girl.dressTextures[2].texture, girl.hero.topNode.texture)
        assertFalse(girl.hero.allNodes.contains(girl.hero.hatNode))
        assertEquals(50, driver.app.availableCoins)
        val saved = driver.app.storage.mSettings
        assertTrue(driver.until { saved.getString("HatId", null) == "-1" })
        // Storage keeps strings: the bought dress, the unchanged hair style, and the hair colour's
        // int written as text.
        assertEquals(listOf("2", "1", color.toString()), listOf("DressId", "HairId", "Hair").map { saved.getString(it, null) })
    }
}
