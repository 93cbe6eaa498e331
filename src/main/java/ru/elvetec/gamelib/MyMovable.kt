/*
 * A single drag callback, which MyFragment forwards to its movable entries.
 */
package ru.elvetec.gamelib

import android.graphics.PointF

interface MyMovable {
    public fun move(dx: Float, dy: Float, point: PointF, timeMs: Long)

}
