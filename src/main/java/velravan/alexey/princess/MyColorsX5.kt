/*
 * Returns one of six fixed RGBA colors at random, each with one or two channels at 15, the rest at
 * 0.5, and alpha 1.
 */
package velravan.alexey.princess

import java.util.Random

object MyColorsX5 {
    private const val zero=0.5f
    private const val power=15f
    private val random = Random()
    private var myColors = arrayOf(
        floatArrayOf(power, zero, zero,1f),
        floatArrayOf(zero, power, zero,1f),
        floatArrayOf(zero, zero, power,1f),
        floatArrayOf(power, power, zero,1f),
        floatArrayOf(zero, power, power,1f),
        floatArrayOf(power, zero, power,1f),
        )

    val randomColor: FloatArray
        get() = myColors[random.nextInt(myColors.size)]
}
