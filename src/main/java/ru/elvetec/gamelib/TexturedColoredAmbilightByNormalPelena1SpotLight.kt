/*
 * Adds one spot light per node to the normal-scaled, pelena-adjusted textured program, and the
 * light is added to the vertex colour with a linear fall-off. loadNode uploads the light, then the
 * node colour if its array changed. If both a GL texture and the frame0 mesh exist, it also
 * uploads the model matrix, texture and mesh, and returns that mesh's vertexes value; otherwise it
 * returns null.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

class TexturedColoredAmbilightByNormalPelena1SpotLight(
    myRenderer: MyRenderer,
    pelena:FloatArray
):TexturedColoredAmbilightByNormalPelena(myRenderer, pelena) {

    var vertexSpotLight_RGBA0 = -1
    var vertexSpotLight_xyzDist0 = -1
    /**
     * Used when a node has no spot lights; its eight floats match the two four-float reads at
     * offsets 0 and 4 in loadNode.
     */
    val emptySpotLight = floatArrayOf(0f,0f,0f,0f,0f,0f,0f,0f)

    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        vertexSpotLight_RGBA0 = GLES20.glGetUniformLocation(intArray!![0], "vertexSpotLight_RGBA0")
        vertexSpotLight_xyzDist0 = GLES20.glGetUniformLocation(intArray!![0], "vertexSpotLight_xyzDist0")
        GLES20.glVertexAttribPointer(aVertexCoord0, 3, GLES20.GL_FLOAT, false, 0, 0)
        GLES20.glVertexAttribPointer(aNormal0, 3, GLES20.GL_FLOAT, false, 0, 0)
        GLES20.glVertexAttribPointer(aTextureCoord0, 2, GLES20.GL_FLOAT, false, 0, 0)
    }

    override fun loadNode(node: Node): Int? {
        // The first spot light array is read as xyz position plus fall-off distance at offset 0,
        // and as RGB plus strength at offset 4.
        GLES20.glUniform4fv(vertexSpotLight_xyzDist0, 1, node.spotLights?.firstOrNull() ?: emptySpotLight,0)
        GLES20.glUniform4fv(vertexSpotLight_RGBA0, 1, node.spotLights?.firstOrNull() ?: emptySpotLight,4)
        // This is an identity check: the colour is re-sent only when node.color is a different
        // array object, so edits made in place to the same array are not picked up.
        if (node.color !== loadedColor) {
            GLES20.glUniform4fv(u_NodeColor, 1, node.color, 0)
            loadedColor = node.color
        }
        // Nothing past this point is uploaded when the node has no GL texture or frame0 is out of
        // range, and the method then returns null.
        val mesh0 = node.texture?.getGLESTexture()?.let{texGles->
            node.model3D_0.drawebleMeshs.getOrNull(node.frame0)?.also {newMesh0->
                GLES20.glUniformMatrix4fv(u_modelMatrix, 1, false, node.modelMatrix, 0)
                loadTexture0(texGles)
                // Buffers are not bound again when consecutive nodes share the same mesh object.
                if (loadedMesh0 !== newMesh0) {
                    loadMesh0(newMesh0)
                }
            }
        }
        return  mesh0?.vertexes
    }

    /**
     * Spot term example: with a distance of 10, a vertex 4 units from the light and a strength of
     * 0.5, the result is (1 - 0.4) * 0.5 = 0.3 times the light RGB. Beyond 10 units, max clamps
     * the term to 0.
     */
    override val vs: String =
        """precision highp float;

            attribute  vec4 aVertexCoord0;
            attribute lowp vec3 aNormal0;
            attribute mediump vec2 aTextureCoord0;
 uniform  mat4 u_modelMatrix;
 uniform  mat4 u_VPM;
 uniform lowp vec4 u_NodeColor;
 uniform lowp vec4 vertexSpotLight_RGBA0;
 uniform  vec4 vertexSpotLight_xyzDist0;
 uniform  vec3 u_eyePos;
 uniform  float pelenaDist;
 varying  vec2 v_TexCoordinate0;
 varying lowp vec4 vVertexColor;
void main(){

  vec4 vertexPosition=aVertexCoord0;
vertexPosition=u_modelMatrix*vertexPosition;
 lowp vec3 normal=aNormal0;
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
