/*
 * Manages spark particle effects that all share one texture, one shader program and one Random.
 * Each of the three inner emitters keeps its own list of Nodes. add places a new spark at a
 * position with a color. Each draw call advances every spark one frame, removes it once its size
 * falls to zero or below, and otherwise draws it with the program. Sparks live only as long as
 * their emitter's draw keeps being called.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20
import java.util.Random

class PointIskri (private val myRenderer: MyRenderer, var texture: TexturesCash.Texture, var program: AnyProgram) {

    inner class IskriRenderer(val model3D: List<Model3D>,
                              val sizeFun: (Node)->Float,
                              val moveFun:(Node)->Unit,
                              val startDirection: Vector3f=Vector3f()){
        val allIskri=ArrayList<Node>()
        fun add(x:Float, y:Float, z:Float, size:Float, color: FloatArray){
            // A random model variant is chosen per spark. An empty model3D list makes nextInt
            // throw.
            val iskri=Node(model3D[random.nextInt(model3D.size)], 0, texture, FloatArray(16))
            iskri.progressFrom_0_to_1=0f
            iskri.position=Vector3f(x, y, z)
            iskri.direction=Vector3f(startDirection)
            iskri.color= color
            iskri.setModelMatrix(x,y,z, size,size,size, 0f,0f,0f)
            allIskri.add(iskri)
        }

        fun clear() {allIskri.clear()}

        // Iterates backwards so that expired sparks can be removed in place
        fun draw(viewProjectionControl: ViewProjectionControl){
            // Depth writes are off while sparks draw, so overlapping sparks do not hide each
            // other, and they are turned back on afterwards.
            GLES20.glDepthMask(false)
            for(i in allIskri.size-1 downTo 0) {
                val iskri = allIskri[i]
                moveFun(iskri)
                // Size is taken after the move, so sizeFun sees the updated node.
                iskri.iskriSize=sizeFun(iskri)
                if (iskri.iskriSize<=0f) allIskri.removeAt(i)
                else program.drawNode(iskri, viewProjectionControl)
            }
            GLES20.glDepthMask(true)
        }


    }

    inner class KrugIskri(count:Int, variants:Int){
        var krugModel= ArrayList<Model3D>()
        init {
            for (i in 0 until variants){
                val model= Model3D(myRenderer)
                // count sets how many points each variant model gets; variants sets how many
                // models are built.
                model.loadSferaPixels(count)
                krugModel.add(model)
            }
        }
        val allIskri= ArrayList<Node>()
        var startIskriSize=0.01f
        var scaleSpeed=0.06f
        var gravity= Vector3f(0f, 0f, -0.002f)
        fun add(x:Float, y:Float, z:Float, size:Float, color: FloatArray){
            val iskri=Node(krugModel[random.nextInt(krugModel.size)], 0, texture, FloatArray(16))
            iskri.iskriSize=startIskriSize
            iskri.progressFrom_0_to_1=0f
            iskri.position=Vector3f(x, y, z)
            iskri.direction=Vector3f(0f, 0f, 0f)
            iskri.color= color
            iskri.setModelMatrix(x,y,z, size,size,size, 0f,0f,0f)
            allIskri.add(iskri)
        }

        fun clear() {allIskri.clear()}

        fun draw(viewProjectionControl: ViewProjectionControl){
            for(i in allIskri.size-1 downTo 0){
                val iskri = allIskri[i]
                // Progress climbs 0.05 per frame and reaches 1 after about 20 frames.
                if (iskri.progressFrom_0_to_1 < 1f) iskri.progressFrom_0_to_1+=0.05f

                with (iskri){
                    // Moving by direction and then adding gravity makes the z speed drop by 0.002
                    // each frame.
                    direction?.run { GLESProgramFactory.moveMatrix(x, y, z, modelMatrix) }
                    // On the first frame progress is 0.05, so the scale is 1 + 0.95*0.06 = 1.057.
                    // It eases to 1 as progress reaches 1.
                    val scale=1f + (1f-progressFrom_0_to_1)*scaleSpeed
                    GLESProgramFactory.scaleMatrix(scale, scale, scale, modelMatrix)
                    direction?.add(gravity)

                    // Sparks grow by 0.06 during about the first three or four frames. From 0.01
                    // that is roughly 0.19–0.25, and shrinking by 0.003 per frame then removes
                    // them after about 63–83 more frames.
                    iskriSize = if(progressFrom_0_to_1<0.2f) iskriSize + 0.06f
                    else iskriSize - 0.003f
                    if (iskriSize<=0f) allIskri.removeAt(i)
                    else program.drawNode(iskri, viewProjectionControl)
                }
            }
        }
    }

    inner class BonusIskri(count: Int, val sizeChangeFun:(Node)->Float){
        var sferaModel= Model3D(myRenderer)
        init {
            sferaModel.loadCubeRandomPixels(count)
        }
        val allIskri= ArrayList<Node>()
        var gravity= Vector3f(0f, 0f, -0.01f)

        fun add(x:Float, y:Float, z:Float, size:Float, color: FloatArray){
            val iskri=Node(sferaModel, 0, texture, FloatArray(16))
            // Every bonus spark starts at size 0.5. The size parameter only scales the model
            // matrix.
            iskri.iskriSize=0.5f
            iskri.progressFrom_0_to_1=0f
            iskri.position=Vector3f(x, y, z)
            // Rising at 0.25 with gravity of -0.01 per frame, the upward motion stops after 25
            // frames.
            iskri.direction=Vector3f(0f, 0f, 0.25f)
            iskri.color= color
            iskri.setModelMatrix(x,y,z, size,size,size, 0f,0f,0f)
            allIskri.add(iskri)
        }

        fun clear() {allIskri.clear()}

        fun draw(viewProjectionControl: ViewProjectionControl){
            for(i in allIskri.size-1 downTo 0){
                val iskri = allIskri[i]
                with (iskri){
                    direction?.run { GLESProgramFactory.moveMatrix(x, y, z, modelMatrix) }
                    // A fixed 1.06 scale is applied every frame.
                    GLESProgramFactory.scaleMatrix(1.06f, 1.06f, 1.06f, modelMatrix)
                    direction?.add(gravity)
                    // Lifetime is set entirely by sizeChangeFun: the spark is removed once it
                    // returns zero or less.
                    iskriSize=sizeChangeFun(iskri)
                    if (iskriSize<=0f) allIskri.removeAt(i)
                    else program.drawNode(iskri, viewProjectionControl)
                }
            }
        }
    }
    /**
     * Shared by every emitter to choose model variants.
     */
    var random= Random()
}
