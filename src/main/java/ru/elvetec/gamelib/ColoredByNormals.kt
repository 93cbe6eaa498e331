/*
 * Program that colors each vertex with the raw components of its normal as RGB, with no lighting
 * and no node color. loadForAllNodes uploads the view-projection matrix once per pass and resets
 * the position-buffer cache. loadNode then sets each node's model matrix and binds the normals and
 * positions of its frame0 mesh. loadUniformsAndAttributes must run first to fill the locations.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class ColoredByNormals(myRenderer: MyRenderer): AnyProgram(myRenderer)
{
    /**
     * Before loadUniformsAndAttributes runs, u_VPM is -1, and GL ignores uniform uploads to
     * location -1.
     */
    open override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        GLES20.glUniformMatrix4fv(u_VPM, 1, false, viewProjectionControl.vpm, 0)
        loadedMesh0 = null
    }

    //хранит VBO ибо v-шейдер работает с ним
    var loadedMesh0 : DrawableMesh?=null
    override fun loadNode(node: Node):Int? {
        node.model3D_0.drawebleMeshs.getOrNull(node.frame0)?.let { drawebleMesh0 ->
            if (loadedMesh != drawebleMesh0)
            {
                drawebleMesh0.passNBO(this@ColoredByNormals, aNormal0)
            }
            GLES20.glUniformMatrix4fv(u_modelMatrix, 1, false, node.modelMatrix, 0)

            // Compares by identity, so positions are bound again only when a different mesh object
            // arrives; nodes that share one mesh reuse the bound buffer.
            if(loadedMesh0!==drawebleMesh0)
            {
                drawebleMesh0.passVBO(this@ColoredByNormals,aVertexCoord0)
                loadedMesh0=drawebleMesh0
            }
            // Null instead means frame0 indexes no mesh, and the node is skipped.
            return drawebleMesh0.vertexes
        }
        return null
    }

    var loadedMesh : DrawableMesh?=null


    override fun loadUniformsAndAttributes() {
        aNormal0 = GLES20.glGetAttribLocation(intArray!!.get(0),"aNormal0")

        u_modelMatrix = GLES20.glGetUniformLocation(intArray!!.get(0),"u_modelMatrix")

        aVertexCoord0 =      GLES20.glGetAttribLocation(intArray!!.get(0),"aVertexCoord0")

        u_VPM = GLES20.glGetUniformLocation(intArray!!.get(0),"u_VPM")    }

    /**
     * A normal of (0,0,1) shows as blue and (0,-1,0) as black, because negative channels clamp to
     * 0 in the output color.
     */
    override val vs = """precision highp float;

            attribute  vec4 aVertexCoord0;
            attribute lowp vec3 aNormal0;
 uniform  mat4 u_modelMatrix;
 uniform  mat4 u_VPM;
 varying lowp vec4 vVertexColor;
void main(){

  vec4 vertexPosition=aVertexCoord0;
vertexPosition=u_modelMatrix*vertexPosition;
vVertexColor=vec4(aNormal0, 1.0);
gl_Position = u_VPM*vertexPosition;
}
"""

    override val fs = """#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

 varying lowp vec4 vVertexColor;
void main(){

gl_FragColor = vVertexColor;
}
"""

    /**
     * Each location starts at -1, GL's not-found value, until loadUniformsAndAttributes sets it.
     */
    var aNormal0 = -1
    var u_modelMatrix = -1
    var aVertexCoord0 = -1
    var u_VPM = -1


}
