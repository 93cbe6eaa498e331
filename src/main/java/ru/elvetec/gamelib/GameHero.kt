/*
 * Holds a hero's turn values (volatile, so writes are seen across threads) and a position vector
 * that x, y and z read and write through; subclasses may override the empty step hooks.
 */
package ru.elvetec.gamelib

abstract class GameHero {
    @Volatile
    var turnX = 0f

    @Volatile
    var turnY = 0f

    @Volatile
    var turnZ = 0f

    val position = Vector3f()
    var x: Float
        get() = position.x
        set(value) {
            position.x = value
        }
    var y: Float
        get() = position.y
        set(value) {
            position.y = value
        }
    var z: Float
        get() = position.z
        set(value) {
            position.z = value
        }
    var size = 1f

    open fun step() {
    }

    open fun stepByTime(frameTimeMs: Long) {
    }

    open fun stepByTimeNanoSec(frameTimeNanoSec: Long) {
    }
}
