/*
 * Plays background music through one MediaPlayer and keeps the music and system volume levels,
 * restoring the saved music volume at construction. Sound effects go through a single SoundsPlayer
 * held in the companion, so every instance shares it once getSoundPlayer has created it. Both
 * playMusic variants stop and release the current track first; the Uri one chains to the next
 * track on completion, while the resource one loops.
 */
package ru.elvetec.gamelib

import android.annotation.TargetApi
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import java.util.concurrent.atomic.AtomicInteger

/**
 * Song player
 * creates sound pool
 */
class SoundsAbstract(val myApplication: MyApplication) {

    companion object {
        /**
         * Ratio of current to maximum STREAM_MUSIC volume, set by updateVolume; for example 7 of
         * 15 gives about 0.467.
         */
        var volume = 0f

        private var soundsPlayer: SoundsPlayer? = null

        /**
         * SoundsPlayer sizes its pool from this second count, 5, not from the count below.
         */
        private const val maxSoundsPerSoundPoolForMoreThenSDK14 = 5
        private const val maxSoundsPerSoundPoolForLessThenSDK14 = 2

        private const val MUSIC_VOLUME_Float = "musicVolume"
        /**
         * Stores the music volume as a whole percent.
         */
        private const val MUSIC_VOLUME_Integer = "musicVolumeInteger"
    }

    var mediaPlayer: MediaPlayer? = null

    var musicVolume = 0.2f
        private set

    init {
        updateVolume()
        // The percent key wins; the float key is read only when no percent value is stored.
        val musicVolumeInteger = myApplication.storage.getInteger(MUSIC_VOLUME_Integer)
        if (musicVolumeInteger == null) {
            try {
                var musicVolume = myApplication.storage.getFloat(MUSIC_VOLUME_Float)
                if (musicVolume > 0) {
                    setMusicVolume(musicVolume)
                } else {
                    // A stored float of zero or below falls back to 0.1; setMusicVolume then
                    // writes the percent key, so the next start takes the other branch.
                    musicVolume = 0.1f
                    setMusicVolume(musicVolume)
                }
            } catch (e: Throwable) {
                myApplication.myAnalitics.d("TTT error " + MyApplication.getTrace(e, myApplication))
            }
        } else {
            // For example, a stored 35 gives 0.35.
            musicVolume = musicVolumeInteger / 100f
        }
    }

    val nextSoundId = AtomicInteger(0)

    fun playMusic(musicResUri: Uri) {
        // Only one music player exists at a time because the old one is stopped and released here.
        stopMusic()
        myApplication.myAnalitics.d("play music "+musicResUri)
        mediaPlayer = MediaPlayer.create(myApplication, musicResUri)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mediaPlayer?.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        } else {
            mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
        }
        // по окончании трека запускаем следующий в отдельном потоке
        mediaPlayer?.setOnCompletionListener {
            // The callback hands nextMusic to another thread rather than running it on the
            // player's callback.
            MyThreads.runItParallelThread {
                myApplication.nextMusic()
            }
        }
        mediaPlayer?.setVolume(musicVolume,musicVolume)
        mediaPlayer?.start()
    }

    @TargetApi(21)
    fun playMusic(musicResId: Int) {
        stopMusic()
        val mediaPlayerT = MediaPlayer.create(myApplication, musicResId)
        // create returns null when the resource cannot be opened, and then nothing plays and
        // mediaPlayer stays null.
        if (mediaPlayerT != null) {
            mediaPlayer = mediaPlayerT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mediaPlayer!!.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            } else {
                mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }
            mediaPlayer!!.setVolume(musicVolume, musicVolume)
            mediaPlayer!!.start()

            // This track repeats, so no completion listener is needed.
            mediaPlayer!!.isLooping = true
        }
    }

    fun setMusicVolume(volumeNew: Float) {
        musicVolume = volumeNew
        // The percent is truncated, so 0.257 is saved as 25 and reads back as 0.25.
        myApplication.storage.setAny(MUSIC_VOLUME_Integer, (volumeNew*100).toInt() )
        if (mediaPlayer != null) {
           mediaPlayer?.setVolume(musicVolume, musicVolume)

        }
    }


    fun updateVolume() {
        val manager = myApplication.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        volume = 1f * manager.getStreamVolume(AudioManager.STREAM_MUSIC) / manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }

    fun stopMusic() {
        if (mediaPlayer != null){
            try {
                mediaPlayer?.stop()
                mediaPlayer?.release()
                mediaPlayer = null
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    fun getSoundPlayer(): SoundsPlayer? {
        // Created lazily on first call and kept in the companion for all instances.
        if (soundsPlayer == null) {
            soundsPlayer = SoundsPlayer(maxSoundsPerSoundPoolForLessThenSDK14, maxSoundsPerSoundPoolForMoreThenSDK14, myApplication)
        }
        return soundsPlayer
    }


    fun playSound(soundIndex: Int, volume: Float, priority: Int): SoundsPlayer.PlayingSound? {
        try {
            // Returns null until getSoundPlayer has created the shared player; any thrown error is
            // logged and also yields null.
            return soundsPlayer?.playSound(soundIndex, volume, priority)
        } catch (e:Throwable){
            e.printStackTrace()
            myApplication.myAnalitics.d("ERROR", "cant play sound "+soundIndex)
            return null
        }
    }
}
