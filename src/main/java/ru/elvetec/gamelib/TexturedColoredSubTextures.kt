/*
 * Draws a node's frame0 mesh with texture coordinates blended toward those of its frame1 mesh,
 * tinted by the node color. After loadUniformsAndAttributes fills in the locations, each pass runs
 * loadForAllNodes to clear the frame1 cache, then loadNode once per node, which finishes in
 * TexturedColored.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class TexturedColoredSubTextures(myRenderer: MyRenderer):TexturedColored(myRenderer) {
    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        // Clearing the cache makes the first node of each pass rebind its frame1 buffer.
        loadedMesh1 = null
    }


    var subframe1Progress:Int = -1;
    var loadedMesh1:DrawableMesh? = null;
    var aVertexTextureCoord1:Int = -1;


    override fun loadNode(node: Node): Int? {
        GLES20.glUniform1f(subframe1Progress, node.progressFrom_0_to_1)
        // When node.frame1 indexes past the mesh list, the node is dropped with null before the
        // superclass runs.
        val drawebleMesh1: DrawableMesh = node.model3D_0.drawebleMeshs.getOrNull(node.frame1) ?: return null
        if (loadedMesh1 != drawebleMesh1) {
            // Only frame1's texture coordinates are bound, to aTextureCoord1, and consecutive
            // nodes sharing that mesh skip the call.
            drawebleMesh1.passTCBO(this,  aVertexTextureCoord1)
            loadedMesh1 = drawebleMesh1
        }
        return super.loadNode(node)
    }

    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        subframe1Progress = GLES20.glGetUniformLocation(intArray!![0], "subframe1Progress")
        aVertexTextureCoord1 = GLES20.glGetAttribLocation(intArray!![0], "aTextureCoord1")
    }

    /**
     * At progress 0.25, coordinates (0,0) in frame0 and (1,0.5) in frame1 sample the texture at
     * (0.25,0.125).
     */
    override val vs:String = """precision highp float;

            attribute  vec4 aVertexCoord0;
            attribute mediump vec2 aTextureCoord0;
            attribute  mediump vec2 aTextureCoord1;
 uniform  mat4 u_modelMatrix;
 uniform  mat4 u_VPM;
 uniform lowp vec4 u_NodeColor;
 uniform lowp float subframe1Progress;
 varying lowp vec4 vVertexColor;
 varying  vec2 v_TexCoordinate0;
void main(){

  vec4 vertexPosition=aVertexCoord0;
vertexPosition=u_modelMatrix*vertexPosition;
 lowp vec4 vertexColor=u_NodeColor;
vVertexColor=vertexColor;
v_TexCoordinate0 = aTextureCoord0 + (aTextureCoord1-aTextureCoord0)*subframe1Progress;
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
