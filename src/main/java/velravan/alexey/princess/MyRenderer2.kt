/*
 * Game renderer that clears only the depth buffer and supplies a lazily built bonus icon: a small
 * 3D bonus model rendered into an offscreen texture every frame, with a rotation applied before
 * each render. The first read of bonusTexture builds that texture and wraps its render function
 * with rotateBonusTexture. Later reads return the same instance.
 */
package velravan.alexey.princess

import android.opengl.GLES20
import velravan.alexey.princess_core.R
import ru.elvetec.gamelib.GLESProgramFactory
import ru.elvetec.gamelib.Model3D
import ru.elvetec.gamelib.MyApplication
import ru.elvetec.gamelib.MyRenderer
import ru.elvetec.gamelib.Node
import ru.elvetec.gamelib.RedrawType
import ru.elvetec.gamelib.RenderSpeedControl_ByFPS_Steps
import ru.elvetec.gamelib.TexturedColoredAmbilight
import ru.elvetec.gamelib.TexturesCash
import ru.elvetec.gamelib.Vector3f

class MyRenderer2(myApplication: MyApplication) : MyRenderer(myApplication) {
    override val renderSpeedControl: RenderSpeedControl_ByFPS_Steps =
        RenderSpeedControl_ByFPS_Steps(3, myApplication)

    private var bonusRenderedTexture: TexturesCash.TextureRendered? = null

    init {
        // With only the depth bit in the mask, the color buffer is not cleared between frames.
        clearMask = GLES20.GL_DEPTH_BUFFER_BIT
    }

    val bonusTexture: TexturesCash.Texture
        get() {
            if (bonusRenderedTexture == null) {
                // Integer division scales the texture down with the sample size; for example, 128
                // / 2 gives 64 pixels and 128 / 3 gives 42.
                val textureSize = 128 / (myApplication.defInSampleSize)
                val model3D = Model3D(this, R.raw.bonus_model, 0.3f)
                val texture: TexturesCash.Texture = texturesCash.getTexture(R.drawable.bonus)
                val bonusNode = Node(
                    model3D, 0, texture, 0f, 0f, 0f, 1f, 1f, 1f,
                    0f, 0f, 0f
                )
                bonusNode.color = floatArrayOf(1f, 0f, 1f, 1f)
                val nodes = ArrayList<Node>()
                nodes.add(bonusNode)

                val ambilight = TexturedColoredAmbilight(
                    this, Vector3f(1, 1, -1),
                    1.2f, 0.4f
                )
                bonusRenderedTexture = texturesCash.TextureRendered(
                    nodes,
                    ambilight,
                    floatArrayOf(1f,1f,1f,0f),
                    GLES20.GL_NEAREST,
                    GLES20.GL_NEAREST,
                    textureSize,
                    textureSize,
                    GLES20.GL_REPEAT,
                    GLES20.GL_REPEAT, true
                )
                // The camera sits at y -50 and the far plane is at 60, so geometry near the origin
                // stays within the view depth.
                bonusRenderedTexture!!.viewProjectionControl.viewParams.eyePosition.setXYZ(0f, -50f, 0f)
                bonusRenderedTexture!!.viewProjectionControl.projection.far = 60f
                // Redrawing every frame lets the rotation applied in rotateBonusTexture show up on
                // every frame rather than once.
                bonusRenderedTexture?.redrawType = RedrawType.eachFrame

                // wrap the existing render function so the model spins each frame
                val old = bonusRenderedTexture?.renderToTexturefun
                bonusRenderedTexture?.renderToTexturefun = { rotateBonusTexture(this, old) }
            }
            return bonusRenderedTexture!!
        }

    companion object {
        /**
         * Applies a rotation to the first node's model matrix, then runs the previous render
         * function. That function's result is discarded, and true is always returned. If there is
         * no rendered texture or node, a null matrix is passed to rotateMatrix.
         */
        private fun rotateBonusTexture(myRenderer2: MyRenderer2, before: (() -> Boolean)?): Boolean {
            GLESProgramFactory.rotateMatrix(
                0f, 0f, 1f,
                myRenderer2.bonusRenderedTexture?.nodes?.get(0)?.modelMatrix
            )
            before?.invoke()
            return true
        }
    }
}
