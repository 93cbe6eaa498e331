/*
 * Draws a textured, node-tinted mesh whose vertex positions blend between two animation frames,
 * while the normals come from aNormal0 alone. frame1's mesh is passed to passVBO with the
 * aVertexCoord1 location, and the shader moves each vertex from aVertexCoord0 toward it by
 * subframe1Progress. loadedMesh1 remembers the last frame1 mesh passed, so consecutive nodes that
 * share it skip the rebinding, and loadForAllNodes clears it after its superclass call.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20.glGetAttribLocation
import android.opengl.GLES20.glGetUniformLocation
import android.opengl.GLES20.glUniform1f

class TexturedColoredAmbilightByNormalPelenaSubpos(myRenderer: MyRenderer, pelena: FloatArray):
    TexturedColoredAmbilightByNormalPelena(myRenderer, pelena) {

    /**
     * Blend example: progress 0.25 moving a coordinate from 0 to 4 gives 0 + 4*0.25 = 1; progress
     * 0 keeps the frame0 position and progress 1 reaches the frame1 position.
     */
    override val vs: String =("precision highp float;\n" +
            "\n" +
            "            attribute  vec4 aVertexCoord0;\n" +
            "            attribute  vec4 aVertexCoord1;\n" +
            "            attribute lowp vec3 aNormal0;\n" +
            "            attribute mediump vec2 aTextureCoord0;\n" +
            " uniform  mat4 u_modelMatrix;\n" +
            " uniform  mat4 u_VPM;\n" +
            " uniform lowp vec4 u_NodeColor;\n" +
            " uniform  vec3 u_eyePos;\n" +
            " uniform  float pelenaDist;\n" +
            " uniform lowp float subframe1Progress;\n" +
            " varying  vec2 v_TexCoordinate0;\n" +
            " varying lowp vec4 vVertexColor;\n" +
            "void main(){\n" +
            "\n" +
            "  vec4 vertexPosition=aVertexCoord0;\n" +
            "vertexPosition+=(aVertexCoord1-vertexPosition)*subframe1Progress;\n" +
            "vertexPosition=u_modelMatrix*vertexPosition;\n" +
            " lowp vec3 normal=aNormal0;\n" +
            " lowp vec4 vertexColor=u_NodeColor;\n" +
            "vertexColor.rgb*=normal.x;\n"+
            " \n" +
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


    var loadedMesh1: DrawableMesh?=null
    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        // Clearing this after super means the next node passes its frame1 mesh even when it
        // matches the one passed before.
        loadedMesh1 = null
    }

    override fun loadNode(node: Node):Int? {
        glUniform1f(subframe1Progress, node.progressFrom_0_to_1)
        // Returns null without calling super.loadNode when frame1 indexes past the model's meshes.
        val mesh1=node.model3D_0.drawebleMeshs.getOrNull(node.frame1)?: return null
        if (loadedMesh1 != mesh1) {
            mesh1.passVBO(this, aVertexCoord1)
            loadedMesh1 =mesh1
        }
        return super.loadNode(node)
    }
    /**
     * These locations stay -1 until loadUniformsAndAttributes runs after the superclass has set
     * intArray.
     */
    var subframe1Progress=-1
    var aVertexCoord1=-1
    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        subframe1Progress=glGetUniformLocation(intArray!![0],"subframe1Progress")
        aVertexCoord1=glGetAttribLocation(intArray!![0],"aVertexCoord1")
    }
}
