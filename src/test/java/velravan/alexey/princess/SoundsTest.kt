/*
 * The first test seeds a music volume, plays the level with side taps until the first crystal, and
 * checks the bonus and fall samples in the shadow SoundPool's record. It also checks that pausing
 * keeps the music volume. The second test drives one SoundsPlayer from two threads and checks the
 * size of its playingSounds list afterwards.
 */
package velravan.alexey.princess

import android.media.SoundPool
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.util.ReflectionHelpers
import ru.elvetec.gamelib.LevelStatus
import ru.elvetec.gamelib.Menu
import ru.elvetec.gamelib.MyApplication
import ru.elvetec.gamelib.SoundsPlayer
import velravan.alexey.princess_core.R

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SoundsTest {
    @Test
    fun samplesPlayInTheLevelAndMusicVolumeIsKept() {
        // "35" is read back as 35 / 100 = 0.35.
        writeStored(mapOf("musicVolumeInteger" to "35"))
        val d = GameDriver()
        assertTrue(d.until { d.fragment is Menu })
        assertEquals(0.35f, d.app.music.getMusicVolume())
        val pool = shadowOf(ReflectionHelpers.getField<SoundPool>(d.app.sounds, "soundPool"))

        // Steered along the road to the first crystal: the bonus sound at the level's volume.
        val level = d.level as Level
        val girl = level.gameHero as Level.Girl
        d.tap((d.fragment as Menu).startButton!!.x, (d.fragment as Menu).startButton!!.y)
        assertTrue(d.until(1500) {
            val step = level.allSteps[girl.y.toInt()]
            val next = level.allSteps[girl.y.toInt() + 1]
            // Taps at 0.75 or 0.25 of the width steer her, and only while her heading differs from
            // the next step's side. The lambda returns true once one crystal is scored.
            if (level.status == LevelStatus.Progress && step != null && next != null && girl.turnRight != next.x > step.x)
                d.tap(if (next.x > step.x) 0.75f else 0.25f, 0.5f)
            level.levelScore == 1
        })
        assertTrue(d.until { pool.getResourcePlaybacks(R.raw.bonus).any { it.leftVolume == 0.5f } })
        // Not steered any more, she leaves the road: the fall sound.
        assertTrue(d.until(600) { pool.getResourcePlaybacks(R.raw.bul).any { it.leftVolume == 1f } })

        // Leaving the app stops the (absent) music player without failing; the volume is kept.
        d.controller.pause()
        assertEquals(0.35f, d.app.music.getMusicVolume())
    }

    @Test
    fun soundsPlayedFromTwoThreadsKeepThePlayerWithinItsLimit() {
        val app = RuntimeEnvironment.getApplication() as MyApplication
        val player = SoundsPlayer(2, 5, app)
        // The sound is loaded into the player's own pool, and its id is wrapped as loaded sound 0,
        // which playSound uses.
        player.loadedSounds.add(player.LoadedSound(player.soundPool!!.load(app, R.raw.bonus, 1)))
        // Marks the sample as loaded in the shadow pool so that playSound can play it.
        shadowOf(player.soundPool).notifyResourceLoaded(R.raw.bonus, true)
        val threads = Executors.newFixedThreadPool(2)
        // 40,000 calls in all, with the last argument cycling 0, 1, 2. get() rethrows any
        // exception thrown on a pool thread, so the test fails on it.
        List(2) { threads.submit { repeat(20000) { player.playSound(0, 0.5f, it % 3) } } }.forEach { it.get() }
        threads.shutdown()
        // The 5 passed to the constructor is the size playingSounds must end at.
        assertEquals(5, ReflectionHelpers.getField<List<*>>(player, "playingSounds").size)
    }
}
