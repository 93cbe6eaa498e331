/*
 * Draws a node blended between two animation frames. frame1's vertex and normal buffers feed
 * second attributes, and the vertex shader moves position and normal toward them by
 * progressFrom_0_to_1 before applying the same colour, spot-light and pelena steps as the
 * single-frame spot-light program. loadForAllNodes clears the cached frame1 mesh so each pass
 * binds it again. loadNode binds frame1, then defers to the inherited loadNode for frame0, texture
 * and colour.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

class TexturedColoredAmbilightByNormalPelena1SpotLightSubpos(
    myRenderer: MyRenderer,
    pelena: FloatArray
):TexturedColoredAmbilightByNormalPelena(myRenderer, pelena) {

    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        // This makes the first node of each pass bind its frame1 buffers again rather than rely on
        // a mesh bound during an earlier pass.
        loadedMesh1 = null
    }
    var loadedMesh1:DrawableMesh? = null
    val empty = floatArrayOf(0f,0f,0f,0f,0f,0f,0f,0f)
    override fun loadNode(node: Node): Int? {
        GLES20.glUniform4fv(vertexSpotLight_xyzDist0, 1, node.spotLights?.firstOrNull() ?: empty,0)
        GLES20.glUniform4fv(vertexSpotLight_RGBA0, 1, node.spotLights?.firstOrNull() ?: empty,4)
        // The spot light and progress are sent before the frame1 check, so they are uploaded even
        // for nodes that end up returning null.
        GLES20.glUniform1f(subframe1Progress, node.progressFrom_0_to_1)
        // When frame1 is out of range, the inherited loadNode is not called at all and null is
        // returned.
        val vertexes = node.model3D_0.drawebleMeshs.getOrNull(node.frame1)?.let { mesh1->
            if (mesh1 != loadedMesh1) {
                mesh1.passVBO(this, aVertexCoord1)
                mesh1.passNBO(this, aNormal1)
                loadedMesh1 = mesh1
            }
            super.loadNode(node)
        }
        return vertexes
    }
    var vertexSpotLight_RGBA0 = -1
    var vertexSpotLight_xyzDist0 = -1
    var subframe1Progress = -1
    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        vertexSpotLight_RGBA0 = GLES20.glGetUniformLocation(intArray!![0], "vertexSpotLight_RGBA0")
        vertexSpotLight_xyzDist0 = GLES20.glGetUniformLocation(intArray!![0], "vertexSpotLight_xyzDist0")
        subframe1Progress = GLES20.glGetUniformLocation(intArray!![0], "subframe1Progress")
        aVertexCoord1 = GLES20.glGetAttribLocation(intArray!![0], "aVertexCoord1")
        aNormal1 = GLES20.glGetAttribLocation(intArray!![0], "aNormal1")
    }
    var aVertexCoord1 = -1
    var aNormal1 = -1
    /**
     * Position and normal are blended linearly by subframe1Progress: with a progress of 0.25, x0 =
     * 2 and x1 = 6, the position x is 2 + (6 - 2) * 0.25 = 3. The blended normal is not
     * renormalized before its x scales the colour.
     */
    override val vs: String =
        """precision highp float;

            attribute  vec4 aVertexCoord0;
            attribute  vec4 aVertexCoord1;
            attribute lowp vec3 aNormal0;
            attribute lowp vec3 aNormal1;
            attribute mediump vec2 aTextureCoord0;
 uniform  mat4 u_modelMatrix;
 uniform  mat4 u_VPM;
 uniform lowp vec4 u_NodeColor;
 uniform lowp vec4 vertexSpotLight_RGBA0;
 uniform  vec4 vertexSpotLight_xyzDist0;
 uniform  vec3 u_eyePos;
 uniform  float pelenaDist;
 uniform lowp float subframe1Progress;
 varying  vec2 v_TexCoordinate0;
 varying lowp vec4 vVertexColor;
void main(){

  vec4 vertexPosition=aVertexCoord0;
vertexPosition+=(aVertexCoord1-vertexPosition)*subframe1Progress;
vertexPosition=u_modelMatrix*vertexPosition;
 lowp vec3 normal=aNormal0 + (aNormal1-aNormal0)*subframe1Progress;
 lowp vec4 vertexColor=u_NodeColor;
vertexColor.rgb*=normal.x;
vertexColor.rgb+=vertexSpotLight_RGBA0.rgb*(max(0.0,1.0 - length(vertexSpotLight_xyzDist0.xyz - vertexPosition.xyz)/vertexSpotLight_xyzDist0.a)*vertexSpotLight_RGBA0.a);
 
"""+AnyProgram.pelenaCalculationString+"""v_TexCoordinate0=aTextureCoord0;
vVertexColor=vertexColor;
gl_Position = u_VPM*vertexPosition;
}
"""

    override val fs: String =
        """#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

 uniform  sampler2D texture0;
 varying  vec2 v_TexCoordinate0;
 varying lowp vec4 vVertexColor;
void main(){

 mediump vec2 textureCoordinate0=v_TexCoordinate0;
  vec4 pixelColor=texture2D(texture0, textureCoordinate0);
pixelColor*=vVertexColor;
gl_FragColor = pixelColor;
}
"""

}
