/*
 * Renders textured meshes whose per-node colour is scaled by the x component of each vertex
 * normal, with AnyProgram.pelenaCalculationString spliced into the vertex shader after that step.
 * loadUniformsAndAttributes must run first to fill the location fields. loadForAllNodes then
 * uploads the eye position and pelena once per pass, and loadMesh0 also binds the mesh's normal
 * buffer. The fragment shader multiplies the texture sample by the interpolated vertex colour.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class TexturedColoredAmbilightByNormalPelena(myRenderer: MyRenderer, val pelena:FloatArray): TexturedColored(myRenderer) {

    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        GLES20.glUniform3fv(u_eyePos, 1, viewProjectionControl.viewParams.eyePosition.getPoints(),0)
        // Only pelena[0] is sent, and the array is held by reference, so changing its first
        // element takes effect on the next pass.
        GLES20.glUniform1fv(pelenaDist, 1, pelena, 0)
    }


    override fun loadMesh0(mesh0: DrawableMesh) {
        super.loadMesh0(mesh0)
        mesh0.passNBO(this, aNormal0)
    }


    var u_eyePos:Int = -1
    var pelenaDist:Int = -1
    var aNormal0 = -1

    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        u_eyePos = GLES20.glGetUniformLocation(intArray!![0], "u_eyePos");
        pelenaDist = GLES20.glGetUniformLocation(intArray!![0], "pelenaDist");
        aNormal0 = GLES20.glGetAttribLocation(intArray!![0], "aNormal0")
    }

    /**
     * Colour example: a node colour of (1, 0.8, 0.6) with normal.x 0.5 becomes (0.5, 0.4, 0.3)
     * with alpha unchanged, and this happens before the spliced pelena text.
     */
    override val vs: String =
        """precision highp float;

            attribute  vec4 aVertexCoord0;
            attribute lowp vec3 aNormal0;
            attribute mediump vec2 aTextureCoord0;
 uniform  mat4 u_modelMatrix;
 uniform  mat4 u_VPM;
 uniform lowp vec4 u_NodeColor;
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
