/*
 * Renders a girl variation's nodes off screen into square icon textures, with one camera for hair
 * icons and one for dress icons. Each icon is redrawn every frame, but only after a delay that
 * shrinks as render quality rises. Before each draw it updates the girl's textures and pose. The
 * outer size, program and cameras are built on construction, so they exist before any inner icon
 * is made.
 */
package ru.elvetec.girl_princess1

import android.opengl.GLES20
import kotlin.random.Random
import ru.elvetec.gamelib.MyRenderer
import ru.elvetec.gamelib.RedrawType
import ru.elvetec.gamelib.TexturedColored
import ru.elvetec.gamelib.TexturesCash
import ru.elvetec.gamelib.ViewProjectionControl

/**
 * Иконки девочки с фоновой анимацией
 */
class GirlIcons(val myRenderer: MyRenderer) {
    open inner class GirlIcon(girlVariation: GirlRenderer.GirlVariation, viewProjectionControl: ViewProjectionControl) {
        val texture: TexturesCash.TextureRendered

        init {
            texture = myRenderer.texturesCash.TextureRendered(
                    girlVariation.allNodes,
                    programForIcons, floatArrayOf(1f, 1f, 1f, 0f),
                    GLES20.GL_NEAREST, GLES20.GL_NEAREST,
                    textureSize, textureSize, GLES20.GL_REPEAT, GLES20.GL_REPEAT,
                    true,
                    viewProjectionControl
            )
            texture.redrawType = RedrawType.eachFrame
            // The original render function is captured before it is replaced, so the wrapper calls
            // it rather than itself.
            val renderToTexturefun = texture.renderToTexturefun
            //анимация
            var lastTime = System.nanoTime() - 1000000000
            // Delay example: quality 0.5 gives 150 minus 0 to 29, so 121 to 150 ms. Quality 1 or
            // higher makes the delay zero or negative, so every frame draws.
            texture.renderToTexturefun = {
                val delayMs = Math.min(300, 300 - (myRenderer.renderSpeedControl.quality * 300).toInt())-Random.nextInt(30)
                if (System.nanoTime() > lastTime + delayMs * 1000000) {
                    girlVariation.setTextures()
                    girlVariation.moveSlow(30)
                    val rendered = renderToTexturefun()
                    // The clock moves only on a successful render, so a failed render is retried
                    // on the next frame.
                    if (rendered) lastTime = System.nanoTime()
                    rendered
                } else {
                    false
                }
            }
        }
    }

    //для платья
    inner class GirlIconDress(girlVariation: GirlRenderer.GirlVariation) :
            GirlIcon(girlVariation, viewProjectionControlDress)

    //для головы
    inner class GirlIconHair(girlVariation: GirlRenderer.GirlVariation) :
            GirlIcon(girlVariation, viewProjectionControlHair)

    /**
     * Integer division, e.g. a sample size of 2 gives 128 pixels.
     */
    val textureSize = 256 / myRenderer.myApplication.defInSampleSize
    val programForIcons: TexturedColored = TexturedColored(myRenderer)

    //настройки камеры для головы
    val viewProjectionControlHair: ViewProjectionControl
    //для платья
    val viewProjectionControlDress: ViewProjectionControl

    init {
        viewProjectionControlHair = ViewProjectionControl()
        viewProjectionControlDress = ViewProjectionControl()
        // The hair camera sits 0.07 higher and uses k 0.07 against 0.15 for the dress; otherwise
        // the two cameras match.
        viewProjectionControlHair.viewParams.eyePosition.setXYZ(0f, 0.07f, 2f)
        viewProjectionControlHair.viewParams.lookTo.setXYZ(0f, 0.07f, 0f)
        viewProjectionControlHair.viewParams.up.setXYZ(0f, 1f, 0f)
        viewProjectionControlHair.projection.far = 20f
        viewProjectionControlHair.projection.heightRatio = 1f
        viewProjectionControlHair.projection.k = 0.07f
        viewProjectionControlHair.inverseTopButtom = true

        viewProjectionControlDress.viewParams.eyePosition.setXYZ(0f, 0f, 2f)
        viewProjectionControlDress.viewParams.lookTo.setXYZ(0f, 0f, 0f)
        viewProjectionControlDress.viewParams.up.setXYZ(0f, 1f, 0f)
        viewProjectionControlDress.projection.far = 20f
        viewProjectionControlDress.projection.heightRatio = 1f
        viewProjectionControlDress.projection.k = 0.15f
        viewProjectionControlDress.inverseTopButtom = true
    }
}
