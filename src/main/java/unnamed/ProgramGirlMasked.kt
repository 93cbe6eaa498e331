/*
 * Shader program that multiplies a node's texture by its node color where the mask texture's red
 * channel is 0 and leaves it unchanged where red is 1. The texture1 location is looked up in
 * loadUniformsAndAttributes, and loadForAllNodes points that sampler at unit 1. loadNode then
 * binds each node's first extra texture to unit 1 before the base class loads the node.
 */
package unnamed

import android.opengl.GLES20
import ru.elvetec.gamelib.MyRenderer
import ru.elvetec.gamelib.Node
import ru.elvetec.gamelib.TexturedColoredSubpos
import ru.elvetec.gamelib.TexturesCash
import ru.elvetec.gamelib.ViewProjectionControl

class ProgramGirlMasked(myRenderer: MyRenderer) : TexturedColoredSubpos(myRenderer) {
    /**
     * Positions blend between two vertex sets: a subframe1Progress of 0.25 moves a vertex a
     * quarter of the way to aVertexCoord1.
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
     * Mask red 0 multiplies by u_NodeColor, red 1 by white, and red 0.5 by their midpoint.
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
pixelColor.rgb*=mix(u_NodeColor.rgb,vec3(1.0),mask.r);
gl_FragColor = pixelColor;
}
"""
    var texture1: Int = -1

    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        GLES20.glUniform1i(texture1, 1)
    }

//привязка текстуры маски к блоку 1
    override fun loadNode(node: Node): Int? {
        val maskTexture = (node.getExtra(Node.ExtraValues.ExtraTextures) as? Array<*>)?.get(0) as TexturesCash.Texture
        // With no GL texture for the mask, null is returned and super.loadNode is never reached.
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
