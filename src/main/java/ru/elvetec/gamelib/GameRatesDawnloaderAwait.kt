/*
 * Suspends until the deferred task finishes, then stores its string in the shared reference.
 */
package ru.elvetec.gamelib

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred

internal class GameRatesDawnloaderAwait(
    private val result: Ref.ObjectRef<String?>,
    private val task: Deferred<String?>
) {
    suspend fun run() {
        result.element = task.await()
    }
}
