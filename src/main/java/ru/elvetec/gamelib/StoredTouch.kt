/*
 * Immutable record of one touch: pointer id, position, time and action code.
 */
package ru.elvetec.gamelib

import android.graphics.PointF

data class StoredTouch(val pointerId: Int, val point: PointF, val time:Long, val action:Int)
