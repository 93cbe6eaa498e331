/*
 * Draws textured meshes tinted per vertex by the node color and by lightsCount distance-limited
 * lights, whose GLSL lines are generated once per light index. loadUniformsAndAttributes must run
 * after the superclass's version has filled intArray, because it caches one pair of uniform
 * locations per light from that program. loadNode then writes each node's lights into those
 * locations before delegating to the superclass.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20.glGetUniformLocation
import android.opengl.GLES20.glUniform4fv

open class TexturedColoredAmbilightByNormalPelenaNSpotLight(myRenderer: MyRenderer, pelena: FloatArray, val lightsCount: Int):
    TexturedColoredAmbilightByNormalPelena(myRenderer, pelena) {
    /**
     * Supplies eight zero floats for any light index the node lacks, so every light uniform is
     * rewritten for each node instead of keeping the previous node's values.
     */
    val empty= floatArrayOf(0f,0f,0f,0f,0f,0f,0f,0f)

    /**
     * Each light adds rgb * max(0, 1 - distance/range) * alpha, with distance measured from the
     * model-transformed position. For example, distance 5, range 10 and alpha 0.5 add 0.25 of the
     * light's rgb, and a distance at or beyond the range adds nothing. Lights are added after the
     * normal.x scaling, so that scaling does not dim them.
     */
    override val vs: String =("precision highp float;\n" +
            "\n" +
            "            attribute  vec4 aVertexCoord0;\n" +
            "            attribute lowp vec3 aNormal0;\n" +
            "            attribute mediump vec2 aTextureCoord0;\n" +
            " uniform  mat4 u_modelMatrix;\n" +
            " uniform  mat4 u_VPM;\n" +
            " uniform lowp vec4 u_NodeColor;\n"+
(0..<lightsCount).joinToString(""){
    " uniform lowp vec4 vertexSpotLight_RGBA$it;\n" +
            " uniform  vec4 vertexSpotLight_xyzDist$it;\n"
}+
            " uniform  vec3 u_eyePos;\n" +
            " uniform  float pelenaDist;\n" +
            " varying  vec2 v_TexCoordinate0;\n" +
            " varying lowp vec4 vVertexColor;\n" +
            "void main(){\n" +
            "\n" +
            "  vec4 vertexPosition=aVertexCoord0;\n" +
"vertexPosition=u_modelMatrix*vertexPosition;\n" +
            " lowp vec3 normal=aNormal0;\n" +
            " lowp vec4 vertexColor=u_NodeColor;\n" +
"vertexColor.rgb*=normal.x;\n" +
(0..<lightsCount).joinToString(""){
    "vertexColor.rgb+=vertexSpotLight_RGBA$it.rgb"+
            "*(max(0.0,1.0 - length(vertexSpotLight_xyzDist$it.xyz - vertexPosition.xyz)"+
            "/vertexSpotLight_xyzDist$it.a)*vertexSpotLight_RGBA$it.a);\n"
}+
"\n" +
AnyProgram.pelenaCalculationString+
"v_TexCoordinate0=aTextureCoord0;\n" +
"vVertexColor=vertexColor;\n" +
"gl_Position = u_VPM*vertexPosition;\n" +
"}\n")

    override val fs: String =("#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "\n" +
            " uniform  sampler2D texture0;\n" +
            " varying  vec2 v_TexCoordinate0;\n" +
            " varying lowp vec4 vVertexColor;\n" +
            "void main(){\n" +
            "\n" +
            " mediump vec2 textureCoordinate0=v_TexCoordinate0;\n" +
            "  vec4 pixelColor=texture2D(texture0, textureCoordinate0);\n" +
 "pixelColor*=vVertexColor;\n"+
"gl_FragColor = pixelColor;\n" +
"}\n")

    /**
     * These arrays hold one uniform location per light index and stay 0 until
     * loadUniformsAndAttributes fills them, so loadNode must not run before it.
     */
    var vertexSpotLight_RGBA= IntArray(lightsCount)
    var vertexSpotLight_xyzDist= IntArray(lightsCount)

    override fun loadNode(node: Node):Int? {
        for(i in 0..<lightsCount) {
            // each light: 4 floats xyz + distance, then 4 floats RGBA
            val light = node.spotLights?.getOrNull(i) ?: empty
            glUniform4fv(vertexSpotLight_xyzDist[i], 1, light, 0)
            glUniform4fv(vertexSpotLight_RGBA[i], 1, light,4)

        }
        return super.loadNode(node)
    }

    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        for(i in 0..<lightsCount) {
            vertexSpotLight_RGBA[i] = glGetUniformLocation(intArray!![0], "vertexSpotLight_RGBA$i")
            vertexSpotLight_xyzDist[i] = glGetUniformLocation(intArray!![0], "vertexSpotLight_xyzDist$i")
        }

    }
}
