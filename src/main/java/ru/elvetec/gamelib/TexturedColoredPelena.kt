/*
 * Draws textured, tinted meshes whose vertex color is adjusted by a shared GLSL fragment from
 * AnyProgram, using the eye position and a distance value. loadUniformsAndAttributes finds the two
 * extra uniforms after the parent sets up the program. loadForAllNodes then sets them once per
 * pass, and per-node work is left to TexturedColored.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class TexturedColoredPelena(myRenderer: MyRenderer, val pelena:FloatArray) : TexturedColored(myRenderer){

    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        // The eye position comes from the current view, so it is refreshed on every pass rather
        // than cached.
        GLES20.glUniform3fv(u_eyePos,1,viewProjectionControl.viewParams.eyePosition.getPoints(),0)
        // Only pelena[0] is uploaded, because the count is 1, so the array must hold at least one
        // float.
        GLES20.glUniform1fv(u_pelenaDist,1,pelena,0)
    }

    var u_eyePos = -1
    var u_pelenaDist = -1

    override fun loadUniformsAndAttributes(){
        super.loadUniformsAndAttributes()
        u_eyePos= GLES20.glGetUniformLocation(intArray!![0],"u_eyePos")
        // The Kotlin field is named u_pelenaDist, but the GLSL uniform is pelenaDist, and the
        // shader sources must keep that name.
        u_pelenaDist=  GLES20.glGetUniformLocation(intArray!![0],"pelenaDist")
    }

    /**
     * The AnyProgram fragment is inserted after vertexPosition is in world space and vertexColor
     * holds the node color. Whatever it leaves in vertexColor is what reaches the fragment stage.
     */
    override val vs=
            "precision highp float;\n" +
            "\n" +
            "            attribute  vec4 aVertexCoord0;\n" +
            "            attribute mediump vec2 aTextureCoord0;\n" +
            " uniform  mat4 u_modelMatrix;\n" +
            " uniform  mat4 u_VPM;\n" +
            " uniform lowp vec4 u_NodeColor;\n" +
            " uniform  vec3 u_eyePos;\n" +
            " uniform  float pelenaDist;\n"+
            " varying  vec2 v_TexCoordinate0;\n" +
            " varying lowp vec4 vVertexColor;\n" +
            "void main(){\n" +
            " vec4 vertexPosition=aVertexCoord0;\n" +
            " vertexPosition=u_modelMatrix*vertexPosition;\n" +
            " lowp vec4 vertexColor=u_NodeColor;\n" +
                    AnyProgram.pelenaCalculationString+
            "v_TexCoordinate0=aTextureCoord0;\n" +
            "vVertexColor=vertexColor;\n" +
            "gl_Position = u_VPM*vertexPosition;\n" +
            "}\n"

    /**
     * Each fragment is the texture sample multiplied by the vertex color.
     */
    override val fs = "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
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
            "pixelColor*=vVertexColor;\n" +
            "gl_FragColor = pixelColor;\n" +
            "}\n"
}
