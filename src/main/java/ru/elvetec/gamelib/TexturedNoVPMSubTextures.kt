/*
 * A shader program that draws a texture at coordinates blended between two meshes, the node's
 * current one and the one at node.frame1, by node.progressFrom_0_to_1. loadUniformsAndAttributes
 * must run first so the two extra locations are set. loadForAllNodes clears the cached mesh.
 * loadNode then uploads the progress and re-passes frame1's texture-coordinate buffer only when
 * the mesh differs from the last one passed.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class TexturedNoVPMSubTextures(myRenderer: MyRenderer): TexturedNoVPM(myRenderer) {
    override val vs: String =
                            """precision highp float;

            attribute  vec4 aVertexCoord0;
            attribute mediump vec2 aTextureCoord0;
            attribute  mediump vec2 aTextureCoord1;
 uniform  mat4 u_modelMatrix;
 uniform lowp float subframe1Progress;
 varying lowp vec4 vVertexColor;
 varying  vec2 v_TexCoordinate0;
void main(){

  vec4 vertexPosition=aVertexCoord0;
vertexPosition=u_modelMatrix*vertexPosition;
v_TexCoordinate0 = aTextureCoord0 + (aTextureCoord1-aTextureCoord0)*subframe1Progress;
gl_Position = vertexPosition;
}
"""
    override val fs = """#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

 uniform  sampler2D texture0;
 varying  vec2 v_TexCoordinate0;
void main(){

 mediump vec2 textureCoordinate0=v_TexCoordinate0;
  vec4 pixelColor=texture2D(texture0, textureCoordinate0);
gl_FragColor = pixelColor;
}
"""

    var subframe1Progress: Int = -1
    var aVertexTextureCoord1: Int = -1
    var loadedMesh1: DrawableMesh? = null

    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        subframe1Progress = GLES20.glGetUniformLocation(intArray!![0], "subframe1Progress")
        aVertexTextureCoord1 = GLES20.glGetAttribLocation(intArray!![0], "aTextureCoord1")

    }

    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        // Cleared so the first node of each pass passes its buffer again rather than relying on
        // the cache.
        loadedMesh1 =null
    }

    override fun loadNode(node: Node): Int? {
        GLES20.glUniform1f(subframe1Progress, node.progressFrom_0_to_1)
        val mesh=node.model3D_0.drawebleMeshs.getOrNull(node.frame1)
        // A frame1 outside the mesh list returns null and skips the superclass load.
        if(mesh==null)return null
        if(loadedMesh1!=mesh){
            mesh.passTCBO(this,aVertexTextureCoord1)
            loadedMesh1=mesh
        }
        return super.loadNode(node)
    }
}
