/*
 * Holds a fixed palette of six RGBA colours, whose colour channels are 2f or 0f, and a white
 * colour. getRandomColor returns one shared array itself, so changing it alters the palette.
 */
package ru.elvetec.gamelib

import java.util.Random

object MyColors {
    private val random = Random()
    var myColors = arrayOf (floatArrayOf (2f, 0f, 0f,  1f),
                            floatArrayOf(0f, 2f, 0f, 1f),
                            floatArrayOf(0f, 0f, 2f, 1f),
                            floatArrayOf(2f, 2f, 0f, 1f),
                            floatArrayOf(0f, 2f, 2f, 1f),
                            floatArrayOf(2f, 0f, 2f, 1f))
    fun getRandomColor () = myColors[random.nextInt(myColors.size)]
    val WHITE = floatArrayOf (1f, 1f, 1f, 1f)

}
