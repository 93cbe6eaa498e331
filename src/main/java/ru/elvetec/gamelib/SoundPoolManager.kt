package ru.elvetec.gamelib

import android.annotation.TargetApi
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool

class SoundPoolManager(val myApplication: MyApplication) {
    /**
     * Caps the pool at 5 simultaneous streams; further plays beyond that are handled by SoundPool
     * itself.
     */
    private val maxSoundsPerSoundPool = 5
    private val soundPool: SoundPool = createNewSoundPool()
    private val samples: HashMap<Int, SoundSample?> = HashMap() // <soundId, SoundSample>

    init {
        // Status 0 means the load succeeded. The sample is flagged loaded and played once at
        // volume 0.001, which is practically silent.
        soundPool.setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener { soundPool, soundId, status ->
            if (status == 0) {
                samples[soundId]?.isLoaded = true
                samples[soundId]?.play(0.001f)
                println("SoundPoolManager sound:$soundId ready")
            }
        })
    }

    @TargetApi(21)
    private fun createNewSoundPool(): SoundPool {
        val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        return SoundPool.Builder()
                .setAudioAttributes(attributes)
                .setMaxStreams(maxSoundsPerSoundPool)
                .build()
    }

    private fun createOldSoundPool(): SoundPool {
        return SoundPool(maxSoundsPerSoundPool, AudioManager.STREAM_MUSIC, 0)
    }

    inner class SoundSample(resId: Int) {
        private val soundId: Int
        var isLoaded = false

        init {
            // The listener finds a sample through samples by the id load returns. It can only flag
            // samples that are already registered there when the callback arrives.
            synchronized(soundPool) {
                soundId = soundPool.load(
                    myApplication,
                    resId,
                    1
                )
            }
            samples[soundId] = this
        }

        /**
         * @param volume - громкость
         * @param priority - приоритет над другими звуками
         * @param loop - количество раз повторить
         * @param rate - скорость воспроизведения
         */
        fun play(volume: Float, priority: Int = 1, loop: Int = 0, rate: Float = 1f) {
            // Calls made before the load callback has set isLoaded are dropped without any sound.
            if (isLoaded) soundPool.play(soundId, volume, volume, priority, loop, rate)
        }
    }
}
