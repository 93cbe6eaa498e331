/*
 * Base for controllers whose draw tunes quality from frame timing.
 */
package ru.elvetec.gamelib

import java.util.LinkedList

abstract class RenderSpeedControl{

    var quality = 0.1f
    val times = LinkedList<Long>()
    val size = 50
    var fPS = -1

    abstract fun draw(myRenderer: MyRenderer, eachRenderer: EachRenderer )

    fun calculateFps(): Int {
        synchronized(times) {
            times.add(System.nanoTime())
            // Returns -1 until 51 timestamps exist, and clearing after each result gives a new
            // value once every 51 calls.
            if (times.size <= size) return -1
            times.removeFirst()
            // Average gap over 49 intervals: gaps of 16,666,666 ns give fps 60.
            val dt= Math.abs((times.first() - times.last()) / (times.size - 1).toLong()).toInt()
            val fps = 1000000000 / if (dt > 0) dt else 1
            times.clear()
            return fps
        }
    }

    fun reset(){
        synchronized(times) {
            times.clear()
        }
    }
}
