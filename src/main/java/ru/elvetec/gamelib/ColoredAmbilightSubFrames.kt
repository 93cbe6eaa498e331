/*
 * Ambient-lit flat-color program that blends two animation frames per node. The positions and
 * normals of mesh frame0 and frame1 are mixed on the GPU by the node's progressFrom_0_to_1.
 * loadForAllNodes clears the frame-1 cache at the start of each pass. loadNode then binds both
 * frames' normals and frame 1's positions, sets the blend value and delegates the rest to
 * ColoredProgram.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

class ColoredAmbilightSubFrames(myRenderer: MyRenderer,
                                lightVector3f : Vector3f,
                                maxLight: Float=1.7f,
                                deltaLight :Float=1.4f): ColoredProgram(myRenderer)
{
    var loadedMesh : DrawableMesh?=null
    /**
     * Remembers which frame-1 mesh is bound, so consecutive nodes that share it skip uploading its
     * buffers again.
     */
    var loadedMesh1 : DrawableMesh?=null

    var aNormal0 = -1
    var aNormal1 = -1
    var subframe1Progress = -1
    var aVertexCoord1 = -1

    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        // Cleared each pass, so a binding cached in an earlier pass is never reused and the first
        // node always binds its frame-1 buffers.
        loadedMesh1=null
    }

    /**
     * Returns null, skipping the node, when frame0 or frame1 falls outside the mesh list; for
     * example, a model with 3 meshes and frame1 = 3 draws nothing.
     */
    override fun loadNode(node: Node): Int? {
        node.model3D_0.drawebleMeshs.getOrNull(node.frame0)?.let { drawebleMesh ->
            node.model3D_0.drawebleMeshs.getOrNull(node.frame1)?.let { drawebleMesh1 ->
                //получено два меша для двух анимационных кадров
                if (loadedMesh != drawebleMesh) {
                    drawebleMesh.passNBO(this@ColoredAmbilightSubFrames, aNormal0)
                }

                // Set for every node without caching, because progress can differ between nodes
                // that share the same meshes.
                GLES20.glUniform1f(subframe1Progress, node.progressFrom_0_to_1)

                if (loadedMesh1 != drawebleMesh1)
                {
                    drawebleMesh1.passVBO(this@ColoredAmbilightSubFrames, aVertexCoord1)
                    drawebleMesh1.passNBO(this@ColoredAmbilightSubFrames, aNormal1)
                    loadedMesh1 = drawebleMesh1
                }

                return super.loadNode(node)
            }
        }
        return null

    }

    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()

        aNormal0 = GLES20.glGetAttribLocation(intArray!!.get(0),"aNormal0")
        aNormal1 = GLES20.glGetAttribLocation(intArray!!.get(0),"aNormal1")
        // A uniform rather than an attribute, because one blend value covers the whole mesh.
        subframe1Progress = GLES20.glGetUniformLocation(intArray!!.get(0),"subframe1Progress")
        aVertexCoord1 = GLES20.glGetAttribLocation(intArray!!.get(0),"aVertexCoord1")
    }

    /**
     * Linear blend: with progress 0.25, a vertex x of 0 in frame0 and 4 in frame1 ends up at 0 +
     * (4−0)×0.25 = 1. The blended normal is normalized again after the model transform, so its
     * shorter length midway between frames does not dim the lighting.
     */
    override val vs = """precision highp float;

            attribute  vec4 aVertexCoord0;
            attribute  vec4 aVertexCoord1;
            attribute lowp vec3 aNormal0;
            attribute lowp vec3 aNormal1;
 uniform  mat4 u_modelMatrix;
 uniform  mat4 u_VPM;
 uniform lowp vec4 u_NodeColor;
 uniform lowp float subframe1Progress;
 varying lowp vec4 vVertexColor;
 const lowp vec3 AmbilightVec3 = vec3(${lightVector3f.x},${lightVector3f.y},${lightVector3f.z});
void main(){

  vec4 vertexPosition=aVertexCoord0;
vertexPosition+=(aVertexCoord1-vertexPosition)*subframe1Progress;
vertexPosition=u_modelMatrix*vertexPosition;
 lowp vec3 normal=aNormal0+(aNormal1-aNormal0)*subframe1Progress;
normal=(u_modelMatrix*vec4(normal,0.0)).xyz;normal=normal/length(normal);
 lowp float ambilightPower=$maxLight - length(AmbilightVec3+normal)*${deltaLight/2};
 lowp vec4 vertexColor=u_NodeColor;
vertexColor.rgb*=ambilightPower;
vVertexColor=vertexColor;
gl_Position = u_VPM*vertexPosition;
}
"""

    override val fs = """#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

 uniform  sampler2D texture0;
 varying lowp vec4 vVertexColor;
void main(){

gl_FragColor = vVertexColor;
}
"""


}
