package ru.elvetec.gamelib

import android.annotation.TargetApi
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool

class SoundsPlayer(maxSoundsPerSoundPoolForLessThenSDK14: Int, maxSoundsPerSoundPoolForMoreThenSDK14: Int, val myApplication: MyApplication) {

    var soundPool: SoundPool? = null
        private set
    private var maxSoundsPerSoundPool: Int = 0
    /**
     * A sound's index in this list is the id passed to playSound. It becomes playable once the
     * load listener sets isLoaded.
     */
    val loadedSounds: ArrayList<LoadedSound> = ArrayList()
    private val playingSounds = ArrayList<PlayingSound>()
    private val rate = 1f

    inner class PlayingSound(var loadedSound: LoadedSound, var priority: Int, val soundsPlayer: SoundsPlayer) {
        var streamId: Int = 0
        var playTime: Long = 0
        fun play(volume: Float) {
            synchronized(playingSounds) {
                playingSounds.add(this)
                // An unloaded sound gets streamId -1. It is still added to playingSounds and
                // counts toward the limit.
                streamId = loadedSound.getSoundId()?.let { soundsPlayer.soundPool?.play(it,volume,volume,priority,0,rate) }?:-1
                // The start time breaks ties between equal priorities when choosing what to drop.
                playTime = System.nanoTime()
            }
        }

        fun stop() {
            soundsPlayer.soundPool?.stop(streamId)
            // The list is modified under the playingSounds lock; the stream is stopped outside it.
            synchronized(playingSounds) {
                playingSounds.remove(this)
            }
        }
    }

    inner class LoadedSound(val _soundId: Int) {
        var isLoaded = false
        /**
         * Returns null until the load callback reports success, so callers can skip playback.
         */
        fun getSoundId(): Int? {
            if (isLoaded) {
                return _soundId
            } else {
                return null
            }
        }
    }

    init {
        // soundPool is always null at this point, so the pool is always built with the second
        // constructor limit.
        if (soundPool == null) {
            maxSoundsPerSoundPool = maxSoundsPerSoundPoolForMoreThenSDK14
            createNewSoundPool()
        }
    }

    @TargetApi(21)
    private fun createNewSoundPool() {
        val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        soundPool = SoundPool.Builder()
                .setAudioAttributes(attributes)
                .setMaxStreams(maxSoundsPerSoundPool)
                .build()
        // SoundPool ids are matched against _soundId, not list indices. A non-zero status leaves
        // the sound unloaded.
        soundPool?.setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener { soundPool, soundId, status ->
            run {
                println("soundPool setOnLoadCompleteListener soundId=${soundId}  status=${status}")
                if (status == 0) {
                    (loadedSounds.firstOrNull { it._soundId == soundId })?.isLoaded = true
                }
            }
        })
    }

    private fun createOldSoundPool() {
        soundPool = SoundPool(maxSoundsPerSoundPool, AudioManager.STREAM_MUSIC, 0)
    }


    fun playSound(id: Int, volume: Float) {
        playSound(id, volume, 1)
    }

    fun setRate(rate: Float) {
        val rateFinal = Math.max(0.5f, Math.min(2f, rate)) //limmit rate in 0.5-2
    }

    /**
     * Воспроизводит звук с учетом ограничения по количеству играющих звуков и приоритетам.
     *
     * Если играющих звуков уже `maxSoundsPerSoundPool` или больше, список играющих звуков
     * сортируется по приоритету и времени запуска, и первый звук из него удаляется из списка.
     * Затем запускается новый звук.
     *
     * @param id Индекс звука в loadedSounds.
     * @param volume Громкость звука (0.0 - 1.0).
     * @param priority Приоритет звука для сортировки.
     * @return Объект PlayingSound, представляющий запущенный звук, или null, если звука с таким индексом нет.
     */
    fun playSound(id: Int, volume: Float, priority: Int): PlayingSound? {
        // An out-of-range index yields null instead of an exception.
        val loadedSound = loadedSounds.getOrNull(id) //TODO сделать на hashMap
        return if (loadedSound != null) {

            // The check, the eviction and the add are one step under the list's lock.
            synchronized(playingSounds) {
                if (playingSounds.size >= maxSoundsPerSoundPool) {
                    // Sorts by ascending priority, then earlier start first, so index 0 is the
                    // lowest-priority and oldest sound. E.g. for priorities 2, 1, 1 started at t3, t1,
                    // t2, the priority-1 sound from t1 is removed.
                    playingSounds.sortWith(Comparator { sound1, sound2 ->
                        if (sound1.priority != sound2.priority) {
                            if (sound1.priority > sound2.priority) 1 else -1
                        } else if (sound1.playTime > sound2.playTime) {
                            1
                        } else if (sound1.playTime < sound2.playTime) {
                            -1
                        } else 0
                    })
                    val toRemove = playingSounds[0]
                    playingSounds.remove(toRemove)
                }

                // play adds the new sound to playingSounds, which brings the list back to the limit.
                val soundPlayer = PlayingSound(loadedSound, priority, this)
                soundPlayer.play(volume)
                soundPlayer
            }
        } else {
            null
        }
    }
}
