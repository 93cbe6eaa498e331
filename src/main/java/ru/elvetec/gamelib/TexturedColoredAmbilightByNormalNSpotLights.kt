/*
 * Extends the normal-baked brightness shader with lightsCount point lights, which are added per
 * vertex in world space. The shader declares one colour uniform and one position/radius uniform
 * per light, and loadUniformsAndAttributes stores their locations in two arrays of size
 * lightsCount. For every node, loadNode uploads all light slots from the node's spotLights list
 * before TexturedColored handles colour, matrix, texture and mesh. loadMesh0 adds the normal
 * buffer.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class TexturedColoredAmbilightByNormalNSpotLights(myRenderer: MyRenderer, viewProjectionControl: ViewProjectionControl, val lightsCount: Int) : TexturedColored(myRenderer) {
    /**
     * Uniform names get the light index as a suffix, so lightsCount 2 declares
     * vertexSpotLight_RGBA0, vertexSpotLight_xyzDist0, vertexSpotLight_RGBA1 and
     * vertexSpotLight_xyzDist1, matching the lookups. Each light adds rgb·max(0, 1 −
     * distance/radius)·a. With radius 4, distance 1 and alpha 0.5, that gives 0.75·0.5 = 0.375 of
     * the light's colour, and at distance 4 or more it adds nothing.
     */
    override val vs = "precision highp float;\n\n" +
            "            attribute  vec4 aVertexCoord0;\n" +
            "            attribute lowp vec3 aNormal0;\n" +
            "            attribute mediump vec2 aTextureCoord0;\n" +
            " uniform  mat4 u_modelMatrix;\n" +
            " uniform  mat4 u_VPM;\n" +
            " uniform lowp vec4 u_NodeColor;\n" +
            (0 until lightsCount).joinToString(separator = "") { " uniform lowp vec4 vertexSpotLight_RGBA$it;\n uniform  vec4 vertexSpotLight_xyzDist$it;\n" } +
            " varying  vec2 v_TexCoordinate0;\n" +
            " varying lowp vec4 vVertexColor;\n" +
            "void main(){\n\n" +
            "  vec4 vertexPosition=aVertexCoord0;\n" +
            "vertexPosition=u_modelMatrix*vertexPosition;\n" +
            " lowp vec3 normal=aNormal0;\n" +
            " lowp vec4 vertexColor=u_NodeColor;\n" +
            "vertexColor.rgb*=normal.x;\n" +
            (0 until lightsCount).joinToString(separator = "") {
                "vertexColor.rgb+=vertexSpotLight_RGBA${it}.rgb*" +
                        "(max(0.0,1.0 - length(vertexSpotLight_xyzDist$it.xyz - vertexPosition.xyz)" +
                        "/vertexSpotLight_xyzDist${it}.a)*vertexSpotLight_RGBA$it.a);\n"
            } +
            "v_TexCoordinate0=aTextureCoord0;\n" +
            "vVertexColor=vertexColor;\n" +
            "gl_Position = u_VPM*vertexPosition;\n" +
            "}\n"

    override val fs = "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n\n" +
            " uniform  sampler2D texture0;\n" +
            " varying  vec2 v_TexCoordinate0;\n" +
            " varying lowp vec4 vVertexColor;\n" +
            "void main(){\n\n" +
            " mediump vec2 textureCoordinate0=v_TexCoordinate0;\n" +
            "  vec4 pixelColor=texture2D(texture0, textureCoordinate0);\n" +
            "pixelColor*=vVertexColor;\n" +
            "gl_FragColor = pixelColor;\n" +
            "}\n"


    override fun loadUniformsAndAttributes(){
        super.loadUniformsAndAttributes()
        aNormal0 = GLES20.glGetAttribLocation(intArray!![0], "aNormal0")
        (0 until lightsCount).forEach {
            vertexSpotLight_RGBA[it] = GLES20.glGetUniformLocation(intArray!![0], "vertexSpotLight_RGBA"+it)
            vertexSpotLight_xyzDist[it] = GLES20.glGetUniformLocation(intArray!![0], "vertexSpotLight_xyzDist"+it)
        }
    }
    var aNormal0 = -1

    override fun loadMesh0(mesh0: DrawableMesh) {
        super.loadMesh0(mesh0)
        mesh0.passNBO(this,aNormal0)
    }

    /**
     * Index i holds the location of light i's uniform, and any entry for an unused uniform is -1.
     */
    var vertexSpotLight_RGBA = IntArray(lightsCount)
    var vertexSpotLight_xyzDist = IntArray(lightsCount)

    /**
     * The lights are uploaded on every call with no caching. This happens before super.loadNode,
     * so they are set even for nodes that the superclass then skips.
     */
    override fun loadNode(node: Node): Int? {
        for (i in 0 until lightsCount) {
            // A light holds position and radius in floats 0..3 and RGBA colour in floats 4..7.
            val light = node.spotLights?.getOrNull(i) ?: empty
            GLES20.glUniform4fv(vertexSpotLight_xyzDist[i], 1, light, 0)
            GLES20.glUniform4fv(vertexSpotLight_RGBA[i], 1, light, 4)
        }
        return super.loadNode(node)
    }

    /**
     * A shared fallback of eight zeros that this class never writes to.
     */
    val empty = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)

}
