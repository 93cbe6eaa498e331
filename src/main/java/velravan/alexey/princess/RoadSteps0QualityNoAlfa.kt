/*
 * Draws many copies of one textured road mesh like RoadSteps0Quality, but its shader has no eye
 * position or pelena uniforms and no inserted pelena code. Each vertex gets a grey level from the
 * x component of its normal, and the fragment shader multiplies that level into the texture
 * colour. Only the model matrix changes between draw calls.
 */
package velravan.alexey.princess

import android.opengl.GLES20
import android.util.SparseArray
import ru.elvetec.gamelib.MyRenderer
import ru.elvetec.gamelib.Node
import ru.elvetec.gamelib.TexturedColored
import ru.elvetec.gamelib.ViewProjectionControl

class RoadSteps0QualityNoAlfa(myRenderer: MyRenderer)
    : TexturedColored(myRenderer) {

    override val vs: String = "precision highp float;\n\n            attribute  vec4 aVertexCoord0;\n            attribute lowp vec3 aNormal0;\n            attribute mediump vec2 aTextureCoord0;\n uniform  mat4 u_modelMatrix;\n uniform  mat4 u_VPM;\n varying  vec2 v_TexCoordinate0;\n varying lowp vec4 vVertexColor;\nvoid main(){\n\n lowp vec4 vertexColor=vec4(1.0);\nvertexColor.rgb*=aNormal0.x;\nv_TexCoordinate0=aTextureCoord0;\nvVertexColor=vertexColor;\ngl_Position = u_VPM*u_modelMatrix*aVertexCoord0;\n}\n"
    override val fs: String = "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n\n uniform  sampler2D texture0;\n varying  vec2 v_TexCoordinate0;\n varying lowp vec4 vVertexColor;\nvoid main(){\n\n mediump vec2 textureCoordinate0=v_TexCoordinate0;\n  vec4 pixelColor=texture2D(texture0, textureCoordinate0);\npixelColor*=vVertexColor;\ngl_FragColor = pixelColor;\n}\n"

    override fun loadNode(node: Node):Int?= null
    /**
     * The node at index 0 supplies the texture and mesh for all nodes. An empty array, or a first
     * node without a GL texture, draws nothing.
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

                // Without a mesh on the first node, this return skips every draw call.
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
     * Stays -1 until loadUniformsAndAttributes runs.
     */
    var aNormal0 = -1

    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        // Adds nothing beyond the base class uploads.
        super.loadForAllNodes(viewProjectionControl)
    }

    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        // The location is read from the program handle in intArray[0], which must already exist,
        // or the !! throws.
        aNormal0 = GLES20.glGetAttribLocation(intArray!![0],
            "aNormal0");
    }
}
