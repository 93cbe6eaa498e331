/*
 * Draws many copies of one textured road mesh with a single shader, changing only the model matrix
 * between draw calls. Each pixel is the texture colour times a grey level taken from the x
 * component of the normal attribute. loadUniformsAndAttributes must run before drawing so that the
 * uniform and attribute locations hold real values. loadForAllNodes then sends the eye position,
 * the first pelena value and roadColor to the program.
 */
package velravan.alexey.princess

import android.opengl.GLES20
import android.util.SparseArray
import ru.elvetec.gamelib.AnyProgram
import ru.elvetec.gamelib.MyRenderer
import ru.elvetec.gamelib.Node
import ru.elvetec.gamelib.TexturedColored
import ru.elvetec.gamelib.ViewProjectionControl

class RoadSteps0Quality(myRenderer: MyRenderer,val pelena:FloatArray)
    : TexturedColored(myRenderer) {

    override val vs: String = "precision highp float;\n\n            attribute  vec4 aVertexCoord0;\n            attribute lowp vec3 aNormal0;\n            attribute mediump vec2 aTextureCoord0;\n uniform  mat4 u_modelMatrix;\n uniform  mat4 u_VPM;\n uniform  vec3 u_eyePos;\n uniform  float pelenaDist;\n varying  vec2 v_TexCoordinate0;\n varying lowp vec4 vVertexColor;\nvoid main(){\n\n  vec4 vertexPosition=aVertexCoord0;\nvertexPosition=u_modelMatrix*vertexPosition;\n lowp vec4 vertexColor=vec4(1.0);\nvertexColor.rgb*=aNormal0.x;\n${AnyProgram.pelenaCalculationString}v_TexCoordinate0=aTextureCoord0;\nvVertexColor=vertexColor;\ngl_Position = u_VPM*vertexPosition;\n}\n"
    override val fs: String = "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n\n uniform  sampler2D texture0;\n varying  vec2 v_TexCoordinate0;\n varying lowp vec4 vVertexColor;\nvoid main(){\n\n mediump vec2 textureCoordinate0=v_TexCoordinate0;\n  vec4 pixelColor=texture2D(texture0, textureCoordinate0);\npixelColor*=vVertexColor;\ngl_FragColor = pixelColor;\n}\n"
    /**
     * Sent as u_NodeColor each time loadForAllNodes runs; components above 1 are allowed.
     */
    var roadColor:FloatArray= floatArrayOf(1.2f,1.2f,1.2f,1f)

    override fun loadNode(node: Node):Int?=null
    /**
     * The texture and first mesh of the node at index 0 are reused for every node, so all nodes
     * are drawn with that mesh and texture. An empty array, or a first node without a GL texture,
     * draws nothing.
     */
    fun drawNodesSparseArray(nodes: SparseArray<Node>, viewProjectionControl: ViewProjectionControl) {
        if(nodes.size()>0) {
            nodes.valueAt(0)?.texture?.getGLESTexture()?.let { glesTextureId ->
                useProgram(viewProjectionControl)
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glesTextureId)

                nodes.valueAt(0).model3D_0.drawebleMeshs.firstOrNull()?.passVBO(this, aVertexCoord0)
                nodes.valueAt(0).model3D_0.drawebleMeshs.firstOrNull()?.passTCBO(this, aTextureCoord0)
                nodes.valueAt(0).model3D_0.drawebleMeshs.firstOrNull()?.passNBO(this, aNormal0)

                // If the first node has no mesh, the loop is skipped and nothing is drawn.
                val vertexes = nodes.valueAt(0).model3D_0.drawebleMeshs.firstOrNull()?.vertexes ?: return@let
                // nodes are drawn from the last one to the first one
                for (currentNodeIndex in (0 until nodes.size()).reversed()) {
                    GLES20.glUniformMatrix4fv(u_modelMatrix, 1, false, nodes.valueAt(currentNodeIndex).modelMatrix, 0)
                    GLES20.glDrawArrays(drawMode, 0, vertexes)
                }
            }
        }
    }

    /**
     * This and the two locations below stay -1 until loadUniformsAndAttributes runs; GL ignores
     * uniform uploads to location -1.
     */
    var aNormal0 = -1

    var u_eyePos=-1
    var pelenaDist=-1
    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        GLES20.glUniform3fv(u_eyePos, 1, viewProjectionControl.viewParams.eyePosition.getPoints(), 0)
        // With a count of 1 only pelena[0] is read. The array is held by reference, so the caller
        // can change that value between frames.
        GLES20.glUniform1fv(pelenaDist,1,pelena,0)

        GLES20.glUniform4fv(u_NodeColor, 1, roadColor, 0)
    }

    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        // The program handle is taken from intArray[0], so the program must already exist, or the
        // !! throws.
        u_eyePos = GLES20.glGetUniformLocation(intArray!![0],
            "u_eyePos");
        pelenaDist = GLES20.glGetUniformLocation(intArray!![0],
            "pelenaDist");
        aNormal0 = GLES20.glGetAttribLocation(intArray!![0],
            "aNormal0");
    }
}
