/*
 * Morphs a flat-colored mesh between two animation frames: frame0 feeds aVertexCoord0, frame1
 * feeds aVertexCoord1, and the vertex shader blends them by subframe1Progress before the model and
 * view-projection transforms. loadNode binds frame1 itself and hands frame0, the model matrix and
 * the color to the parent, which also returns the vertex count.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class ColoredSubpos(myRenderer: MyRenderer) : ColoredProgram(myRenderer) {
    var loadedMesh1: DrawableMesh? = null


    var subframe1Progress = -1
    var aVertexCoord1 = -1

    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        loadedMesh1 = null
    }

    override fun loadNode(node: Node): Int? {
        // The blend factor is uploaded before frame1 is checked, so it is set even when the node
        // is then skipped.
        GLES20.glUniform1f(subframe1Progress, node.progressFrom_0_to_1)
        // When frame1 is outside the mesh list, this returns null without calling the parent, so
        // frame0 is not bound either.
        node.model3D_0.drawebleMeshs.getOrNull(node.frame1)?.let { drawebleMesh1 ->
            if (loadedMesh1!=drawebleMesh1) {
                drawebleMesh1.passVBO(this, aVertexCoord1)
                loadedMesh1 = drawebleMesh1
            }
            return super.loadNode(node)
        }
        return null
    }

    /**
     * With progress 0.25, a vertex at x=0 in frame0 and x=4 in frame1 lands at 0 + (4 - 0) × 0.25
     * = 1.
     */
    override val vs = """precision highp float;

            attribute  vec4 aVertexCoord0;
            attribute  vec4 aVertexCoord1;
 uniform  mat4 u_modelMatrix;
 uniform  mat4 u_VPM;
 uniform lowp vec4 u_NodeColor;
 uniform lowp float subframe1Progress;
 varying lowp vec4 vVertexColor;
void main(){

  vec4 vertexPosition=aVertexCoord0;
vertexPosition+=(aVertexCoord1-vertexPosition)*subframe1Progress;
vertexPosition=u_modelMatrix*vertexPosition;
 lowp vec4 vertexColor=u_NodeColor;
vVertexColor=vertexColor;
gl_Position = u_VPM*vertexPosition;
}
"""
    override val fs = "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "\n" +
            " uniform  sampler2D texture0;\n" +
            " varying lowp vec4 vVertexColor;\n" +
            "void main(){\n" +
            "\n" +
            "gl_FragColor = vVertexColor;\n" +
            "}\n"

    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        subframe1Progress = GLES20.glGetUniformLocation(intArray!![0], "subframe1Progress")
        aVertexCoord1 = GLES20.glGetAttribLocation(intArray!![0], "aVertexCoord1")
    }
}
