/*
 * Extends the two-frame position blend to normals: both frames' normal buffers are passed, to
 * aNormal0 and aNormal1, and the vertex shader blends them by subframe1Progress. Only the x
 * component of the blended normal is then used to scale the node color. No light or pelena terms
 * are added here.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class TexturedColoredAmbilightByNormalSubposSubNormals(myRenderer: MyRenderer):
    TexturedColoredSubpos(myRenderer) {
    /**
     * Example: a normal x of 0.2 in frame0 and 1.0 in frame1 gives 0.6 at progress 0.5, so the
     * node's rgb is multiplied by 0.6.
     */
    override val vs: String =("precision highp float;\n" +
            "\n" +
            "            attribute  vec4 aVertexCoord0;\n" +
            "            attribute  vec4 aVertexCoord1;\n" +
            "            attribute lowp vec3 aNormal0;\n" +
            "            attribute lowp vec3 aNormal1;\n" +
            "            attribute mediump vec2 aTextureCoord0;\n" +
            " uniform  mat4 u_modelMatrix;\n" +
            " uniform  mat4 u_VPM;\n" +
            " uniform lowp vec4 u_NodeColor;\n" +
            " uniform lowp float subframe1Progress;\n" +
            " varying  vec2 v_TexCoordinate0;\n" +
            " varying lowp vec4 vVertexColor;\n" +
            "void main(){\n" +
            "\n" +
            "  vec4 vertexPosition=aVertexCoord0;\n" +
            "vertexPosition+=(aVertexCoord1-vertexPosition)*subframe1Progress;\n" +
            "vertexPosition=u_modelMatrix*vertexPosition;\n" +
            " lowp vec3 normal=aNormal0+(aNormal1 - aNormal0)*subframe1Progress;\n" +
            " lowp vec4 vertexColor=u_NodeColor;\n" +
            "vertexColor.rgb*=normal.x;\n" +
            "v_TexCoordinate0=aTextureCoord0;\n" +
            "vVertexColor=vertexColor;\n" +
            "gl_Position = u_VPM*vertexPosition;\n" +
            "}\n")

    override fun loadNode(node: Node):Int? {
        // let yields true only when the mesh exists, so a missing frame returns null without
        // calling super.loadNode. Each mesh is compared with loadedMesh1 or loadedMesh0 as that
        // field stands before super runs. If frame1 exists but frame0 does not, frame1's normals
        // are already passed when null is returned.
        if (node.model3D_0.drawebleMeshs.getOrNull(node.frame1)?.let {
            if (loadedMesh1 != it) {
                it.passNBO(this, aNormal1)
            }
                true
        }!=true)return null
        if (node.model3D_0.drawebleMeshs.getOrNull(node.frame0)?.let {
            if (loadedMesh0 != it) {
                it.passNBO(this, aNormal0)
            }
            true
        }!=true)return null
        return super.loadNode(node)
    }

    var aNormal0=-1
    var aNormal1=-1
    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()

        aNormal0 = GLES20.glGetAttribLocation(intArray!![0], "aNormal0")
        aNormal1 = GLES20.glGetAttribLocation(intArray!![0], "aNormal1")

    }
}
