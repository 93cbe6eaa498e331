package velravan.alexey.princess

import android.media.AudioManager
import android.os.Looper
import android.window.ProxyOnBackInvokedDispatcher
import android.window.WindowOnBackInvokedDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import ru.elvetec.gamelib.ExitApp
import ru.elvetec.gamelib.LevelStatus
import ru.elvetec.gamelib.Menu
import ru.elvetec.gamelib.Pause

@RunWith(RobolectricTestRunner::class)
class KeysTest {
    /**
     * On Android 13 and later back comes through the window's OnBackInvokedDispatcher: during play
     * it pauses, on Pause it goes to the menu, in the menu it opens ExitApp. Volume keys set the
     * music stream.
     */
    @Test
    fun backThroughTheDispatcherReachesTheFragmentAndVolumeKeysTheMusicStream() {
        // The dispatcher takes app callbacks only with android:enableOnBackInvokedCallback="true",
        // which Robolectric does not read from the manifest: it is set here.
        ShadowApplication.setEnableOnBackInvokedCallback(true)
        val driver = GameDriver()
        val activity = driver.activity
        assertTrue(driver.until { driver.fragment is Menu })
        // The window's part: its dispatcher takes over when it is attached, and a back press goes
        // to the top callback.
        val window = WindowOnBackInvokedDispatcher(activity, Looper.getMainLooper())
        (activity.onBackInvokedDispatcher as ProxyOnBackInvokedDispatcher).setActualDispatcher(window)
        // The callback MainActivity registers is on top of the activity's own.
        assertTrue(window.topCallback!!.javaClass.name.startsWith("ru.elvetec.gamelib.MainActivity"))
        fun systemBack() {
            window.topCallback!!.onBackInvoked()
            shadowOf(Looper.getMainLooper()).idle()
        }

        driver.tapStart()
        systemBack()
        assertTrue(driver.until(3) { driver.fragment is Pause })
        assertEquals(LevelStatus.Pause, driver.level.status)
        systemBack()
        assertTrue(driver.until(3) { driver.fragment is Menu })
        systemBack()
        assertTrue(driver.until(3) { driver.fragment is ExitApp })

        assertEquals(AudioManager.STREAM_MUSIC, activity.volumeControlStream)
    }
}
