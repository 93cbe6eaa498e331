/*
 * Activity that sends the volume keys to the music stream and holds the game's three shared sound
 * samples. These stay null until GameApplication's loader task assigns them.
 */
package velravan.alexey.princess

import android.media.AudioManager
import android.os.Bundle
import ru.elvetec.gamelib.MainActivity
import ru.elvetec.gamelib.SoundPoolManager

open class GameActivity : MainActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any error from this call is swallowed, so creation carries on.
        try{ setVolumeControlStream(AudioManager.STREAM_MUSIC) }
        catch (_error : Throwable){}
    }
    //Sound samples for game
    companion object {
        var WIN: SoundPoolManager.SoundSample? = null
        var BONUS: SoundPoolManager.SoundSample? = null
        var FAIL: SoundPoolManager.SoundSample? = null
    }

}
