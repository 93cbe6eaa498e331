/*
 * Draws textured meshes tinted by a per-node color and discards fragments whose tinted alpha is
 * below alphaLimit. The node color is cached across consecutive nodes, and that cache is cleared
 * at the start of each pass.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class TexturedColoredSkipTransparent(myRenderer: MyRenderer, alphaLimit: Float) : Textured(myRenderer){
    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        loadedColor=null
    }
    var u_NodeColor=-1


    var loadedColor:FloatArray?=null

    override fun loadNode(node: Node):Int? {
        // Kotlin's != on FloatArray compares references, so changing a node's existing color array
        // in place is not uploaded while that same array stays cached.
        if(node.color!= loadedColor){
            GLES20.glUniform4fv(u_NodeColor,1,node.color,0)
            loadedColor=node.color
        }
        return super.loadNode(node)
    }


    override fun loadUniformsAndAttributes(){
        super.loadUniformsAndAttributes()
        u_NodeColor=GLES20.glGetUniformLocation(intArray!![0],"u_NodeColor")
    }


    /**
     * The texture is multiplied by u_NodeColor before the alpha test, so a node color alpha of 0.5
     * discards any texel whose own alpha is below twice alphaLimit.
     */
    override val fs ="#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "\n" +
            " uniform  sampler2D texture0;\n" +
            " varying  vec2 v_TexCoordinate0;\n" +
            " uniform lowp vec4 u_NodeColor;\n" +
            "void main(){\n" +
            "\n" +
            " mediump vec2 textureCoordinate0=v_TexCoordinate0;\n" +
            "  vec4 pixelColor=texture2D(texture0, textureCoordinate0)*u_NodeColor;\n" +
            "if(pixelColor.a<$alphaLimit){discard;};"+
            "gl_FragColor = pixelColor;\n" +
            "}\n"

}
