/*
 * Eases quality 0.5% per call toward a target q set by comparing fPS with eachRenderer.fps.
 */
package ru.elvetec.gamelib

import kotlin.math.max
import kotlin.math.min

open class RenderSpeedControl_ByFPS : RenderSpeedControl() {

    override fun draw(myRenderer: MyRenderer, eachRenderer: EachRenderer) {
        var fps =calculateFps()
        if(fps>0) fPS = fps
        if(fPS<0)return


        val min = (eachRenderer.fps*0.7).toInt()
        val max = eachRenderer.fps
        // For fps 60, min is 42, so fPS 51 gives q = 0.5.
        val q = max(0f, min(1f, (fPS - min) * 1f / (max - min)))

        quality +=  (q - quality)*0.005f
    }

}
