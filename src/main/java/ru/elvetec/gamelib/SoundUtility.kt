package ru.elvetec.gamelib

import android.content.Context
import android.media.MediaPlayer
import java.io.File

/**
 * Утилита для получения длительности аудиофайла без воспроизведения.
 * Используйте метод getDurationOfSound, чтобы узнать длительность в миллисекундах.
 */
object SoundUtility {

    /**
     * Возвращает длительность звукового файла (мс) или 0 при ошибке.
     *
     * @param context  Контекст приложения.
     * @param soundFile Может быть:
     *                  - Int: идентификатор ресурса R.raw
     *                  - String: путь к файлу
     *                  - File: файл
     */
    fun getDurationOfSound(context: Context, soundFile: Any): Long {

        val mediaPlayer = MediaPlayer()
        // The finally block releases the player on both the success and the failure path.
        return try {
            // Dispatch is on the runtime class. A boxed Int is java.lang.Integer, hence
            // javaObjectType. Any other type leaves the player without a data source, so prepare
            // fails and 0 is returned.
            when (soundFile.javaClass) {
                Int::class.javaObjectType -> {
                    // Если передан ресурс R.raw
                    val afd = context.resources.openRawResourceFd(soundFile as Int)
                    mediaPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    // MediaPlayer keeps its own reference once setDataSource returns, so the
                    // descriptor can be closed here.
                    afd.close()
                }
                String::class.java -> {
                    // Если передан путь к файлу
                    mediaPlayer.setDataSource(soundFile as String)
                }
                java.io.File::class.java -> {
                    // Если передан файл
                    mediaPlayer.setDataSource((soundFile as File).absolutePath)
                }
            }

            // Синхронно готовим MediaPlayer, чтобы узнать длительность
            mediaPlayer.prepare()

            // Duration is in milliseconds, and is -1 when the player cannot determine it.
            val duration = mediaPlayer.duration
            duration.toLong()
        } catch (e: Exception) {
            // При ошибке длительность считается нулевой
            0
        } finally {
            // Освобождаем ресурсы
            mediaPlayer.release()
        }
    }
}
