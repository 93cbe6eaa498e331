/*
 * Draws a node's mesh vertices as textured point sprites that rise and fall over time, pulse in
 * size, flash bright and spin in place. loadUniformsAndAttributes fills the GL locations first.
 * After that, loadForAllNodes sets the values shared by a frame: eye position, screen size,
 * view-projection, sampler unit and a five-second time phase. Then loadNode binds each node's
 * model matrix, texture and current-frame mesh. The vertex shader moves, colours and sizes each
 * point, and passes a rotation to the fragment shader. The fragment shader spins and tints the
 * texture.
 */
package velravan.alexey.princess

import android.opengl.GLES20
import android.opengl.GLES20.glActiveTexture
import android.opengl.GLES20.glBindTexture
import android.opengl.GLES20.glGetAttribLocation
import android.opengl.GLES20.glGetUniformLocation
import android.opengl.GLES20.glUniform1f
import android.opengl.GLES20.glUniform1i
import android.opengl.GLES20.glUniform2f
import android.opengl.GLES20.glUniform3fv
import android.opengl.GLES20.glUniformMatrix4fv
import ru.elvetec.gamelib.AnyProgram
import ru.elvetec.gamelib.MyRenderer
import ru.elvetec.gamelib.Node
import ru.elvetec.gamelib.ViewProjectionControl

/**
 * h is joined into the vertex shader source as a literal when the object is built, so a different
 * height needs a new instance.
 */
class CastleIskri(myRenderer: MyRenderer, h: Float) : AnyProgram(myRenderer) {
    override val vs: String
    override val fs: String
    /**
     * Uniform locations stay -1 until loadUniformsAndAttributes runs, and GL ignores uniform calls
     * made at location -1. texture0 holds the sampler's location, not a texture name.
     */
    var u_pack0 = -1
    var u_modelMatrix = -1
    var u_VPM = -1
    var u_eyePos = -1
    var u_screenSizeMin = -1
    var texture0 = -1


    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        // Eye position feeds the shader's distance attenuation of point size.
        glUniform3fv(
            u_eyePos,
            1,
            viewProjectionControl.viewParams.eyePosition.getPoints(),
            0
        )
        // The shader takes 10% of this shorter side as the base point size.
        val min = minOf(myRenderer.width, myRenderer.height)
        glUniform1f(u_screenSizeMin, min.toFloat())

        glUniformMatrix4fv(u_VPM, 1, false, viewProjectionControl.vpm, 0)
        // Points the sampler at unit 0, which is the unit loadNode activates before it binds each
        // node's texture.
        glUniform1i(texture0, 0)
        // Repeats from 0 to 1 every 5000 ms. For example, a clock ending in 2500 ms gives 0.5. It
        // is packed as y of u_pack0, with the projection's k as x.
        val phase =
            (System.currentTimeMillis() % 5000) / 5000.0f
        glUniform2f(u_pack0, viewProjectionControl.projection.k, phase)
    }

    /**
     * Returns the vertex count of the mesh for node.frame0. It returns null when there is no
     * texture, no GL handle, or no mesh at that index, and in those cases nothing is bound.
     */
    override fun loadNode(node: Node): Int? {
        val texture = node.texture
        if (texture != null) {
            val textureGLES = texture.getGLESTexture()
            if (textureGLES != null) {
                // getOrNull turns a frame index outside the mesh list into null instead of an
                // exception.
                val mesh = node.model3D_0.drawebleMeshs.getOrNull(node.frame0)
                if (mesh != null) {
                    glUniformMatrix4fv(u_modelMatrix, 1, false, node.modelMatrix, 0)
                    glActiveTexture(GLES20.GL_TEXTURE0)
                    glBindTexture(GLES20.GL_TEXTURE_2D, textureGLES)
                    // Feeds the mesh's vertex buffer into the attribute location found in
                    // loadUniformsAndAttributes.
                    mesh.passVBO(this, aVertexCoord0)
                    return mesh.vertexes
                }
            }
        }
        return null
    }

    init {
        // Point mode is what makes gl_PointSize and gl_PointCoord in the shaders take effect.
        super.drawMode = GLES20.GL_POINTS
        // Height is pow(fract(z+1.5-phase),0.1) minus |xy|³, times h. At the axis with z=0, phase
        // 0.25 gives 0.25^0.1 ≈ 0.87h. Each point's own phase is offset by x·107+y·31. Above 0.9
        // it whitens the colour by up to 2.0, and 0.95 adds 1.0. Size is scaled by |phase−0.5|·2:
        // with a 1080 px side, distance 10 and k=1, 10.8 px becomes 5.4 px at phase 0.75. The
        // angle is phase·2π, packed into a vec4 as cos, sin, −sin, cos.
        vs =
            "precision highp float;\n" +
                    "\n" +
                    " attribute  vec4 aVertexCoord0;\n" +
                    " uniform  mat4 u_modelMatrix;\n" +
                    " uniform  mat4 u_VPM;\n" +
                    " uniform lowp vec2 u_pack0;\n" +
                    " uniform lowp vec3 u_EyePos;\n" +
                    " uniform lowp float screenSizeMin;\n" +
                    " varying lowp vec4 vVertexColor;\n" +
                    " varying lowp vec4 rotationMat2;\n" +
                    "void main(){\n" +
                    "\n" +
                    "  vec4 vertexPosition=aVertexCoord0;\n" +
                    " lowp vec4 vertexColor=vec4(normalize(fract(vertexPosition.xyz*1000.0)),1.0);\n" +
                    "vertexPosition.z=(pow(fract(vertexPosition.z +1.5 - u_pack0.y),0.1)-" +
                    "pow(length(vertexPosition.xy),3.0))*" + h + ";\n" +
                    "vertexPosition=u_modelMatrix*vertexPosition;\n" +
                    " lowp float phase=fract(u_pack0.y+aVertexCoord0.x*107.0+aVertexCoord0.y*31.0);\n" +
                    " lowp float turn=phase*6.2831855;\n" +
                    " lowp float sin_factor=sin(turn);\n" +
                    " lowp float cos_factor=cos(turn);\n" +
                    "vertexColor.rgb += max(0.0,(phase-0.9)*20.0);\n" +
                    " lowp float sizeScale=abs(phase-0.5)*2.0;\n" +
                    " lowp float pointSize=screenSizeMin * 0.1;\n" +
                    "               lowp float dist = length(u_EyePos-vertexPosition.xyz);\n" +
                    "                pointSize /= dist*u_pack0.x;\n" +
                    "               \n" +
                    "            \n" +
                    "pointSize*=sizeScale;\n" +
                    "vVertexColor=vertexColor;\n" +
                    "rotationMat2=vec4(cos_factor,sin_factor,-sin_factor,cos_factor);\n" +
                    "gl_PointSize=pointSize;\n" +
                    "gl_Position = u_VPM*vertexPosition;\n" +
                    "}\n"

        // Uses highp where the device supports it. It rebuilds the vec4 into a mat2, rotates the
        // sprite coordinates about the point's centre (0.5, 0.5), and multiplies the texel by the
        // vertex colour.
        fs =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                    "precision highp float;\n" +
                    "#else\n" +
                    "precision mediump float;\n" +
                    "#endif\n" +
                    "\n" +
                    " uniform  sampler2D texture0;\n" +
                    " varying lowp vec4 vVertexColor;\n" +
                    " varying lowp vec4 rotationMat2;\n" +
                    "void main(){\n" +
                    "\n" +
                    "  vec2 textureCoordinate0=gl_PointCoord;\n" +
                    "textureCoordinate0=(textureCoordinate0-0.5)*mat2(rotationMat2)+0.5;\n" +
                    "  vec4 pixelColor=texture2D(texture0, textureCoordinate0);\n" +
                    "pixelColor*=vVertexColor;\n" +
                    "gl_FragColor = pixelColor;\n" +
                    "}\n"
    }

    /**
     * Must run against the linked program before either load method. The strings must match the
     * shader exactly: u_eyePos reads "u_EyePos" and u_screenSizeMin reads "screenSizeMin".
     */
    override fun loadUniformsAndAttributes(
    ) {
        u_modelMatrix = glGetUniformLocation(intArray!![0], "u_modelMatrix")
        u_VPM = glGetUniformLocation(intArray!![0], "u_VPM")
        u_eyePos = glGetUniformLocation(intArray!![0], "u_EyePos")
        u_screenSizeMin = glGetUniformLocation(intArray!![0], "screenSizeMin")
        texture0 = glGetUniformLocation(intArray!![0], "texture0")
        aVertexCoord0 = glGetAttribLocation(intArray!![0], "aVertexCoord0")
        u_pack0 = glGetUniformLocation(intArray!![0], "u_pack0")
    }

    /**
     * Holds the attribute location set in loadUniformsAndAttributes, and passVBO takes it for
     * every node.
     */
    var aVertexCoord0 = -1

}
