/*
 * Same two-texture masking program, except that the mask blends between the node color and its
 * complement. The sampler location comes from loadUniformsAndAttributes, and loadForAllNodes sets
 * it to unit 1. loadNode binds each node's first extra texture there before deferring to the base
 * class.
 */
package unnamed

import android.opengl.GLES20
import ru.elvetec.gamelib.MyRenderer
import ru.elvetec.gamelib.Node
import ru.elvetec.gamelib.TexturedColoredSubpos
import ru.elvetec.gamelib.TexturesCash
import ru.elvetec.gamelib.ViewProjectionControl

class ProgramGirlMaskedInvertedColor(myRenderer: MyRenderer) : TexturedColoredSubpos(myRenderer) {
    /**
     * The vertex stage matches the plain masked program and interpolates vertices by
     * subframe1Progress.
     */
    override val vs: String =
                """precision highp float;

            attribute  vec4 aVertexCoord0;
            attribute  vec4 aVertexCoord1;
            attribute mediump vec2 aTextureCoord0;
 uniform  mat4 u_modelMatrix;
 uniform  mat4 u_VPM;
 uniform lowp float subframe1Progress;
 varying  vec2 v_TexCoordinate0;
void main(){

  vec4 vertexPosition=aVertexCoord0;
vertexPosition+=(aVertexCoord1-vertexPosition)*subframe1Progress;
vertexPosition=u_modelMatrix*vertexPosition;
v_TexCoordinate0=aTextureCoord0;
gl_Position = u_VPM*vertexPosition;
}
"""

    /**
     * Example: node color (0.8, 0.2, 0.2) multiplies by itself where mask red is 0 and by (0.2,
     * 0.8, 0.8) where it is 1.
     */
    override val fs: String =
                """#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

 uniform  sampler2D texture0;
 uniform  sampler2D texture1;
 uniform lowp vec4 u_NodeColor;
 varying  vec2 v_TexCoordinate0;
void main(){

  vec4 pixelColor=texture2D(texture0, v_TexCoordinate0);
 vec4 mask = texture2D(texture1, v_TexCoordinate0);
pixelColor.rgb*=mix(u_NodeColor.rgb,vec3(1.0)-u_NodeColor.rgb,mask.r);gl_FragColor = pixelColor;
}
"""
    /**
     * Stays -1 until loadUniformsAndAttributes looks up the location.
     */
    var texture1: Int = -1

    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        GLES20.glUniform1i(texture1, 1)
    }

    override fun loadNode(node: Node): Int? {
        val maskTexture = (node.getExtra(Node.ExtraValues.ExtraTextures) as? Array<*>)?.get(0) as TexturesCash.Texture
        // A null GL texture returns null before super.loadNode is reached.
        maskTexture.getGLESTexture()?.let {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, it)
        } ?: return null
        return super.loadNode(node)
    }

    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        texture1 = GLES20.glGetUniformLocation(intArray!![0], "texture1")
    }
}
