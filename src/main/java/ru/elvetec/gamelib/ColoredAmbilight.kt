/*
 * Shader program that draws a node's frame-0 mesh in the node's flat color, scaled per vertex by
 * how the transformed normal faces a fixed light vector. loadUniformsAndAttributes adds the normal
 * attribute location to those of ColoredProgram. loadNode binds the matching normal buffer and
 * then hands the node to ColoredProgram.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class ColoredAmbilight(myRenderer: MyRenderer,
                            lightVector3f : Vector3f,
                            maxLight: Float=1.7f,
                            deltaLight :Float=1.4f): ColoredProgram(myRenderer)
{
    /**
     * Returns null, so the node is not drawn, when frame0 has no mesh; otherwise it binds that
     * mesh's normals and returns ColoredProgram's result.
     */
    open override fun loadNode(node: Node): Int? {
        node.model3D_0.drawebleMeshs.getOrNull(node.frame0)?.let { drawebleMesh->
            if (loadedMesh != drawebleMesh) {
                drawebleMesh.passNBO(this@ColoredAmbilight, aNormal0)
            }
            return super.loadNode(node)
        }
        return null
    }
    var loadedMesh : DrawableMesh?=null
    var aNormal0 = -1

    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        // Runs after the parent's lookups, with intArray[0] used as the linked program handle.
        aNormal0 = GLES20.glGetAttribLocation(intArray!!.get(0),"aNormal0")

    }

    /**
     * The light vector, maxLight and deltaLight are written into the source text when the object
     * is built. Brightness is maxLight − |light + normal| × deltaLight/2: with the defaults and a
     * unit light vector, a normal opposite the light gives 1.7 and one along it gives 1.7 − 2×0.7
     * = 0.3.
     */
    override val vs = """precision highp float;

            attribute  vec4 aVertexCoord0;
            attribute lowp vec3 aNormal0;
 uniform  mat4 u_modelMatrix;
 uniform  mat4 u_VPM;
 uniform lowp vec4 u_NodeColor;
 varying lowp vec4 vVertexColor;
 const lowp vec3 AmbilightVec3 = vec3(${lightVector3f.x},${lightVector3f.y},${lightVector3f.z});
void main(){

  vec4 vertexPosition=aVertexCoord0;
vertexPosition=u_modelMatrix*vertexPosition;
 lowp vec3 normal=aNormal0;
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

 varying lowp vec4 vVertexColor;
void main(){

gl_FragColor = vVertexColor;
}
"""


}
