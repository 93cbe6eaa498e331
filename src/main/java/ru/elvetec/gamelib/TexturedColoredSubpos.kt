/*
 * Draws a node's mesh with vertex positions blended from its frame0 mesh toward its frame1 mesh,
 * textured and tinted by the node color. loadUniformsAndAttributes must run before drawing; each
 * pass calls loadForAllNodes, which clears the frame1 cache, then loadNode per node, which binds
 * the frame1 positions and hands the rest to TexturedColored.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class TexturedColoredSubpos(myRenderer: MyRenderer):TexturedColored(myRenderer) {



    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        // Forces the next loadNode to rebind its frame1 positions.
        loadedMesh1 = null

    }


    var subframe1Progress:Int = -1;
    var loadedMesh1:DrawableMesh? = null;
    var aVertexCoord1 = -1;


    override fun loadNode(node: Node): Int? {
        GLES20.glUniform1f(subframe1Progress, node.progressFrom_0_to_1)
        // If node.frame1 indexes past the mesh list, the node is skipped with null.
        val drawebleMesh1: DrawableMesh = node.model3D_0.drawebleMeshs.getOrNull(node.frame1) ?: return null
        if (loadedMesh1 != drawebleMesh1) {
            // Frame1 positions go to aVertexCoord1, and consecutive nodes with the same mesh skip
            // the call.
            drawebleMesh1.passVBO(this, aVertexCoord1)
            loadedMesh1 = drawebleMesh1
        }
        return super.loadNode(node)
    }

    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        subframe1Progress = GLES20.glGetUniformLocation(intArray!![0], "subframe1Progress")
        aVertexCoord1 = GLES20.glGetAttribLocation(intArray!![0], "aVertexCoord1")
    }

    /**
     * Blending happens before u_modelMatrix is applied, so progress 0.5 between (0,0,0,1) and
     * (2,0,0,1) gives (1,0,0,1) in model space.
     */
    override val vs:String = """precision highp float;

            attribute  vec4 aVertexCoord0;
            attribute  vec4 aVertexCoord1;
            attribute mediump vec2 aTextureCoord0;
 uniform  mat4 u_modelMatrix;
 uniform  mat4 u_VPM;
 uniform lowp vec4 u_NodeColor;
 uniform lowp float subframe1Progress;
 varying lowp vec4 vVertexColor;
 varying  vec2 v_TexCoordinate0;
void main(){

  vec4 vertexPosition=aVertexCoord0;
vertexPosition+=(aVertexCoord1-vertexPosition)*subframe1Progress;
vertexPosition=u_modelMatrix*vertexPosition;
 lowp vec4 vertexColor=u_NodeColor;
vVertexColor=vertexColor;
v_TexCoordinate0=aTextureCoord0;
gl_Position = u_VPM*vertexPosition;
}
"""

    override val fs:String = """#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

 uniform  sampler2D texture0;
 varying lowp vec4 vVertexColor;
 varying  vec2 v_TexCoordinate0;
void main(){

 mediump vec2 textureCoordinate0=v_TexCoordinate0;
  vec4 pixelColor=texture2D(texture0, textureCoordinate0);
pixelColor*=vVertexColor;
gl_FragColor = pixelColor;
}
"""



}
