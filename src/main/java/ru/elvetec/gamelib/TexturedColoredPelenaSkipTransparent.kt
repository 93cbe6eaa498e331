/*
 * Extends the distance-tinted textured program so that fragments whose texture alpha is below
 * alphaLimit are discarded. The vertex stage matches TexturedColoredPelena, and the uniform setup
 * and per-pass loading are inherited unchanged.
 */
package ru.elvetec.gamelib

open class TexturedColoredPelenaSkipTransparent(myRenderer: MyRenderer, pelena: FloatArray,val alphaLimit:Float):
    TexturedColoredPelena(myRenderer, pelena){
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
     * The discard test runs before multiplying by vVertexColor, so it checks the raw texture alpha
     * and the node's alpha cannot cause a discard. alphaLimit is inserted with Kotlin's Float
     * formatting, so 0.5f becomes "pixelColor.a<0.5", which is a valid GLSL float literal.
     */
    override val fs =
        "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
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
        "if(pixelColor.a<$alphaLimit){discard;};"+
        "pixelColor*=vVertexColor;\n" +
        "gl_FragColor = pixelColor;\n" +
        "}\n"
}
