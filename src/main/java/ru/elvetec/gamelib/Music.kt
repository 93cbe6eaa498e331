/*
 * Plays one music track at a time with MediaPlayer and keeps a 0 to 1 volume stored as an integer
 * percent. The constructor loads the volume from the integer key and falls back to the float key.
 * playMusic releases any earlier player before creating a new one. Both completion and playback
 * errors go through musicCompleted, which asks the application for the next track.
 */
package ru.elvetec.gamelib

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri

open class Music(private val myApplication: MyApplication) {

    private var volume: Float = 0.2f
    var mediaPlayer: MediaPlayer? = null


    private class MediaCompletionListener(private val music: Music) : MediaPlayer.OnCompletionListener {
        override fun onCompletion(mediaPlayer: MediaPlayer) {
            music.musicCompleted()
        }
    }

    /**
     * With no integer key, the float key is read; a value of zero or less becomes 0.1, as does any
     * read failure. setMusicVolume also writes the integer key, so later launches take the else
     * branch.
     */
    init {

        val musicVolume: Int? = myApplication.storage.getInteger(MUSIC_VOLUME_Integer)
        if (musicVolume == null) {
            try {
                val musicVolumeMaybeZero = myApplication.storage.getFloat(MUSIC_VOLUME_Float)
                setMusicVolume(if (musicVolumeMaybeZero>0.0f) musicVolumeMaybeZero else 0.1f)
            } catch (e: Throwable) {
                myApplication.myAnalitics.d("TTT error " + MyApplication.getTrace(e, myApplication))
                setMusicVolume(0.1f)
            }
        }
        else {
            // A stored 35 becomes 0.35; values outside 0 to 100 are clamped.
            volume = (musicVolume / 100.0f).coerceIn(0f, 1f)
        }

    }

    fun getMusicVolume(): Float = volume

    open fun musicCompleted() {
        // The next track is requested through MyThreads.runItParallelThread, not run inside the
        // player callback.
        MyThreads.runItParallelThread { myApplication.nextMusic() }
    }

    fun playMusic(musicResUri: Uri) {
        stopMusic()

        myApplication.myAnalitics.d("play music " + musicResUri)

        // MediaPlayer.create returns an already prepared player, so start can follow at once; if
        // it returns null, mediaPlayer stays null after the log.
        mediaPlayer = MediaPlayer.create(myApplication, musicResUri)?.apply {
            setAudioAttributes(
                AudioAttributes
                    .Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            setOnCompletionListener(MediaCompletionListener(this@Music))
            // Returning true marks the error as handled, so the completion listener is not also
            // fired; musicCompleted is called directly instead.
            setOnErrorListener { player, errCode, errCodeExtra ->
                myApplication.myAnalitics.d("MediaPlayer error: what=$errCode extra=$errCodeExtra")
                musicCompleted()
                true
            }
            setVolume(volume, volume)
            start()
        } ?: run {
            myApplication.myAnalitics.d("Failed to create MediaPlayer")
            null
        }
    }

    fun setMusicVolume(volumeNew: Float) {
        volume = volumeNew.coerceIn(0f, 1f)
        // Saved as a truncated percent: 0.257 is stored as 25.
        myApplication.storage.setAny(MUSIC_VOLUME_Integer, (volume * 100).toInt())
        try {
            mediaPlayer?.setVolume(volume, volume)
        } catch (e: Exception) {
            myApplication.myAnalitics.d("Volume set failed: ${e.message}")
        }
    }

    fun stopMusic() {
        try {
            mediaPlayer?.apply {
                if (isPlaying) stop()
                release()
            }
        } catch (e: Exception) {
            myApplication.myAnalitics.d("Stop failed: ${e.message}")
            e.printStackTrace()
        } finally {
            // The reference is cleared even when stop or release throws, so later calls never
            // touch a released player.
            mediaPlayer = null
        }
    }

    companion object {
        private const val MUSIC_VOLUME_Float = "musicVolume"
        private const val MUSIC_VOLUME_Integer = "musicVolumeInteger"
    }

}
