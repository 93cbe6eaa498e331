/*
 * Draws each vertex of a node's mesh as a textured point sprite that flashes, shrinks and spins on
 * a per-vertex phase. loadUniformsAndAttributes caches the locations, and loadForAllNodes sets the
 * per-frame uniforms. loadNode then sets the per-node matrix, color and size, binds the texture
 * and passes the vertex buffer.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

class IskriNoVPM(myRenderer: MyRenderer) : AnyProgram(myRenderer) {

    /**
     * Phase mixes time with the vertex x and y so points flash out of step, and it wraps to [0,1).
     * In the last tenth of the cycle rgb gains up to 2, so phase 0.95 adds 1.0. Size is
     * screenSizeMin*maxPixelSize/(dist*u_k) times |phase-0.5|*2, e.g. 1080*0.02/(2*1) = 10.8 px,
     * and it is zero at phase 0.5.
     */
    override val vs =
"""precision highp float;

 attribute  vec4 aVertexCoord0;
 uniform  mat4 u_modelMatrix;
 uniform lowp vec4 u_NodeColor;
 uniform lowp float maxPixelSize;
 uniform lowp vec3 u_EyePos;
 uniform lowp float screenSizeMin;
 uniform lowp float u_k;
 uniform lowp float time;
 varying lowp vec4 vVertexColor;
 varying lowp vec4 rotationMat2;
void main(){

  vec4 vertexPosition=aVertexCoord0;
vertexPosition=u_modelMatrix*vertexPosition;
 lowp float phase=fract(time+aVertexCoord0.x*107.0+aVertexCoord0.y*31.0);
 lowp float turn=phase*6.2831855;
 lowp float sin_factor=sin(turn);
 lowp float cos_factor=cos(turn);
 lowp vec4 vertexColor=u_NodeColor;
vertexColor.rgb += max(0.0,(phase-0.9)*20.0);
 lowp float sizeScale=abs(phase-0.5)*2.0;
 lowp float pointSize=screenSizeMin * maxPixelSize;
               lowp float dist = length(u_EyePos-vertexPosition.xyz);
                pointSize /= dist*u_k;
               
            
pointSize*=sizeScale;
vVertexColor=vertexColor;
rotationMat2=vec4(cos_factor,sin_factor,-sin_factor,cos_factor);
gl_PointSize=pointSize;
gl_Position = vertexPosition;
}
"""


    /**
     * Rotates gl_PointCoord about the sprite centre by the matrix packed in the vertex stage, so
     * the texture spins inside the point.
     */
    override val fs =
"""#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

 uniform  sampler2D texture0;
 varying lowp vec4 vVertexColor;
 varying lowp vec4 rotationMat2;
void main(){

  vec2 textureCoordinate0=gl_PointCoord;
textureCoordinate0=(textureCoordinate0-0.5)*mat2(rotationMat2)+0.5;
  vec4 pixelColor=texture2D(texture0, textureCoordinate0);
pixelColor*=vVertexColor;
gl_FragColor = pixelColor;
}
"""


    /**
     * Locations stay -1 until loadUniformsAndAttributes runs, and GL ignores glUniform calls on
     * location -1.
     */
    var u_modelMatrix = -1;
    var u_NodeColor = -1;
    var u_eyePos = -1;
    var u_maxPixelSize = -1;
    var u_screenSizeMin = -1;
    var u_k = -1;
    var time = -1;
    var texture0 = -1;
    var aVertexCoord0 = -1;
override fun loadUniformsAndAttributes() {
        u_modelMatrix = GLES20.glGetUniformLocation(intArray!![0],"u_modelMatrix")
        u_NodeColor = GLES20.glGetUniformLocation(intArray!![0],"u_NodeColor")
        u_eyePos = GLES20.glGetUniformLocation(intArray!![0],"u_EyePos")
        u_maxPixelSize = GLES20.glGetUniformLocation(intArray!![0],"maxPixelSize")
        u_screenSizeMin = GLES20.glGetUniformLocation(intArray!![0],"screenSizeMin")
        u_k = GLES20.glGetUniformLocation(intArray!![0],"u_k")
        time = GLES20.glGetUniformLocation(intArray!![0],"time")
        texture0 = GLES20.glGetUniformLocation(intArray!![0],"texture0")
        aVertexCoord0 = GLES20.glGetAttribLocation(intArray!![0],"aVertexCoord0")
    }

init {
    // The shaders rely on gl_PointSize and gl_PointCoord, which only apply to points.
    drawMode=GLES20.GL_POINTS
}

override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        GLES20.glUniform3fv(u_eyePos,1,viewProjectionControl.viewParams.eyePosition.getPoints(),0)
                val screenSizeMin=myRenderer.width.coerceAtMost(myRenderer.height).toFloat()
        GLES20.glUniform1f(u_k,viewProjectionControl.projection.k)
        GLES20.glUniform1f(u_screenSizeMin,screenSizeMin)
          // Time repeats every 30 frames, e.g. frame 45 gives 15/30 = 0.5.
          GLES20.glUniform1f(time,(myRenderer.frame%30)/30f)
        // The sampler reads unit 0, which is the unit loadNode activates before binding each
        // node's texture.
        GLES20.glUniform1i(texture0,0)
     }

    override fun loadNode(node: Node): Int? {
        return node.run {
          // Null skips nodes that lack a GLES texture or a mesh at index frame0.
          val textureId=texture?.getGLESTexture() ?: return null
           val mesh=model3D_0.drawebleMeshs.getOrNull(frame0) ?: return null
            GLES20.glUniformMatrix4fv(u_modelMatrix,1,false,modelMatrix,0)
            GLES20.glUniform4fv(u_NodeColor,1,color,0)
            GLES20.glUniform1f(u_maxPixelSize,iskriSize)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,textureId)
            mesh.passVBO(this@IskriNoVPM,aVertexCoord0)
            mesh.vertexes
          }
    }

}
