/*
 * Draws position-blended meshes and adds lightsCount point lights that brighten each vertex by
 * distance. The vertex shader is generated with one pair of uniforms and one lighting line per
 * light, named by light index. loadUniformsAndAttributes looks up those same names into the two
 * location arrays. loadNode then uploads every light, using zeros where the node has fewer, before
 * binding the frame1 positions and delegating to TexturedColored.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class TexturedColoredSubposSpotLights(myRenderer: MyRenderer,val lightsCount:Int=1): TexturedColored(myRenderer) {

    /**
     * Eight zeros in the same layout as a node light, uploaded for each index the node does not
     * fill.
     */
    val empty = floatArrayOf(0f,0f,0f,0f,0f,0f,0f,0f,)


    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        loadedMesh1 = null

    }

    /**
     * Uniform locations per light index, sized once from lightsCount, which must not be negative.
     */
    var vertexSpotLight_RGBA:IntArray = IntArray(lightsCount)
    var vertexSpotLight_xyzDist:IntArray = IntArray(lightsCount)


    var subframe1Progress:Int = -1;
    var loadedMesh1:DrawableMesh? = null;
    var aVertexCoord1 = -1;


    override fun loadNode(node: Node): Int? {
        GLES20.glUniform1f(subframe1Progress, node.progressFrom_0_to_1)


        for (i in 0..lightsCount-1)
        {

            // A null or short spotLights list falls back to zeros, and a node light needs at least
            // eight floats because the RGBA part is read from offset 4.
            val light = node.spotLights?.getOrNull(i) ?: empty

            // each light: xyz + distance in [0..3], RGBA in [4..7]
            GLES20.glUniform4fv(vertexSpotLight_xyzDist[i],1, light,0)
            GLES20.glUniform4fv(vertexSpotLight_RGBA[i],1, light,4)

        }


        // The lights are already uploaded when a missing frame1 mesh makes this return null.
        val drawebleMesh1: DrawableMesh = node.model3D_0.drawebleMeshs.getOrNull(node.frame1) ?: return null
        if (loadedMesh1 != drawebleMesh1) {
            drawebleMesh1.passVBO(this, aVertexCoord1)
            loadedMesh1 = drawebleMesh1
        }
        return super.loadNode(node)
    }

    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        subframe1Progress = GLES20.glGetUniformLocation(intArray!![0], "subframe1Progress")
        aVertexCoord1 = GLES20.glGetAttribLocation(intArray!![0], "aVertexCoord1")


        for (i in 0..lightsCount-1)
        {

            // These names must match the shader text built in vs, for example
            // vertexSpotLight_RGBA0 for light 0.
            vertexSpotLight_RGBA[i] = GLES20.glGetUniformLocation(intArray!![0], "vertexSpotLight_RGBA"+i)
            vertexSpotLight_xyzDist[i] = GLES20.glGetUniformLocation(intArray!![0], "vertexSpotLight_xyzDist"+i)

        }


    }

    /**
     * Each light adds RGBA.rgb times max(0, 1 - distance/radius) times RGBA.a, measured after the
     * model matrix, so a red light of alpha 0.5 and radius 4 at distance 1 adds 0.375 to red.
     */
    override val vs:String =
    """precision highp float;

            attribute  vec4 aVertexCoord0;
            attribute  vec4 aVertexCoord1;
            attribute mediump vec2 aTextureCoord0;
 uniform  mat4 u_modelMatrix;
 uniform  mat4 u_VPM;
 uniform lowp vec4 u_NodeColor;
 uniform lowp float subframe1Progress;
""" +
            (0 until lightsCount).joinToString(separator = "", transform = { i ->
                " uniform lowp vec4 vertexSpotLight_RGBA$i;\n uniform  vec4 vertexSpotLight_xyzDist$i;\n"
            }) + """ varying lowp vec4 vVertexColor;
 varying  vec2 v_TexCoordinate0;
void main(){

  vec4 vertexPosition=aVertexCoord0;
vertexPosition+=(aVertexCoord1-vertexPosition)*subframe1Progress;
vertexPosition=u_modelMatrix*vertexPosition;
 lowp vec4 vertexColor=u_NodeColor;
"""+
            (0 until lightsCount).joinToString(separator = "", transform = { i ->
                "vertexColor.rgb+=vertexSpotLight_RGBA$i.rgb*" +
                        "(max(0.0,1.0 - length(" +
                        "vertexSpotLight_xyzDist$i" +
                        ".xyz - vertexPosition.xyz)" +
                        "/vertexSpotLight_xyzDist$i" +
                        ".a)*vertexSpotLight_RGBA$i.a);\n"
            }) + """
vVertexColor=vertexColor;
v_TexCoordinate0=aTextureCoord0;
gl_Position = u_VPM*vertexPosition;
}
"""

    override val fs:String = """#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

 uniform  sampler2D texture0;
 varying lowp vec4 vVertexColor;
 varying  vec2 v_TexCoordinate0;
void main(){

 mediump vec2 textureCoordinate0=v_TexCoordinate0;
  vec4 pixelColor=texture2D(texture0, textureCoordinate0);
pixelColor*=vVertexColor;
gl_FragColor = pixelColor;
}
"""


}
