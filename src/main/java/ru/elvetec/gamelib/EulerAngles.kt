/*
 * Holds roll, pitch and yaw as given; toString lists them in reverse order, yaw first.
 */
package ru.elvetec.gamelib

data class EulerAngles(
    val roll: Float,
    val pitch: Float,
    val yaw: Float
) {
    override fun toString(): String {
        return "yaw=$yaw, pitch=$pitch, roll=$roll"
    }
}
