/*
 * Adds a per-node RGBA tint to the textured shader, and the tint multiplies every sampled texel.
 * The cached colour is cleared together with the superclass caches in loadForAllNodes. loadNode
 * uploads the colour and then hands over to the superclass for the matrix, texture and mesh.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class TexturedColored(myRenderer: MyRenderer) : Textured(myRenderer) {
    override val vs = "precision highp float;\n\n" +
            "            attribute  vec4 aVertexCoord0;\n" +
            "            attribute mediump vec2 aTextureCoord0;\n" +
            " uniform  mat4 u_modelMatrix;\n" +
            " uniform  mat4 u_VPM;\n" +
            " varying  vec2 v_TexCoordinate0;\n" +
            "void main(){\n" +
            " vec4 vertexPosition=aVertexCoord0;\n" +
            " vertexPosition=u_modelMatrix*vertexPosition;\n" +
            "v_TexCoordinate0=aTextureCoord0;\n" +
            "gl_Position = u_VPM*vertexPosition;\n" +
            "}\n"
    override val fs: String = "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n\n" +
            " uniform  sampler2D texture0;\n" +
            " uniform lowp vec4 u_NodeColor;\n" +
            " varying  vec2 v_TexCoordinate0;\n" +
            "void main(){\n\n" +
            " mediump vec2 textureCoordinate0=v_TexCoordinate0;\n" +
            "  vec4 pixelColor=texture2D(texture0, textureCoordinate0);\n" +
            "pixelColor*=u_NodeColor;\n" +
            "gl_FragColor = pixelColor;\n" +
            "}\n"

    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl){
        super.loadForAllNodes(viewProjectionControl)
        // Reset so that the first node in each pass always uploads its colour.
        loadedColor = null
    }

    var u_NodeColor = -1

    var loadedColor: FloatArray? = null
    override fun loadNode(node: Node): Int? {
        // Compared by reference, not by contents, so nodes that share one colour array upload it
        // only once. For example, red (1, 0, 0, 1) leaves a white texel red and turns a 0.5 grey
        // texel into dark red.
        if (node.color !== loadedColor) {
            GLES20.glUniform4fv(u_NodeColor, 1, node.color, 0)
            loadedColor = node.color
        }
        return super.loadNode(node)
    }

    override fun loadUniformsAndAttributes(){
        super.loadUniformsAndAttributes()

        // Runs after the superclass lookups, against the same program in intArray[0].
        u_NodeColor = GLES20.glGetUniformLocation(intArray!![0], "u_NodeColor")

    }
}
