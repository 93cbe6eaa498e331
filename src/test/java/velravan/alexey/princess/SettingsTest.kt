/*
 * Opens the settings screen from the menu and checks each control against what Android records.
 * The volume bar is checked against AudioManager's music stream, the control-type choice against
 * the app and storage, and the privacy and wallpaper buttons against the activities they start.
 * For the wallpaper, a chooser is first registered with Robolectric's package manager and later
 * removed, so both the chooser path and the toast at the end of the chain run. A second test seeds
 * a stored control type and checks it once loading ends.
 */
package velravan.alexey.princess

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast
import ru.elvetec.gamelib.ControlTypes
import ru.elvetec.gamelib.Menu
import ru.elvetec.gamelib.Settings
import ru.elvetec.gamelib.TexturesCash

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SettingsTest {
    @Test
    fun settingsKeepVolumeAndControlTypeAndOpenTheirLinks() {
        val driver = GameDriver()
        assertTrue(driver.until { driver.fragment is Menu })
        // The tap is in screen fractions near the top left, where the menu's settings button is.
        driver.tap(0.08f, 0.05f)
        assertTrue(driver.until { driver.fragment is Settings })
        val settings = driver.fragment as Settings
        val version = settings.allButtons.filterIsInstance<Settings.VersionText>().single()
        assertEquals("Version:  1.0", (version.layers.last().texture as TexturesCash.TextureFromString).text)

        // Three quarters along the sound volume bar sets the music stream (sounds play on it).
        val volume = settings.allClickableButtons.filterIsInstance<Settings.Volume>().single()
        val audio = driver.app.getSystemService(AudioManager::class.java)!!
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // From the bar's centre, a quarter of its width further gives 0.75. If max were 15, the
        // stream would get (0.75 * 15).toInt() = 11 and vol would be 11 / 15.
        driver.tap(volume.volumeFon.x + volume.volumeFon.sizeX / 4, volume.y)
        assertEquals((0.75f * max).toInt(), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals((0.75f * max).toInt() / max.toFloat(), volume.vol)

        val choice = settings.controlSelection!!.eachSelectionTextArrayList.single { it.controlType == ControlTypes.buttonsAndSwipes }
        driver.tap(choice.x, choice.y)
        assertEquals(ControlTypes.buttonsAndSwipes, driver.app.controlType)
        // Exactly one selection image must show the on texture, the one for the chosen type.
        val shown = settings.controlSelection!!.eachSelectionImageArrayList.filter { it.layers[0].texture == settings.on }
        assertEquals(listOf(ControlTypes.buttonsAndSwipes), shown.map { it.controlType })
        // Polled, because the enum's name reaches storage some time after the tap.
        assertTrue(driver.until { driver.app.storage.mSettings.getString("controlType", null) == "buttonsAndSwipes" })

        driver.tapOn(settings.allClickableButtons.filterIsInstance<Settings.Privacy>().single())
        val privacy = shadowOf(driver.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals("http://app-policy.example/privacy.html", privacy.dataString)

        // The live wallpaper chain: the direct change fails here, so the chooser opens.
        val app = driver.app
        // With checkActivities on, Robolectric throws when no activity resolves an intent, so the
        // direct wallpaper change fails here.
        shadowOf(app).checkActivities(true)
        val chooser = Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER")
        // Registering a resolvable activity lets the chooser intent start; the package names only
        // need to match the removal below.
        shadowOf(app.packageManager).addResolveInfoForIntent(chooser, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                name = "LivePicker"
                packageName = "wallpaper.picker"
                applicationInfo = ApplicationInfo().apply { packageName = "wallpaper.picker" }
            }
        })
        val wallpaper = settings.allClickableButtons.filterIsInstance<Settings.Wallpaper>().single()
        driver.tapOn(wallpaper)
        val started = shadowOf(driver.activity).nextStartedActivityForResult
        assertEquals(chooser.action, started.intent.action)
        // The chooser is started for a result with this request code.
        assertEquals(221, started.requestCode)
        // With no chooser either, every method fails and the chain ends in the toast.
        shadowOf(app.packageManager).removeResolveInfosForIntent(chooser, "wallpaper.picker")
        driver.tapOn(wallpaper)
        // A frame runs before the latest toast and the method counter are read.
        driver.frame()
        assertEquals(4, driver.app.setWallpaperMethod)
        assertEquals("Sorry. Unavailable... :(", ShadowToast.getTextOfLatestToast())

        driver.tapOn(settings.allClickableButtons.filterIsInstance<Settings.CloseButton>().single())
        assertTrue(driver.until { driver.fragment is Menu })
    }

    /** A player who chose buttons and swipes starts the game with them. */
    @Test
    fun theSavedControlTypeIsReadAtTheNextStart() {
        // The value is the enum's name as a string, matching what the first test saw saved.
        writeStored(mapOf("controlType" to "buttonsAndSwipes"))
        val driver = GameDriver()
        // isLoaded is awaited instead of the menu: the control type only has to be read by the end
        // of loading.
        assertTrue(driver.until { driver.app.isLoaded })
        assertEquals(ControlTypes.buttonsAndSwipes, driver.app.controlType)
    }
}
