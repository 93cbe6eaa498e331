/*
 * Draws each node in one flat color: the vertex shader applies the node's model matrix and then
 * the shared view-projection matrix, and the fragment shader paints every pixel with u_NodeColor.
 * loadUniformsAndAttributes must run once the program handle exists, loadForAllNodes once per
 * pass, and then loadNode for each node. The loaded mesh and color fields carry state from one
 * loadNode call to the next.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

  open class ColoredProgram : AnyProgram {
    var loadedMesh0: DrawableMesh? = null
    var loadedColor: FloatArray? = null

    constructor(myRenderer: MyRenderer) : super(myRenderer)

    var u_modelMatrix = -1
    var aVertexCoord0 = -1
    var u_VPM = -1
    var u_NodeColor = -1

    /**
     * Clearing both caches forces the first node of every pass to rebind its mesh and resend its
     * color.
     */
    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        GLES20.glUniformMatrix4fv(u_VPM, 1, false, viewProjectionControl.vpm, 0)
        loadedMesh0 = null
        loadedColor = null
    }

    open fun loadMesh0(mesh0: DrawableMesh) {
        mesh0.passVBO(this, aVertexCoord0)
        loadedMesh0 = mesh0
    }

    /**
     * Returns the vertex count to draw, or null when frame0 is outside the model's mesh list, in
     * which case no uniform is set.
     */
    override fun loadNode(node: Node): Int? {
        node.model3D_0.drawebleMeshs.getOrNull(node.frame0)?.let { drawebleMesh ->
            GLES20.glUniformMatrix4fv(u_modelMatrix, 1, false, node.modelMatrix, 0)
            // Reference comparisons skip rebinding when consecutive nodes share the same mesh
            // object or color array.
            if (loadedMesh0!==drawebleMesh) {
                loadMesh0(drawebleMesh)
            }
            if (node.color!==loadedColor) {
                GLES20.glUniform4fv(u_NodeColor, 1, node.color, 0)
                loadedColor = node.color
            }
            return drawebleMesh.vertexes
        }
        return null
    }

    override val vs = """precision highp float;

            attribute  vec4 aVertexCoord0;
 uniform  mat4 u_modelMatrix;
 uniform  mat4 u_VPM;
void main(){

  vec4 vertexPosition=aVertexCoord0;
vertexPosition=u_modelMatrix*vertexPosition;
gl_Position = u_VPM*vertexPosition;
}
"""
    override val fs = " uniform lowp vec4 u_NodeColor;\n" +
            "void main(){\n" +
            "\n" +
            "gl_FragColor = u_NodeColor;\n" +
            "}\n"

    override fun drawUINodes(nodes: List<Node>) {

    }

    override fun loadUniformsAndAttributes() {
        u_modelMatrix = GLES20.glGetUniformLocation(intArray!![0], "u_modelMatrix")
        aVertexCoord0 = GLES20.glGetAttribLocation(intArray!![0], "aVertexCoord0")
        u_VPM = GLES20.glGetUniformLocation(intArray!![0], "u_VPM")
        u_NodeColor = GLES20.glGetUniformLocation(intArray!![0], "u_NodeColor")
    }
}
