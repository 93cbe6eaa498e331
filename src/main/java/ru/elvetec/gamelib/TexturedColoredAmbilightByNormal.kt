/*
 * Shades textured meshes by the node colour, with the brightness read directly from the normal
 * attribute, so lighting can be baked into mesh data. The normal buffer is attached by overriding
 * loadMesh0, after the superclass does its own mesh binding. loadUniformsAndAttributes must run
 * first so that aNormal0 holds a real location.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class TexturedColoredAmbilightByNormal(
        myRenderer: MyRenderer
) : TexturedColored(myRenderer) {
    /**
     * Only the normal's x component is used. For example, x = 0.5 halves the colour's RGB, alpha
     * is kept, and y and z are ignored.
     */
    override val vs = "precision highp float;\n\n" +
            "            attribute  vec4 aVertexCoord0;\n" +
            "            attribute mediump vec2 aTextureCoord0;\n" +
            "            attribute lowp vec3 aNormal0;\n" +
            " uniform lowp vec4 u_NodeColor;\n" +
            " uniform  mat4 u_modelMatrix;\n" +
            " uniform  mat4 u_VPM;\n" +
            " varying  vec2 v_TexCoordinate0;\n" +
            " varying  vec4 vVertexColor;\n" +
            "void main(){\n" +
            " vec4 vertexPosition=aVertexCoord0;\n" +
            " vertexPosition=u_modelMatrix*vertexPosition;\n" +
            "v_TexCoordinate0=aTextureCoord0;\n" +
            "gl_Position = u_VPM*vertexPosition;\n" +
            " lowp vec4 vertexColor=u_NodeColor;\n" +
            "vertexColor.rgb*=aNormal0.x;\n" +
            "vVertexColor=vertexColor;\n" +
            "}\n"

    override val fs = "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n\n" +
            " uniform  sampler2D texture0;\n" +
            " varying  vec2 v_TexCoordinate0;\n" +
            " varying  vec4 vVertexColor;\n" +
            "void main(){\n\n" +
            " mediump vec2 textureCoordinate0=v_TexCoordinate0;\n" +
            "  vec4 pixelColor=texture2D(texture0, textureCoordinate0);\n" +
            "pixelColor*=vVertexColor;\n" +
            "gl_FragColor = pixelColor;\n" +
            "}\n"


    override fun loadUniformsAndAttributes(){
        super.loadUniformsAndAttributes()
        aNormal0 = GLES20.glGetAttribLocation(intArray!![0], "aNormal0")
    }
    /**
     * Stays -1 until loadUniformsAndAttributes looks it up after the superclass locations.
     */
    var aNormal0 = -1

    override fun loadMesh0(mesh0: DrawableMesh) {
        super.loadMesh0(mesh0)
        mesh0.passNBO(this,aNormal0)
    }
}
