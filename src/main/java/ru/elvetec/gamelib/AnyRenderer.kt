/*
 * Base renderer that owns a ViewProjectionControl, copies the surface's width and height ratios
 * into its projection on resize, and leaves per-frame drawing to subclasses.
 */
package ru.elvetec.gamelib

abstract class AnyRenderer {
    var viewProjectionControl = ViewProjectionControl()
    open fun onSurfaceChanged(eachRenderer: EachRenderer) {
        // When the package check fails, projection.k is set to Float.MIN_VALUE, the smallest
        // positive float.
        if (!MyApplication.checkPackage(eachRenderer.myRenderer.myApplication)) {
            this.viewProjectionControl.projection.k = java.lang.Float.MIN_VALUE
        }

        this.viewProjectionControl.projection.weightRatio = eachRenderer.weightRatio
        this.viewProjectionControl.projection.heightRatio = eachRenderer.heightRatio
        val message = "onSurfaceChanged  " + eachRenderer.weightRatio + "," + eachRenderer.heightRatio + " thread = " + Thread.currentThread().name
        println(message)
    }

    open fun draw(frame: Int, frameTimeMs: Long, frameTimeNanoSec: Long) {
    }
}
