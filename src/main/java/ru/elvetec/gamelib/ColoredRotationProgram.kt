/*
 * Uses the same flat-color pipeline as the single-frame colored program, plus a spin about the z
 * axis applied to every vertex in model space before the node's model matrix. The rotation matrix
 * is rebuilt from the wall clock once per pass in loadForAllNodes, so all nodes drawn in a pass
 * share one angle. loadNode caches mesh and color by reference between calls, and
 * loadUniformsAndAttributes must run before either.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20
import android.opengl.Matrix

open class ColoredRotationProgram : AnyProgram {
    var loadedMesh0: DrawableMesh? = null
    var loadedColor: FloatArray? = null

    constructor(myRenderer: MyRenderer) : super(myRenderer)

    var u_modelMatrix = -1
    var aVertexCoord0 = -1
    var u_VPM = -1
    var u_NodeColor = -1
    /**
     * The same scratch matrix is reused, so no array is allocated per frame.
     */
    val matrix = FloatArray(16)
    var u_RotationMatrix = -1
    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        Matrix.setIdentityM(matrix,0)
        // The angle cycles from 0 to 360 degrees every 10 seconds: a clock value ending in 2500 ms
        // gives 2.5 × 36 = 90 degrees.
        Matrix.setRotateM(matrix, 0, (System.currentTimeMillis()%10000)/1000f *36, 0f, 0f, 1f)
        GLES20.glUniformMatrix4fv(u_RotationMatrix, 1, false, matrix, 0)
        GLES20.glUniformMatrix4fv(u_VPM, 1, false, viewProjectionControl.vpm, 0)
        // Cleared so the first node of the pass rebinds its mesh and resends its color.
        loadedMesh0 = null
        loadedColor = null
    }

    open fun loadMesh0(mesh0: DrawableMesh) {
        mesh0.passVBO(this, aVertexCoord0)
        loadedMesh0 = mesh0
    }

    /**
     * Returns the frame0 mesh's vertex count, or null without setting any uniform when frame0 is
     * out of range.
     */
    override fun loadNode(node: Node): Int? {
        node.model3D_0.drawebleMeshs.getOrNull(node.frame0)?.let { drawebleMesh ->
            GLES20.glUniformMatrix4fv(u_modelMatrix, 1, false, node.modelMatrix, 0)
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
 uniform  mat4 u_RotationMatrix;
void main(){

  vec4 vertexPosition=aVertexCoord0;
vertexPosition=u_modelMatrix*(u_RotationMatrix*vertexPosition);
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
        u_RotationMatrix = GLES20.glGetUniformLocation(intArray!![0], "u_RotationMatrix")
    }
}
