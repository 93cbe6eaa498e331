/*
 * Wraps a Callable so calling run returns whatever the Callable returns.
 */
package ru.elvetec.gamelib

import java.util.concurrent.Callable

internal class GameRatesDawnloaderTask(private val runnable: Callable<*>) {
    fun run() = runnable.call()
}
