/*
 * Adds a 4x4 color matrix to the alpha-discarding, distance-tinted textured program, applied to
 * each fragment after it is tinted. The matrix location is looked up after the parent's uniforms.
 * The matrix is uploaded once per pass after the parent's per-pass values, and per-node loading
 * stays inherited.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

class TexturedColoredPelenaSkipTransparentColorTurn(myRenderer: MyRenderer, pelena: FloatArray, alphaLimit: Float,val colorTurnMatrix: FloatArray):
    TexturedColoredPelenaSkipTransparent(myRenderer, pelena , alphaLimit){

    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        // colorTurnMatrix needs 16 floats in column-major order, since transpose is false. The
        // array is read again on every pass, so changes to its contents take effect on the next
        // pass.
        GLES20.glUniformMatrix4fv(u_colorTurnMartix,1,false,colorTurnMatrix,0)
    }


    var u_colorTurnMartix = -1

    override fun loadUniformsAndAttributes(){
        super.loadUniformsAndAttributes()
        // The name must match the uniform declared in fs exactly, spelling included.
        u_colorTurnMartix= GLES20.glGetUniformLocation(intArray!![0],"u_colorTurnMartix")
    }
    override val vs: String = "precision highp float;\n" +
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
            AnyProgram.pelenaCalculationString +
            "v_TexCoordinate0=aTextureCoord0;\n" +
            "vVertexColor=vertexColor;\n" +
            "gl_Position = u_VPM*vertexPosition;\n" +
            "}\n"
    /**
     * The matrix multiplies the whole tinted vec4, so the result is r*col0 + g*col1 + b*col2 +
     * a*col3, and only rgb is kept, leaving alpha unchanged. For example, with col0=(0,1,0,0),
     * col1=(0,0,1,0), col2=(1,0,0,0) and col3 zero, red becomes green, green becomes blue and blue
     * becomes red.
     */
    override val fs =
        "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                "precision highp float;\n" +
                "#else\n" +
                "precision mediump float;\n" +
                "#endif\n" +
                "\n" +
                " uniform  sampler2D texture0;\n" +
                " uniform mat4 u_colorTurnMartix;"+
                " varying  vec2 v_TexCoordinate0;\n" +
                " varying lowp vec4 vVertexColor;\n" +
                "void main(){\n" +
                "\n" +
                " mediump vec2 textureCoordinate0=v_TexCoordinate0;\n" +
                "  vec4 pixelColor=texture2D(texture0, textureCoordinate0);\n" +
                "if(pixelColor.a<$alphaLimit){discard;};"+
                "pixelColor*=vVertexColor;\n" +
                "pixelColor.rgb=(u_colorTurnMartix*pixelColor).rgb;\n" +
                "gl_FragColor = pixelColor;\n" +
                "}\n"
}
