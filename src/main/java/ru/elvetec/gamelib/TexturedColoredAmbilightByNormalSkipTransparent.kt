/*
 * Reuses the inherited vertex stage but swaps in a fragment stage that discards texels whose
 * texture alpha is below alphaLimit, before they are tinted by the vertex color.
 */
package ru.elvetec.gamelib

open class TexturedColoredAmbilightByNormalSkipTransparent(myRenderer: MyRenderer,
                                                           viewProjectionControl: ViewProjectionControl,
val alphaLimit:Float):
    TexturedColoredAmbilightByNormal(myRenderer){
    /**
     * alphaLimit is spliced into the source as Kotlin formats the Float, so 0.5f becomes 0.5, and
     * the limit is fixed once the program is built.
     */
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
            "if(pixelColor.a<$alphaLimit){discard;};" +
            "pixelColor*=vVertexColor;\n"+
            "gl_FragColor = pixelColor;\n" +
            "}\n")
}
